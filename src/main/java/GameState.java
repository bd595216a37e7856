/*
 * Holds the shared game values in static fields that other classes read and write directly, and
 * persists part of them. writeState encodes a fixed field order into saveBuffer, saveToStore then
 * stores that buffer as record 1 of the "save" record store, and loadFromStore fetches the record
 * and decodes the same order. So writeState must run before saveToStore, and the two field orders
 * must change together. showMessage and setCanvasMode forward to mainScene, which must be set
 * first.
 */
import javax.microedition.rms.RecordStore;

/**
 * Global game state plus a big-endian save image; bufferOffset is the cursor for both writing and
 * reading.
 */
final class GameState {
   public static int frameCounter;
   public static int pauseCounter;
   public static int gameMode;
   public static int difficulty;
   public static int[] statsTable = new int[20];
   public static int score;
   public static int[] dataTable = new int[5000];
   public static BattleScene mainScene;
   public static GameScreen hud;
   public static MessageBox messageBox;
   public static Squad tribe;
   public static Transition transition;
   public static int playerX;
   public static int playerY;
   public static int flagBits;
   public static char[] textBuffer = new char[1800];
   public static byte[] inputBuffer = new byte[36];
   public static int musicEnabled;
   public static int checkpointX;
   public static int nextObjectId;
   public static int logCount;
   public static Point2 tribePosition = new Point2(0, 0);
   public static int unlockCount;
   public static int creditCount;
   public static Creature currentUnit;
   public static PuzzleBoard board;
   public static int[] upgradeLevels = new int[4];
   public static int[] abilityLevels = new int[8];
   public static int timerValue;
   public static int roundCount;
   public static int[] highScores = new int[5];
   public static boolean dirty;
   public static String[] messages = new String[3];
   public static int playTicks;
   public static int foodCount;
   public static int stoneCount;
   public static int battleCount;
   public static int eventCount;
   public static int seed;
   public static int loadMode;
   public static int rank;
   public static int resultMode;
   public static int resultPage;
   public static int startTime;
   public static int year;
   public static int backdropType;
   public static int overlayType;
   public static Screen currentAction;
   private static int saveVersion;
   /**
    * A full mode-1 image fills 13760 of these bytes: 29 ints (116), 5002 shorts (10004), 1800
    * chars (3600) and 20 shorts (40); loadFromStore replaces this array with the stored record.
    */
   private static byte[] saveBuffer = new byte[20706];
   private static int bufferOffset;
   private static RecordStore recordStore;

   public GameState() {
   }

