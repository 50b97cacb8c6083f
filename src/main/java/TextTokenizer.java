/**
 * Splits a text at a delimiter. nextToken hands out the pieces in order, the piece before the
 * first delimiter first, and null once none is left.
 */
public final class TextTokenizer {
    private String text;
    private String delimiter;
    private int position = 0;

    public TextTokenizer(String s, String delim) {
        text = s;
        delimiter = delim;
    }

    public String nextToken() {
        if (position > text.length()) {
            return null;
        }
        int end = text.indexOf(delimiter, position);
        if (end == -1) {
            end = text.length();
        }
        String token = text.substring(position, end);
        position = end + delimiter.length();
        return token;
    }
}
