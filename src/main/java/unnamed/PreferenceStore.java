/*
 * Keeps string and byte values in one of two record stores, chosen by type, behind a key index
 * loaded at construction. Each record holds the key as UTF, an int length and the value bytes.
 * Type 0 keeps values in memory, while type 1 keeps only record ids and reads data on demand.
 * Writes are staged by putBytes and its wrappers and reach the store and the index only when
 * commit runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PreferenceStore
{
    private static PreferenceStore prmsInstance = null;
    private static PreferenceStore brmsInstance = null;
    private RecordStore store;
    /**
     * Maps each key to a CacheRecord; for type 0 each entry holds the value, for type 1 only the
     * record id.
     */
    private Hashtable index = new Hashtable();
    private byte storeType;
    private boolean open = false;
    /**
     * Staged writes; reads go through the index, so they return the committed value until commit
     * runs.
     */
    private Vector pendingWrites = new Vector();
    private Vector pendingDeletes = new Vector();

    private PreferenceStore(byte type)
    {
        this.storeType = type;
        // Loads the index at once, so the first getInstance call for a type touches the record
        // store.
        reload();
    }

    /**
     * Type 1 maps to BRMS; any other value returns the shared instance created by the first such
     * call.
     */
    public final static PreferenceStore getInstance(byte type)
    {
        if (type == 1) {
            if (brmsInstance == null)
                brmsInstance = new PreferenceStore(type);
            return brmsInstance;
        }
        if (prmsInstance == null)
            prmsInstance = new PreferenceStore(type);
        return prmsInstance;
    }

    public final String getString(String key)
    {
        // Type 1 never returns strings here; its data is reachable only through readRecordBytes.
        if (storeType == 1) {
            return null;
        }
        String result = null;
        try {
            // A missing key or undecodable bytes end in the catch and give null.
            result = new String(readRecordBytes(key, false), "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    public final int getInt(String key)
    {
        // Integer.MIN_VALUE marks an absent or non-numeric value: "42" gives 42, while a missing
        // key gives a null string, which parseInt rejects, so the result is MIN_VALUE.
        int val = Integer.MIN_VALUE;
        try {
            val = Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
        }
        return val;
    }

    public final synchronized byte[] readRecordBytes(String key, boolean closeAfter)
    {
        byte[] obj = null;
        // Type 0 returns the cached bytes; a missing key throws NullPointerException out of this
        // method, which getString catches.
        if (storeType == 0) {
            obj = ((CacheRecord) index.get(key)).getData();
        } else {
            try {
                int recordId;
                // For type 1 a missing key or a failed read is caught and returns null; only a
                // non-negative id is read.
                if ((recordId = ((CacheRecord) index.get(key)).recordId) >= 0) {
                    if (!open)
                        openStore();
                    obj = readRecord(recordId, true).getData();
                    // With closeAfter false the store stays open, and later reads reuse it.
                    if (closeAfter)
                        closeStore();
                }
            } catch (Exception e) {
            }
        }
        return obj;
    }

    public final synchronized void reload()
    {
        try {
            index.clear();
            openStore();
            RecordEnumeration e;
            // Type 0 reads every value into memory, type 1 only keys. Records that fail to parse
            // come back null and are skipped; any exception ends the load silently, keeping
            // whatever was indexed so far.
            if ((e = store.enumerateRecords(null, null, false)) != null) {
                int count = e.numRecords();
                for (int i = 0; i < count; ++i) {
                    int recordId = e.nextRecordId();
                    CacheRecord cr = null;
                    if (storeType == 0)
                        cr = readRecord(recordId, true);
                    else
                        cr = readRecord(recordId, false);
                    if (cr != null)
                        index.put(cr.key, cr);
                }
            }
            closeStore();
        } catch (Exception e2) {
        }
    }

    private CacheRecord readRecord(int recordId, boolean includeData) throws Exception
    {
        // getRecord is outside the try, so a bad id throws to the caller, while a parse failure
        // returns null.
        byte[] buffer = store.getRecord(recordId);
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        CacheRecord cr = null;
        byte[] obj = null;
        try {
            bais = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(bais);
            String key = dis.readUTF();
            if (includeData) {
                obj = new byte[dis.readInt()];
                dis.readFully(obj);
            }
            cr = new CacheRecord(recordId, key, obj);
            dis.close();
            bais.close();
        } catch (Exception e) {
        }
        return cr;
    }

    public final synchronized void putBytes(String key, byte[] obj)
    {
        // A null key or value is ignored. Integer.MIN_VALUE marks a key not yet stored; commit
        // looks up the current record again anyway.
        if (key != null && obj != null) {
            int recordId = Integer.MIN_VALUE;
            if (index.containsKey(key))
                recordId = ((CacheRecord) index.get(key)).recordId;
            pendingWrites.addElement(new CacheRecord(recordId, key, obj));
        }
    }

    public final void putString(String key, String val)
    {
        try {
            // A null value throws inside the try and is silently dropped.
            putBytes(key, val.getBytes("UTF-8"));
        } catch (Exception e) {
        }
    }

    public final void putInt(String key, int val)
    {
        // Stored as decimal text, so after commit putInt(k, -7) reads back as -7 through getInt.
        putString(key, String.valueOf(val));
    }

    private void openStore() throws Exception
    {
        switch (storeType) {
        case 0:
            // Opening with true creates the store if it does not exist.
            store = RecordStore.openRecordStore("PRMS", true);
            break;
        case 1:
            store = RecordStore.openRecordStore("BRMS", true);
            break;
        }
        open = true;
    }

    private void closeStore() throws Exception
    {
        store.closeRecordStore();
        store = null;
        open = false;
    }

    /**
     * Deletes run before writes. Each write adds a new record for its key and then deletes the
     * existing one, so the record id changes and a failed add keeps the old value. Two pending
     * writes for one key leave only the later one. A failure closes the store.
     */
    public final synchronized void commit()
    {
        try {
            openStore();
            // A delete failure throws to the catch below, leaving the later items pending.
            for (int i = 0; i < pendingDeletes.size(); ++i) {
                CacheRecord item;
                if ((item = (CacheRecord) pendingDeletes.elementAt(i)) != null) {
                    store.deleteRecord(item.recordId);
                    index.remove(item.key);
                    item.release();
                }
            }
            pendingDeletes.removeAllElements();
            for (int i = 0; i < pendingWrites.size(); ++i) {
                CacheRecord item = (CacheRecord) pendingWrites.elementAt(i);
                CacheRecord old = (CacheRecord) index.get(item.key);
                writeRecord(item);
                // writeRecord swallows its own errors, and only a successful add replaces the
                // index entry, so old is deleted only when the new record exists.
                if (old != null && index.get(old.key) != old)
                    store.deleteRecord(old.recordId);
                item.release();
            }
            pendingWrites.removeAllElements();
            closeStore();
        } catch (Exception e) {
            try {
                if (open)
                    closeStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Serialises the key with writeUTF, then the length and bytes, and adds them as a new record;
     * the index gets the new id, with the bytes only for type 0. Any failure is swallowed, and if
     * addRecord itself failed the index is left as it was.
     */
    private void writeRecord(CacheRecord item)
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            byte[] recordBytes = null;
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(item.key);
            dos.writeInt(item.getLength());
            dos.write(item.getData(), 0, item.getLength());
            recordBytes = baos.toByteArray();
            int recordId = store.addRecord(recordBytes, 0, recordBytes.length);
            if (storeType == 0)
                index.put(item.key, new CacheRecord(recordId, item.key, item.getData()));
            else
                index.put(item.key, new CacheRecord(recordId, item.key, null));
            item.release();
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }
}
