/*
 * The pass or fail outcome of one guideline, read through StandardResult.getStatus.
 */
package eu.bratavex.validator2.result_models;

public enum Status {
    SUCCESS,
    FAILURE
}
