import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A table of strings read from a UTF-8 text file in the jar, one string per line: the line
 * number is the index. The file is read on the first getString and again after release().
 * A missing file or index reads as "".
 */
public class TextTable {
    private final String path;
    private String[] lines;

    public TextTable(String path) {
        this.path = path;
    }

    public synchronized String getString(int index) {
        if (lines == null) {
            // Even an empty table from a missing file stays loaded, so the file is not read again
            // until release.
            lines = load(path);
        }
        if (index < 0 || index >= lines.length) {
            return "";
        }
        return lines[index];
    }

    public synchronized void release() {
        lines = null;
    }

    private static String[] load(String path) {
        Vector found = new Vector();
        try {
            InputStream in = TextTable.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // A missing resource gives a null stream; the exception is caught and the table is
            // empty.
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            // The whole file is decoded before splitting, so a multi-byte character is never cut
            // in two.
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // A final newline adds no empty last line. Blank lines in the middle do count, so
            // indexes keep their places.
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Drops the \r of CRLF line ends.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                found.addElement(line);
                start = end + 1;
            }
        } catch (Exception e) {
            // Whatever was read stays; the rest reads as "".
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }
}
