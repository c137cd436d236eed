package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A command with a payload. Type 1 goes to the server over HTTP and type 2 is delivered locally.
 * The payload is a list of fields joined by one separator byte, read back in order with the next
 * methods, so a single packed field is byte for byte the field itself.
 */
public final class Message
{
    /**
     * A field containing '\n' would be read back as two fields.
     */
    private static final byte SEPARATOR = '\n';
    public int type;
    public String command;
    public byte[] data;
    private String[] recipients;
    private int position;

    /**
     * recipients names the screens the message is addressed to; null or empty addresses the
     * canvas itself.
     */
    public Message(int type, String command, byte[] data, String[] recipients)
    {
        this.type = type;
        this.command = command;
        // null data becomes an empty payload, so reads give "" rather than failing.
        this.data = data != null ? data : new byte[0];
        this.recipients = recipients;
    }

    public static Message create(String command, byte[][] fields)
    {
        return new Message(2, command, pack(fields), null);
    }

    public static byte[] pack(byte[][] fields)
    {
        if (fields == null)
        {
            return new byte[0];
        }
        // n fields need n - 1 separators, and a null field counts as empty. {"ab", "c"} packs to 4
        // bytes, "ab\nc".
        int length = fields.length > 0 ? fields.length - 1 : 0;
        for (int i = 0; i < fields.length; i++)
        {
            length += fields[i] != null ? fields[i].length : 0;
        }
        byte[] packed = new byte[length];
        int offset = 0;
        for (int i = 0; i < fields.length; i++)
        {
            if (i > 0)
            {
                packed[offset++] = SEPARATOR;
            }
            if (fields[i] != null)
            {
                System.arraycopy(fields[i], 0, packed, offset, fields[i].length);
                offset += fields[i].length;
            }
        }
        return packed;
    }

    public static byte[] flagBytes(boolean flag)
    {
        // This writes "1" or "0", which nextBoolean reads back.
        return (flag ? "1" : "0").getBytes();
    }

    /**
     * Past the last field this gives "".
     */
    public String nextString()
    {
        // Once position passes the end, every call returns "".
        int start = Math.min(position, data.length);
        int end = start;
        while (end < data.length && data[end] != SEPARATOR)
        {
            end++;
        }
        // This steps over the separator.
        position = end + 1;
        return text(start, end - start);
    }

    /**
     * Integer.MIN_VALUE marks a missing or unparsable field, as it does in PreferenceStore.
     */
    public int nextInt()
    {
        try
        {
            return Integer.parseInt(nextString());
        }
        catch (NumberFormatException e)
        {
            // A field that really holds Integer.MIN_VALUE cannot be told apart from a missing one.
            return Integer.MIN_VALUE;
        }
    }

    public boolean nextBoolean()
    {
        return nextString().equals("1");
    }

    /**
     * The whole payload as text; the read position is left as it is.
     */
    public String getText()
    {
        return text(0, data.length);
    }

    public int getRecipientCount()
    {
        return recipients != null ? recipients.length : 0;
    }

    public String getRecipient(int index)
    {
        return recipients[index];
    }

    private String text(int offset, int length)
    {
        try
        {
            return new String(data, offset, length, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // This falls back to the platform's default encoding.
            return new String(data, offset, length);
        }
    }
}
