/*
 * Returns at most the first count characters of a string.
 */
package unnamed;

// String helper returning the first characters of a string
public class StringPrefixes extends ContextBase {
    public static final String takeChars(int count, String text) {
        int length;
        // A negative count throws rather than returning an empty string.
        if (count < 0) {
            throw new IllegalArgumentException("Requested character count " + count + " is less than zero.");
        }
        // Counts above the length are clamped, so takeChars(5, "abc") returns "abc".
        if (count > text.length()) {
            length = text.length();
        } else {
            length = count;
        }
        return text.substring(0, length);
    }
}
