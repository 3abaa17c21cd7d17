package dev.vantage.core.command;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Reusable arguments, and the number parsing the settings rely on.
 */
public final class Args {

    private Args() {
    }

    // The grammar of a whole number and of a plain decimal, and nothing else: no exponent,
    // no Infinity or NaN.
    private static final Pattern WHOLE = Pattern.compile("[+-]?\\d+");
    /**
     * Accepts "5", "5.", ".5" and "+.5". Rejects ".", "1e3", "NaN" and "Infinity".
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");

    /** Parse a finite decimal number, or throw explaining why there is none. */
    public static double number(String text) {
        if (!DECIMAL.matcher(text).matches()) throw new NumberFormatException("not a number: " + text);
        // The grammar still allows overflow, such as a 400-digit string, which parses to Infinity
        // and is rejected below.
        double d = Double.parseDouble(text);
        if (!Double.isFinite(d)) throw new NumberFormatException("not a finite number: " + text);
        return d;
    }

    /** Whether this matches the decimal grammar {@link #number(String)} accepts. */
    public static boolean isNumber(String text) {
        return DECIMAL.matcher(text).matches();
    }

    /** Whether this is an integer: an optional sign, then digits. A decimal is not one. */
    public static boolean isWhole(String text) {
        return WHOLE.matcher(text).matches();
    }

