/*
 * Scores a JSON-LD dataset description against thirteen fixed checks on DCAT and Dublin Core keys.
 * Five checks are mandatory with weight 3, and eight are recommended with weight 2 or 1. The
 * constructor builds each check as a SimpleJsonGuideline whose predicate reads top-level keys of
 * the DocumentContext, either through the shared jsonPathExists and arrayMinSize factories or
 * through the private helpers below. Both validate methods run the kept guidelines in constructor
 * order, add the score of each passing one, and express the sum as a percentage of the kept
 * weights. The guideline list is fixed at construction, so one instance serves any number of
 * documents.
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
 * Dcat Data V4 profile that validates JSON‑LD datasets using simple JSONPath‑based guidelines.
 */
public class DcatDataV4Profile implements JSONApplicationProfile {

    private static final Logger logger = LoggerFactory.getLogger(DcatDataV4Profile.class);

    /**
     * Fixed label returned by name(); it is the same for every instance.
     */
    private final String name = "OpenAIRE Data Guidelines V4 - DCAT (reference)";
    /**
     * Unmodifiable after construction; its order sets the order of entries in every result map and
     * of trace output.
     */
    private final List<Guideline<DocumentContext>> guidelines;

    /**
     * Each entry passes, in SimpleJsonGuideline's constructor order, the guideline name, FAIR rule
     * id, description, reference link, FAIR principle letter, weight, requirement level, predicate
     * and failure message.
     */
    public DcatDataV4Profile() {
        List<Guideline<DocumentContext>> list = new ArrayList<>();

        // --- Mandatory guidance ---

        // 1) Resource type: @type must contain "dcat:Dataset" or "Dataset"
        list.add(new SimpleJsonGuideline(
                "type-dataset",                 // guideline name
                "F1",                           // FAIR rule id
                "@type contains 'Dataset' or 'dcat:Dataset'",
                "https://www.w3.org/TR/vocab-dcat-3/#Class:Dataset",
                "F",
                3,
                RequirementLevel.MANDATORY,
                doc -> {
                    // safeRead yields null when @type is missing or cannot be read, and that fails
                    // the check.
                    Object t = safeRead(doc, "$['@type']");
                    if (t == null) return false;
                    // JSON-LD lets @type be a single value or an array; in the array case one
                    // matching entry is enough, so ["dcat:Resource","Dataset"] passes while an
                    // empty array fails.
                    if (t instanceof List) {
                        for (Object v : (List<?>) t) {
                            if (isDatasetType(v)) return true;
                        }
                        return false;
                    } else {
                        return isDatasetType(t);
                    }
                },
                "@type must include 'Dataset' or 'dcat:Dataset'"
        ));

        // 2) dct:title present
        list.add(new SimpleJsonGuideline(
                "title-present",
                "F1",
                "dct:title present and non-empty",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_title",
                "F",
                3,
                RequirementLevel.MANDATORY,
                SimpleJsonGuideline.jsonPathExists("$['dct:title']"),
                "Missing or empty dct:title"
        ));

        // 3) dct:identifier present
        list.add(new SimpleJsonGuideline(
                "identifier-present",
                "F1",
                "dct:identifier present and non-empty",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_identifier",
                "F",
                3,
                RequirementLevel.MANDATORY,
                SimpleJsonGuideline.jsonPathExists("$['dct:identifier']"),
                "Missing or empty dct:identifier"
        ));

        // 4) dct:accessRights present
        list.add(new SimpleJsonGuideline(
                "access-rights-present",
                "R1",
                "dct:accessRights present and non-empty",
                "https://www.dublincore.org/specifications/dublin-core/dcmi-terms/terms/accessRights/",
                "R",
                3,
                RequirementLevel.MANDATORY,
                SimpleJsonGuideline.jsonPathExists("$['dct:accessRights']"),
                "Missing or empty dct:accessRights"
        ));

        // 5) At least one distribution with dcat:accessURL or dcat:downloadURL
        list.add(new SimpleJsonGuideline(
                "distribution-has-url",
                "F4",
                "At least one distribution contains dcat:accessURL or dcat:downloadURL",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:distribution_access_url",
                "F",
                3,
                RequirementLevel.MANDATORY,
                DcatDataV4Profile::hasAccessOrDownloadUrl,
                "At least one distribution must include dcat:accessURL or dcat:downloadURL"
        ));

        // --- Additional recommended guidance ---

        // 6) Non-empty description
        list.add(new SimpleJsonGuideline(
                "description-present",
                "A1",
                "dct:description present and non-empty",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_description",
                "A",
                2,
                RequirementLevel.RECOMMENDED,
                SimpleJsonGuideline.jsonPathExists("$['dct:description']"),
                "Missing or empty dct:description"
        ));

        // 7) License present (root or distribution)
        list.add(new SimpleJsonGuideline(
                "license-present",
                "R1",
                "License present as dct:license at root or in at least one distribution",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_license",
                "R",
                2,
                RequirementLevel.RECOMMENDED,
                DcatDataV4Profile::hasLicense,
                "License should be present (dct:license) either at root or in a distribution"
        ));

        // 8) Keywords present
        list.add(new SimpleJsonGuideline(
                "keyword-present",
                "F2",
                "dcat:keyword present (at least one)",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_keyword",
                "F",
                2,
                RequirementLevel.RECOMMENDED,
                doc -> SimpleJsonGuideline.arrayMinSize("$['dcat:keyword']", 1).test(doc) || SimpleJsonGuideline.jsonPathExists("$['dcat:keyword']").test(doc),
                "Missing dcat:keyword"
        ));

        // 9) Contact point present
        list.add(new SimpleJsonGuideline(
                "contact-point-present",
                "I1",
                "dcat:contactPoint present",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_contact_point",
                "I",
                2,
                RequirementLevel.RECOMMENDED,
                SimpleJsonGuideline.jsonPathExists("$['dcat:contactPoint']"),
                "Missing dcat:contactPoint"
        ));

        // 10) Publisher present
        list.add(new SimpleJsonGuideline(
                "publisher-present",
                "I1",
                "dct:publisher present",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_publisher",
                "I",
                1,
                RequirementLevel.RECOMMENDED,
                SimpleJsonGuideline.jsonPathExists("$['dct:publisher']"),
                "Missing dct:publisher"
        ));

        // 11) Landing page present
        list.add(new SimpleJsonGuideline(
                "landing-page-present",
                "F4",
                "dcat:landingPage present",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:resource_landing_page",
                "F",
                2,
                RequirementLevel.RECOMMENDED,
                SimpleJsonGuideline.jsonPathExists("$['dcat:landingPage']"),
                "Missing dcat:landingPage"
        ));

        // 12) Distribution has media type/format
        list.add(new SimpleJsonGuideline(
                "distribution-media-or-format",
                "I1",
                "At least one distribution has dcat:mediaType or dct:format",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:distribution_media_type",
                "I",
                2,
                RequirementLevel.RECOMMENDED,
                DcatDataV4Profile::distributionHasMediaTypeOrFormat,
                "A distribution should specify media type or format"
        ));

        // 13) Distribution has byte size
        list.add(new SimpleJsonGuideline(
                "distribution-byte-size-present",
                "I1",
                "At least one distribution has dcat:byteSize",
                "https://www.w3.org/TR/vocab-dcat-3/#Property:distribution_byte_size",
                "I",
                1,
                RequirementLevel.RECOMMENDED,
                DcatDataV4Profile::distributionHasByteSize,
                "A distribution should specify dcat:byteSize"
        ));

        // The wrapping stops callers of guidelines() from adding or removing checks, which would
        // change the weight totals.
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
        // Linear scan by exact, case-sensitive name; it returns null when no guideline has that
        // name, so callers must check for it.
        return guidelines.stream().filter(g -> g.getName().equals(guidelineName)).findFirst().orElse(null);
    }

