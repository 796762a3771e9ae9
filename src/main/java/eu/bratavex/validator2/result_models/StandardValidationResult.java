/*
 * An immutable holder of a record's id, score and per-guideline results. The map is stored as it
 * is given, not copied, so a caller that later changes it will see those changes through
 * getResults.
 */
package eu.bratavex.validator2.result_models;

import java.util.Map;

public class StandardValidationResult implements ValidationResult {

    private final String id;
    private final double score;
    private final Map<String, StandardResult> results;

    public StandardValidationResult(String id, double score, Map<String, StandardResult> results) {
        this.id = id;
        this.score = score;
        this.results = results;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public Map<String, StandardResult> getResults() {
        return results;
    }
}
