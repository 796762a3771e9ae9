package eu.bratavex.validator2.result_models;

import java.util.List;

/**
 * A guideline's outcome: the score it earned, its status and the problems it found.
 */
public interface StandardResult extends Result {

    int getScore();

    void setScore(int score);

    Status getStatus();

    void setStatus(Status status);

    List<ValidationProblem> getWarnings();

    void setWarnings(List<ValidationProblem> warnings);

    List<ValidationProblem> getErrors();

    void setErrors(List<ValidationProblem> errors);

    String getInternalError();

    void setInternalError(String internalError);
}