    @Override
    public ValidationResult validate(String id, DocumentContext json) {
        // The denominator is the total weight of every guideline, 29 here (5 mandatory at 3 plus 8
        // recommended weighted 2 or 1), regardless of which guidelines pass.
        int max = maxScore();
        double score = 0.0;
        // Insertion order keeps the results in constructor order, keyed by guideline name; the
        // thirteen names are distinct, so no entry overwrites another.
        Map<String, StandardResult> results = new LinkedHashMap<>();
        for (Guideline<DocumentContext> g : guidelines) {
            if (logger.isTraceEnabled()) logger.trace("Evaluating guideline {}", g.getName());
            // Every guideline in the list must return a StandardResult, which SimpleJsonGuideline
            // does; any other Result type would end in a ClassCastException.
            StandardResult r = (StandardResult) g.validate(json);
            results.put(g.getName(), r);
            // Both the status and the guideline's own score gate the sum; a passing
            // SimpleJsonGuideline reports its weight, so passing only the five mandatory checks
            // adds 15.
            score += (r.getStatus() == Status.SUCCESS ? r.getScore() : 0);
        }
        // Guards against division by zero when all weights are 0. Example: passing weights summing
        // to 20 out of 29 gives about 69.0.
        double percentScore = max == 0 ? 0.0 : ((score / max) * 100.0);
        return new StandardValidationResult(id, percentScore, results);
    }

