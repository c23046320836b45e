/*
 * Stores text in MIDP record stores, one named store holding a single record, and reads it back.
 * Texts longer than 61,440 characters are split across a base store and numbered follow-on stores.
 * Loading keeps appending follow-ons only while the first part is exactly that size. Private
 * helpers open, create, close and delete stores and turn RMS exceptions into false, null or -1
 * results. fileExtension and the support checks do not touch storage.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper
{
    /**
     * True when a store with exactly this name can be opened; follow-on chunk stores are not
     * checked.
     */
    public static boolean hasStore (String url)
    {
        return storeExists (url);
    }

    // Texts longer than one record are continued in numbered stores (url.2, url.3, ...)
    public static boolean loadText (String url, StringHolder text)
    {
        boolean ret = false;

        try
        {
            ret = readFirstRecord (url, text);

            // Only a first part of exactly 61,440 characters, the chunk size saveText uses, starts
            // reading url.2, url.3 and so on, until one is missing or empty.
            if (ret && text.value.length () == 60 * 1024)
            {
                int count = 0;
                StringBuffer data = new StringBuffer ();

                StringHolder temp = new StringHolder ();

                data.append (text.value);

                // chunkName(1, url) gives url.2, the name saveText uses for the second part.
                count = 1;

                while (readFirstRecord (chunkName (count++, url), temp))
                    data.append (temp.value);

                text.value = data.toString ();
            }
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    public static boolean saveText (String url, String text)
    {
        boolean ret = true;

        try
        {
            int size = text.length ();

            // Example: 130,000 characters gives count 3, that is two full parts of 61,440 and one
            // of 7,120, written to url, url.2 and url.3.
            if (size > (60 * 1024))
            {
                int partCount = 60 * 1024;
                int count = size / partCount;

                if ((count * partCount) < size)
                    count++;

                // Because the assignment sits in the loop condition, the loop stops at the first
                // part that fails to write, and that false is returned.
                for (int i = 0; ((i < count) && 
                                 (ret = writeChunk (chunkName (i, url), text, 
                                                    i * partCount, Math.min (partCount, size - (i * partCount))))); i++)
                {
                }

                // For count 3, this deletes url.4 onward, so parts left by a longer earlier text
                // are not appended on the next load.
                removeChunksFrom (count, url);
                return ret;
            }

            ret = writeChunk (url, text, 0, size);
            // A text of exactly 61,440 characters is stored as one part; removing url.2 here makes
            // loadText stop after that part.
            removeChunksFrom (1, url);
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    public static boolean supportsLoad (String path, StringHolder buffer)
    {
        boolean ret = false;

        try
        {
            // The result comes from isSupported, which returns true; the path and buffer are not
            // read.
            ret = isSupported ();
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    public static boolean supportsSave (String path, String buffer)
    {
        boolean ret = false;

        try
        {
            ret = isAvailable ();
        }
        catch (Exception e)
        {
            ret = false;
        }

        return ret;
    }

    public static String fileExtension (String path)
    {
        String result = "";
        String url;

        int endPos = -1;
        int startPos = path.lastIndexOf ('?');

        if (startPos != -1)
            url = path.substring (0, startPos);
        else
            url = path;

        endPos = url.lastIndexOf ('.');

        if (endPos != -1)
        {
            endPos++;

            if ((url.indexOf ('/', endPos) == -1) && (url.length () - endPos <= 4))
                result = url.substring (endPos);
        }

        return result;
    }

    public static boolean removeStore (String path)
    {
        boolean result = false;

        try
        {
            // Returns false both when no store has that name and when deletion fails;
            // removeChunksFrom relies on this to stop.
            if (storeExists (path))
                result = deleteStore (path);
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public static String defaultPath ()
    {
        String path = "";

        // Always returns an empty string.
        return "";
    }

    private static RecordStore openStore (String name)
    {
        RecordStore rs = null;

        try
        {
            // Passing false means a missing store yields null instead of being created.
            rs = RecordStore.openRecordStore (name, false);
        }
        catch (RecordStoreException rse1)
        {
            rs = null;
        }
        catch (Exception e)
        {
            rs = null;
        }

        return rs;
    }

    private static void closeStore (RecordStore rs)
    {
        try
        {
            rs.closeRecordStore ();
        }
        catch (RecordStoreException rse1)
        {
        }
        catch (Exception e)
        {
        }
    }

    private static RecordStore openOrCreateStore (String name)
    {
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore (name, true);
        }
        catch (RecordStoreException rse1)
        {
            rs = null;
        }
        catch (Exception e)
        {
            rs = null;
        }

        return rs;
    }

    private static boolean deleteStore (String name)
    {
        boolean result = true;

        try
        {
            RecordStore.deleteRecordStore (name);
        }
        catch (RecordStoreException rse1)
        {
            result = false;
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    private static boolean storeExists (String name)
    {
        RecordStore rs = null;
        boolean result = true;

        rs = openStore (name);

        if (rs != null)
        {
            closeStore (rs);
            rs = null;
        }
        else
            result = false;

        return result;
    }

    private static int firstRecordId (RecordStore rs)
    {
        int result = 0;

        try
        {
            RecordEnumeration re = null;

            re = rs.enumerateRecords (null, null, false);
            // Returns the ID of the first record in the enumeration, or -1 when nextRecordId
            // throws, as it does for an empty store.
            result = re.nextRecordId ();
        }
        catch (Exception e)
        {
            result = -1;
        }

        return result;
    }

    private static boolean readFirstRecord (String path, StringHolder buffer)
    {
        boolean ret = true;

        try
        {
            RecordStore rs = null;
            int id;

            rs = openStore (path);

            if (rs != null)
            {
                if ((id = firstRecordId (rs)) != -1)
                {
                    // Only the first record is read, and its bytes are decoded with the platform's
                    // default encoding.
                    byte[] b = new byte[rs.getRecordSize (id)];
                    rs.getRecord (id, b, 0);

                    buffer.value = new String (b);
                }
                else
                    ret = false;

                closeStore (rs);
            }
            else
                ret = false;
        }
        catch (RecordStoreException rse1)
        {
            ret = false;
        }

        return ret;
    }

    private static boolean writeChunk (String path, String text, int pos, int size)
    {
        boolean ret = true;

        try
        {
            RecordStore rs = null;

            // The old store is deleted first so the new one holds exactly one record, which
            // readFirstRecord then reads.
            if (storeExists (path))
                deleteStore (path);

            rs = openOrCreateStore (path);

            if (rs != null)
            {
                String s = text.substring (pos, pos + size);
                byte[] bytes = s.getBytes ();

                try
                {
                    rs.addRecord (bytes, 0, bytes.length);
                }
                finally
                {
                    // The store is closed even if addRecord throws; a RecordStoreException from it
                    // then reaches the catch below, and the method returns false.
                    closeStore (rs);
                }
            }
            else
                ret = false;
        }
        catch (RecordStoreException rse1)
        {
            ret = false;
        }

        return ret;
    }

    // Removes the numbered stores an earlier, longer text left from the given chunk on
    private static void removeChunksFrom (int chunk, String path)
    {
        // Deletes consecutive numbered stores until removeStore reports false for one that is
        // missing or cannot be deleted.
        while (removeStore (chunkName (chunk++, path)))
        {
        }
    }

    private static String chunkName (int chunk, String path)
    {
        String result = null;

        // Chunk 0 is the base name, and chunk n of 1 or more maps to name.(n+1), so chunk 1 is
        // url.2 and no store is named url.1.
        if (chunk == 0)
            result = path;
        else
            result = (new StringBuffer (String.valueOf (path))).append (".").append (chunk + 1).toString ();

        return result;
    }

    private static boolean isSupported ()
    {
        return true;
    }

    private static boolean isAvailable ()
    {
        return true;
    }
}
