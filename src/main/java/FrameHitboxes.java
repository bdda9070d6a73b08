/**
 * Plays one animation from a shared set in GameUtil.animSets and keeps the push, hurt and hit
 * rectangles of its current frame. selectAnimation loads the set if needed and calls setAnimation,
 * which resets the sequence and calls setFrameIndex; that fetches the frame id and duration, then
 * loadFrame takes the frame's box arrays and computes the first box of each kind in world
 * coordinates from posX, posY and flipped. drawAt draws the frame and then advances one tick
 * unless paused; advanceFrame holds on the last frame, and restartIfLooping must be called to
 * start over. checkCollision recomputes box rectangles on both objects and leaves the last tested
 * one in their cached fields. Box positions are computed when a frame loads, so setPosition must
 * come before loading for them to match.
 */
public class FrameHitboxes {
   int animSet;
   int spareA;
   int frameId;
   int animIndex;
   int sequencePos;
   int sequenceLength;
   /**
    * Number of ticks the current frame lasts, taken from the set and narrowed to a byte; frameTick
    * counts from 1 up to it.
    */
   byte frameDuration;
   byte frameTick;
   /**
    * Anchor point for boxes and drawing; offsetX and offsetY shift only the drawn image, never the
    * boxes.
    */
   int posX;
   int posY;
   int offsetX;
   int offsetY;
   int timer;
   boolean animFinished;
   boolean paused;
   boolean looping;
   boolean flipped;
   boolean visible;
   boolean collidable;
   short pushBoxCount;
   short hurtBoxCount;
   short hitBoxCount;
   // Boxes are stored as groups of four shorts: x offset, y offset, width, height.
   short[] pushBoxes;
   /**
    * World rectangle of the most recently computed push box, overwritten by loadFrame, selectBox
    * and checkCollision; the hurt and hit groups below work the same way.
    */
   int pushX;
   int pushY;
   int pushW;
   int pushH;
   short[] hurtBoxes;
   int hurtX;
   int hurtY;
   int hurtW;
   int hurtH;
   short[] hitBoxes;
   int hitX;
   int hitY;
   int hitW;
   int hitH;
   int objectType;
   int mode;

   /**
    * New objects start looping, visible and collidable, with no set selected.
    */
   public FrameHitboxes() {
      this.offsetX = this.offsetY = 0;
      this.animFinished = false;
      this.paused = false;
      this.looping = true;
      this.flipped = false;
      this.visible = true;
      this.collidable = true;
   }

   public FrameHitboxes(int set) {
      this();
      this.setAnimationSet(set);
   }

   /**
    * Draws at the anchor plus the draw offset; any exception from drawing or advancing is
    * discarded.
    */
   public void draw() {
      try {
         this.drawAt(this.posX + this.offsetX, this.posY + this.offsetY);
      } catch (Exception e) {
      }

   }

   public void drawAdjusted() {
      try {
         // Subtracting the camera view origin turns world coordinates into screen coordinates.
         this.drawAt(this.posX + this.offsetX - GameUtil.canvas.cameraView.x, this.posY + this.offsetY - GameUtil.canvas.cameraView.y);
      } catch (Exception e) {
      }

   }

   public void drawAt(int x, int y) {
      try {
         // A negative frameId means no animation is active, so the method returns before advancing
         // playback as well.
         if (this.frameId < 0) {
            return;
         }

         // Hiding skips only drawing; the animation below still advances each call.
         if (this.visible) {
            if (this.animSet < 0) {
               GameUtil.drawRectOutline(x - 6, y - 6, 12, 12, 16777215);
            } else {
               GameUtil.animSets[this.animSet].drawFrame(x, y, this.frameId, this.flipped);
            }
         }

         // Playback advances once per draw call, so the frame rate of the animation is tied to how
         // often drawAt runs.
         if (!this.paused && GameUtil.animSets[this.animSet] != null) {
            this.advanceFrame();
         }
      } catch (Exception e) {
      }

   }

   void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   void setSpareY(int value) {
      this.objectType = value;
   }

   void setModeOnly(int value) {
      this.mode = value;
   }

   void setVisible(int flag) {
      this.visible = flag != 0;
   }

   void setCollidable(int flag) {
      this.collidable = flag != 0;
   }

   void setLooping(int flag) {
      this.looping = flag != 0;
   }

   void setPaused(int flag) {
      this.paused = flag != 0;
   }

   void setFlipped(int flag) {
      this.flipped = flag != 0;
   }

   /**
    * Leaves the frame as a one-tick frame whose tick already reached its duration, so the next
    * advanceFrame moves on at once.
    */
   void resetFrame() {
      this.frameDuration = 1;
      this.frameTick = 1;
   }

