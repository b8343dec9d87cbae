package beldetia.calculator;

import beldetia.calculator.CalculatorInputValidator.CalculatorError;

import java.util.List;

/**
 * A calculation on one input, with its input check and its output formatter.
 * @param <I> the input type
 * @param <O> the result type
 */
public interface Calculator<I, O> {

    /** Calculates the result for the input. */
    O calculate(I input);

    /** Returns the errors found in the input; an empty list if it can be calculated. */
    List<CalculatorError> check(I input);

    /** Returns the formatter that writes the results as text. */
    CalculatorFormatter getFormatter();
}
