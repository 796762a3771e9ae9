package eu.bratavex.validator2.validation.guideline;

import eu.bratavex.validator2.result_models.RequirementLevel;
import eu.bratavex.validator2.result_models.Result;

/**
 * A rule of a profile, applied to a record of type T.
 */
public interface Guideline<T> {

    String getName();

    String getFairRuleId();

    String getDescription();

    String getLink();

    String getFairPrinciples();

    int getWeight();

    RequirementLevel getRequirementLevel();

    Result validate(T t);
}
