/*
 * Scores a DataCite API JSON record, read through a JsonPath DocumentContext, against a fixed list
 * of 32 guidelines that the constructor builds once. Each guideline wraps a predicate that reads
 * record fields with safeRead, so a missing or unreadable path arrives as null, and the shared
 * static helpers test list size, string emptiness and per-entry fields. The two validate methods
 * run the guidelines in registration order. They collect one result per guideline name and turn
 * the summed scores of passing guidelines into a percentage of the evaluated weight. The guideline
 * list cannot be changed after construction, so every call sees the same checks.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAIRE Guidelines for Literature Repositories – DataCite API Profile v4
 *
 * Validates native DataCite JSON records (as returned by the DataCite API)
 * against the OpenAIRE guidelines for literature repositories.
 */
public class DataCiteApiV4Profile implements JSONApplicationProfile {

    /**
     * Used only for trace-level messages naming each guideline as it is evaluated.
     */
    private static final Logger logger = LoggerFactory.getLogger(DataCiteApiV4Profile.class);

    /**
     * Returned unchanged by name().
     */
    private final String name = "OpenAIRE Guidelines for Literature Repositories – DataCite API Profile v4";
    /**
     * Set once in the constructor as an unmodifiable list; its order is the evaluation order and
     * the key order of every results map.
     */
    private final List<Guideline<DocumentContext>> guidelines;

    // Known DataCite resourceTypeGeneral values
    static final Set<String> DATACITE_RESOURCE_TYPE_GENERAL = new HashSet<>(Arrays.asList(
            "Audiovisual",
            "Book",
            "BookChapter",
            "Collection",
            "ComputationalNotebook",
            "ConferencePaper",
            "ConferenceProceeding",
            "DataPaper",
            "Dataset",
            "Dissertation",
            "Event",
            "Image",
            "Instrument",
            "InteractiveResource",
            "Journal",
            "JournalArticle",
            "Model",
            "OutputManagementPlan",
            "PeerReview",
            "PhysicalObject",
            "Preprint",
            "Report",
            "Service",
            "Software",
            "Sound",
            "Standard",
            "StudyRegistration",
            "Text",
            "Workflow",
            "Other"
    ));

