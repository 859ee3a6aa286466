/*
 * Stores four GameCanvas fields as one byte record: continueMode, savedWorld, then savedStages and
 * each levelProgress row as raw bytes, in that order. save builds the record and writes it; load
 * reads it back into the existing arrays. Both log and swallow any exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 进度存档：continueMode、savedWorld、savedStages 与 levelProgress，存于一条记录
public class Progress {

    static final String storeName = "Progress";

    // 没有存档时保留默认值
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameCanvas.continueMode = in.readByte();
                GameCanvas.savedWorld = in.readByte();
                // readFully fills arrays that already exist, so they must have the same lengths as
                // when saved; a shorter record throws EOFException, which the catch only logs.
                in.readFully(GameCanvas.savedStages);
                for (int i = 0; i < GameCanvas.levelProgress.length; i++)
                    in.readFully(GameCanvas.levelProgress[i]);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(GameCanvas.continueMode);
            out.writeByte(GameCanvas.savedWorld);
            out.write(GameCanvas.savedStages);
            for (int i = 0; i < GameCanvas.levelProgress.length; i++)
                out.write(GameCanvas.levelProgress[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Overwrites record 1 once one exists; in a fresh store the first addRecord gets id 1,
            // the id load reads.
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