   void setAnimationSet(int set) {
      this.selectAnimation(set, 0);
   }

   void selectAnimation(int set, int animation) {
      // Negative set or animation indices are ignored and the current state is kept.
      if (set < 0 || animation < 0) {
         return;
      }

      if (GameUtil.animSets[set] == null) {
         GameUtil.loadAnimSet(set);
      }

      this.animSet = set;
      this.setAnimation(animation);
   }

   void setAnimation(int animation) {
      this.animFinished = false;
      // A negative index clears the animation: frameId -1 stops drawing and advancing in drawAt,
      // and all box data is dropped.
      if (animation < 0) {
         this.animIndex = -1;
         this.sequenceLength = 0;
         this.sequencePos = -1;
         this.frameId = -1;
         this.clearFrameData();
         this.resetFrame();
      } else {
         this.animIndex = animation;
         // The sequence length is the number of entries in this animation's frame list.
         this.sequenceLength = GameUtil.animSets[this.animSet].animFrames[this.animIndex].length;
         this.sequencePos = 0;
         this.setFrameIndex(this.sequencePos);
      }
   }

   void advanceFrame() {
      // With no active frame, the animation is marked finished and the length zeroed before the
      // tick step below runs.
      if (this.sequencePos < 0 || this.frameId < 0) {
         this.sequenceLength = 0;
         this.sequencePos = -1;
         this.frameId = -1;
         this.animFinished = true;
      }

      // With frameDuration 3, calls move frameTick 1 to 2 to 3 and the next call moves to the next
      // position and resets the tick to 1, so each frame is shown for its duration in calls.
      if (this.frameTick >= this.frameDuration) {
         ++this.sequencePos;
         this.frameTick = 1;
      } else {
         ++this.frameTick;
      }

      // Running past the end steps back, so with length 4 position 4 becomes 3 and the last frame
      // stays shown until restartIfLooping.
      if (this.sequencePos >= this.sequenceLength) {
         --this.sequencePos;
         this.animFinished = true;
      }

      this.setFrameIndex(this.sequencePos);
   }

   void setFrameIndex(int pos) {
      // Out-of-range positions clamp to the last frame and mark the animation finished; with
      // length 0 this gives position -1.
      if (pos < 0 || pos >= this.sequenceLength) {
         pos = this.sequenceLength - 1;
         this.animFinished = true;
      }

      this.sequencePos = pos;
      // Each position change reloads the frame id, its duration and its boxes together.
      this.frameId = GameUtil.animSets[this.animSet].getFrame(this.animIndex, this.sequencePos);
      this.frameDuration = (byte)GameUtil.animSets[this.animSet].getFrameDuration(this.animIndex, this.sequencePos);
      this.loadFrame(this.frameId);
   }

   /**
    * Must be called by the owner after playback; advanceFrame never wraps on its own.
    */
   public void restartIfLooping() {
      if (this.animFinished && this.looping) {
         this.restartAnimation();
      }

   }

   /**
    * Sets only the position and frame id; frameTick, frameDuration and box data stay as they were
    * until the next setFrameIndex call.
    */
   private void restartAnimation() {
      this.sequencePos = 0;
      this.frameId = GameUtil.animSets[this.animSet].getFrame(this.animIndex, this.sequencePos);
      this.animFinished = false;
   }

   void clearFrameData() {
      this.pushBoxes = null;
      this.hurtBoxes = null;
      this.hitBoxes = null;
      this.hitBoxCount = this.hurtBoxCount = this.pushBoxCount = 0;
   }

   void reloadFrame() {
      this.loadFrame(this.frameId);
   }

   void loadFrame(int frame) {
      if (frame < 0) {
         this.clearFrameData();
      } else {
         // The box arrays are the set's own arrays, referenced rather than copied; each count is
         // the array length divided by four.
         this.pushBoxes = GameUtil.animSets[this.animSet].pushBoxes[frame];
         this.pushBoxCount = (short)(this.pushBoxes.length / 4);
         this.hurtBoxes = GameUtil.animSets[this.animSet].hurtBoxes[frame];
         this.hurtBoxCount = (short)(this.hurtBoxes.length / 4);
         this.hitBoxes = GameUtil.animSets[this.animSet].hitBoxes[frame];
         this.hitBoxCount = (short)(this.hitBoxes.length / 4);
         int offset;
         if (this.pushBoxCount > 0) {
            offset = this.pushBoxes[0];
            this.pushY = this.posY + this.pushBoxes[1];
            this.pushW = this.pushBoxes[2];
            this.pushH = this.pushBoxes[3];
            // Flipping mirrors the box around posX: with posX 100, offset 10 and width 20, the box
            // spans 110 to 130 unflipped and 70 to 90 flipped.
            this.pushX = this.flipped ? this.posX - (offset + this.pushW) : this.posX + offset;
         }

         if (this.hurtBoxCount > 0) {
            offset = this.hurtBoxes[0];
            this.hurtY = this.posY + this.hurtBoxes[1];
            this.hurtW = this.hurtBoxes[2];
            this.hurtH = this.hurtBoxes[3];
            this.hurtX = this.flipped ? this.posX - (offset + this.hurtW) : this.posX + offset;
         }

         if (this.hitBoxCount > 0) {
            offset = this.hitBoxes[0];
            this.hitY = this.posY + this.hitBoxes[1];
            this.hitW = this.hitBoxes[2];
            this.hitH = this.hitBoxes[3];
            this.hitX = this.flipped ? this.posX - (offset + this.hitW) : this.posX + offset;
         }

      }
   }

