/*
 * Keeps coins, best score and sound setting in static fields and persists them in record 1 of the
 * record store named "date". openStore must run before saveData or loadData, since both use the
 * shared store field it opens. Errors are printed or ignored, never thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData {

    private static RecordStore store = null;

    public static int coins = 0;
    public static int bestScore = 0;
    public static byte soundSetting = 0;

    public static void openStore() {
        try {
            store = RecordStore.openRecordStore("date", true);
            // A new store gets a one-byte placeholder so that record ID 1 exists for later
            // setRecord and getRecord calls.
            if (getRecordCount(store) <= 0) {
                byte[] data = new byte[1];
                data[0] = 0;
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception re) {
            System.out.println("Error in init rms " + re);
        }
    }

    public static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception re) {
            System.out.println("can not close Rms");
        }
    }

    private static int getRecordCount(RecordStore recordStore) throws RecordStoreException {
        return recordStore.getNumRecords();
    }

    public static void saveData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Layout is two 4-byte ints followed by one byte, 9 bytes in all; loadData reads the
            // fields in the same order.
            dos.writeInt(coins);
            dos.writeInt(bestScore);
            dos.writeByte(soundSetting);
            dos.close();
            byte[] arrbyte = bos.toByteArray();
            // Only overwrites record 1; if the store holds no records, nothing is saved.
            if (getRecordCount(store) > 0) {
                store.setRecord(1, arrbyte, 0, arrbyte.length);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static void loadData() {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // With only the one-byte placeholder stored, the first readInt fails, so all three
            // fields keep their previous values.
            try {
                coins = dis.readInt();
                bestScore = dis.readInt();
                soundSetting = dis.readByte();
            } catch (Exception e) {
            }
            dis.close();
        } catch (Exception e) {
        }
    }
}
