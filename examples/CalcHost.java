/*
 * Runs one calculator method chosen by the first argument. main searches the listed calculator
 * classes for the public method whose Command names include that word. run then creates the
 * calculator's nested builder, fills its Parameter fields from the command's preset defaults and
 * options and then from command-line options, builds the calculator and calls the method on every
 * molecule read from the remaining inputs. index decides which method owns a name, pick selects a
 * name's entry in a command's arrays, and set with parse turns option text into field values.
 */
import beldetia.calculations.nmr.NMRCalculator;
import beldetia.calculations.pka.MicrospeciesCalculator;
import beldetia.calculator.Calculator;
import beldetia.calculator.CalculatorBuilder;
import beldetia.calculator.CalculatorFormatter;
import beldetia.calculator.Command;
import beldetia.calculator.Parameter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The command host of the calculators: the first word is a command of a method marked
 * {@link Command}, then come options ("-x value" by short name, "--name value" by name) for the
 * {@link Parameter} fields of the calculator's builder, and the input (files or SMILES). Prints
 * the formatted result of each molecule.
 */
public class CalcHost {

    /** The calculator classes whose commands the host knows. */
    private static final Class<?>[] CALCULATORS = {NMRCalculator.class, MicrospeciesCalculator.class};

    public static void main(String[] args) throws Exception {
        final String name = args.length > 0 ? args[0] : "";
        for (Class<?> calculatorClass : CALCULATORS) {
            for (Method method : calculatorClass.getMethods()) {
                // Bridge methods are ignored here and in index. Whenever index returns 0 or more,
                // command is non-null, because index gives -1 for a method without the annotation.
                final Command command = method.isBridge() ? null : method.getAnnotation(Command.class);
                final int k = index(method, name);
                if (k >= 0) {
                    // The first matching method wins, and the command word is dropped from the
                    // arguments. k tells run which per-name entry of the command's arrays to use.
                    final int status = run(calculatorClass, method, command, k, Arrays.copyOfRange(args, 1, args.length));
                    if (status != 0) {
                        System.exit(status);
                    }
                    return;
                }
            }
        }
        System.err.println("usage: CalcHost <command> [options] <files or SMILES>; the commands:");
        for (Class<?> calculatorClass : CALCULATORS) {
            for (Method method : calculatorClass.getMethods()) {
                final Command command = method.isBridge() ? null : method.getAnnotation(Command.class);
                for (int k = 0; command != null && k < command.name().length; k++) {
                    // A further name is listed only if index still gives it this position, that
                    // is, if no other command claims it as its first name.
                    if (index(method, command.name()[k]) == k) {
                        System.err.println("  " + command.name()[k] + "\t" + pick(command.description(), k));
                    }
                }
            }
        }
        System.exit(1);
    }

