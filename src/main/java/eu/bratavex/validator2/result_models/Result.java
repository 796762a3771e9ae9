package eu.bratavex.validator2.result_models;

/**
 * The outcome of one guideline for one record.
 */
public interface Result {
}
