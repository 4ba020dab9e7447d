import java.io.IOException;
import java.io.InputStream;

/**
 * A text table: UTF-8 text, one entry a line.
 */
public final class TextPages {

    public int count;
    private String[] lines;

    public TextPages(InputStream in) throws IOException {
        String text = new String(ImageBank.readAll(in), "UTF-8");
        // The text can hold no more lines than it has characters, so this array is always large
        // enough.
        lines = new String[text.length() + 1];
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // A '\r' before '\n' is dropped, so CRLF files give the same lines. A trailing newline
            // adds no empty line, and empty text gives count 0.
            lines[count++] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
        }
    }

    public String get(int i) {
        return lines[i];
    }

    /**
     * Breaks text into lines of at most width pixels, and at most n lines. The result holds the
     * line count, then each line's length in characters. The colour marker letters 'A' to 'D'
     * take no width.
     */
    public static byte[] wrap(String text, int width, int n) {
        // result[0] is the count and every length is a byte, so lengths and n must stay under 128.
        byte[] result = new byte[n + 1];
        int w = 0;
        int len = 0;
        for (int i = 0; i < text.length() && result[0] < n; i++) {
            char c = text.charAt(i);
            int cw = c >= 'A' && c <= 'D' ? 0 : Display.font.charWidth(c);
            // len > 0 lets a character wider than width sit alone on a line instead of making an
            // empty one.
            if (w + cw > width && len > 0) {
                result[++result[0]] = (byte) len;
                len = 0;
                w = 0;
            }
            len++;
            w += cw;
        }
        // The last partial line is kept only if there is room for it.
        if (len > 0 && result[0] < n) {
            result[++result[0]] = (byte) len;
        }
        return result;
    }
}
