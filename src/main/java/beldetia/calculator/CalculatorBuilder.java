package beldetia.calculator;

/**
 * Builds a calculator. The fields marked with {@link Parameter} are its options.
 * @param <T> the calculator type
 */
public interface CalculatorBuilder<T> {

    T build();

    CalculatorBuilder<T> setLogger(CalculatorLogger logger);
}
