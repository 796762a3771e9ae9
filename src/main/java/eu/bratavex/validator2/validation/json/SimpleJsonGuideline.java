/*
 * Wraps a caller-supplied predicate over a parsed JSON document as a weighted guideline and turns
 * its outcome into a StandardResult. Profiles build one instance per check, passing descriptive
 * metadata, a weight and the predicate, often made with the static jsonPathExists and arrayMinSize
 * factories. validate runs the predicate once, records any exception as an error, and reports the
 * weight as the score only on success. All fields are final, and each call builds a fresh result
 * object.
 */
package eu.bratavex.validator2.validation.json;

import com.jayway.jsonpath.DocumentContext;

import eu.bratavex.validator2.result_models.RequirementLevel;
import eu.bratavex.validator2.result_models.Result;
import eu.bratavex.validator2.result_models.StandardResult;
import eu.bratavex.validator2.result_models.Status;
import eu.bratavex.validator2.result_models.ValidationProblem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Simple JSON‑based guideline implementation that evaluates an arbitrary predicate over a JSON DocumentContext.
 * Used by JSON/JSON‑LD profiles (e.g., DCAT), composed from simple JSONPath predicates.
 */
public class SimpleJsonGuideline implements JsonGuideline {

	private final String name;
	private final String fairRuleId;
	private final String description;
	private final String link;
	private final String fairPrinciples;
	private final int weight;
	private final RequirementLevel requirementLevel;

	/**
	 * Returns true for a passing document; an exception thrown from it counts as a failure instead
	 * of propagating.
	 */
	private final Predicate<DocumentContext> rule;
	private final String failureMessage;

	public SimpleJsonGuideline(
			String name,
			String fairRuleId,
			String description,
			String link,
			String fairPrinciples,
			int weight,
			RequirementLevel requirementLevel,
			Predicate<DocumentContext> rule,
			String failureMessage) {
		// name, requirementLevel and rule are required and fail at once with NullPointerException;
		// the other metadata may be null.
		this.name = Objects.requireNonNull(name, "name");
		this.fairRuleId = fairRuleId;
		this.description = description;
		this.link = link;
		this.fairPrinciples = fairPrinciples;
		this.weight = weight;
		this.requirementLevel = Objects.requireNonNull(requirementLevel, "requirementLevel");
		this.rule = Objects.requireNonNull(rule, "rule");
		// A null message becomes a default that names the guideline, for example "Guideline
		// 'title-present' failed".
		this.failureMessage = failureMessage != null ? failureMessage : ("Guideline '" + name + "' failed");
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getFairRuleId() {
		return fairRuleId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getLink() {
		return link;
	}

	@Override
	public String getFairPrinciples() {
		return fairPrinciples;
	}

	@Override
	public int getWeight() {
		return weight;
	}

	@Override
	public RequirementLevel getRequirementLevel() {
		return requirementLevel;
	}

	@Override
	public Result validate(String id, DocumentContext ctx) {
		// Warnings stay an immutable empty list; nothing in this method adds any.
		List<ValidationProblem> warnings = Collections.emptyList();
		List<ValidationProblem> errors = new ArrayList<>();
		boolean ok;
		try {
			ok = rule.test(ctx);
		} catch (Throwable t) {
			ok = false;
			errors.add(new ValidationProblem("Exception during evaluation: " + t.getMessage(), null));
		}
		if (!ok) {
			errors.add(new ValidationProblem(failureMessage, null));
		}
		return toResult(ok, errors, warnings);
	}

	private StandardResult toResult(boolean success, List<ValidationProblem> errors, List<ValidationProblem> warnings) {
		// Anonymous holder whose fields start as 0 and null and are filled by the setters below;
		// internalError is never set here and stays null.
		StandardResult r = new StandardResult() {
			private int score;
			private Status status;
			private List<ValidationProblem> warnings;
			private List<ValidationProblem> errors;
			private String internalError;

			@Override
			public int getScore() {
				return score;
			}

			@Override
			public void setScore(int score) {
				this.score = score;
			}

			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public void setStatus(Status status) {
				this.status = status;
			}

			@Override
			public List<ValidationProblem> getWarnings() {
				return warnings;
			}

			@Override
			public void setWarnings(List<ValidationProblem> warnings) {
				this.warnings = warnings;
			}

			@Override
			public List<ValidationProblem> getErrors() {
				return errors;
			}

			@Override
			public void setErrors(List<ValidationProblem> errors) {
				this.errors = errors;
			}

			@Override
			public String getInternalError() {
				return internalError;
			}

			@Override
			public void setInternalError(String internalError) {
				this.internalError = internalError;
			}
		};
		r.setStatus(success ? Status.SUCCESS : Status.FAILURE);
		// The score is the weight on success and 0 on failure; profiles sum these and divide by
		// the total weight.
		r.setScore(success ? weight : 0);
		r.setWarnings(warnings);
		r.setErrors(errors);
		return r;
	}

	/**
	 * Returns a predicate checking that the given JSONPath exists (non-empty node)
	 * in the provided document context.
	 */
	public static Predicate<DocumentContext> jsonPathExists(String path) {
		return doc -> {
			// An empty object still counts as present, as do numbers and booleans; blank strings
			// and empty arrays do not.
			Object value = safeRead(doc, path);
			if (value == null) return false;
			if (value instanceof List) {
				return !((List<?>) value).isEmpty();
			}
			if (value instanceof String) {
				return !((String) value).trim().isEmpty();
			}
			return true;
		};
	}

	/**
	 * Returns a predicate checking that the array at the JSONPath has at least min size.
	 */
	public static Predicate<DocumentContext> arrayMinSize(String path, int min) {
		return doc -> {
			Object value = safeRead(doc, path);
			// A missing path or a non-array value fails, for example a single string; with min 1,
			// an array of one item passes.
			if (value instanceof List) {
				return ((List<?>) value).size() >= min;
			}
			return false;
		};
	}

	/**
	 * Catches every Throwable, so a missing key reads as null rather than raising an exception.
	 */
	private static Object safeRead(DocumentContext dc, String path) {
		try {
			return dc.read(path);
		} catch (Throwable t) {
			return null;
		}
	}
}
