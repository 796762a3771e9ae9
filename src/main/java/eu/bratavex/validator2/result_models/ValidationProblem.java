package eu.bratavex.validator2.result_models;

/**
 * A problem found by a guideline: its message and, where known, the place in the record it concerns.
 */
public class ValidationProblem {

    private final String message;
    private final String path;

    public ValidationProblem(String message, String path) {
        this.message = message;
        this.path = path;
    }

    public String getMessage() {
        return message;
    }

    public String getPath() {
        return path;
    }
}