   /**
    * Only push boxes can be selected; an index past the count leaves the first push box from
    * reloadFrame in place.
    */
   void selectBox(int index) {
      if (index < 0) {
         return;
      }

      // Reloading first refreshes the counts and arrays, so the bounds check below uses the
      // current frame.
      this.reloadFrame();
      if (this.pushBoxCount > 0 && index < this.pushBoxCount) {
         int offset = this.pushBoxes[index << 2];
         this.pushY = this.posY + this.pushBoxes[(index << 2) + 1];
         this.pushW = this.pushBoxes[(index << 2) + 2];
         this.pushH = this.pushBoxes[(index << 2) + 3];
         this.pushX = this.flipped ? this.posX - (offset + this.pushW) : this.posX + offset;
      }

   }

   /**
    * Draws boxes relative to the given point rather than posX and posY, so callers pass screen
    * coordinates for a debug overlay.
    */
   public void drawBoxes(int x, int y) {
      int i;
      int offset;
      int boxY;
      int boxW;
      for(i = 0; i < this.pushBoxCount; ++i) {
         offset = this.pushBoxes[i * 4];
         boxY = y + this.pushBoxes[i * 4 + 1];
         boxW = this.pushBoxes[i * 4 + 2];
         int pushHeight = this.pushBoxes[i * 4 + 3];
         int pushLeft = this.flipped ? x - (offset + boxW) : x + offset;
         // Push boxes are drawn in green, hurt and hit boxes in red.
         GameCanvas.gfx.setColor(65280);
         GameCanvas.gfx.drawRect(pushLeft, boxY, boxW, pushHeight);
      }

      for(i = 0; i < this.hurtBoxCount; ++i) {
         offset = this.hurtBoxes[i * 4];
         boxY = y + this.hurtBoxes[i * 4 + 1];
         boxW = this.hurtBoxes[i * 4 + 2];
         int hurtHeight = this.hurtBoxes[i * 4 + 3];
         int hurtLeft = this.flipped ? x - (offset + boxW) : x + offset;
         GameCanvas.gfx.setColor(16711680);
         GameCanvas.gfx.drawRect(hurtLeft, boxY, boxW, hurtHeight);
      }

      for(i = 0; i < this.hitBoxCount; ++i) {
         offset = this.hitBoxes[i * 4];
         boxY = y + this.hitBoxes[i * 4 + 1];
         boxW = this.hitBoxes[i * 4 + 2];
         int hitHeight = this.hitBoxes[i * 4 + 3];
         int hitLeft = this.flipped ? x - (offset + boxW) : x + offset;
         GameCanvas.gfx.setColor(16711680);
         GameCanvas.gfx.drawRect(hitLeft, boxY, boxW, hitHeight);
      }

   }

