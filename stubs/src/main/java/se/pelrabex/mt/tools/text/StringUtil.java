// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.tools.text;

/**
 * Text helpers of the toolkit.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Removes the characters that XML 1.0 does not allow (control characters other than tab, line
     * feed and carriage return, lone surrogates, U+FFFE and U+FFFF). Null stays null.
     */
    public static String stripInvalidXMLCharacters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        text.codePoints().filter(StringUtil::isValidXMLChar).forEach(sb::appendCodePoint);
        return sb.toString();
    }

    private static boolean isValidXMLChar(int c) {
        return c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }
}
