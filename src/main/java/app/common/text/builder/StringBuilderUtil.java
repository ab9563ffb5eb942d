package app.common.text.builder;

/**
 * String joining for log lines.
 */
public class StringBuilderUtil {

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
