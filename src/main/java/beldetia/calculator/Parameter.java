package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a builder field as a command line option ("--name value" or "-shortName value"), or
 * names a calculator type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Parameter {

    String name() default "";

    String shortName() default "";

    String description() default "";
}
