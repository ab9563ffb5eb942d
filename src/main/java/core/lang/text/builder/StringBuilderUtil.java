package core.lang.text.builder;

/**
 * Builders for labels and log lines.
 */
public final class StringBuilderUtil {

    /**
     * A builder that starts with text.
     */
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * A builder holding text followed by suffix.
     */
    public static StringBuilder joinToBuilder(String text, String suffix) {
        return new StringBuilder(text).append(suffix);
    }

    /**
     * The parts joined in one string.
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
