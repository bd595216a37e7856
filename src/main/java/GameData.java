/*
 * Global game state held in static fields, plus its persistence in one record store named "save".
 * saveSlot serializes the version, the flags and, for slot 1, the progress fields into a fixed
 * byte buffer in big-endian order. saveGame then writes that buffer as record 1, so saveSlot must
 * run first. loadGame reads record 1 back and decodes the fields in the order saveSlot wrote them,
 * or seeds defaults when nothing can be read. showMessage and showNumber forward to mainScene.
 */
import javax.microedition.rms.RecordStore;

final class GameData {
    private static int version;
    public static int flags;
    public static int[] highScores;
    public static int score;
    public static int level;
    public static int selection;
    public static Point2 tribePosition;
    public static int[] slots;
    public static int[] inventory;
    public static int health;
    public static int ammo;
    public static int[] mapTiles;
    public static int mapCols;
    public static int mapRows;
    public static char[] names;
    public static int[] counters;
    public static int stage;
    public static int kills;
    public static int deaths;
    public static int playTime;
    public static int bestTime;
    public static int bonus;
    public static int penalty;
    public static boolean soundOn;
    public static GameScreen mainScene;
    public static Hud hud;
    public static World world;
    public static TransitionScreen levelMap;
    public static  Pet currentUnit;
    public static  GridGame board;
    public static  Squad tribe;
    public static byte[] inputBuffer;
    public static String[] labels;
    /**
     * store is non-null only while a save or load is running; bufferOffset is the cursor shared by
     * every read and write helper and is reset to 0 before each pass.
     */
    private static RecordStore store;
    private static int bufferOffset;
    private static byte[] saveBuffer;

    static {
        highScores =new int[5] ;
        tribePosition =new Point2(0, 0);
        slots=new int[4] ;
        inventory = new int[8];
        mapTiles = new int[5000];
        names = new char[1800];
        counters =new int [20];
        inputBuffer = new byte[36];
        labels = new String[3];
        // The full slot-1 layout uses 13748 bytes: 26 ints (104), 5002 shorts (10004), 1800 chars
        // (3600) and 20 counters (40). Bytes past that keep whatever the buffer already held.
        saveBuffer = new byte[20706];
    }

    public GameData() {
    }

      /**
       * Stores the whole buffer, including bytes saveSlot did not write. It adds a record when the
       * store is empty and otherwise overwrites record 1. Exceptions are swallowed after an
       * attempt to close the store, so the caller gets no sign of a failed save.
       */
      public static void saveGame() {
        store = null;
        try {
            store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e3) {
            }
        }
        store = null;
    }

    /**
     * Only fills saveBuffer from offset 0 and does not touch the record store. A slot other than 1
     * writes just the version and flags (8 bytes).
     */
    public static void saveSlot(int slot) {
        bufferOffset = 0;
        version = 1;
        // Writing version 1 as the first int means a nonzero leading int marks a stored save.
        writeInt(1);
        writeInt(flags);
        if (slot == 1) {
            for (int k = 0; k < 5; k++) {
                writeInt(highScores[k]);
            }
            writeInt(score);
            writeInt(level);
            writeInt(selection);
            writeInt(tribePosition.x);
            writeInt(tribePosition.y);
            for (int k = 0; k < 4; k++) {
                writeInt(slots[k]);
            }
            for (int k = 0; k < 8; k++) {
                writeInt(inventory[k]);
            }
            writeInt(health);
            writeInt(ammo);
            for (int k = 0; k < 5000; k++) {
                // Tiles and counters are narrowed to 16 bits, so only values in 0..65535 come back
                // unchanged from loadGame.
                writeShort((short) mapTiles[k]);
            }
            writeShort((short) mapCols);
            writeShort((short) mapRows);
            for (int k = 0; k < names.length; k++) {
                // Each char takes two bytes, high byte first.
                saveBuffer[bufferOffset++] = (byte) (names[k] >>> 8);
                saveBuffer[bufferOffset++] = (byte) names[k];
            }
            for (int k = 0; k < 20; k++) {
                writeShort((short) counters[k]);
            }
        }
    }

     /**
      * Big-endian: 300 is written as bytes 00 00 01 2C.
      */
     private static void writeInt(int value) {
        saveBuffer[bufferOffset++] = (byte) (value >>> 24);
        saveBuffer[bufferOffset++] = (byte) (value >>> 16);
        saveBuffer[bufferOffset++] = (byte) (value >>> 8);
        saveBuffer[bufferOffset++] = (byte) value;
    }

    private static void writeShort(short value) {
        saveBuffer[bufferOffset++] = (byte) (value >>> 8);
        saveBuffer[bufferOffset++] = (byte) value;
    }

    public static void loadGame() {
        store = null;
        try {
            store = RecordStore.openRecordStore("save", false);
            // getRecord returns the record's bytes as a new array, so afterwards saveBuffer takes
            // the record's length.
            saveBuffer = store.getRecord(1);
            store.closeRecordStore();

        } catch (Exception ex) {
            // On any failure, including when no store exists yet, the buffer is zeroed. The first
            // readInt then returns version 0 and the defaults branch runs.
            for (int i = 0; i < saveBuffer.length; i++) {
                saveBuffer[i] = 0;
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        store = null;
        bufferOffset = 0;
        version = readInt();
        // With version 0, only bit 0x10 of flags and the high-score table change; the other fields
        // keep their current values.
        if (version == 0) {
            // no save yet: default flags and high-score table
            flags |= 0x10;
            highScores[0] = 5000;
            highScores[1] = 4000;
            highScores[2] = 3000;
            highScores[3] = 2000;
            highScores[4] = 1000;
            return;
        }
        // These reads must mirror saveSlot's write order field by field, so changing one side
        // requires the same change on the other.
        flags = readInt();
        for (int k = 0; k < 5; k++) {
            highScores[k] = readInt();
        }
        score = readInt();
        level = readInt();
        selection = readInt();
        tribePosition.x = readInt();
        tribePosition.y = readInt();
        for (int k = 0; k < 4; k++) {
            slots[k] = readInt();
        }
        for (int k = 0; k < 8; k++) {
            inventory[k] = readInt();
        }
        health = readInt();
        ammo = readInt();
        for (int k = 0; k < 5000; k++) {
            mapTiles[k] = readShort();
        }
        mapCols = readShort();
        mapRows = readShort();
        for (int k = 0; k < names.length; k++) {
            names[k] =
              (char)((saveBuffer[bufferOffset++]&0xFF) << 8
                | saveBuffer[bufferOffset++] &0xFF);
        }
        for (int k = 0; k < 20; k++) {
            counters[k] = readShort();
        }
    }

    private static int readInt() {
        // Each byte is masked with 0xFF so that a negative byte's sign extension does not spill
        // into higher bits; bytes 00 00 01 2C give 300.
        int high = (saveBuffer[bufferOffset++] & 0xFF) << 24;
        int second = (saveBuffer[bufferOffset++]&0xFF) << 16;
        int value = high | second
         | (saveBuffer[bufferOffset++]&0xFF) << 8
         | saveBuffer[bufferOffset++]&0xFF;
        return value;
    }

    private static int readShort() {
         // The result is zero-extended: bytes FF FF give 65535, not -1.
         int value = (saveBuffer[bufferOffset++]&0xFF) << 8
        | saveBuffer[bufferOffset++]&0xFF;
        return value;
    }

    public static void showMessage(String msg) {
        // mainScene must already be set, because both helpers dereference it directly.
        mainScene.writeMessage(msg);
    }

    public static void showNumber(int value) {
      mainScene.addPoints(value);
    }
}
