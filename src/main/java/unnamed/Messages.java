/*
 * Holds one shared table of message texts loaded from a UTF-8 text resource of key=value lines,
 * and answers lookups against it. getInstance creates the single instance on first use, load fills
 * its table, and get reads from it. load clears the table and then reads the resource through a
 * fixed 8192-char buffer, cutting off one line at a time and carrying any leftover characters into
 * the next pass. clear empties the table until load runs again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Messages {
    /**
     * Keys are the text before the first '=' as written; values are the rest, with escaped
     * newlines expanded and then trimmed.
     */
    private Hashtable entries;
    private static Messages instance;

    private Messages() {
        this.entries = new Hashtable();
        // Storing itself here means getInstance keeps handing back this same object.
        instance = this;
    }

    public static final Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    public final String get(String key) {
        String str;
        if ((str = (String)this.entries.get(key)) == null) {
            // A missing key gives back the key itself, so callers still get something to show.
            return key;
        }
        return str;
    }

    public final void load(String prefix, String suffix) throws IOException {
        this.entries.clear();
        // For example, prefix "msg" and suffix "_en" name the classpath-root resource
        // "/msg_en.txt".
        String path = "/" + prefix + suffix + ".txt";
        String encoding = "UTF-8";
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(path), encoding);
        } catch (UnsupportedEncodingException e) {
        }
        char[] buffer;
        // scratch is the same size as buffer and is used to shift the unread tail back to index 0.
        char[] scratch = new char[(buffer = new char[8192]).length];
        boolean firstLine = true;
        // pending counts characters already sitting in buffer; while it is above zero, the loop
        // condition skips the read.
        int pending = 0;
        // バッファ内の行を一行ずつ "キー=値" として読み込む
        for (int count = -1; pending > 0 || (count = reader.read(buffer, pending, buffer.length - pending)) > 0; count = -1) {
            // When the read was skipped, count is still -1, so it is set to 0 and end equals
            // pending.
            if (count < 0) {
                count = 0;
            }
            int end = pending + count;
            int lineEnd = -1;
            int pos;
            for (pos = 0; pos < end; pos++) {
                if ((buffer[pos] == '\n') || (buffer[pos] == '\r')) {
                    lineEnd = pos;
                    break;
                }
            }
            // No line break found: if the buffer is full the line cannot fit; otherwise more input
            // is read behind it, and at the end of the input a line break closes the last line.
            if (lineEnd == -1) {
                if (pos >= buffer.length) {
                    reader.close();
                    throw new RuntimeException("long " + buffer.length);
                }
                if (pos >= end) {
                    if ((count = reader.read(buffer, end, buffer.length - end)) < 0) {
                        // Here pos equals end and is below buffer.length, so writing at end stays
                        // inside the array.
                        buffer[end] = '\n';
                        count = 1;
                    }
                    pending = end + count;
                    continue;
                }
            }
            int start;
            for (start = 0; (start < lineEnd) && ((buffer[start] == '\n') || (buffer[start] == '\r')); start++) {}
            String line = new String(buffer, start, lineEnd - start);
            if (firstLine) {
                firstLine = false;
                // 先頭のBOM(EF BB BF)を取り除く
                byte[] head;
                if ((line.length() >= 3) && ((head = line.substring(0, 3).getBytes(encoding))[0] == -17) && (head[1] == -69) && (head[2] == -65)) {
                    byte[] bytes = line.getBytes(encoding);
                    line = new String(bytes, 3, bytes.length - 3, encoding);
                }
            }
            // Empty lines, such as the empty piece between the CR and LF of a CRLF pair, add no
            // entry.
            if (line.length() > 0) {
                int separator;
                if ((separator = line.indexOf('=')) < 0) {
                    reader.close();
                    throw new RuntimeException("");
                }
                // For example, the line "a=x\n" (a backslash and n) becomes "x \n" and then "x"
                // after trimming.
                this.entries.put(line.substring(0, separator), unescapeNewlines(line.substring(separator + 1)).trim());
            }
            int remaining;
            // With end 20 and lineEnd 5, the 14 characters after the break move to the front and
            // become pending.
            System.arraycopy(buffer, lineEnd + 1, scratch, 0, remaining = end - (lineEnd + 1));
            System.arraycopy(scratch, 0, buffer, 0, pending = remaining);
        }
        reader.close();
    }

    /**
     * 文字列中の"\n"をスペースと実際のLF(\x0a)に置き換える
     */
    private String unescapeNewlines(String text) {
        // These are the two characters backslash and n; each one becomes a space followed by a
        // real LF, so "a\nb" becomes "a \nb".
        String escaped = "\\n";
        String newline = " \n";
        String result = text;
        int offset = 0;
        int index;
        // Each pass searches from the start again, and the pass count is capped at the input
        // length.
        for (int count = 0; (count < text.length()) && ((index = result.indexOf(escaped)) >= 0); count++) {
            result = result.substring(0, index) + newline + result.substring(index + escaped.length(), result.length());
        }
        return result;
    }

    public final void clear() {
        this.entries.clear();
    }
}