    @Override
    public ValidationResult validate(String id, List<String> fairRuleIds, DocumentContext json) {
        // The maximum sums the weights of the guidelines that the filter below keeps.
        int max = 0;
        double score = 0.0;
        Map<String, StandardResult> results = new LinkedHashMap<>();
        for (Guideline<DocumentContext> g : guidelines) {
            // Filter based on provided FAIR rule ids: if provided and non-empty, include only those rules
            if (fairRuleIds != null && !fairRuleIds.isEmpty() && !fairRuleIds.contains(g.getFairRuleId())) {
                // Matching uses exact string equality through contains, so a list holding only
                // "f1" keeps nothing.
                continue;
            }
            if (logger.isTraceEnabled()) logger.trace("Evaluating guideline {}", g.getName());
            StandardResult r = (StandardResult) g.validate(json);
            results.put(g.getName(), r);
            // The weight is added only after the filter, so the percentage compares passed weight
            // with kept weight. For example, ["I1"] keeps contact point 2, publisher 1, media type
            // 2 and byte size 1, so max is 6; passing contact point and media type then gives
            // 4/6*100, about 66.7.
            max += g.getWeight();
            score += (r.getStatus() == Status.SUCCESS ? r.getScore() : 0);
        }
        // When no guideline survives the filter, for example ["X9"], max stays 0 and the result
        // carries 0.0 with an empty result map.
        double percentScore = max == 0 ? 0.0 : ((score / max) * 100.0);
        return new StandardValidationResult(id, percentScore, results);
    }

    @Override
    public int maxScore() {
        // Sums the weights of all guidelines.
        return guidelines.stream().mapToInt(Guideline::getWeight).sum();
    }

    // --- helpers using simple JSONPath reads on DocumentContext ---
    private static boolean isDatasetType(Object v) {
        // The comparison ignores case and goes through String.valueOf. So "dataset" or
        // "DCAT:DATASET" pass, non-string values are compared by their text, and a full class IRI
        // does not match.
        if (v == null) return false;
        String s = String.valueOf(v);
        return "Dataset".equalsIgnoreCase(s) || "dcat:Dataset".equalsIgnoreCase(s);
    }

    private static boolean hasAccessOrDownloadUrl(DocumentContext dc) {
        // safeRead returns null when dcat:distribution is absent or unreadable, and null then
        // fails the List test below.
        Object dists = safeRead(dc, "$['dcat:distribution']");
        // A single distribution object that is not wrapped in an array counts as a list of one.
        if (dists instanceof Map) dists = List.of(dists);
        // Any other shape, such as a plain string, counts as having no distribution at all.
        if (!(dists instanceof List)) return false;
        for (Object o : (List<?>) dists) {
            // Entries that are not objects, such as a bare IRI string, are skipped rather than
            // failing the whole check.
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            // Either URL key is enough in any one distribution; hasNonEmpty rejects null, blank
            // strings and empty arrays or objects.
            if (hasNonEmpty(m.get("dcat:accessURL")) || hasNonEmpty(m.get("dcat:downloadURL"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same traversal as hasAccessOrDownloadUrl; a distribution passes when either dcat:mediaType
     * or dct:format is non-empty.
     */
    private static boolean distributionHasMediaTypeOrFormat(DocumentContext dc) {
        Object dists = safeRead(dc, "$['dcat:distribution']");
        if (dists instanceof Map) dists = List.of(dists);
        if (!(dists instanceof List)) return false;
        for (Object o : (List<?>) dists) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            if (hasNonEmpty(m.get("dcat:mediaType")) || hasNonEmpty(m.get("dct:format"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean distributionHasByteSize(DocumentContext dc) {
        Object dists = safeRead(dc, "$['dcat:distribution']");
        if (dists instanceof Map) dists = List.of(dists);
        if (!(dists instanceof List)) return false;
        for (Object o : (List<?>) dists) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            // A numeric byte size of 0 still counts, because hasNonEmpty accepts any value that is
            // not a string or a collection.
            if (hasNonEmpty(m.get("dcat:byteSize"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLicense(DocumentContext dc) {
        // A root-level licence settles the check before any distribution is read. The root test
        // uses jsonPathExists, which also accepts an empty object, while the distribution test
        // below uses hasNonEmpty.
        if (SimpleJsonGuideline.jsonPathExists("$['dct:license']").test(dc)) return true;
        Object dists = safeRead(dc, "$['dcat:distribution']");
        if (dists instanceof Map) dists = List.of(dists);
        if (dists instanceof List) {
            for (Object o : (List<?>) dists) {
                if (o instanceof Map) {
                    // Only the dct:license key directly inside each distribution object is looked
                    // at.
                    Object lic = ((Map<?, ?>) o).get("dct:license");
                    if (hasNonEmpty(lic)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Emptiness rule shared by the distribution helpers: null, whitespace-only strings and empty
     * arrays or objects count as empty, while numbers, booleans and any other value count as
     * present.
     */
    private static boolean hasNonEmpty(Object v) {
        if (v == null) return false;
        if (v instanceof String) return !((String) v).trim().isEmpty();
        if (v instanceof List) return !((List<?>) v).isEmpty();
        if (v instanceof Map) return !((Map<?, ?>) v).isEmpty();
        return true;
    }

    /**
     * Catches every Throwable, so a missing key, an explicit JSON null and any read failure all
     * become null, which each caller treats as absent.
     */
    private static Object safeRead(DocumentContext dc, String path) {
        try {
            return dc.read(path);
        } catch (Throwable t) {
            return null;
        }
    }
}