    // DataCite date pattern: YYYY, YYYY-MM, or YYYY-MM-DD
    private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}(-\\d{2}(-\\d{2})?)?$");

    /**
     * Each guideline receives a predicate over the DocumentContext that returns true for a pass.
     * Optional fields usually pass when absent (safeRead gives null) and fail only when present
     * but malformed. Mandatory fields fail when absent.
     */
    public DataCiteApiV4Profile() {
        List<Guideline<DocumentContext>> list = new ArrayList<>();

        list.add(new SimpleJsonGuideline(
                "Title",
                "F2",
               "Title of the resource. DataCite: $.titles – at least one entry with a non-empty 'title' string.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_title.html#dci-title",
                "F",
                1,
                RequirementLevel.MANDATORY,
                dc -> {
                    // safeRead yields null for a missing path, which hasMinSize then rejects.
                    Object titles = safeRead(dc, "$.titles");
                    // Only one entry needs a title, so [{"title":" "},{"title":"X"}] passes while
                    // [{"title":" "}] fails, because whitespace-only strings count as empty.
                    return hasMinSize(titles, 1) && atLeastOneStringField(titles, "title");
                },
                "Missing or empty $.titles array, or no entry has a non-empty 'title'"));

        list.add(new SimpleJsonGuideline(
                "Creator",
                "F2",
                "Creator of the resource. DataCite: $.creators – at least one entry with a non-empty name (name, or givenName + familyName).",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_creator.html#dci-creator",
                "F, R",
                1,
                RequirementLevel.MANDATORY,
                dc -> {
                    // A missing, non-list or empty creators value fails the size check before any
                    // entry is inspected.
                    Object creators = safeRead(dc, "$.creators");
                    // Every entry must be an object, and any one of name, familyName or givenName
                    // being non-empty is enough, so {"familyName":"X"} alone passes.
                    return hasMinSize(creators, 1) && allPersonsHaveName(creators);
                },
                "Missing or empty $.creators, or some entries lack a name"));

        list.add(new SimpleJsonGuideline(
                "Contributor",
                "F2",
                "Contributor to the resource. DataCite: $.contributors – validated if present; each entry must have a name and a contributorType.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_contributor.html#dci-contributor",
                "F, R",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    // Absent contributors are not applicable.
                    Object contributors = safeRead(dc, "$.contributors");
                    // hasMinSize is false for null, for a non-list value and for an empty list, so
                    // all three count as not applicable and pass.
                    if (!hasMinSize(contributors, 1)) return true;
                    // Both checks walk every entry; one entry without a contributorType fails the
                    // guideline even when its name is present.
                    return allPersonsHaveName(contributors) && allContributorsHaveType(contributors);
                },
                "$.contributors present but some entries are missing a name or contributorType"));

        list.add(new SimpleJsonGuideline(
                "Funding Reference",
                "F2",
                "Funding reference. DataCite: $.fundingReferences – validated if present; each entry must have a 'funderName'.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_projectid.html#aire-fundingreference",
                "F",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    // Same applicability rule as contributors: null, non-list or empty passes.
                    Object refs = safeRead(dc, "$.fundingReferences");
                    if (!hasMinSize(refs, 1)) return true;
                    // Every entry must be an object with a non-empty funderName string; a single
                    // non-object entry fails the whole list.
                    return allEntriesHaveStringField(refs, "funderName");
                },
                "$.fundingReferences present but some entries are missing the required 'funderName'"));

        list.add(new SimpleJsonGuideline(
                "Alternate Identifier",
                "F1",
                "Alternate identifier. DataCite: $.alternateIdentifiers (v4.5+) or $.identifiers (legacy) – validated when present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_alternativeidentifier.html#dci-alternativeidentifier",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    Object altIds = safeRead(dc, "$.alternateIdentifiers");
                    Object legacyIds = safeRead(dc, "$.identifiers");
                    // Only when both paths are absent is the guideline not applicable; once either
                    // is present, at least one of the two must hold a usable identifier.
                    if (altIds == null && legacyIds == null) return true;
                    // For example, alternateIdentifiers [] with identifiers [{"identifier":"x"}]
                    // still passes through the legacy path.
                    boolean altOk = hasMinSize(altIds, 1) && atLeastOneStringField(altIds, "alternateIdentifier");
                    boolean legacyOk = hasMinSize(legacyIds, 1) && atLeastOneStringField(legacyIds, "identifier");
                    return altOk || legacyOk;
                },
                "$.alternateIdentifiers / $.identifiers present but all entries are empty or missing identifier value"));

        list.add(new SimpleJsonGuideline(
                "Related Identifier",
                "I3",
                "Related identifiers. DataCite: $.relatedIdentifiers – validated if present; each entry must have relatedIdentifier, relatedIdentifierType, and relationType.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_relatedidentifier.html#dci-relatedidentifier",
                "F, I, R",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    Object rels = safeRead(dc, "$.relatedIdentifiers");
                    // Only a truly absent value counts as not applicable here.
                    if (rels == null) return true;
                    // Unlike contributors, a present but empty list or a non-list value fails this
                    // guideline.
                    if (!hasMinSize(rels, 1)) return false;
                    return allRelatedIdentifiersValid(rels);
                },
                "$.relatedIdentifiers present but some entries are missing relatedIdentifier, relatedIdentifierType, or relationType"));

        // The whole check lives in validateEmbargoDates.
        list.add(new SimpleJsonGuideline(
                "Embargo Period Date",
                "F5",
                "Embargo period dates. DataCite: $.dates – applicable when dateType=Available is present; both Available and Accepted dates must be valid ISO 8601 (YYYY, YYYY-MM, or YYYY-MM-DD).",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_embargoenddate.html#dci-dateembargo",
                "F",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                DataCiteApiV4Profile::validateEmbargoDates,
                "Embargo dates invalid: Available or Accepted date missing / not in ISO 8601 format"));

        // hasPublicationDate tries publicationYear first and then the Issued date.
        list.add(new SimpleJsonGuideline(
                "Publication Date",
                "F3",
                "Publication date. DataCite: $.publicationYear (integer, YYYY) or $.dates where dateType=Issued.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_publicationdate.html#dci-datepublication",
                "F",
                1,
                RequirementLevel.MANDATORY,
                DataCiteApiV4Profile::hasPublicationDate,
                "No valid publication date found in $.publicationYear or $.dates[dateType=Issued]"));

        list.add(new SimpleJsonGuideline(
                "Language",
                "R1",
                "Language of the resource. DataCite: $.language (ISO 639-1) – validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_language.html#dc-language",
                "F",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    Object lang = safeRead(dc, "$.language");
                    // A present language must be a non-blank string; a number or object fails.
                    if (lang == null) return true;
                    return (lang instanceof String) && !((String) lang).trim().isEmpty();
                },
                "$.language present but is empty or not a string"));

        list.add(new SimpleJsonGuideline(
                "Publisher",
                "R1",
                "Publisher of the resource. DataCite: $.publisher – string or object {name}, validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_publisher.html#dc-publisher",
                "F",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    // Accepts either the plain string form or the object form with a name.
                    Object pub = safeRead(dc, "$.publisher");
                    if (pub == null) return true;
                    if (pub instanceof String) return !((String) pub).trim().isEmpty();
                    if (pub instanceof Map) {
                        Object name = ((Map<?, ?>) pub).get("name");
                        return (name instanceof String) && !((String) name).trim().isEmpty();
                    }
                    // Any other present type, such as a number or list, fails.
                    return false;
                },
                "$.publisher present but is empty, or object is missing a non-empty 'name'"));

        list.add(new SimpleJsonGuideline(
                "Resource Type",
                "F5",
                "Resource type. DataCite: $.types.resourceTypeGeneral – must be a known DataCite resourceTypeGeneral value (mappable to OpenAIRE/COAR).",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_publicationtype.html#aire-resourcetype",
                "F, R",
                1,
                RequirementLevel.MANDATORY,
                dc -> {
                    Object rtg = safeRead(dc, "$.types.resourceTypeGeneral");
                    // A missing or non-string value fails the mandatory check.
                    if (!(rtg instanceof String)) return false;
                    // The value is trimmed and then matched exactly, so " Dataset " passes while
                    // "dataset" fails because set lookup is case-sensitive.
                    return DATACITE_RESOURCE_TYPE_GENERAL.contains(((String) rtg).trim());
                },
                "$.types.resourceTypeGeneral missing or not a recognized DataCite resource type"));

        list.add(new SimpleJsonGuideline(
                "Description",
                "F2",
                "Description/abstract. DataCite: $.descriptions – validated if present; at least one entry must have a non-empty 'description'.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_description.html#dc-description",
                "F, R",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    Object descs = safeRead(dc, "$.descriptions");
                    // Absent descriptions pass; an empty list or a non-list value then fails the
                    // size check.
                    if (descs == null) return true;
                    return hasMinSize(descs, 1) && atLeastOneStringField(descs, "description");
                },
                "$.descriptions present but empty, or no entry has a non-empty 'description'"));

        list.add(new SimpleJsonGuideline(
                "Format",
                "R1",
                "Format (MIME type). DataCite: $.formats array of strings – validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_format.html#dc-format",
                "F, R",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    Object formats = safeRead(dc, "$.formats");
                    if (formats == null) return true;
                    // A present non-list value, such as a single string, fails.
                    if (!(formats instanceof List)) return false;
                    List<?> fmtList = (List<?>) formats;
                    // A present but empty list fails, unlike absent formats.
                    if (fmtList.isEmpty()) return false;
                    for (Object f : fmtList) {
                        // Every element must be a non-blank string, so ["application/pdf", ""]
                        // fails on the second element.
                        if (!(f instanceof String) || ((String) f).trim().isEmpty()) return false;
                    }
                    return true;
                },
                "$.formats present but is empty or contains non-string / empty entries"));

        list.add(new SimpleJsonGuideline(
                "Resource Identifier",
                "F1",
                "Primary resource identifier (DOI). DataCite: $.doi – must be present and non-empty.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_resourceidentifier.html#dci-identifier",
                "F",
                1,
                RequirementLevel.MANDATORY,
                dc -> {
                    Object doi = safeRead(dc, "$.doi");
                    // Missing, blank or non-string DOI values fail the mandatory check.
                    return (doi instanceof String) && !((String) doi).trim().isEmpty();
                },
                "Missing or empty $.doi"));

        list.add(new SimpleJsonGuideline(
                "Access Rights",
                "A1",
                "Access rights. DataCite: $.rightsList – MANDATORY; must be a non-empty array with at least one rights entry.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_accessrights.html#dci-accessrights",
                "A, I",
                1,
                RequirementLevel.MANDATORY,
                dc -> {
                    Object rights = safeRead(dc, "$.rightsList");
                    // Only the list length is checked; a list holding one empty object still
                    // passes here.
                    return hasMinSize(rights, 1);
                },
                "Missing or empty $.rightsList – access rights are mandatory"));

        list.add(new SimpleJsonGuideline(
                "Source",
                "F2",
                "Source (journal or container title). DataCite: $.container.title – validated if $.container is present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_source.html#dc-source",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    // The same container-title check is repeated for Citation Title below.
                    Object container = safeRead(dc, "$.container");
                    if (container == null) return true;
                    // A container that is not an object is treated as not applicable and passes.
                    if (container instanceof Map) {
                        Object title = ((Map<?, ?>) container).get("title");
                        // A container without a title key passes.
                        if (title == null) return true;
                        // Only string titles are accepted here, so a numeric title fails;
                        // containerFieldValid, used for the other citation fields, would accept a
                        // number.
                        return (title instanceof String) && !((String) title).trim().isEmpty();
                    }
                    return true;
                },
                "$.container.title present but is empty"));

        list.add(new SimpleJsonGuideline(
                "Subject",
                "I1",
                "Subject keywords. DataCite: $.subjects – validated if present; at least one entry must have a non-empty 'subject' string.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_subject.html#dci-subject",
                "I, R",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    Object subjects = safeRead(dc, "$.subjects");
                    // Absent subjects pass; a present empty list fails.
                    if (subjects == null) return true;
                    return hasMinSize(subjects, 1) && atLeastOneStringField(subjects, "subject");
                },
                "$.subjects present but empty, or no entry has a non-empty 'subject' string"));

        list.add(new SimpleJsonGuideline(
                "License Condition",
                "R1.1",
                "License condition. DataCite: $.rightsList – at least one entry with a non-empty 'rightsUri'. Passes when $.rightsList is absent.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_licensecondition.html#aire-licensecondition",
                "F, R",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    Object rights = safeRead(dc, "$.rightsList");
                    // Absent rightsList passes here even though Access Rights fails on the same
                    // record.
                    if (rights == null) return true;
                    // A present non-list value fails.
                    if (!(rights instanceof List)) return false;
                    // Entries that are not objects are skipped rather than failing the list.
                    for (Object r : (List<?>) rights) {
                        if (r instanceof Map) {
                            Object uri = ((Map<?, ?>) r).get("rightsUri");
                            // The first entry with a non-blank rightsUri string ends the scan with
                            // a pass.
                            if (uri instanceof String && !((String) uri).trim().isEmpty()) return true;
                        }
                    }
                    // Reached for an empty list or when no entry carries a usable rightsUri.
                    return false;
                },
                "$.rightsList present but no entry has a non-empty 'rightsUri'"));

        // The predicate is constant, so this guideline passes on every record and always adds its
        // score.
        list.add(new SimpleJsonGuideline(
                "Coverage",
                "R1",
                "Spatial/temporal coverage. No direct DataCite equivalent – always passes.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_coverage.html#dc-coverage",
                "F, R",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> true,
                ""));

        list.add(new SimpleJsonGuideline(
                "Size",
                "R1",
                "Size of the resource. DataCite: $.sizes – array of non-empty strings; validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_size.html#dci-size",
                "F, R",
                1,
                RequirementLevel.OPTIONAL,
                dc -> {
                    // Same rules as Format: absent passes, while a non-list value, an empty list
                    // or any blank or non-string element fails.
                    Object sizes = safeRead(dc, "$.sizes");
                    if (sizes == null) return true;
                    if (!(sizes instanceof List)) return false;
                    List<?> sizeList = (List<?>) sizes;
                    if (sizeList.isEmpty()) return false;
                    for (Object s : sizeList) {
                        if (!(s instanceof String) || ((String) s).trim().isEmpty()) return false;
                    }
                    return true;
                },
                "$.sizes present but is empty or contains non-string / empty entries"));

        list.add(new SimpleJsonGuideline(
                "Geo Location",
                "R1",
                "Geographical location. DataCite: $.geoLocations – each entry must have at least one geo sub-field; validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_geolocation.html#dci-geolocation",
                "F, R",
                1,
                RequirementLevel.OPTIONAL,
                dc -> {
                    // Absent geoLocations pass.
                    Object geos = safeRead(dc, "$.geoLocations");
                    if (geos == null) return true;
                    // A present but empty list or a non-list value fails.
                    if (!hasMinSize(geos, 1)) return false;
                    for (Object g : (List<?>) geos) {
                        // Each entry must be an object; one non-object entry fails the whole list.
                        if (!(g instanceof Map)) return false;
                        Map<?, ?> geoMap = (Map<?, ?>) g;
                        // containsKey is used, so a sub-field key counts even when its value is
                        // null or empty.
                        boolean hasPoint   = geoMap.containsKey("geoLocationPoint");
                        boolean hasBox     = geoMap.containsKey("geoLocationBox");
                        boolean hasPlace   = geoMap.containsKey("geoLocationPlace");
                        boolean hasPolygon = geoMap.containsKey("geoLocationPolygon");
                        // An entry holding none of the four keys fails the list, for example
                        // {"foo":1}.
                        if (!hasPoint && !hasBox && !hasPlace && !hasPolygon) return false;
                    }
                    return true;
                },
                "$.geoLocations present but some entries are empty or lack any geo sub-field"));

        list.add(new SimpleJsonGuideline(
                "Resource Version",
                "F1",
                "Resource version. DataCite: $.version – non-empty string; validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_resourceversion.html#aire-version",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    Object version = safeRead(dc, "$.version");
                    if (version == null) return true;
                    // A string version must be non-blank.
                    if (version instanceof String) return !((String) version).trim().isEmpty();
                    // Numeric versions such as 2 or 1.5 pass; any other type, such as a boolean,
                    // fails.
                    return version instanceof Number;
                },
                "$.version present but is empty"));

        list.add(new SimpleJsonGuideline(
                "File Location",
                "F3",
                "File/landing page location. DataCite: $.url – non-empty URL; validated if present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_filelocation.html#aire-file",
                "F",
                1,
                RequirementLevel.MANDATORY_IF_APPLICABLE,
                dc -> {
                    Object url = safeRead(dc, "$.url");
                    // Absent url passes; a present value must be a non-blank string.
                    if (url == null) return true;
                    return (url instanceof String) && !((String) url).trim().isEmpty();
                },
                "$.url present but is empty or not a string"));

        list.add(new SimpleJsonGuideline(
                "Citation Title",
                "F2",
                "Citation title (journal/container). DataCite: $.container.title – validated if $.container is present.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationtitle.html#aire-citationtitle",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> {
                    // Same logic as Source: a non-object container or a missing title passes, and
                    // a present title must be a non-blank string.
                    Object container = safeRead(dc, "$.container");
                    if (container == null) return true;
                    if (container instanceof Map) {
                        Object title = ((Map<?, ?>) container).get("title");
                        if (title == null) return true;
                        return (title instanceof String) && !((String) title).trim().isEmpty();
                    }
                    return true;
                },
                "$.container.title present but is empty"));

        // containerFieldValid accepts an absent field, a number or a non-blank string.
        list.add(new SimpleJsonGuideline(
                "Citation Volume",
                "F2",
                "Citation volume. DataCite: $.container.volume – validated if present in $.container.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationvolume.html#aire-citationvolume",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> containerFieldValid(dc, "volume"),
                "$.container.volume present but is empty"));

        list.add(new SimpleJsonGuideline(
                "Citation Issue",
                "F2",
                "Citation issue. DataCite: $.container.issue – validated if present in $.container.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationissue.html#aire-citationissue",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> containerFieldValid(dc, "issue"),
                "$.container.issue present but is empty"));

        list.add(new SimpleJsonGuideline(
                "Citation Start Page",
                "F2",
                "Citation start page. DataCite: $.container.firstPage – validated if present in $.container.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationstartpage.html#aire-citationstartpage",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> containerFieldValid(dc, "firstPage"),
                "$.container.firstPage present but is empty"));

        list.add(new SimpleJsonGuideline(
                "Citation End Page",
                "F2",
                "Citation end page. DataCite: $.container.lastPage – validated if present in $.container.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationendpage.html#aire-citationendpage",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> containerFieldValid(dc, "lastPage"),
                "$.container.lastPage present but is empty"));

        // Constant pass, so this guideline always contributes its score.
        list.add(new SimpleJsonGuideline(
                "Citation Edition",
                "F2",
                "Citation edition. No edition field in the DataCite container – always treated as not applicable.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationedition.html#aire-citationedition",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> true,
                ""));

        // Constant pass, so this guideline always contributes its score.
        list.add(new SimpleJsonGuideline(
                "Citation Conference Place",
                "F2",
                "Citation conference place. No dedicated DataCite field – always treated as not applicable.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationconferenceplace.html#aire-citationconferenceplace",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> true,
                ""));

        // Constant pass, so this guideline always contributes its score.
        list.add(new SimpleJsonGuideline(
                "Citation Conference Date",
                "F2",
                "Citation conference date. No dedicated DataCite field – always treated as not applicable.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationconferencedate.html#aire-citationconferencedate",
                "F",
                1,
                RequirementLevel.RECOMMENDED,
                dc -> true,
                ""));

        // Constant pass, so this guideline always contributes its score.
        list.add(new SimpleJsonGuideline(
                "Audience",
                "R1",
                "Intended audience. No DataCite equivalent – always treated as not applicable.",
                "https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_audience.html#dct-audience",
                "F, R",
                1,
                RequirementLevel.OPTIONAL,
                dc -> true,
                ""));

        // Wrapping the list makes the view returned by guidelines() reject add or remove calls.
        guidelines = Collections.unmodifiableList(list);
    }

    @Override
    public String name() { return name; }

    /**
     * Hands out the unmodifiable list itself, in registration order.
     */
    @Override
    public Collection<? extends Guideline<DocumentContext>> guidelines() { return guidelines; }

    @Override
    public Guideline<DocumentContext> guideline(String guidelineName) {
        // A linear scan by exact, case-sensitive name; the first match wins, and an unknown name
        // returns null, so callers must null-check.
        return guidelines.stream()
                .filter(g -> g.getName().equals(guidelineName))
                .findFirst()
                .orElse(null);
    }

    @Override
    public ValidationResult validate(String id, DocumentContext json) {
        // Computed once per call from the full guideline list, so every guideline counts toward
        // the denominator.
        int max = maxScore();
        double score = 0;
        Map<String, StandardResult> results = new LinkedHashMap<>();
        for (Guideline<DocumentContext> g : guidelines) {
            if (logger.isTraceEnabled()) {
                logger.trace("Evaluating guideline '{}'", g.getName());
            }
            // The cast relies on each guideline returning a StandardResult; any other result type
            // makes it throw.
            StandardResult r = (StandardResult) g.validate(json);
            // Keys are guideline names, and the LinkedHashMap keeps registration order.
            results.put(g.getName(), r);
            // A failed guideline adds nothing; a passed one adds whatever score its result
            // carries.
            score += (r.getStatus() == Status.SUCCESS) ? r.getScore() : 0;
        }
        // Score is summed over every guideline that passed, divided by the weight of all
        // guidelines. With 32 guidelines of weight 1 and 30 passing, the result is 30/32*100,
        // about 93.8. The zero check keeps an empty guideline list from dividing by zero.
        double percentScore = (max == 0) ? 0 : (score / max) * 100;
        return new StandardValidationResult(id, percentScore, results);
    }

    @Override
    public ValidationResult validate(String id, List<String> fairRuleIds, DocumentContext json) {
        // Unlike the unfiltered validate, the maximum is accumulated only from guidelines that are
        // actually evaluated.
        int max = 0;
        double score = 0;
        Map<String, StandardResult> results = new LinkedHashMap<>();
        for (Guideline<DocumentContext> g : guidelines) {
            // A null or empty fairRuleIds list disables filtering, so every guideline runs;
            // otherwise a guideline is skipped unless its FAIR rule id appears exactly in the
            // list.
            if (fairRuleIds != null && !fairRuleIds.isEmpty() && !fairRuleIds.contains(g.getFairRuleId())) {
                continue;
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Evaluating guideline '{}'", g.getName());
            }
            StandardResult r = (StandardResult) g.validate(json);
            results.put(g.getName(), r);
            // Skipped guidelines add neither weight nor score. If no guideline matches the filter,
            // max stays 0 and the result is 0 with an empty map.
            max += g.getWeight();
            score += (r.getStatus() == Status.SUCCESS) ? r.getScore() : 0;
        }
        // The maximum counts only the evaluated guidelines, so 3 selected guidelines that all pass
        // score 100. The results map also holds only the evaluated guidelines.
        double percentScore = (max == 0) ? 0 : (score / max) * 100;
        return new StandardValidationResult(id, percentScore, results);
    }

    @Override
    public int maxScore() {
        // Every guideline is registered with weight 1, so this currently equals the number of
        // guidelines, which is 32.
        return guidelines.stream().mapToInt(Guideline::getWeight).sum();
    }

    // ── Validation helpers ────────────────────────────────────────────────────

    /**
     * Embargo period date check. If there are no 'dates', the guideline passes.
     * When dates are present with dateType 'Available', both Available and Accepted dates must be valid ISO 8601.
     */
    private static boolean validateEmbargoDates(DocumentContext dc) {
        // Reads the whole dates array once; both the Available and the Accepted values come from
        // this single pass.
        Object datesObj = safeRead(dc, "$.dates");
        // A missing dates path, or a dates value that is not a list, makes the guideline not
        // applicable.
        if (!(datesObj instanceof List)) {
            // the guideline ignores embargo dates
            return true;
        }

        List<?> dates = (List<?>) datesObj;
        String availableDate = null;
        String acceptedDate = null;

        for (Object d : dates) {
            // Non-object entries are ignored rather than failing the check.
            if (!(d instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) d;
            Object type = m.get("dateType");
            Object date = m.get("date");
            // Entries whose type or date is not a string are skipped, so a numeric date never
            // counts as present.
            if (type instanceof String && date instanceof String) {
                // Later entries overwrite earlier ones, so with two Available dates only the last
                // one is validated.
                if ("Available".equals(type)) availableDate = (String) date;
                if ("Accepted".equals(type))  acceptedDate  = (String) date;
            }
        }

        // If no Available date, guideline is not applicable – pass
        if (availableDate == null) return true;

        // Available date present – both Available and Accepted must be valid
        return isValidDate(availableDate) && acceptedDate != null && isValidDate(acceptedDate);
    }

    /**
     * Checks for a valid publication date:
     *   $.publicationYear is a number or a 4-digit year string, OR
     *   $.dates contains an entry with dateType=Issued and a valid date.
     */
    private static boolean hasPublicationDate(DocumentContext dc) {
        // publicationYear is tried first; the dates array is consulted only if it gives no answer.
        Object year = safeRead(dc, "$.publicationYear");
        // Any JSON number is accepted with no range check.
        if (year instanceof Number) return true;
        if (year instanceof String) {
            String y = ((String) year).trim();
            // A string year must be exactly four digits after trimming; anything else falls
            // through to the Issued-date search instead of failing at once.
            if (y.matches("\\d{4}")) return true;
        }

        Object datesObj = safeRead(dc, "$.dates");
        // A non-list dates value is skipped, leaving only the final false.
        if (datesObj instanceof List) {
            for (Object d : (List<?>) datesObj) {
                if (!(d instanceof Map)) continue;
                Map<?, ?> m = (Map<?, ?>) d;
                // The first Issued entry with a valid date ends the search; an Issued entry with a
                // bad date does not stop the scan of later entries.
                if ("Issued".equals(m.get("dateType"))) {
                    Object date = m.get("date");
                    if (date instanceof String && isValidDate((String) date)) return true;
                }
            }
        }
        return false;
    }

    private static boolean isValidDate(String date) {
        // Surrounding whitespace is removed before matching against DATE_PATTERN.
        return date != null && DATE_PATTERN.matcher(date.trim()).matches();
    }

    private static boolean allPersonsHaveName(Object persons) {
        // A non-list value fails; an empty list passes because the loop never runs, so callers
        // pair this with hasMinSize.
        if (!(persons instanceof List)) return false;
        for (Object p : (List<?>) persons) {
            // Any entry that is not an object fails the whole list.
            if (!(p instanceof Map)) return false;
            Map<?, ?> m = (Map<?, ?>) p;
            boolean hasName   = isNonEmpty(m.get("name"));
            boolean hasFamily = isNonEmpty(m.get("familyName"));
            boolean hasGiven  = isNonEmpty(m.get("givenName"));
            // An entry fails only when all three name keys are missing or blank.
            if (!hasName && !hasFamily && !hasGiven) return false;
        }
        return true;
    }

    private static boolean allContributorsHaveType(Object contributors) {
        // Like allPersonsHaveName, an empty list passes and a non-list value fails.
        if (!(contributors instanceof List)) return false;
        for (Object c : (List<?>) contributors) {
            if (!(c instanceof Map)) return false;
            // contributorType must be a non-blank string; a missing key fails.
            if (!isNonEmpty(((Map<?, ?>) c).get("contributorType"))) return false;
        }
        return true;
    }

    /** Every item in the list has a non-empty string value for {@code field}. */
    private static boolean allEntriesHaveStringField(Object list, String field) {
        // Returns true for an empty list, so callers check the size first when empty should fail.
        if (!(list instanceof List)) return false;
        for (Object item : (List<?>) list) {
            if (!(item instanceof Map)) return false;
            if (!isNonEmpty(((Map<?, ?>) item).get(field))) return false;
        }
        return true;
    }

    /** At least one item in the list has a non-empty string value for {@code field}. */
    private static boolean atLeastOneStringField(Object list, String field) {
        // An empty list returns false here, the opposite of the every-entry helpers.
        if (!(list instanceof List)) return false;
        for (Object item : (List<?>) list) {
            // Non-object entries are skipped rather than failing, since one good entry is enough.
            if (item instanceof Map && isNonEmpty(((Map<?, ?>) item).get(field))) return true;
        }
        return false;
    }

    /** All relatedIdentifiers entries have non-empty relatedIdentifier, relatedIdentifierType, relationType. */
    private static boolean allRelatedIdentifiersValid(Object list) {
        // An empty list returns true; the Related Identifier guideline rejects empty lists before
        // calling this.
        if (!(list instanceof List)) return false;
        for (Object item : (List<?>) list) {
            if (!(item instanceof Map)) return false;
            Map<?, ?> m = (Map<?, ?>) item;
            // The three fields are checked in order; the first missing or blank one ends the scan
            // with a fail.
            if (!isNonEmpty(m.get("relatedIdentifier"))) return false;
            if (!isNonEmpty(m.get("relatedIdentifierType"))) return false;
            if (!isNonEmpty(m.get("relationType"))) return false;
        }
        return true;
    }

    /** $.container.{field} is absent, a number, or a non-empty string; passes when $.container is absent or not an object. */
    private static boolean containerFieldValid(DocumentContext dc, String field) {
        Object container = safeRead(dc, "$.container");
        // A missing container makes every citation field not applicable.
        if (container == null) return true;
        // A container that is not an object, such as a string, also passes.
        if (!(container instanceof Map)) return true;
        Object value = ((Map<?, ?>) container).get(field);
        // A missing key or an explicit JSON null passes.
        if (value == null) return true;
        // Strings must be non-blank after trimming, so " " fails.
        if (value instanceof String) return !((String) value).trim().isEmpty();
        // Numbers such as 12 pass; any other type, such as a list or boolean, fails.
        return value instanceof Number;
    }

    private static boolean hasMinSize(Object value, int min) {
        // null and non-list values are never big enough, so hasMinSize(null, 1) and
        // hasMinSize("x", 1) are both false.
        return value instanceof List && ((List<?>) value).size() >= min;
    }

    private static boolean isNonEmpty(Object value) {
        // Only strings count; whitespace-only strings and non-string values such as numbers are
        // treated as empty.
        return value instanceof String && !((String) value).trim().isEmpty();
    }

    /**
     * Every guideline reads through this method, so a missing path, a read error or an explicit
     * JSON null all become null.
     */
    private static Object safeRead(DocumentContext dc, String path) {
        try {
            // With JsonPath's default configuration, reading a path that is not in the document
            // throws PathNotFoundException rather than returning null.
            return dc.read(path);
        } catch (Throwable ignored) {
            // Catching Throwable turns any failure into "absent", so optional guidelines pass and
            // mandatory ones fail instead of aborting the whole validation.
            return null;
        }
    }

}