    /** Any non-empty word. */
    public static Arg<String> word(String name, String description) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                return "a word";
            }

            @Override
            public Parse<String> parse(String text, Parsed before) {
                // Only the empty string is rejected. A word of spaces passes.
                return text.isEmpty() ? Parse.fail("it is empty") : Parse.ok(text);
            }
        };
    }

    /** The rest of the line, spaces included. */
    public static Arg<String> text(String name, String description) {
        return new RestText(name, description, List.of());
    }

    /** The same, but offering these words for the first word. */
    public static Arg<String> text(String name, String description, List<String> firstWords) {
        return new RestText(name, description, firstWords);
    }

    private static final class RestText extends Arg<String> {

        private final List<String> firstWords;

        RestText(String name, String description, List<String> firstWords) {
            super(name, description);
            this.firstWords = firstWords;
        }

        @Override
        public boolean rest() {
            return true;
        }

        @Override
        public String expects() {
            return "text, spaces allowed";
        }

        @Override
        public Parse<String> parse(String text, Parsed before) {
            return Parse.ok(text);
        }

        @Override
        public List<String> suggest(String partial, Parsed before) {
            // Offer words only for the first word: once a space is typed, offer nothing.
            for (int i = 0; i < partial.length(); i++) if (Character.isWhitespace(partial.charAt(i))) return List.of();
            // Matching is left to Names.startingWith against the given first words.
            return Names.startingWith(partial, firstWords);
        }
    }

    /** A whole number in [min, max]. Anything else is turned away with a reason. */
    public static Arg<Integer> integer(String name, String description, int min, int max) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                return "a whole number from " + min + " to " + max;
            }

            @Override
            public Parse<Integer> parse(String text, Parsed before) {
                // Once the pattern has matched, a parseLong failure can only mean the value is
                // beyond the long range, such as "99999999999999999999".
                if (!WHOLE.matcher(text).matches()) return Parse.fail("'" + text + "' is not a whole number");
                long v;
                try {
                    // Parsed as a long, so a value beyond int but within long, such as 3000000000,
                    // gets the range message rather than "too large".
                    v = Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
                } catch (NumberFormatException e) {
                    return Parse.fail("'" + text + "' is far too large");
                }
                if (v < min) return Parse.fail(text + " is below the smallest allowed value, " + min);
                if (v > max) return Parse.fail(text + " is above the largest allowed value, " + max);
                // The cast is lossless because v already lies in [min, max], and both bounds are
                // ints.
                return Parse.ok((int) v);
            }
        };
    }

    /** A finite number in [min, max]. */
    public static Arg<Double> decimal(String name, String description, double min, double max) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                return "a number from " + trim(min) + " to " + trim(max);
            }

            @Override
            public Parse<Double> parse(String text, Parsed before) {
                if (!DECIMAL.matcher(text).matches()) return Parse.fail("'" + text + "' is not a number");
                double v = Double.parseDouble(text);
                // Overflow such as a 400-digit string becomes Infinity here.
                if (!Double.isFinite(v)) return Parse.fail("'" + text + "' is far too large");
                if (v < min) return Parse.fail(text + " is below the smallest allowed value, " + trim(min));
                if (v > max) return Parse.fail(text + " is above the largest allowed value, " + trim(max));
                return Parse.ok(v);
            }
        };
    }

    private static String trim(double d) {
        // Whole values print without ".0", so 5.0 gives "5" and 2.5 stays "2.5". The 1e15 limit
        // keeps the long cast exact, and 1e20 prints as "1.0E20".
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** On or off. */
    public static Arg<Boolean> onOff(String name, String description) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                return "on or off";
            }

            @Override
            public Parse<Boolean> parse(String text, Parsed before) {
                Boolean b = bool(text);
                return b == null ? Parse.fail("'" + text + "' is not on or off") : Parse.ok(b);
            }

            @Override
            public List<String> suggest(String partial, Parsed before) {
                return Names.startingWith(partial, List.of("on", "off"));
            }
        };
    }

    /** This word's value (null when there is not one). */
    public static Boolean bool(String text) {
        // Case folding uses the root locale, so it does not depend on the default locale.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> null;
        };
    }

    /** One word out of a fixed set, matched ignoring case. */
    public static Arg<String> oneOf(String name, String description, List<String> options) {
        // Wraps the fixed list so both forms share one implementation.
        return oneOf(name, description, () -> options);
    }

    /** Same, for a set that can change while running. */
    public static Arg<String> oneOf(String name, String description, Supplier<List<String>> options) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                // The supplier is read on every call, so a changed set shows at once in messages,
                // parsing and suggestions.
                return "one of: " + String.join(", ", options.get());
            }

            @Override
            public Parse<String> parse(String text, Parsed before) {
                // Returns the option's own spelling, not the typed case. The first match wins.
                for (String o : options.get()) if (o.equalsIgnoreCase(text)) return Parse.ok(o);
                return Parse.fail("'" + text + "' is not one of the choices");
            }

            @Override
            public List<String> suggest(String partial, Parsed before) {
                return Names.startingWith(partial, options.get());
            }
        };
    }

    /** A module: its {@code storage-esp}, or its {@code StorageESP} with the spaces taken out. */
    public static Arg<ModuleRef> module(String name, String description, ModuleSource source) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                return "a module: its id (storage-esp) or its name without spaces (StorageESP)";
            }

            @Override
            public Parse<ModuleRef> parse(String text, Parsed before) {
                return Names.find(text, source.modules(), "module", null);
            }

            @Override
            public List<String> suggest(String partial, Parsed before) {
                return Names.suggestNamed(partial, source.modules());
            }
        };
    }

    /**
     * A setting of the module that the argument at {@code moduleIndex} names. The module comes
     * first, so its settings are known before this one is read.
     */
    public static Arg<SettingRef> setting(String name, String description, int moduleIndex) {
        return new Arg<>(name, description) {
            @Override
            public String expects() {
                return "a setting of that module: its id or its name without spaces";
            }

            @Override
            public Parse<SettingRef> parse(String text, Parsed before) {
                // A missing module gives a reason, not an exception.
                ModuleRef m = before.get(moduleIndex);
                if (m == null) return Parse.fail("no module was named before it");
                return Names.find(text, m.settings(), "setting", m.name());
            }

            @Override
            public List<String> suggest(String partial, Parsed before) {
                ModuleRef m = before.get(moduleIndex);
                return m == null ? List.of() : Names.suggestNamed(partial, m.settings());
            }
        };
    }

    /**
     * The value a setting will take, as text, checked against the setting the argument at
     * {@code settingIndex} names. Takes the rest of the line.
     */
    public static Arg<String> value(String name, String description, int settingIndex) {
        // Takes the rest of the line so a value can contain spaces.
        return new Arg<>(name, description) {
            @Override
            public boolean rest() {
                return true;
            }

            @Override
            public String expects() {
                return "a value that fits the setting";
            }

            @Override
            public String expects(Parsed before) {
                SettingRef s = before.get(settingIndex);
                // Without a known setting it falls back to the generic shape.
                return s == null ? expects() : s.expects();
            }

            @Override
            public Parse<String> parse(String text, Parsed before) {
                SettingRef s = before.get(settingIndex);
                if (s == null) return Parse.fail("no setting was named before it");
                // A null problem means the setting accepts the text. The text is returned
                // unchanged.
                String problem = s.problem(text);
                return problem == null ? Parse.ok(text) : Parse.fail(problem);
            }

            @Override
            public List<String> suggest(String partial, Parsed before) {
                SettingRef s = before.get(settingIndex);
                return s == null ? List.of() : s.suggest(partial);
            }
        };
    }
}
