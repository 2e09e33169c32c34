package app.util;

/**
 * Formats values as their String form and parses Strings into booleans,
 * numbers and Strings, for the primitive types and their wrapper classes.
 */
public class DefaultPropertyConverter implements PropertyConverter {

    private static final DefaultPropertyConverter instance = new DefaultPropertyConverter();

    public static DefaultPropertyConverter getDefault() {
        return instance;
    }

    public String formatValue(Object value, Class clazz) throws IllegalArgumentException {
        return String.valueOf(value);
    }

    /**
     * Throws IllegalArgumentException for text that is no value of the type,
     * and for a type other than those above.
     */
    public Object parseValue(String value, Class clazz) throws IllegalArgumentException {
        if (clazz == String.class) {
            return value;
        } else if (clazz == Boolean.class || clazz == Boolean.TYPE) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Not a boolean: " + value);
            }
            return Boolean.valueOf(value);
        } else if (clazz == Integer.class || clazz == Integer.TYPE) {
            return Integer.valueOf(value);
        } else if (clazz == Long.class || clazz == Long.TYPE) {
            return Long.valueOf(value);
        } else if (clazz == Short.class || clazz == Short.TYPE) {
            return Short.valueOf(value);
        } else if (clazz == Byte.class || clazz == Byte.TYPE) {
            return Byte.valueOf(value);
        } else if (clazz == Double.class || clazz == Double.TYPE) {
            return Double.valueOf(value);
        } else if (clazz == Float.class || clazz == Float.TYPE) {
            return Float.valueOf(value);
        }
        throw new IllegalArgumentException("Cannot parse " + clazz);
    }
}
