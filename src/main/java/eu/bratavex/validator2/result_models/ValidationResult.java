package eu.bratavex.validator2.result_models;

import java.util.Map;

/**
 * The outcome of a profile for one record: its id, its score as a percent of the profile's maximum
 * and the result of each evaluated guideline, by guideline name.
 */
public interface ValidationResult {

    String getId();

    double getScore();

    Map<String, StandardResult> getResults();
}
