package eu.bratavex.validator2.validation.json;

import com.jayway.jsonpath.DocumentContext;

import eu.bratavex.validator2.result_models.ValidationResult;
import eu.bratavex.validator2.validation.guideline.Guideline;

import java.util.Collection;
import java.util.List;

/**
 * A profile of guidelines that scores a JSON record parsed with JsonPath.
 */
public interface JSONApplicationProfile {

    String name();

    Collection<? extends Guideline<DocumentContext>> guidelines();

    Guideline<DocumentContext> guideline(String guidelineName);

    ValidationResult validate(String id, DocumentContext json);

    /**
     * Like {@link #validate(String, DocumentContext)}, with only the guidelines of the given FAIR rule
     * ids; a null or empty list keeps them all.
     */
    ValidationResult validate(String id, List<String> fairRuleIds, DocumentContext json);

    int maxScore();
}
