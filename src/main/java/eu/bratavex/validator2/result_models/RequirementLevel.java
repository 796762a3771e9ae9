/*
 * The four requirement levels a guideline can carry, read through Guideline.getRequirementLevel.
 */
package eu.bratavex.validator2.result_models;

public enum RequirementLevel {
    MANDATORY,
    MANDATORY_IF_APPLICABLE,
    RECOMMENDED,
    OPTIONAL
}
