package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files out of a pack: records of a UTF name, an int length and the bytes, to the end of the
 * pack.
 */
public final class ResourceLoader
{
    private String pack;

    public ResourceLoader(String pack)
    {
        this.pack = pack;
    }

    /**
     * null when the pack or the name is missing.
     */
    public InputStream openStream(String name)
    {
        // The pack is reopened and scanned from its start on every call, so later entries cost
        // more to find.
        InputStream packStream = getClass().getResourceAsStream(pack);
        if (packStream == null)
        {
            return null;
        }
        DataInputStream in = new DataInputStream(packStream);
        try
        {
            // The scan ends at the end of the pack with an EOFException. That, or a cut-off entry,
            // gives null.
            while (true)
            {
                String entry = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (entry.equals(name))
                {
                    // If a name occurs twice, the first entry wins.
                    return new ByteArrayInputStream(data);
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