    private static int run(Class<?> calculatorClass, Method method, Command command, int k, String[] args)
            throws ReflectiveOperationException {
        Class<?> builderClass = null;
        // Of the calculator's public member classes, the last one assignable to CalculatorBuilder
        // becomes the builder, and it is created through its public no-argument constructor.
        for (Class<?> c : calculatorClass.getClasses()) {
            builderClass = CalculatorBuilder.class.isAssignableFrom(c) ? c : builderClass;
        }
        final Object builder = builderClass.getConstructor().newInstance();
        // Names in the exclude entry, split on single spaces, are refused as command-line options
        // for this name.
        final List<String> exclude = Arrays.asList(pick(command.exclude(), k).split(" "));
        final List<String> inputs = new ArrayList<>();
        try {
            // Presets have the form key=value, and defaults are set before options, so an option
            // preset overrides a default for the same field. When both entries are empty, the
            // trimmed text splits into one empty element, which the isEmpty check skips.
            for (String preset : (pick(command.defaults(), k) + " " + pick(command.options(), k)).trim().split(" +")) {
                if (!preset.isEmpty()) {
                    set(builder, preset.substring(0, preset.indexOf('=')), preset.substring(preset.indexOf('=') + 1));
                }
            }
            for (int i = 0; i < args.length; i++) {
                // A word starting with a dash is an option only when another word follows it, so a
                // trailing dash word counts as an input. For example, -s 2 --name x a.sdf sets s
                // and name and keeps a.sdf.
                if (args[i].startsWith("-") && i + 1 < args.length) {
                    final String key = args[i].replaceFirst("^--?", "");
                    if (exclude.contains(key) || !set(builder, key, args[++i])) {
                        // After the ++i above, args[i - 1] is the option word itself.
                        throw new IllegalArgumentException("unknown option " + args[i - 1]);
                    }
                } else {
                    inputs.add(args[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            // This catch also receives NumberFormatException from parse, since it extends
            // IllegalArgumentException, so a malformed number is reported along with the command's
            // example.
            System.err.println(command.name()[k] + ": " + e.getMessage() + "; example: " + command.name()[k] + " " + command.example());
            return 1;
        }
        final Calculator<?, ?> calculator = (Calculator<?, ?>) builderClass.getMethod("build").invoke(builder);
        final CalculatorFormatter formatter = calculator.getFormatter();
        if (formatter.needHeader()) {
            System.out.println("#\t" + command.name()[k]);
        }
        int status = 0;
        // row runs across all inputs, so numbering continues from one file to the next.
        int row = 0;
        for (String input : inputs) {
            try {
                for (Molecule m : Example.read(input)) {
                    row++;
                    final String text = formatter.convert(method.invoke(calculator, m)).getText();
                    System.out.println(formatter.needHeader() ? row + "\t" + text : text);
                }
            } catch (InvocationTargetException e) {
                // A calculation failure abandons the rest of the current input's molecules and
                // sets status 2. String.valueOf turns a null message into text before trim.
                System.err.println(e.getCause().getClass().getSimpleName() + ": " + String.valueOf(e.getCause().getMessage()).trim());
                status = 2;
                // A LicenseException stops all remaining inputs at once, while other failures move
                // on to the next input.
                if (e.getCause() instanceof LicenseException) {
                    return status;
                }
            } catch (IOException e) {
                System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
                status = 2;
            }
        }
        return status;
    }

    /**
     * Returns the index of the name among the command names of the method, or -1. A name that one
     * method takes as a further name and another as its first (majorms2) is the other's command.
     */
    private static int index(Method method, String name) {
        final Command command = method.isBridge() ? null : method.getAnnotation(Command.class);
        int k = command == null ? -1 : Arrays.asList(command.name()).indexOf(name);
        for (Class<?> calculatorClass : CALCULATORS) {
            for (Method m : calculatorClass.getMethods()) {
                final Command other = m.isBridge() ? null : m.getAnnotation(Command.class);
                // Only a further name (k > 0) can be taken away: if any annotated method has it as
                // its first name, this method gives it up. For example, names {a, b} here and {b}
                // elsewhere make b give -1 here and 0 for the other method.
                k = k > 0 && other != null && other.name()[0].equals(name) ? -1 : k;
            }
        }
        return k;
    }

    /** Returns the entry of a command array for the k-th name; one entry serves all names. */
    private static String pick(String[] values, int k) {
        // An index past the end uses the last entry, so with {x, y}, k = 0 picks x and k = 3 picks
        // y. An empty array gives the empty string.
        return values.length == 0 ? "" : values[Math.min(k, values.length - 1)];
    }

    /** Sets the builder field of the option; false if there is none. */
    private static boolean set(Object builder, String key, String value) throws IllegalAccessException {
        // Only fields declared by the builder's own class are searched. The first field whose name
        // or short name matches is set, private fields included after setAccessible.
        for (Field f : builder.getClass().getDeclaredFields()) {
            final Parameter p = f.getAnnotation(Parameter.class);
            if (p != null && (key.equals(p.name()) || key.equals(p.shortName()))) {
                f.setAccessible(true);
                f.set(builder, parse(f.getType(), value));
                return true;
            }
        }
        return false;
    }

    /** Parses an option value; an enum constant is found by its name or by its text ("13C"). */
    private static Object parse(Class<?> type, String value) {
        // A boolean becomes true only for the text true, ignoring case, and any other text gives
        // false. Any unlisted field type receives the raw string.
        if (type == double.class) {
            return Double.parseDouble(value);
        } else if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        } else if (type.isEnum()) {
            for (Object c : type.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(value) || c.toString().equals(value)) {
                    return c;
                }
            }
            throw new IllegalArgumentException("no " + type.getSimpleName() + " " + value);
        }
        return value;
    }
}
