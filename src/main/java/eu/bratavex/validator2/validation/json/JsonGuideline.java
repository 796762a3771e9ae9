package eu.bratavex.validator2.validation.json;

import com.jayway.jsonpath.DocumentContext;

import eu.bratavex.validator2.result_models.Result;
import eu.bratavex.validator2.validation.guideline.Guideline;

/**
 * A guideline over a JSON record parsed with JsonPath.
 */
public interface JsonGuideline extends Guideline<DocumentContext> {

    Result validate(String id, DocumentContext json);

    /**
     * The profiles call a guideline with the record alone; it runs the same rule, with no record id.
     */
    @Override
    default Result validate(DocumentContext json) {
        return validate(null, json);
    }
}
