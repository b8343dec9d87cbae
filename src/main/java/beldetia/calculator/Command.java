package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a calculator method as command line commands. The arrays run parallel to {@link #name()};
 * an array of one element serves all names. Options are "key=value" pairs separated by spaces,
 * the key being the name or short name of a {@link Parameter} field of the calculator's builder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    /** The groups commands are listed in. */
    enum Group { NMR, PROTONATION }

    String[] name();

    String[] description() default {};

    /** Options set by the command itself. */
    String[] options() default {};

    /** Options the command starts from; the user may change them. */
    String[] defaults() default {};

    /** Names or short names of the parameters the command does not take. */
    String[] exclude() default {};

    String example() default "";

    Group group();
}