   public static void saveToStore() {
      // Cleared first so the catch block closes only a store opened by this call.
      recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore("save", true);
         // A new store gets its first record with ID 1, which the setRecord branch overwrites on
         // every later save.
         if(recordStore.getNumRecords() <= 0) {
            recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
         } else {
            recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
         try {
            if(recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (Exception ignored) {
         }
      }

      recordStore = null;
   }

   /**
    * Any mode other than 1 writes only the 20-byte header: three position ints, the version and
    * flagBits.
    */
   public static void writeState(int mode) {
      bufferOffset = 0;
      writeInt(BattleScene.baseX);
      writeInt(BattleScene.gridTop);
      writeInt(BattleScene.baseY);
      // A nonzero version tells loadFromStore that a save exists; a zeroed buffer reads as version
      // 0.
      saveVersion = 1;
      writeInt(saveVersion);
      writeInt(flagBits);
      if(mode == 1) {
         int i;
         for(i = 0; i < 5; ++i) {
            writeInt(highScores[i]);
         }

         writeInt(score);
         writeInt(unlockCount);
         writeInt(creditCount);
         writeInt(tribePosition.x);
         writeInt(tribePosition.y);

         for(i = 0; i < 4; ++i) {
            writeInt(upgradeLevels[i]);
         }

         for(i = 0; i < 8; ++i) {
            writeInt(abilityLevels[i]);
         }

         writeInt(timerValue);
         writeInt(roundCount);

         for(i = 0; i < 5000; ++i) {
            // Values in -32768..32767 survive a round trip; readShort sign-extends them.
            writeShort((short)dataTable[i]);
         }

         writeShort((short)checkpointX);
         writeShort((short)logCount);

         // Each char goes out as two bytes, high byte first, the same layout writeShort uses.
         for(i = 0; i < textBuffer.length; ++i) {
            int offset = bufferOffset;
            bufferOffset = offset + 1;
            saveBuffer[offset] = (byte)(textBuffer[i] >>> 8);
            offset = bufferOffset;
            bufferOffset = offset + 1;
            saveBuffer[offset] = (byte)textBuffer[i];
         }

         for(i = 0; i < 20; ++i) {
            writeShort((short)statsTable[i]);
         }
      }

   }

   public static void showMessage(String message) {
      mainScene.appendStatusLine(message);
   }

   private static void writeShort(short value) {
      int offset = bufferOffset;
      bufferOffset = offset + 1;
      // Big-endian, high byte first; readShort reverses this.
      saveBuffer[offset] = (byte)(value >>> 8);
      offset = bufferOffset;
      bufferOffset = offset + 1;
      saveBuffer[offset] = (byte)value;
   }

   public static void loadFromStore() {
      recordStore = null;

      try {
         // Opening with create set to false throws when no store exists yet, so a first run lands
         // in the catch block.
         recordStore = RecordStore.openRecordStore("save", false);
         saveBuffer = recordStore.getRecord(1);
         recordStore.closeRecordStore();
      } catch (Exception e) {
         // Zeroing the buffer makes every read below return 0, so the three positions become 0,
         // the version reads as 0 and the defaults branch runs.
         for(int i = 0; i < saveBuffer.length; ++i) {
            saveBuffer[i] = 0;
         }

         try {
            if(recordStore != null) {
               recordStore.closeRecordStore();
            }
         } catch (Exception ignored) {
         }
      }

      recordStore = null;
      // Decoding restarts at byte 0, matching the header order writeState uses.
      bufferOffset = 0;
      BattleScene.baseX = readInt();
      BattleScene.gridTop = readInt();
      BattleScene.baseY = readInt();
      saveVersion = readInt();
      // Only a nonzero version reads the rest; otherwise every field except the three positions
      // keeps its current value, apart from the defaults set below.
      if(saveVersion != 0) {
         flagBits = readInt();
         int i;
         for(i = 0; i < 5; ++i) {
            highScores[i] = readInt();
         }

         score = readInt();
         unlockCount = readInt();
         creditCount = readInt();
         tribePosition.x = readInt();
         tribePosition.y = readInt();

         for(i = 0; i < 4; ++i) {
            upgradeLevels[i] = readInt();
         }

         for(i = 0; i < 8; ++i) {
            abilityLevels[i] = readInt();
         }

         timerValue = readInt();
         roundCount = readInt();

         for(i = 0; i < 5000; ++i) {
            dataTable[i] = readShort();
         }

         checkpointX = readShort();
         logCount = readShort();

         for(i = 0; i < textBuffer.length; ++i) {
            int offset = bufferOffset;
            bufferOffset = offset + 1;
            byte high = saveBuffer[offset];
            offset = bufferOffset;
            bufferOffset = offset + 1;
            // Masking both bytes with 255 stops sign extension: stored bytes 0x01 and 0xFF rebuild
            // char 511.
            textBuffer[i] = (char)((high & 255) << 8 | saveBuffer[offset] & 255);
         }

         for(i = 0; i < 20; ++i) {
            statsTable[i] = readShort();
         }

         return;
      }

      // No saved game yet: default flags and high score table.
      flagBits |= 16;
      highScores[0] = 5000;
      highScores[1] = 4000;
      highScores[2] = 3000;
      highScores[3] = 2000;
      highScores[4] = 1000;
   }

   public static void setCanvasMode(int value) {
      // Adds value to the main scene's score through addScore.
      mainScene.addScore(value);
   }

   private static int readInt() {
      int offset = bufferOffset;
      bufferOffset = offset + 1;
      byte b0 = saveBuffer[offset];
      offset = bufferOffset;
      bufferOffset = offset + 1;
      byte b1 = saveBuffer[offset];
      offset = bufferOffset;
      bufferOffset = offset + 1;
      byte b2 = saveBuffer[offset];
      offset = bufferOffset;
      bufferOffset = offset + 1;
      // Bytes are combined big-endian, each masked with 255 so a negative byte sets no higher
      // bits: 0x00 0x00 0x01 0xFF gives 511.
      return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | saveBuffer[offset] & 255;
   }

   private static void writeInt(int value) {
      int offset = bufferOffset;
      bufferOffset = offset + 1;
      // Unsigned shifts take the bytes from high to low: 511 is written as 0, 0, 1 and (byte)0xFF.
      saveBuffer[offset] = (byte)(value >>> 24);
      offset = bufferOffset;
      bufferOffset = offset + 1;
      saveBuffer[offset] = (byte)(value >>> 16);
      offset = bufferOffset;
      bufferOffset = offset + 1;
      saveBuffer[offset] = (byte)(value >>> 8);
      offset = bufferOffset;
      bufferOffset = offset + 1;
      saveBuffer[offset] = (byte)value;
   }

   /**
    * The result is sign-extended, -32768..32767, so a value writeShort stored comes back equal.
    */
   private static int readShort() {
      int offset = bufferOffset;
      bufferOffset = offset + 1;
      byte high = saveBuffer[offset];
      offset = bufferOffset;
      bufferOffset = offset + 1;
      // Casting to short keeps the sign: bytes 0xFF 0xFE give -2, as writeShort stored it.
      return (short)((high & 255) << 8 | saveBuffer[offset] & 255);
   }
}
