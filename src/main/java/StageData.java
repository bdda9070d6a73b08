import java.io.DataInputStream;

/**
 * Level data read from a big-endian stream in one fixed order: image entries, then groups with
 * their three side lists, then paths. Every count is a signed short, so a stored value above 32767
 * comes back negative and array allocation fails.
 */
public class StageData {
   int entryCount;
   int groupCount;
   int pathCount;
   short[] entries;
   short[][] groupRecords;
   short[][] pathPoints;
   byte[][] pathFlags;
   short listACount;
   short listBCount;
   short listCCount;
   short[][] listA;
   short[][] listB;
   short[][] listC;
   boolean hasFlags = false;

   /**
    * Reads must follow the file layout exactly; a skipped or extra read shifts every later field.
    */
   void load(DataInputStream stream) throws Exception {
      this.entryCount = stream.readShort();
      // Each entry is five shorts: image index followed by four region values passed to
      // drawImageRegion. Entry n starts at n * 5, so entry 3 begins at index 15.
      this.entries = new short[this.entryCount * 5];

      for (int index = 0; index < this.entryCount; index++) {
         this.entries[index * 5] = stream.readShort();
         this.entries[index * 5 + 1] = stream.readShort();
         this.entries[index * 5 + 2] = stream.readShort();
         this.entries[index * 5 + 3] = stream.readShort();
         this.entries[index * 5 + 4] = stream.readShort();
      }

      this.groupCount = stream.readShort();
      this.groupRecords = new short[this.groupCount][];
      this.listA = new short[this.groupCount][];
      this.listB = new short[this.groupCount][];
      this.listC = new short[this.groupCount][];

      // Per group the layout is its records, then list A, list B and list C, each prefixed by its
      // own count.
      for (int index = 0; index < this.groupCount; index++) {
         short count = stream.readShort();
         // Each record is four shorts: entry index, x, y and transform.
         this.groupRecords[index] = new short[count * 4];

         for (int k = 0; k < count; k++) {
            this.groupRecords[index][k * 4] = stream.readShort();
            this.groupRecords[index][k * 4 + 1] = stream.readShort();
            this.groupRecords[index][k * 4 + 2] = stream.readShort();
            this.groupRecords[index][k * 4 + 3] = stream.readShort();
         }

         // Only the last group's list sizes survive in these count fields; each group overwrites
         // them.
         this.listACount = stream.readShort();
         // An empty list still gets a one-element array, so listA[index] is never zero-length and
         // never null.
         this.listA[index] = this.listACount == 0 ? new short[1] : new short[this.listACount * 4];

         for (int kx = 0; kx < this.listACount; kx++) {
            for (int jx = 0; jx < 4; jx++) {
               this.listA[index][kx * 4 + jx] = stream.readShort();
            }
         }

         this.listBCount = stream.readShort();
         this.listB[index] = this.listBCount == 0 ? new short[1] : new short[this.listBCount * 4];

         for (int kx = 0; kx < this.listBCount; kx++) {
            for (int jx = 0; jx < 4; jx++) {
               this.listB[index][kx * 4 + jx] = stream.readShort();
            }
         }

         this.listCCount = stream.readShort();
         this.listC[index] = this.listCCount == 0 ? new short[1] : new short[this.listCCount * 4];

         for (int kx = 0; kx < this.listCCount; kx++) {
            for (int jx = 0; jx < 4; jx++) {
               this.listC[index][kx * 4 + jx] = stream.readShort();
            }
         }
      }

      this.pathCount = stream.readShort();
      // The flag bytes for all paths follow only when this boolean is set; pathFlags stays null
      // otherwise.
      this.hasFlags = stream.readBoolean();
      this.pathPoints = new short[this.pathCount][];
      if (this.hasFlags) {
         this.pathFlags = new byte[this.pathCount][];
      }

      for (int index = 0; index < this.pathCount; index++) {
         short countx = stream.readShort();
         this.pathPoints[index] = new short[countx];
         // When present, each path's flags hold one byte per point and are read after all of that
         // path's points.
         if (this.hasFlags) {
            this.pathFlags[index] = new byte[countx];
         }

         for (int kx = 0; kx < countx; kx++) {
            this.pathPoints[index][kx] = stream.readShort();
         }

         if (this.hasFlags) {
            for (int kx = 0; kx < countx; kx++) {
               this.pathFlags[index][kx] = stream.readByte();
            }
         }
      }
   }

   /**
    * Returns -1 for any index outside the loaded paths or points, so callers need no bounds check.
    */
   public int getPoint(int pathIndex, int pointIndex) {
      if (pathIndex >= 0 && pathIndex < this.pathCount) {
         if (pointIndex >= 0 && pointIndex < this.pathPoints[pathIndex].length) {
            return this.pathPoints[pathIndex][pointIndex];
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Without flag data every valid point reports flag 1; out-of-range indices give -1.
    */
   public int getFlag(int pathIndex, int pointIndex) {
      if (pathIndex >= 0 && pathIndex < this.pathCount) {
         if (pointIndex >= 0 && pointIndex < this.pathPoints[pathIndex].length) {
            return this.hasFlags ? this.pathFlags[pathIndex][pointIndex] : 1;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * The OR with value ^ 1 brings back the higher bits, so this equals value ^ 1: 4 becomes 5 and
    * 5 becomes 4.
    */
   int flipLowBit(int value) {
      return value & -2 | value ^ 1;
   }

   public void drawGroup(int originX, int originY, int groupIndex, boolean flipped) throws Exception {
      short[] records = this.groupRecords[groupIndex];

      for (int r = 0; r < records.length; r += 4) {
         // Masking with 0xFFFF reads the short as unsigned, so indices up to 65535 work instead of
         // turning negative.
         int entry = records[r] & '\uffff';
         short x = records[r + 1];
         short y = records[r + 2];
         short transform = records[r + 3];
         int image = this.entries[entry * 5] & '\uffff';
         GameUtil.drawTransformedImage(
            originX,
            originY,
            x,
            y,
            this.entries[entry * 5 + 1] & '\uffff',
            this.entries[entry * 5 + 2] & '\uffff',
            this.entries[entry * 5 + 3] & '\uffff',
            this.entries[entry * 5 + 4] & '\uffff',
            (int)transform,
            image,
            flipped
         );
      }
   }
}
