import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * High-score tables, best score first, kept in a record store: table t is record t + 1,
 * holding the entry count and then a name and a score per entry. The tables are read when the
 * object is made and written after each new record. If the store cannot be used, the scores
 * are kept only until the game ends.
 */
public class HighScores {
    /** Number of tables; the game uses table 0. */
    private static final int TABLES = 1;
    /** Entries per table. */
    private static final int SIZE = 5;

    private final String storeName;
    private final String[][] names = new String[TABLES][SIZE];
    private final int[][] scores = new int[TABLES][SIZE];
    private final int[] counts = new int[TABLES];

    public HighScores(String storeName) {
        this.storeName = storeName;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // A table with no record yet stays empty.
            for (int t = 0; t < TABLES && t < store.getNumRecords(); t++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(t + 1)));
                counts[t] = in.readInt();
                for (int i = 0; i < counts[t]; i++) {
                    names[t][i] = in.readUTF();
                    scores[t][i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // An unreadable table starts empty.
        }
    }

    /** Whether score would get a place in the table. */
    public boolean isRecord(int table, int score) {
        // A score of 0 or less never enters. A full table needs strictly more than its last entry,
        // so a tie with the last stays out.
        return score > 0 && (counts[table] < SIZE || score > scores[table][SIZE - 1]);
    }

    /** Puts score in its place, dropping the last entry when the table is full, and saves. */
    public void addRecord(int table, String name, int score) {
        if (!isRecord(table, score)) {
            return;
        }
        // Starts at the first free slot, or at the last slot when full; that slot's entry is then
        // overwritten and so dropped.
        int place = counts[table] < SIZE ? counts[table] : SIZE - 1;
        // The strict < keeps an equal older score ahead. With 900 and 500 in the table, a new 500
        // goes third.
        while (place > 0 && scores[table][place - 1] < score) {
            names[table][place] = names[table][place - 1];
            scores[table][place] = scores[table][place - 1];
            place--;
        }
        names[table][place] = name;
        scores[table][place] = score;
        if (counts[table] < SIZE) {
            counts[table]++;
        }
        save(table);
    }

    private void save(int table) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(counts[table]);
            for (int i = 0; i < counts[table]; i++) {
                out.writeUTF(names[table][i]);
                out.writeInt(scores[table][i]);
            }
            byte[] data = bytes.toByteArray();
            // The store is opened and closed around each save.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Records are numbered from 1 in order, so tables before this one get empty records.
            while (store.getNumRecords() < table + 1) {
                // Four zero bytes read back as a count of 0, so a filler table loads empty.
                store.addRecord(new byte[] {0, 0, 0, 0}, 0, 4);
            }
            store.setRecord(table + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // The table stays in memory only.
        }
    }
}
