/*
 * Scores a schema.org JSON or JSON-LD document against two checks: a mandatory non-empty top-level
 * name worth 3 and a recommended author check worth 2. Validation follows the same loop as the
 * DCAT profile. Each kept guideline runs in list order, passing scores are summed, and the sum
 * becomes a percentage of the kept weights, which total 5 when nothing is filtered.
 */
package eu.bratavex.validator2.validation.json;

import com.jayway.jsonpath.DocumentContext;

import eu.bratavex.validator2.result_models.RequirementLevel;
import eu.bratavex.validator2.result_models.StandardResult;
import eu.bratavex.validator2.result_models.StandardValidationResult;
import eu.bratavex.validator2.result_models.Status;
import eu.bratavex.validator2.result_models.ValidationResult;
import eu.bratavex.validator2.validation.guideline.Guideline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Demo profile for schema.org JSON(-LD) documents.
 */
public class SchemaOrgProfile implements JSONApplicationProfile {

    private static final Logger logger = LoggerFactory.getLogger(SchemaOrgProfile.class);

    private final String name = "Schema.org Demo Profile";
    /**
     * Built once in the constructor and wrapped unmodifiable, so guidelines() can hand it out
     * directly.
     */
    private final List<Guideline<DocumentContext>> guidelines;

    public SchemaOrgProfile() {
        List<Guideline<DocumentContext>> list = new ArrayList<>();

        // jsonPathExists makes a blank string or an empty array fail, while a number or an object
        // passes.
        list.add(new SimpleJsonGuideline(
                "name-present",
                "F1",
                "schema.org name is present and non-empty",
                "https://schema.org/name",
                "F",
                3,
                RequirementLevel.MANDATORY,
                SimpleJsonGuideline.jsonPathExists("$.name"),
                "Missing or empty $.name"
        ));

        list.add(new SimpleJsonGuideline(
                "author-min-one",
                "A1",
                "schema.org author array has at least one entry when present",
                "https://schema.org/author",
                "A",
                2,
                RequirementLevel.RECOMMENDED,
                doc -> {
                    // safeRead returns null both for a missing author and for an explicit JSON
                    // null, so both cases pass.
                    Object v = safeRead(doc, "$.author");
                    if (v == null) return true; // not present -> no enforcement
                    // Only an array can pass: ["x"] passes, [] fails, and a single author given as
                    // an object or a string fails too.
                    if (v instanceof List) {
                        return ((List<?>) v).size() >= 1;
                    }
                    return false;
                },
                "$.author should be an array with at least one item"
        ));

        this.guidelines = Collections.unmodifiableList(list);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Collection<? extends Guideline<DocumentContext>> guidelines() {
        return guidelines;
    }

    @Override
    public Guideline<DocumentContext> guideline(String guidelineName) {
        // Returns null when no guideline name matches exactly.
        return guidelines.stream().filter(g -> g.getName().equals(guidelineName)).findFirst().orElse(null);
    }

    @Override
    public ValidationResult validate(String id, DocumentContext json) {
        int max = maxScore();
        double score = 0.0;
        Map<String, StandardResult> results = new LinkedHashMap<>();
        for (Guideline<DocumentContext> g : guidelines) {
            if (logger.isTraceEnabled()) logger.trace("Evaluating guideline {}", g.getName());
            // Each guideline must return a StandardResult for this cast to succeed, as
            // SimpleJsonGuideline does.
            StandardResult r = (StandardResult) g.validate(json);
            results.put(g.getName(), r);
            score += (r.getStatus() == Status.SUCCESS ? r.getScore() : 0);
        }
        // Unfiltered example: a present name plus an author given as a single object scores 3 of
        // 5, which is 60.0.
        double percentScore = max == 0 ? 0.0 : ((score / max) * 100.0);
        return new StandardValidationResult(id, percentScore, results);
    }

    @Override
    public ValidationResult validate(String id, List<String> fairRuleIds, DocumentContext json) {
        // The maximum counts only the guidelines that the filter below keeps.
        int max = 0;
        double score = 0.0;
        Map<String, StandardResult> results = new LinkedHashMap<>();
        for (Guideline<DocumentContext> g : guidelines) {
            // Filter based on provided FAIR rule ids: if provided and non-empty, include only those rules
            if (fairRuleIds != null && !fairRuleIds.isEmpty() && !fairRuleIds.contains(g.getFairRuleId())) {
                continue;
            }
            if (logger.isTraceEnabled()) logger.trace("Evaluating guideline {}", g.getName());
            StandardResult r = (StandardResult) g.validate(json);
            results.put(g.getName(), r);
            // For example, ["A1"] keeps only author-min-one, so max is 2 and the result is either
            // 100.0 or 0.0.
            max += g.getWeight();
            score += (r.getStatus() == Status.SUCCESS ? r.getScore() : 0);
        }
        double percentScore = max == 0 ? 0.0 : ((score / max) * 100.0);
        return new StandardValidationResult(id, percentScore, results);
    }

    @Override
    public int maxScore() {
        return guidelines.stream().mapToInt(Guideline::getWeight).sum();
    }

    /**
     * Any read failure, including a missing key, becomes null, which the author check reads as
     * absent.
     */
    private static Object safeRead(DocumentContext dc, String path) {
        try {
            return dc.read(path);
        } catch (Throwable t) {
            return null;
        }
    }
}
