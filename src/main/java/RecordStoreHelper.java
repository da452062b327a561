import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Utility helper class to shorten common record store operations.
 * <p>
 * Static methods:
 * <ul>
 * <li><code>saveRecord(String storeName, byte[] data)</code>: Opens/creates the record store,
 *     writes the data as record ID 1, then closes the store. Returns true on success.</li>
 * <li><code>loadRecord(String storeName)</code>: Opens the record store, reads record ID 1,
 *     then closes the store. Returns the record data or null on failure.</li>
 * </ul>
 */
public class RecordStoreHelper {

    // Prevent instantiation
    private RecordStoreHelper() {
    }

    /**
     * Saves the specified byte array as a record in the given record store.
     * Uses record ID 1.
     *
     * @param storeName Name of the record store.
     * @param data      The data to store.
     * @return true if the operation succeeded, false otherwise.
     */
    public static boolean saveRecord(String storeName, byte[] data) {
        return writeRecord(storeName, data);
    }

    /**
     * Loads a record from the given record store.
     * Uses record ID 1.
     *
     * @param storeName Name of the record store.
     * @return The data in the record, or null if the store or record does not exist or an error occurs.
     */
    public static byte[] loadRecord(String storeName) {
        return readRecord(storeName);
    }

    /**
     * Internal method to open the store, write data as record ID 1, then close the store.
     *
     * @param storeName Name of the record store.
     * @param data      The data to store at record ID 1.
     * @return true if the operation succeeded, false otherwise.
     */
    private static boolean writeRecord(String storeName, byte[] data) {
        RecordStore rs = null;
        boolean success = true;
        try {
            // true creates the store on the first save.
            rs = RecordStore.openRecordStore(storeName, true);

            // Try to set record with ID 1; if it doesn't exist, add as new record
            try {
                // Null data throws NullPointerException, which is not caught here; the finally
                // block still closes the store.
                rs.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                // In a new store the first added record gets ID 1, which is the ID the reads use.
                // A failure from addRecord reaches the outer catch and returns false.
                rs.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            success = false;
        } finally {
            if (rs != null) {
                try {
                    // Close errors are ignored so they cannot change a result already decided.
                    rs.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
        }
        return success;
    }

    /**
     * Internal method to open the store, read record ID 1, then close the store.
     *
     * @param storeName Name of the record store.
     * @return The record data, or null if an error or if record/store missing.
     */
    private static byte[] readRecord(String storeName) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // false means a missing store raises RecordStoreNotFoundException instead of being
            // created. That exception, like a missing record 1, is a RecordStoreException, so the
            // method returns null.
            rs = RecordStore.openRecordStore(storeName, false);
            data = rs.getRecord(1);
        } catch (RecordStoreException e) {
            // Possibly store or record not found, or some other error
            data = null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignore) {
                }
            }
        }
        return data;
    }
}