   // mode selects which box lists are tested against each other, or against the other's position.
   boolean checkCollision(FrameHitboxes other, int mode) {
      int j;
      short offset;
      // Only this object's collidable flag is checked; the other object's flag has no effect.
      if (this.collidable) {
         switch(mode) {
         case 0:
            // The mode parameter is reused as the outer loop counter once the switch has picked a
            // case.
            for(mode = 0; mode < this.pushBoxCount; ++mode) {
               offset = this.pushBoxes[mode * 4];
               this.pushY = this.posY + this.pushBoxes[mode * 4 + 1];
               this.pushW = this.pushBoxes[mode * 4 + 2];
               this.pushH = this.pushBoxes[mode * 4 + 3];
               this.pushX = this.flipped ? this.posX - (offset + this.pushW) : this.posX + offset;

               // Case 0 tests every push box of this object against every push box of the other
               // and stops at the first overlap.
               for(j = 0; j < other.pushBoxCount; ++j) {
                  offset = other.pushBoxes[j * 4];
                  other.pushY = other.posY + other.pushBoxes[j * 4 + 1];
                  other.pushW = other.pushBoxes[j * 4 + 2];
                  other.pushH = other.pushBoxes[j * 4 + 3];
                  other.pushX = other.flipped ? other.posX - (offset + other.pushW) : other.posX + offset;
                  if (GameUtil.rectsOverlap(this.pushX, this.pushY, this.pushW, this.pushH, other.pushX, other.pushY, other.pushW, other.pushH)) {
                     return true;
                  }
               }
            }

            return false;
         case 1:
            for(mode = 0; mode < this.hurtBoxCount; ++mode) {
               offset = this.hurtBoxes[mode * 4];
               this.hurtY = this.posY + this.hurtBoxes[mode * 4 + 1];
               this.hurtW = this.hurtBoxes[mode * 4 + 2];
               this.hurtH = this.hurtBoxes[mode * 4 + 3];
               this.hurtX = this.flipped ? this.posX - (offset + this.hurtW) : this.posX + offset;

               // Case 1 tests this object's hurt boxes against the other's push boxes.
               for(j = 0; j < other.pushBoxCount; ++j) {
                  offset = other.pushBoxes[j * 4];
                  other.pushY = other.posY + other.pushBoxes[j * 4 + 1];
                  other.pushW = other.pushBoxes[j * 4 + 2];
                  other.pushH = other.pushBoxes[j * 4 + 3];
                  other.pushX = other.flipped ? other.posX - (offset + other.pushW) : other.posX + offset;
                  if (GameUtil.rectsOverlap(this.hurtX, this.hurtY, this.hurtW, this.hurtH, other.pushX, other.pushY, other.pushW, other.pushH)) {
                     return true;
                  }
               }
            }

            return false;
         case 2:
         // Mode 2 and any unknown mode fall out of the switch and report no collision.
         default:
            break;
         case 3:
            // Case 3 checks whether this object's anchor point lies inside any push box of the
            // other.
            for(mode = 0; mode < other.pushBoxCount; ++mode) {
               offset = other.pushBoxes[mode * 4];
               other.pushY = other.posY + other.pushBoxes[mode * 4 + 1];
               other.pushW = other.pushBoxes[mode * 4 + 2];
               other.pushH = other.pushBoxes[mode * 4 + 3];
               other.pushX = other.flipped ? other.posX - (offset + other.pushW) : other.posX + offset;
               if (GameUtil.isInsideRect(this.posX, this.posY, other.pushX, other.pushY, other.pushW, other.pushH)) {
                  return true;
               }
            }

            return false;
         case 4:
            // Case 4 checks whether the other's anchor point lies inside any push box of this
            // object.
            for(mode = 0; mode < this.pushBoxCount; ++mode) {
               offset = this.pushBoxes[mode * 4];
               this.pushY = this.posY + this.pushBoxes[mode * 4 + 1];
               this.pushW = this.pushBoxes[mode * 4 + 2];
               this.pushH = this.pushBoxes[mode * 4 + 3];
               this.pushX = this.flipped ? this.posX - (offset + this.pushW) : this.posX + offset;
               if (GameUtil.isInsideRect(other.posX, other.posY, this.pushX, this.pushY, this.pushW, this.pushH)) {
                  return true;
               }
            }

            return false;
         case 5:
            // Case 5 checks whether the other's anchor point lies inside any hurt box of this
            // object.
            for(mode = 0; mode < this.hurtBoxCount; ++mode) {
               offset = this.hurtBoxes[mode * 4];
               this.hurtY = this.posY + this.hurtBoxes[mode * 4 + 1];
               this.hurtW = this.hurtBoxes[mode * 4 + 2];
               this.hurtH = this.hurtBoxes[mode * 4 + 3];
               this.hurtX = this.flipped ? this.posX - (offset + this.hurtW) : this.posX + offset;
               if (GameUtil.isInsideRect(other.posX, other.posY, this.hurtX, this.hurtY, this.hurtW, this.hurtH)) {
                  return true;
               }
            }

            return false;
         case 6:
            // Case 6 checks whether this object's anchor point lies inside any hurt box of the
            // other.
            for(mode = 0; mode < other.hurtBoxCount; ++mode) {
               offset = other.hurtBoxes[mode * 4];
               other.hurtY = other.posY + other.hurtBoxes[mode * 4 + 1];
               other.hurtW = other.hurtBoxes[mode * 4 + 2];
               other.hurtH = other.hurtBoxes[mode * 4 + 3];
               other.hurtX = other.flipped ? other.posX - (offset + other.hurtW) : other.posX + offset;
               if (GameUtil.isInsideRect(this.posX, this.posY, other.hurtX, other.hurtY, other.hurtW, other.hurtH)) {
                  return true;
               }
            }

            return false;
         }
      }

      return false;
   }
}
