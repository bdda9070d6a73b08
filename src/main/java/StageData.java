import java.io.DataInputStream;

/**
 * One animation set read from a big-endian stream in one fixed order: image entries, then frames
 * with their push, hurt and hit box lists, then animations. Every count is a signed short, so a
 * stored value above 32767 comes back negative and array allocation fails.
 */
public class StageData {
   int entryCount;
   int frameCount;
   int animCount;
   short[] entries;
   short[][] frameParts;
   short[][] animFrames;
   byte[][] frameDurations;
   short pushBoxCount;
   short hurtBoxCount;
   short hitBoxCount;
   short[][] pushBoxes;
   short[][] hurtBoxes;
   short[][] hitBoxes;
   boolean hasDurations = false;

   /**
    * Reads must follow the file layout exactly; a skipped or extra read shifts every later field.
    */
   void load(DataInputStream stream) throws Exception {
      this.entryCount = stream.readShort();
      // Each entry is five shorts: image index followed by four region values passed to
      // GameUtil.drawTransformedImage. Entry n starts at n * 5, so entry 3 begins at index 15.
      this.entries = new short[this.entryCount * 5];

      for (int index = 0; index < this.entryCount; index++) {
         this.entries[index * 5] = stream.readShort();
         this.entries[index * 5 + 1] = stream.readShort();
         this.entries[index * 5 + 2] = stream.readShort();
         this.entries[index * 5 + 3] = stream.readShort();
         this.entries[index * 5 + 4] = stream.readShort();
      }

      this.frameCount = stream.readShort();
      this.frameParts = new short[this.frameCount][];
      this.pushBoxes = new short[this.frameCount][];
      this.hurtBoxes = new short[this.frameCount][];
      this.hitBoxes = new short[this.frameCount][];

      // Per frame the layout is its parts, then its push, hurt and hit boxes, each prefixed by its
      // own count.
      for (int index = 0; index < this.frameCount; index++) {
         short count = stream.readShort();
         // Each record is four shorts: entry index, x, y and transform.
         this.frameParts[index] = new short[count * 4];

         for (int k = 0; k < count; k++) {
            this.frameParts[index][k * 4] = stream.readShort();
            this.frameParts[index][k * 4 + 1] = stream.readShort();
            this.frameParts[index][k * 4 + 2] = stream.readShort();
            this.frameParts[index][k * 4 + 3] = stream.readShort();
         }

         // Only the last frame's list sizes survive in these count fields; each frame overwrites
         // them.
         this.pushBoxCount = stream.readShort();
         // An empty list still gets a one-element array, so pushBoxes[index] is never zero-length and
         // never null.
         this.pushBoxes[index] = this.pushBoxCount == 0 ? new short[1] : new short[this.pushBoxCount * 4];

         for (int kx = 0; kx < this.pushBoxCount; kx++) {
            for (int jx = 0; jx < 4; jx++) {
               this.pushBoxes[index][kx * 4 + jx] = stream.readShort();
            }
         }

         this.hurtBoxCount = stream.readShort();
         this.hurtBoxes[index] = this.hurtBoxCount == 0 ? new short[1] : new short[this.hurtBoxCount * 4];

         for (int kx = 0; kx < this.hurtBoxCount; kx++) {
            for (int jx = 0; jx < 4; jx++) {
               this.hurtBoxes[index][kx * 4 + jx] = stream.readShort();
            }
         }

         this.hitBoxCount = stream.readShort();
         this.hitBoxes[index] = this.hitBoxCount == 0 ? new short[1] : new short[this.hitBoxCount * 4];

         for (int kx = 0; kx < this.hitBoxCount; kx++) {
            for (int jx = 0; jx < 4; jx++) {
               this.hitBoxes[index][kx * 4 + jx] = stream.readShort();
            }
         }
      }

      this.animCount = stream.readShort();
      // The duration bytes for all animations follow only when this boolean is set; frameDurations
      // stays null otherwise.
      this.hasDurations = stream.readBoolean();
      this.animFrames = new short[this.animCount][];
      if (this.hasDurations) {
         this.frameDurations = new byte[this.animCount][];
      }

      for (int index = 0; index < this.animCount; index++) {
         short stepCount = stream.readShort();
         this.animFrames[index] = new short[stepCount];
         // When present, each animation's durations hold one byte per step and are read after all
         // of that animation's frame ids.
         if (this.hasDurations) {
            this.frameDurations[index] = new byte[stepCount];
         }

         for (int kx = 0; kx < stepCount; kx++) {
            this.animFrames[index][kx] = stream.readShort();
         }

         if (this.hasDurations) {
            for (int kx = 0; kx < stepCount; kx++) {
               this.frameDurations[index][kx] = stream.readByte();
            }
         }
      }
   }

   /**
    * Returns -1 for any index outside the loaded animations or steps, so callers need no bounds check.
    */
   public int getFrame(int animIndex, int pos) {
      if (animIndex >= 0 && animIndex < this.animCount) {
         if (pos >= 0 && pos < this.animFrames[animIndex].length) {
            return this.animFrames[animIndex][pos];
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Without duration data every valid step lasts 1 tick; out-of-range indices give -1.
    */
   public int getFrameDuration(int animIndex, int pos) {
      if (animIndex >= 0 && animIndex < this.animCount) {
         if (pos >= 0 && pos < this.animFrames[animIndex].length) {
            return this.hasDurations ? this.frameDurations[animIndex][pos] : 1;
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

   public void drawFrame(int originX, int originY, int frameIndex, boolean flipped) throws Exception {
      short[] records = this.frameParts[frameIndex];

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
            transform,
            image,
            flipped
         );
      }
   }
}
