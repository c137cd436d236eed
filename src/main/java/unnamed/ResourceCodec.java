/*
 * Writes arrays of Message records to a data stream and reads them back, and encodes strings for
 * transport. Each record is a UTF command, an int recipient count, that many UTF recipients, an
 * int byte length, and then the raw bytes. read repeats this layout until the stream ends. encode
 * uses the private replace to turn LF into "%a" and space into "%20".
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class ResourceCodec {
    private static char NEWLINE = '\n';
    private static String ENCODED_NEWLINE = "%a";
    private static String SPACE = " ";
    private static String ENCODED_SPACE = "%20";

    /**
     * No record count or end marker is written, so the reader stops only at end of stream.
     */
    public static final void write(DataOutputStream dataOutputStream, Message[] messages) throws IOException {
        for (int j = 0; j < messages.length; j++) {
            dataOutputStream.writeUTF(messages[j].command);
            dataOutputStream.writeInt(messages[j].getRecipientCount());
            for (int k = 0; k < messages[j].getRecipientCount(); k++) {
                dataOutputStream.writeUTF(messages[j].getRecipient(k));
            }
            byte[] data = messages[j].data;
            dataOutputStream.writeInt(data.length);
            dataOutputStream.write(data);
        }
    }

    public static final Message[] read(DataInputStream dataInputStream) throws IOException {
        Vector messages = new Vector();
        try {
            while (true) {
                String name = dataInputStream.readUTF();
                String[] strings = new String[dataInputStream.readInt()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = dataInputStream.readUTF();
                }
                byte[] data = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(data);
                messages.addElement(new Message(1, name, data, strings));
            }
        } catch (EOFException e) {
            Message[] result = new Message[messages.size()];
            messages.copyInto(result);
            return result;
        }
    }

    public static final String encode(String text) {
        // LF is replaced first and spaces second, so "a b\nc" becomes "a b%ac" and then
        // "a%20b%ac".
        return replace(replace(text, String.valueOf(NEWLINE), ENCODED_NEWLINE), SPACE, ENCODED_SPACE);
    }

    /**
     * replace
     * target文字列にマッチした文字列をreplacement文字列に置き換えます
     */
    private static String replace(String source, String target, String replacement) {
        StringBuffer buffer = new StringBuffer();
        int j = 0;
        int index;
        // Each search starts after the previous match, so replaced text is never scanned again.
        for (int count = 0; (count < source.length()) && ((index = source.indexOf(target, j)) != -1); j = index + target.length(), count++) {
            buffer.append(source.substring(j, index));
            buffer.append(replacement);
        }
        // The text after the last match is appended; with no match, the result equals source.
        buffer.append(source.substring(j, source.length()));
        String result = buffer.toString();
        buffer.setLength(0);
        return result;
    }
}
