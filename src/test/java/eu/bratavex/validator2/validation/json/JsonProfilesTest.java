/*
 * Tests four JSON metadata profiles (Crossref, DataCite, DCAT and Schema.org) by parsing JSON with
 * JsonPath, calling validate with an id, an optional list of FAIR rule ids and the parsed
 * DocumentContext, then checking the per-guideline result map and the percentage score. The
 * helpers failed, passed and messages reduce a result to the set of guideline keys with a given
 * status or to its list of error messages. Later tests check the metadata each profile exposes,
 * how a rule that throws is reported, and the path predicates on SimpleJsonGuideline.
 */
package eu.bratavex.validator2.validation.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import eu.bratavex.validator2.result_models.RequirementLevel;
import eu.bratavex.validator2.result_models.StandardResult;
import eu.bratavex.validator2.result_models.Status;
import eu.bratavex.validator2.result_models.ValidationProblem;
import eu.bratavex.validator2.result_models.ValidationResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class JsonProfilesTest {

    /**
     * Crossref record shared by two tests: several fields are present but empty or incomplete
     * (empty license, editor without a name, page "101-" with no end) and there is no DOI, so each
     * gap maps to one failing guideline.
     */
    private static final String CROSSREF_FLAWED = """
            {"title": ["A record with gaps"], "author": [{"given": "Anna"}], "type": "poster",
             "issued": {"date-parts": [[2024]]}, "license": [], "editor": [{"affiliation": []}], "page": "101-"}
            """;

    @Test
    void crossrefScoresARecord() throws Exception {
        // Reads the example record relative to the working directory, so the file must exist there
        // when the test runs.
        ValidationResult good = new CrossrefApiV4Profile()
                .validate("good", JsonPath.parse(Files.readString(Path.of("examples/crossref-record.json"))));
        assertEquals(100.0, good.getScore());
        // One result per guideline: 32 matches both guidelines().size() and maxScore() asserted in
        // profilesDescribeThemselves.
        assertEquals(32, good.getResults().size());

        ValidationResult flawed = new CrossrefApiV4Profile().validate("flawed", JsonPath.parse(CROSSREF_FLAWED));
        assertEquals("flawed", flawed.getId());
        assertEquals(Set.of("Contributor", "Resource Type", "Resource Identifier", "License Condition", "Citation End Page"),
                failed(flawed));
        // With a maximum of 32 points, the five failures leave 27, so the score is 27 / 32 * 100 =
        // 84.375.
        assertEquals(27.0 / 32 * 100, flawed.getScore());
        // The list equality also proves the identifier guideline reports exactly one error.
        assertEquals(List.of("Missing or empty $.DOI"), messages(flawed.getResults().get("Resource Identifier")));
    }

    @Test
    void dataciteScoresARecord() {
        ValidationResult good = new DataCiteApiV4Profile().validate("good", JsonPath.parse("""
                {"doi": "10.5555/ds.1", "url": "https://example.org/ds/1",
                 "titles": [{"title": "Survey data"}], "creators": [{"name": "Alpha, Anna"}],
                 "contributors": [{"givenName": "Bruno", "contributorType": "DataCurator"}],
                 "publisher": {"name": "Example Repository"}, "publicationYear": 2023,
                 "types": {"resourceTypeGeneral": "Dataset"},
                 "rightsList": [{"rights": "CC BY 4.0", "rightsUri": "https://creativecommons.org/licenses/by/4.0/"}],
                 "dates": [{"date": "2023-01-10", "dateType": "Accepted"}, {"date": "2024-01", "dateType": "Available"}],
                 "descriptions": [{"description": "Answers of a survey."}], "formats": ["text/csv"], "sizes": ["2 MB"],
                 "subjects": [{"subject": "Sociology"}], "language": "en", "version": "1.0",
                 "relatedIdentifiers": [{"relatedIdentifier": "10.5555/p.1", "relatedIdentifierType": "DOI", "relationType": "IsCitedBy"}],
                 "geoLocations": [{"geoLocationPlace": "Athens"}], "fundingReferences": [{"funderName": "Example Council"}],
                 "container": {"title": "Example Series", "volume": "4", "firstPage": "1", "lastPage": 9}}
                """));
        // The record fills every field the DataCite guidelines look at, so no guideline loses
        // points.
        assertEquals(100.0, good.getScore());

        ValidationResult flawed = new DataCiteApiV4Profile().validate("flawed", JsonPath.parse("""
                {"titles": [{"title": ""}], "creators": [{"affiliation": "X"}], "publicationYear": "23",
                 "types": {"resourceTypeGeneral": "Poster"}, "rightsList": [],
                 "dates": [{"date": "2024-01-01T00:00:00Z", "dateType": "Available"}], "formats": ["text/csv", ""]}
                """));
        // Nine failures out of the 32-point maximum leave 23 points, giving the expected 23 / 32 *
        // 100 = 71.875.
        assertEquals(Set.of("Title", "Creator", "Embargo Period Date", "Publication Date", "Resource Type", "Format",
                "Resource Identifier", "Access Rights", "License Condition"), failed(flawed));
        assertEquals(23.0 / 32 * 100, flawed.getScore());
    }

    @Test
    void dcatScoresADatasetByWeight() {
        ValidationResult good = new DcatDataV4Profile().validate("good", JsonPath.parse("""
                {"@type": ["dcat:Dataset"], "dct:title": "Air quality 2024", "dct:identifier": "aq-2024",
                 "dct:accessRights": "public", "dct:description": "Hourly measurements.", "dcat:keyword": "air",
                 "dcat:contactPoint": {"vcard:fn": "Data desk"}, "dct:publisher": "City Lab",
                 "dcat:landingPage": "https://example.org/aq",
                 "dcat:distribution": [{"dcat:downloadURL": "https://example.org/aq.csv", "dcat:mediaType": "text/csv",
                   "dcat:byteSize": 2048, "dct:license": "https://creativecommons.org/licenses/by/4.0/"}]}
                """));
        assertEquals(100.0, good.getScore());

        // a single distribution not in an array counts as one; an empty contact object counts
        ValidationResult flawed = new DcatDataV4Profile().validate("flawed", JsonPath.parse("""
                {"@type": "Catalog", "dct:title": " ", "dct:identifier": "aq-2024", "dct:accessRights": "public",
                 "dcat:keyword": [], "dcat:contactPoint": {}, "dcat:distribution": {"dcat:accessURL": "https://example.org/aq"}}
                """));
        // DCAT guidelines carry weights, so the score counts weight points rather than guidelines:
        // these four passing ones add up to 11 of the 29-point maximum.
        assertEquals(Set.of("identifier-present", "access-rights-present", "distribution-has-url", "contact-point-present"),
                passed(flawed));
        // 11 / 29 * 100 is about 37.93.
        assertEquals(11.0 / 29 * 100, flawed.getScore());
    }

    @Test
    void schemaOrgScoresADocument() {
        // An author given as an array of objects satisfies every Schema.org guideline.
        assertEquals(100.0, new SchemaOrgProfile()
                .validate("good", JsonPath.parse("{\"name\": \"Air quality\", \"author\": [{\"name\": \"Anna Alpha\"}]}"))
                .getScore());
        ValidationResult single = new SchemaOrgProfile()
                .validate("single", JsonPath.parse("{\"name\": \"Air quality\", \"author\": {\"name\": \"Anna Alpha\"}}"));
        assertEquals(Set.of("author-min-one"), failed(single));
        // The only failure costs 40 percent of the 5-point maximum, so author-min-one is worth 2
        // points and the remaining guidelines keep 3 / 5 = 60.
        assertEquals(60.0, single.getScore());
    }

    @Test
    void fairRuleIdsSelectAndScoreOnlyTheirGuidelines() {
        DocumentContext crossref = JsonPath.parse(CROSSREF_FLAWED);
        // Passing "F1" keeps only guidelines whose FAIR rule id is F1, and the score is taken over
        // those alone.
        ValidationResult f1 = new CrossrefApiV4Profile().validate("f1", List.of("F1"), crossref);
        // Resource Identifier fails because the record has no DOI, and the other two pass, giving
        // 2 / 3 * 100.
        assertEquals(Set.of("Alternate Identifier", "Resource Identifier", "Resource Version"), f1.getResults().keySet());
        assertEquals(2.0 / 3 * 100, f1.getScore());
        // An empty rule list selects no subset, so all 32 guidelines run.
        assertEquals(32, new CrossrefApiV4Profile().validate("all", List.of(), crossref).getResults().size());

        // The document mixes keys from several profiles so that one DocumentContext can feed each
        // of the selections below.
        DocumentContext doc = JsonPath.parse("{\"name\": \"Air quality\", \"dct:title\": \"Air quality\", \"doi\": \"10.5555/aq\"}");
        ValidationResult a1 = new SchemaOrgProfile().validate("a1", List.of("A1"), doc);
        assertEquals(Set.of("author-min-one"), a1.getResults().keySet());
        assertEquals(100.0, a1.getScore());
        ValidationResult dcat = new DcatDataV4Profile().validate("f1", List.of("F1"), doc);
        assertEquals(Set.of("type-dataset", "title-present", "identifier-present"), dcat.getResults().keySet());
        // The three F1 DCAT guidelines are worth 9 points together, and only 3 of them are earned
        // on this document.
        assertEquals(3.0 / 9 * 100, dcat.getScore());
        ValidationResult datacite = new DataCiteApiV4Profile().validate("f1", List.of("F1"), doc);
        assertEquals(Set.of("Resource Identifier", "Alternate Identifier", "Resource Version"), datacite.getResults().keySet());
        assertEquals(100.0, datacite.getScore());
    }

    @Test
    void profilesDescribeThemselves() {
        CrossrefApiV4Profile crossref = new CrossrefApiV4Profile();
        assertTrue(crossref.name().contains("Crossref"));
        assertEquals(32, crossref.guidelines().size());
        assertEquals(32, crossref.maxScore());
        // guideline(name) looks a guideline up by its exact display name.
        assertEquals("F1", crossref.guideline("Resource Identifier").getFairRuleId());
        assertEquals(RequirementLevel.MANDATORY, crossref.guideline("Resource Identifier").getRequirementLevel());
        // The lookup is case-sensitive, and an unknown name returns null rather than throwing.
        assertNull(crossref.guideline("resource identifier"));
        assertEquals(32, new DataCiteApiV4Profile().maxScore());
        assertEquals(29, new DcatDataV4Profile().maxScore());
        // 13 DCAT guidelines reach a 29-point maximum because their weights differ, as the weight
        // of 3 on type-dataset shows.
        assertEquals(13, new DcatDataV4Profile().guidelines().size());
        assertEquals(3, new DcatDataV4Profile().guideline("type-dataset").getWeight());
        assertEquals(5, new SchemaOrgProfile().maxScore());
    }

    @Test
    void aRuleThatThrowsFailsWithBothMessages() {
        // The rule lambda throws, which checks that validate catches the exception and turns it
        // into a failing result.
        SimpleJsonGuideline throwing = new SimpleJsonGuideline("boom", "F1", null, null, "F", 4,
                RequirementLevel.OPTIONAL, doc -> { throw new IllegalStateException("bad path"); }, null);
        StandardResult r = (StandardResult) throwing.validate(JsonPath.parse("{}"));
        assertEquals(Status.FAILURE, r.getStatus());
        assertEquals(0, r.getScore());
        // The exception message is recorded first and the generic failure message second, and the
        // exception produces no warnings.
        assertEquals(List.of("Exception during evaluation: bad path", "Guideline 'boom' failed"), messages(r));
        assertTrue(r.getWarnings().isEmpty());
    }

    @Test
    void pathPredicatesTellPresentFromEmpty() {
        // One document holds each edge value: blank string, empty array, empty object, zero, JSON
        // null and one-element array, plus a key that is absent.
        DocumentContext doc = JsonPath.parse("{\"blank\": \" \", \"none\": [], \"obj\": {}, \"zero\": 0, \"nil\": null, \"one\": [1], \"text\": \"a\"}");
        // A string with only whitespace counts as absent, the same as an empty array, a null value
        // or a missing key.
        assertFalse(SimpleJsonGuideline.jsonPathExists("$.blank").test(doc));
        assertFalse(SimpleJsonGuideline.jsonPathExists("$.none").test(doc));
        assertFalse(SimpleJsonGuideline.jsonPathExists("$.nil").test(doc));
        assertFalse(SimpleJsonGuideline.jsonPathExists("$.missing").test(doc));
        // An empty object and the number zero count as present, so the check is about emptiness,
        // not truthiness.
        assertTrue(SimpleJsonGuideline.jsonPathExists("$.obj").test(doc));
        assertTrue(SimpleJsonGuideline.jsonPathExists("$.zero").test(doc));
        assertTrue(SimpleJsonGuideline.arrayMinSize("$.one", 1).test(doc));
        assertFalse(SimpleJsonGuideline.arrayMinSize("$.one", 2).test(doc));
        // arrayMinSize fails on a value that is not an array, even when it is non-empty.
        assertFalse(SimpleJsonGuideline.arrayMinSize("$.text", 1).test(doc));
        // A missing path fails even with a minimum of 0, so the check needs the array to exist.
        assertFalse(SimpleJsonGuideline.arrayMinSize("$.missing", 0).test(doc));
    }

    /**
     * Collecting into a TreeSet keeps the keys sorted, which makes a mismatch easier to read;
     * equality with Set.of ignores order either way.
     */
    private static Set<String> failed(ValidationResult result) {
        return result.getResults().entrySet().stream().filter(e -> e.getValue().getStatus() == Status.FAILURE)
                .map(e -> e.getKey()).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<String> passed(ValidationResult result) {
        return result.getResults().entrySet().stream().filter(e -> e.getValue().getStatus() == Status.SUCCESS)
                .map(e -> e.getKey()).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Only errors are collected, in the order the result stores them, which lets tests compare
     * exact message sequences.
     */
    private static List<String> messages(StandardResult result) {
        return result.getErrors().stream().map(ValidationProblem::getMessage).collect(Collectors.toList());
    }
}
