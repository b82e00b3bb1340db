/*
 * Abstract base for a store of media info records kept in the "MediaInfo1" record store, each
 * built from and turned back into an ItemRecord. Records are found by key: findRecordId decodes
 * each record, splits it on the delimiter token and compares the fifth part with the key.
 * readMediaInfo, hasRecord and saveMediaInfo all build on that lookup. Every method opens and
 * closes the store itself; when a caller already has it open, the lookup's extra open and close
 * are balanced by the RMS open count. Subclasses supply the key, the data storage, the size,
 * deletion by key and selection.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public abstract class MediaInfoStore
{



    public abstract String getKey();



    /** Reads the stored media info record for the given key; returns null on failure. */
    public ItemRecord readMediaInfo(String record)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("MediaInfo1", true);
            // An unknown key yields -1, and getRecord then throws, so the catch turns a missing
            // key into a null result.
            int i = findRecordId(record);
            byte[] data = store.getRecord(i);
            return new ItemRecord(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            store = null;
        }
        return null;
    }



    /** Returns true if a record for the given key exists in the store. */
    public boolean hasRecord(String record)
    {
        try
        {
            int i = findRecordId(record);
            // Record ids are positive, so only a real match counts. Both -1 and any lookup
            // exception give false.
            return i > 0;
        }
        catch (Exception e)
        {
        }
        return false;
    }



    public abstract boolean isStored(String record);



    /** No-op by default. */
    public void touch(String record)
    {
    }



    public abstract void storeData(byte[] data, String record) throws Exception;



    public abstract long getRecordSize(String record) throws Exception;



    /** Deletes the record with the given id from the store. */
    public void deleteRecord(int id) throws Exception
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("MediaInfo1", true);
            // Failures are printed and then rethrown to the caller. The store is closed either
            // way.
            store.deleteRecord(id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            store = null;
        }
    }



    public abstract void deleteKey(String record) throws Exception;



    /** Saves a raw MediaInfo record (if not already present). */
    public void saveMediaInfo(ItemRecord item) throws Exception
    {
        // Returns without writing when a record already matches item.path. An exception from this
        // lookup propagates, while a failure during the add is printed and swallowed.
        int j = findRecordId(item.path);
        if (j > 0) return;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("MediaInfo1", true);
            byte[] data = item.toBytes();
            int i = store.addRecord(data, 0, data.length);
            // Stores the new RMS id on the item as a decimal string.
            item.recordId = String.valueOf(i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (store != null)
            {
                // This close is not guarded, so a close failure escapes from the finally block.
                store.closeRecordStore();
                store = null;
            }
        }
    }



    /** Returns the id of the record matching the given key, or -1 if not found. */
    public int findRecordId(final String key) throws Exception
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("MediaInfo1", true);
            RecordFilter filter = new RecordFilter()
            {
                public boolean matches(byte[] data)
                {
                    try
                    {
                        // Trims the decoded text before splitting. Any exception, such as a record
                        // with fewer than five parts, counts as no match.
                        String[] fields = StringUtil.split(new String(data, "UTF-8").trim(), "[@#$]");
                        if (fields[4].equals(key))
                            return true;
                    }
                    catch (Exception e)
                    {
                    }
                    return false;
                }
            };
            // Returns the first id the enumeration gives. If several records share a key, which
            // one comes first is left to the platform's order.
            RecordEnumeration enumerateRecords = store.enumerateRecords(filter, null, true);
            if (!enumerateRecords.hasNextElement()) return -1;
            return enumerateRecords.nextRecordId();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if (store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            store = null;
        }
    }



    public abstract void selectKey(String record);

}
