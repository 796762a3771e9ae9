/*
 * Checks a Crossref work record, already parsed into a JsonPath DocumentContext, against a fixed
 * list of OpenAIRE literature-repository guidelines and turns the outcome into a percentage score.
 * The constructor builds the list once, pairing each guideline's descriptive metadata with a
 * predicate over the document. Every predicate reads fields through safeRead, so a missing or
 * unreadable path yields null instead of an exception, and most predicates treat null as not
 * applicable and pass. Both validate overloads walk the list in order, record each StandardResult
 * under its guideline name, and divide the summed scores of successful guidelines by a maximum
 * weight. The list cannot be changed after construction.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrossrefApiV4Profile implements JSONApplicationProfile {

	/**
	 * Used only for trace-level messages in the validate overloads, each guarded by isTraceEnabled
	 * so no message is built when tracing is off.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CrossrefApiV4Profile.class);

	/**
	 * Insertion order matters here: it fixes the order of entries in every result map and decides
	 * which guideline the name lookup returns first.
	 */
	private final List<Guideline<DocumentContext>> guidelines;

	private final String name = "OpenAIRE Guidelines for Literature Repositories – Crossref API Profile v4";

	/**
	 * Lookup set for the Resource Type check. Every entry is lowercase because the value is
	 * trimmed and lowercased before lookup, so " Journal-Article " matches "journal-article".
	 */
	private static final Set<String> CROSSREF_TYPES = new HashSet<>(Arrays.asList(
			"book", "book-chapter", "book-part", "book-section", "book-series", "book-set",
			"book-track", "component", "dataset", "dissertation", "edited-book", "grant",
			"journal", "journal-article", "journal-issue", "journal-volume", "monograph", "other",
			"peer-review", "posted-content", "proceedings", "proceedings-article", "proceedings-series",
			"reference-book", "reference-entry", "report", "report-series", "software", "standard",
			"standard-series"));

	/**
	 * Builds thirty-two guidelines in a fixed order. Seven of them (embargo, access rights,
	 * coverage, size, geo location, version, audience) use a constant-true predicate with an empty
	 * failure message, so they can never fail.
	 */
	public CrossrefApiV4Profile() {
		// A plain mutable list is filled first and only wrapped as unmodifiable once every
		// guideline has been added.
		List<Guideline<DocumentContext>> list = new ArrayList<>();

		// 1. Title: $.title must be a non-empty array with at least one non-empty string
		list.add(new SimpleJsonGuideline(
				"Title", "F2",
				"Title of the resource. Crossref field: $.title – must be a non-empty array with at least one non-empty string.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_title.html#dci-title",
				"F", 1, RequirementLevel.MANDATORY,
				dc -> hasNonEmptyStringArray(safeRead(dc, "$.title")),
				"Missing or empty $.title array"));

		// 2. Creator: $.author must be a non-empty array (fallback: $.editor)
		list.add(new SimpleJsonGuideline(
				"Creator", "F2",
				"Creator/author of the resource. Crossref field: $.author (fallback: $.editor) – at least one entry required.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_creator.html#dci-creator",
				"F, R", 1, RequirementLevel.MANDATORY,
				dc -> hasMinSize(safeRead(dc, "$.author"), 1) || hasMinSize(safeRead(dc, "$.editor"), 1),
				"Missing or empty $.author (and no $.editor as fallback)"));

		// 3. Contributor: $.editor or $.contributor – validated if present (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"Contributor", "F2",
				"Contributor to the resource (e.g. editor). Crossref field: $.editor or $.contributor – validated if present; each entry must have a family/given name.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_contributor.html#dci-contributor",
				"F, R", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					// Presence is decided by hasMinSize, so a field that is absent, an empty
					// array, or not an array at all counts as not present.
					Object editor = safeRead(dc, "$.editor");
					Object contributor = safeRead(dc, "$.contributor");
					boolean editorPresent = hasMinSize(editor, 1);
					boolean contribPresent = hasMinSize(contributor, 1);
					// The guideline passes when neither list has entries, which is how the
					// MANDATORY_IF_APPLICABLE level is modelled here.
					if (!editorPresent && !contribPresent) return true; // not applicable
					// Validate present entries
					if (editorPresent && !allContributorsHaveName(editor)) return false;
					if (contribPresent && !allContributorsHaveName(contributor)) return false;
					return true;
				},
				"$.editor or $.contributor present but some entries are missing required name fields (family/given/name)"));

		// 4. Funding Reference: $.funder – validated if present, each funder needs a name (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"Funding Reference", "F2",
				"Funding reference. Crossref field: $.funder – validated if present; each funder must have a 'name'.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_projectid.html#aire-fundingreference",
				"F", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					// An absent, empty or non-array $.funder all count as not applicable.
					Object funders = safeRead(dc, "$.funder");
					if (!hasMinSize(funders, 1)) return true; // not applicable
					// Once entries exist, every one of them must be an object with a non-blank
					// "name", or the guideline fails.
					return allFundersHaveName(funders);
				},
				"$.funder present but some entries are missing the required 'name' field"));

		// 5. Alternate Identifier: $.ISSN, $.ISBN, or $.alternative-id (RECOMMENDED, validated)
		list.add(new SimpleJsonGuideline(
				"Alternate Identifier", "F1",
				"Alternate identifier for the resource. Crossref fields: $.ISSN, $.ISBN, or $.alternative-id. Validated when present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_alternativeidentifier.html#dci-alternativeidentifier",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object issn = safeRead(dc, "$.ISSN");
					Object isbn = safeRead(dc, "$.ISBN");
					Object altId = safeRead(dc, "$.alternative-id");
					// Presence here is a plain null check, unlike the size checks used elsewhere.
					// An empty array therefore counts as present: ISSN [] with the other two
					// absent fails, while ISSN [] with ISBN ["x"] passes.
					if (issn == null && isbn == null && altId == null) return true; // not applicable
					// One usable identifier field is enough; the other two may be empty.
					return hasNonEmptyStringArray(issn) || hasNonEmptyStringArray(isbn) || hasNonEmptyStringArray(altId);
				},
				"$.ISSN / $.ISBN / $.alternative-id present but all are empty or invalid"));

		// 6. Related Identifier: $.relation – validated if present
		list.add(new SimpleJsonGuideline(
				"Related Identifier", "I3",
				"Related identifiers. Crossref field: $.relation – validated if present; must be a non-empty relation object.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_relatedidentifier.html#dci-relatedidentifier",
				"F, I, R", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object rel = safeRead(dc, "$.relation");
					if (rel == null) return true; // not applicable
					// Only a JSON object with at least one key passes. An array or a string at
					// $.relation fails even when it is non-empty.
					return rel instanceof Map && !((Map<?, ?>) rel).isEmpty();
				},
				"$.relation present but is empty or not a valid relation object"));

		// 7. Embargo Period Date: not in Crossref API
		list.add(new SimpleJsonGuideline(
				"Embargo Period Date", "F5",
				"Embargo period dates (Accepted/Available). Not available in the Crossref API – always treated as not applicable.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_embargoenddate.html#dci-dateembargo",
				"F", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> true,
				""));

		// 8. Publication Date: a year must be extractable from one of the Crossref date fields
		list.add(new SimpleJsonGuideline(
				"Publication Date", "F3",
				"Publication date. Crossref fields: $.issued (preferred), $.created, $.published-online, or $.published-print – a year must be extractable from date-parts.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_publicationdate.html#dci-datepublication",
				"F", 1, RequirementLevel.MANDATORY,
				CrossrefApiV4Profile::hasAnyPublicationDate,
				"No valid publication date found in $.issued, $.created, $.published-online, or $.published-print"));

		// 9. Language: $.language – validated if present (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"Language", "R1",
				"Language of the resource. Crossref field: $.language (ISO 639-1 code) – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_language.html#dc-language",
				"F", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					Object lang = safeRead(dc, "$.language");
					if (lang == null) return true; // not applicable
					// A language value of any non-string type, such as a number, fails; only a
					// non-blank string passes.
					return lang instanceof String && !((String) lang).trim().isEmpty();
				},
				"$.language present but is empty or not a string"));

		// 10. Publisher: $.publisher – validated if present (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"Publisher", "R1",
				"Publisher of the resource. Crossref field: $.publisher string – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_publisher.html#dc-publisher",
				"F", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					Object pub = safeRead(dc, "$.publisher");
					if (pub == null) return true; // not applicable
					// Same rule as language: an absent value passes, a present value must be a
					// non-blank string.
					return pub instanceof String && !((String) pub).trim().isEmpty();
				},
				"$.publisher present but is empty or not a string"));

		// 11. Resource Type: $.type must exist and be a known Crossref type
		list.add(new SimpleJsonGuideline(
				"Resource Type", "F5",
				"Resource type. Crossref field: $.type – must be a known Crossref type value (mappable to OpenAIRE/COAR resource type).",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_publicationtype.html#aire-resourcetype",
				"F, R", 1, RequirementLevel.MANDATORY,
				dc -> {
					Object type = safeRead(dc, "$.type");
					// Unlike most checks, a missing $.type is a failure, because the guideline is
					// MANDATORY and has no not-applicable branch.
					if (!(type instanceof String)) return false;
					// Normalising before the lookup keeps the comparison independent of case and
					// surrounding spaces.
					return CROSSREF_TYPES.contains(((String) type).trim().toLowerCase());
				},
				"$.type missing or not a recognized Crossref resource type"));

		// 12. Description: $.abstract – validated if present (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"Description", "F2",
				"Abstract/description of the resource. Crossref field: $.abstract string – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_description.html#dc-description",
				"F, R", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					Object abs = safeRead(dc, "$.abstract");
					if (abs == null) return true; // not applicable
					// Whitespace-only abstracts count as empty and fail.
					return abs instanceof String && !((String) abs).trim().isEmpty();
				},
				"$.abstract present but is empty or not a string"));

		// 13. Format: $.link[*].content-type – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Format", "R1",
				"Format (MIME type) of the resource. Crossref field: $.link[*].content-type – validated if $.link is present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_format.html#dc-format",
				"F, R", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object links = safeRead(dc, "$.link");
					// A missing, empty or non-array $.link makes the guideline not applicable.
					if (!hasMinSize(links, 1)) return true; // not applicable
					// One usable content-type anywhere in the list is enough. Entries that are not
					// objects are skipped, and a list where no entry has a non-blank content-type
					// falls through to false.
					if (links instanceof List) {
						for (Object link : (List<?>) links) {
							if (link instanceof Map) {
								Object ct = ((Map<?, ?>) link).get("content-type");
								if (ct instanceof String && !((String) ct).trim().isEmpty()) return true;
							}
						}
					}
					return false;
				},
				"$.link present but no entries have a non-empty content-type"));

		// 14. Resource Identifier: $.DOI must be present and non-empty
		list.add(new SimpleJsonGuideline(
				"Resource Identifier", "F1",
				"Primary resource identifier (DOI). Crossref field: $.DOI – must be present and non-empty.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_resourceidentifier.html#dci-identifier",
				"F", 1, RequirementLevel.MANDATORY,
				dc -> {
					Object doi = safeRead(dc, "$.DOI");
					// Mandatory and with no not-applicable branch, so an absent DOI, a non-string
					// DOI or a blank DOI all fail.
					return doi instanceof String && !((String) doi).trim().isEmpty();
				},
				"Missing or empty $.DOI"));

		// 15. Access Rights: not in Crossref JSON API
		list.add(new SimpleJsonGuideline(
				"Access Rights", "A1",
				"Access rights of the resource. Not available in the Crossref API – always treated as not applicable.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_accessrights.html#dci-accessrights",
				"A, I", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> true,
				""));

		// 16. Source: $.source or $.container-title – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Source", "F2",
				"Source (journal or container title). Crossref fields: $.source string or $.container-title array. Validated when present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_source.html#dc-source",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object source = safeRead(dc, "$.source");
					Object containerTitle = safeRead(dc, "$.container-title");
					// The check is not applicable only when both fields are null. If either is
					// present, at least one of them must hold content.
					if (source == null && containerTitle == null) return true; // not applicable
					// $.source is expected as a string, while $.container-title goes through the
					// array helper, which also accepts a bare non-blank string.
					boolean sourceOk = source instanceof String && !((String) source).trim().isEmpty();
					boolean containerOk = hasNonEmptyStringArray(containerTitle);
					return sourceOk || containerOk;
				},
				"$.source or $.container-title present but both are empty or invalid"));

		// 17. Subject: $.subject – validated if present (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"Subject", "I1",
				"Subject keywords. Crossref field: $.subject array – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_subject.html#dci-subject",
				"I, R", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					Object subjects = safeRead(dc, "$.subject");
					if (subjects == null) return true; // not applicable
					// A present but empty subject list fails, and so does a non-array value,
					// because hasMinSize only accepts lists.
					return hasMinSize(subjects, 1);
				},
				"$.subject present but is empty"));

		// 18. License Condition: if $.license is present, at least one entry must have a URL
		list.add(new SimpleJsonGuideline(
				"License Condition", "R1.1",
				"License condition. Crossref field: $.license – at least one license entry with a non-empty URL.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_licensecondition.html#aire-licensecondition",
				"F, R", 1, RequirementLevel.RECOMMENDED,
				CrossrefApiV4Profile::hasLicenseWithUrl,
				"No license with a URL found in $.license"));

		// 19. Coverage: not in Crossref API
		list.add(new SimpleJsonGuideline(
				"Coverage", "R1",
				"Spatial/temporal coverage. Not available in the Crossref API – always passes.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_coverage.html#dc-coverage",
				"F, R", 1, RequirementLevel.RECOMMENDED,
				dc -> true,
				""));

		// 20. Size: not in Crossref API
		list.add(new SimpleJsonGuideline(
				"Size", "R1",
				"Size of the resource. Not available in the Crossref API – always treated as not applicable.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_size.html#dci-size",
				"F, R", 1, RequirementLevel.OPTIONAL,
				dc -> true,
				""));

		// 21. Geo Location: not in Crossref API
		list.add(new SimpleJsonGuideline(
				"Geo Location", "R1",
				"Geographical location. Not available in the Crossref API – always treated as not applicable.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_geolocation.html#dci-geolocation",
				"F, R", 1, RequirementLevel.OPTIONAL,
				dc -> true,
				""));

		// 22. Resource Version: not a standard Crossref field
		// Graceful: always passes (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Resource Version", "F1",
				"Resource version. Not a standard field in the Crossref API – always passes.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_resourceversion.html#aire-version",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> true,
				""));

		// 23. File Location: $.link[*].URL – validated if present (MANDATORY_IF_APPLICABLE)
		list.add(new SimpleJsonGuideline(
				"File Location", "F3",
				"File/fulltext location. Crossref field: $.link – validated if present; each entry must have a non-empty URL.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_filelocation.html#aire-file",
				"F", 1, RequirementLevel.MANDATORY_IF_APPLICABLE,
				dc -> {
					Object links = safeRead(dc, "$.link");
					// The same applicability rule as the Format check, reading the same $.link
					// field.
					if (!hasMinSize(links, 1)) return true; // not applicable
					// Stricter than Format: every object entry must carry a non-blank URL. For
					// example, [{"URL":"a"},{"content-type":"x"}] fails on the second entry.
					// Entries that are not objects are not checked.
					if (links instanceof List) {
						for (Object link : (List<?>) links) {
							if (link instanceof Map) {
								Object url = ((Map<?, ?>) link).get("URL");
								if (!(url instanceof String) || ((String) url).trim().isEmpty()) return false;
							}
						}
					}
					return true;
				},
				"$.link present but some entries are missing the required URL"));

		// 24. Citation Title: $.container-title – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Title", "F2",
				"Citation title (journal or container). Crossref field: $.container-title array – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationtitle.html#aire-citationtitle",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object ct = safeRead(dc, "$.container-title");
					if (ct == null) return true; // not applicable
					// Passes for an array with at least one non-blank or non-string element, and
					// also for a plain non-blank string.
					return hasNonEmptyStringArray(ct);
				},
				"$.container-title present but is empty"));

		// 25. Citation Volume: $.volume – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Volume", "F2",
				"Citation volume. Crossref field: $.volume – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationvolume.html#aire-citationvolume",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object vol = safeRead(dc, "$.volume");
					if (vol == null) return true; // not applicable
					// Volume may arrive as a string or as a JSON number. Strings must be
					// non-blank, numbers always pass, and any other type, such as a boolean,
					// fails.
					if (vol instanceof String) return !((String) vol).trim().isEmpty();
					return vol instanceof Number;
				},
				"$.volume present but is empty"));

		// 26. Citation Issue: $.issue – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Issue", "F2",
				"Citation issue number. Crossref field: $.issue – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationissue.html#aire-citationissue",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object issue = safeRead(dc, "$.issue");
					if (issue == null) return true; // not applicable
					// Same rule as volume: a non-blank string or any number passes.
					if (issue instanceof String) return !((String) issue).trim().isEmpty();
					return issue instanceof Number;
				},
				"$.issue present but is empty"));

		// 27. Citation Start Page: $.page – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Start Page", "F2",
				"Citation start page. Crossref field: $.page string – start page extracted from 'start' or 'start-end' format.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationstartpage.html#aire-citationstartpage",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object page = safeRead(dc, "$.page");
					if (page == null) return true; // not applicable
					// Page values must be strings; a numeric $.page fails here.
					if (!(page instanceof String)) return false;
					String pageStr = ((String) page).trim();
					if (pageStr.isEmpty()) return false;
					// The split limit of 2 keeps only the text before the first hyphen. "12-34"
					// gives "12" and "1-2-3" gives "1", both of which pass. "-34" gives "", which
					// fails, and "e5" without a hyphen is taken whole and passes.
					String start = pageStr.contains("-") ? pageStr.split("-", 2)[0].trim() : pageStr;
					return !start.isEmpty();
				},
				"$.page present but start page cannot be extracted"));

		// 28. Citation End Page: $.page – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation End Page", "F2",
				"Citation end page. Crossref field: $.page string – end page extracted from 'start-end' format.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationendpage.html#aire-citationendpage",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object page = safeRead(dc, "$.page");
					if (page == null) return true; // not applicable
					if (!(page instanceof String)) return false;
					String pageStr = ((String) page).trim();
					// With no hyphen there is no end page to check, so "12" passes. A blank string
					// also takes this branch, because trimming leaves no hyphen.
					if (!pageStr.contains("-")) return true; // single page or no range: no end page required
					// The limit of 2 keeps a trailing empty part, so "12-" yields an empty end and
					// fails, while "12-34" yields "34" and passes.
					String end = pageStr.split("-", 2)[1].trim();
					return !end.isEmpty();
				},
				"$.page present in range format but end page cannot be extracted"));

		// 29. Citation Edition: $.edition-number – validated if present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Edition", "F2",
				"Citation edition number. Crossref field: $.edition-number – validated if present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationedition.html#aire-citationedition",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object edition = safeRead(dc, "$.edition-number");
					if (edition == null) return true; // not applicable
					if (edition instanceof String) return !((String) edition).trim().isEmpty();
					return edition instanceof Number;
				},
				"$.edition-number present but is empty"));

		// 30. Citation Conference Place: $.event.location – validated if $.event present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Conference Place", "F2",
				"Citation conference place. Crossref field: $.event.location – validated when $.event is present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationconferenceplace.html#aire-citationconferenceplace",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object event = safeRead(dc, "$.event");
					if (event == null) return true; // not applicable
					// A non-object $.event, or an event without a location key, is treated as
					// nothing to check and passes.
					if (event instanceof Map) {
						Object location = ((Map<?, ?>) event).get("location");
						if (location == null) return true;
						// A location that is present must be a non-blank string.
						return location instanceof String && !((String) location).trim().isEmpty();
					}
					return true;
				},
				"$.event.location present but is empty"));

		// 31. Citation Conference Date: $.event.start date-parts – validated if $.event present (RECOMMENDED)
		list.add(new SimpleJsonGuideline(
				"Citation Conference Date", "F2",
				"Citation conference date. Crossref field: $.event.start date-parts – validated when $.event is present.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_citationconferencedate.html#aire-citationconferencedate",
				"F", 1, RequirementLevel.RECOMMENDED,
				dc -> {
					Object event = safeRead(dc, "$.event");
					if (event == null) return true; // not applicable
					if (event instanceof Map) {
						Object start = ((Map<?, ?>) event).get("start");
						// An event without a start key passes; a present start must yield a year
						// through the date-parts helper.
						if (start == null) return true;
						return extractYearFromDateParts(start) != null;
					}
					return true;
				},
				"$.event.start present but a year cannot be extracted from date-parts"));

		// 32. Audience: not in Crossref API
		list.add(new SimpleJsonGuideline(
				"Audience", "R1",
				"Intended audience. Not available in the Crossref API – always treated as not applicable.",
				"https://openaire-guidelines-for-literature-repository-managers.readthedocs.io/en/v4.0.0/field_audience.html#dct-audience",
				"F, R", 1, RequirementLevel.OPTIONAL,
				dc -> true,
				""));

		// Wrapping the list means callers of guidelines() cannot add, remove or reorder
		// guidelines.
		guidelines = Collections.unmodifiableList(list);
	}

	// --- Helpers ---

	private static Object safeRead(DocumentContext dc, String path) {
		// Every failure inside the read becomes null, including a path that does not exist, so
		// predicates only ever see a value or null.
		try {
			return dc.read(path);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns true as soon as it finds a non-blank string or any non-null non-string element. For
	 * example, ["", " ", null] gives false, ["", "T"] gives true and [{}] gives true.
	 */
	private static boolean hasNonEmptyStringArray(Object value) {
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (Object item : list) {
				if (item instanceof String && !((String) item).trim().isEmpty()) return true;
				if (item != null && !(item instanceof String)) return true;
			}
			return false; // all empty or nulls
		}
		// A bare string is also accepted, so single-valued fields can share this helper.
		if (value instanceof String) {
			return !((String) value).trim().isEmpty();
		}
		// Null, numbers, maps and booleans all end here as false.
		return false;
	}

	private static boolean hasMinSize(Object value, int min) {
		// A non-list value always fails, whatever min is; with min 1 this is a non-empty-array
		// test.
		return value instanceof List && ((List<?>) value).size() >= min;
	}

	/**
	 * Every element must be an object with at least one of family, given or name as a non-blank
	 * string. A single non-object element fails the whole list. An empty list returns true, but
	 * the callers only reach this after hasMinSize has confirmed at least one entry.
	 */
	private static boolean allContributorsHaveName(Object contributors) {
		if (!(contributors instanceof List)) return false;
		for (Object c : (List<?>) contributors) {
			if (!(c instanceof Map)) return false;
			Map<?, ?> m = (Map<?, ?>) c;
			boolean hasFamily = m.get("family") instanceof String && !((String) m.get("family")).trim().isEmpty();
			boolean hasGiven = m.get("given") instanceof String && !((String) m.get("given")).trim().isEmpty();
			boolean hasName = m.get("name") instanceof String && !((String) m.get("name")).trim().isEmpty();
			// Any one of the three name fields is enough; for example {"name":"Org"} passes with
			// no family or given.
			if (!hasFamily && !hasGiven && !hasName) return false;
		}
		return true;
	}

	/**
	 * Same shape as the contributor check, but only "name" counts. An empty list returns true,
	 * which callers never reach because they test hasMinSize first.
	 */
	private static boolean allFundersHaveName(Object funders) {
		if (!(funders instanceof List)) return false;
		for (Object f : (List<?>) funders) {
			if (!(f instanceof Map)) return false;
			Object name = ((Map<?, ?>) f).get("name");
			if (!(name instanceof String) || ((String) name).trim().isEmpty()) return false;
		}
		return true;
	}

	/**
	 * Follows a Crossref-style date object down to the first number of the first inner array.
	 * {"date-parts":[[7,3]]} returns 7. A fractional value is truncated by intValue, so 7.9
	 * returns 7. Any other shape, including [[null]] or an empty outer list, returns null.
	 */
	private static Integer extractYearFromDateParts(Object dateParts) {
		if (dateParts instanceof Map) {
			Object dp = ((Map<?, ?>) dateParts).get("date-parts");
			if (dp instanceof List) {
				List<?> outer = (List<?>) dp;
				if (!outer.isEmpty() && outer.get(0) instanceof List) {
					List<?> inner = (List<?>) outer.get(0);
					if (!inner.isEmpty() && inner.get(0) instanceof Number) {
						return ((Number) inner.get(0)).intValue();
					}
				}
			}
		}
		return null;
	}

	private static boolean hasAnyPublicationDate(DocumentContext dc) {
		// The paths are tried in this order and the search stops at the first one that yields a
		// year. If issued holds [[null]] and created holds [[7]], the check still passes through
		// created.
		for (String path : new String[]{"$.issued", "$.created", "$.published-online", "$.published-print"}) {
			if (extractYearFromDateParts(safeRead(dc, path)) != null) return true;
		}
		return false;
	}

	private static boolean hasLicenseWithUrl(DocumentContext dc) {
		Object lic = safeRead(dc, "$.license");
		// An absent license field is not applicable and passes.
		if (lic == null) return true; // not applicable
		// A present license needs at least one object entry with a non-blank URL. An empty array
		// or a non-array value falls through to false.
		if (lic instanceof List) {
			for (Object o : (List<?>) lic) {
				if (o instanceof Map) {
					Object url = ((Map<?, ?>) o).get("URL");
					if (url instanceof String && !((String) url).trim().isEmpty()) return true;
				}
			}
		}
		return false;
	}

	// --- Interface implementation ---

	@Override
	public String name() {
		return name;
	}

	@Override
	public Collection<? extends Guideline<DocumentContext>> guidelines() {
		// Returns the unmodifiable list built by the constructor, in construction order.
		return guidelines;
	}

	@Override
	public Guideline<DocumentContext> guideline(String guidelineName) {
		// Linear search using exact, case-sensitive name equality; returns null when no guideline
		// has that name.
		return guidelines.stream().filter(g -> g.getName().equals(guidelineName)).findFirst().orElse(null);
	}

	@Override
	public ValidationResult validate(String id, DocumentContext json) {
		// The maximum covers every guideline, because this overload evaluates all of them.
		int max = maxScore();
		double score = 0;
		Map<String, StandardResult> results = new LinkedHashMap<>();
		for (Guideline<DocumentContext> g : guidelines) {
			if (logger.isTraceEnabled()) logger.trace("Evaluating guideline '{}'", g.getName());
			// Relies on each guideline returning a StandardResult; any other ValidationResult type
			// would throw ClassCastException here.
			StandardResult r = (StandardResult) g.validate(json);
			results.put(g.getName(), r);
			// A guideline adds its own reported score only when its status is SUCCESS; any other
			// status adds nothing.
			score += (r.getStatus() == Status.SUCCESS) ? r.getScore() : 0;
		}
		// Converts the sum to a percentage. With a total weight of 32 and successful scores
		// summing to 24, the result is 75.0. A zero maximum returns 0 instead of dividing by zero.
		double percentScore = max == 0 ? 0 : (score / max) * 100;
		return new StandardValidationResult(id, percentScore, results);
	}

	@Override
	public ValidationResult validate(String id, List<String> fairRuleIds, DocumentContext json) {
		// The maximum sums the weights of the guidelines that this call evaluates.
		int max = 0;
		double score = 0;
		Map<String, StandardResult> results = new LinkedHashMap<>();
		for (Guideline<DocumentContext> g : guidelines) {
			// A null or empty filter evaluates every guideline. Otherwise only guidelines whose
			// FAIR rule id is in the list are run, for example ["F2"] runs just the F2 ones.
			if (fairRuleIds == null || fairRuleIds.isEmpty() || fairRuleIds.contains(g.getFairRuleId())) {
				if (logger.isTraceEnabled()) logger.trace("Evaluating guideline '{}'", g.getName());
				StandardResult r = (StandardResult) g.validate(json);
				results.put(g.getName(), r);
				// Weight is added only for evaluated guidelines, so the percentage is measured
				// against the chosen subset. A filter that matches nothing leaves max at 0 and
				// gives a score of 0.
				max += g.getWeight();
				score += (r.getStatus() == Status.SUCCESS) ? r.getScore() : 0;
			}
		}
		// Skipped guidelines do not appear in the result map at all, rather than being recorded as
		// failures.
		double percentScore = max == 0 ? 0 : (score / max) * 100;
		return new StandardValidationResult(id, percentScore, results);
	}

	@Override
	public int maxScore() {
		// The sum covers every guideline in the profile.
		return guidelines.stream().mapToInt(Guideline::getWeight).sum();
	}

}
