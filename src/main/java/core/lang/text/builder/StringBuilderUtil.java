package core.lang.text.builder;

/**
 * Builders for the labels of MyProgress.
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
}
