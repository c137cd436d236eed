package unnamed;

/**
 * One stored setting: the record id in the store, its key and its bytes.
 */
public final class CacheRecord
{
    public int recordId;
    public String key;
    private byte[] data;

    public CacheRecord(int recordId, String key, byte[] data)
    {
        this.recordId = recordId;
        this.key = key;
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getLength()
    {
        // A record without bytes, or a released one, has length 0.
        return data != null ? data.length : 0;
    }

    /**
     * Drops the references; the bytes may still be shared with another record.
     */
    public void release()
    {
        key = null;
        data = null;
    }
}
