package unnamed;

// Joins the text forms of its parts into one string
public final class TextConcat {
    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
