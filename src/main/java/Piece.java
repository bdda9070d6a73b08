/**
 * Base class for map objects; objectType holds the object type and mode the current mode code.
 */
public abstract class Piece extends FrameHitboxes {
   /**
    * Passed as the range to tryMove or tryMoveAvoid on every update while a path is being followed
    * in mode 30.
    */
   int moveRange;
   int maxMoveRange;
   int verticalSpeed;
   int verticalAccel;
   int altitude;
   int targetAltitude;
   /**
    * Unit for the facing and sidestep offsets in computeFacingCells and rotate. Each unit moves 2
    * in x and 1 in y, so the default of 1 gives an offset of (2, 1).
    */
   int stepSize = 1;
   int state;
   int variant;
   int objectId;
   int params;
   int groupId;
   int scriptBlock;
   int homeDir;
   int homeVariant;
   int homeMode;
   /**
    * knockbackDir and knockbackSteps are set by takeHit, which copies knockbackDistance into
    * knockbackSteps. decayCharge then uses them and counts them down.
    */
   int knockbackDir;
   int knockbackSteps;
   int knockbackDistance;
   int gridX;
   int gridY;
   int pathX;
   int pathY;
   int speed;
   int decay;
   int homeX;
   int homeY;
   int destX;
   int destY;
   int health;
   int range;
   int comboCount;
   int chargeSpeed;
   int hitsTaken;
   public int attackDamage;
   int extraX;
   int sideLength;
   /**
    * cooldownActive and delayActive stay true until their counters reach zero in update, or until
    * clearCooldown or clearDelay runs.
    */
   boolean isFrozen;
   boolean hasPath;
   boolean cooldownActive;
   boolean delayActive;
   int cooldown;
   int delay;
   /**
    * A shadowMaxWidth below 1 turns the shadow off in drawShadow. The four values here set its
    * size range and the altitude band it scales over.
    */
   int shadowMaxWidth;
   int shadowMinWidth;
   int highAltitude;
   int lowAltitude;
   int extraInfo;
   int prevState;
   int level;
   /**
    * pathStep indexes pathBuffer and pathLength is its size. clearPath resets pathStep to -1 and
    * targetX and targetY to -1.
    */
   public int pathStep;
   public int pathLength;
   public int targetX;
   public int targetY;
   /**
    * Each short packs a grid cell, with x in the high byte and y in the low byte, as advancePath
    * decodes it.
    */
   private short[] pathBuffer;
   /**
    * Indexed by type 1 to 62; index 0 is -1 and is never used because animSetFor rejects type 0.
    * Several types share a level, for example 6 and 7 both map to 5.
    */
   static final int[] typeAnimSets = new int[]{
      -1,
      0,
      1,
      2,
      3,
      4,
      5,
      5,
      6,
      7,
      8,
      9,
      10,
      11,
      12,
      13,
      14,
      15,
      16,
      16,
      17,
      18,
      18,
      19,
      20,
      21,
      21,
      22,
      23,
      24,
      24,
      25,
      25,
      26,
      27,
      28,
      29,
      30,
      31,
      32,
      33,
      33,
      34,
      35,
      36,
      37,
      38,
      39,
      39,
      40,
      41,
      42,
      43,
      44,
      45,
      46,
      27,
      0,
      9,
      6,
      7,
      9,
      8
   };
   /**
    * Shared scratch fields. Each decodeFlags call overwrites them, so create reads them right
    * after decoding and before any later decode.
    */
   static int actionId;
   static int actionLevel;
   static int actionDir;
   static int actionPhase;
   static int actionX;
   static int actionY;
   /**
    * computeFacingCells fills these cells, rotate may overwrite aheadX and aheadY, and tryStep
    * then moves to ahead.
    */
   static int aheadX;
   static int aheadY;
   static int sideX;
   static int sideY;
   static int backX;
   static int backY;
   static int frontX;
   static int frontY;

   abstract void initType(int params);

   abstract void setAnim(int anim);

   abstract void onTurnEnd();

   abstract void drawUnit();

   public Piece() {
   }

   /**
    * Types outside 1 to 62 pass -1 to the superclass constructor, because animSetFor returns -1
    * for them.
    */
   public Piece(int type) {
      super(animSetFor(type));
      this.objectType = type;
   }

   /**
    * The object is placed on the map before variant is assigned.
    */
   public Piece(int type, int x, int y, int variant) {
      this.objectType = type;
      GameMap.placeObject(this, x, y);
      this.variant = variant;
   }

   /**
    * A non-collidable object is skipped entirely, so its timers freeze. Positive cooldown and
    * delay count down to 0 and then clear their flags. A negative delay keeps decreasing every
    * tick and is never cleared here.
    */
   public void update() {
      if (!this.collidable) {
         return;
      }

      if (this.cooldown > 0) {
         this.cooldown = Math.max(0, this.cooldown - 1);
         if (this.cooldown == 0) {
            this.cooldownActive = false;
         }
      }

      if (this.delay > 0) {
         this.delay = Math.max(0, this.delay - 1);
         if (this.delay == 0) {
            this.delayActive = false;
         }
      } else if (this.delay < 0) {
         this.delay--;
      }

      // A pathLength of 2 is the marker left by tryLaunch, which routes movement through
      // tryMoveAvoid. A real path uses tryMove, and each arrival advances to the next buffered
      // cell until advancePath reports none left.
      if (this.mode == 30 && this.hasPath) {
         if (this.pathLength == 2) {
            if (this.tryMoveAvoid(this.destX, this.destY, this.moveRange)) {
               this.clearPath();
            }
         } else if (this.tryMove(this.destX, this.destY, this.moveRange) && !this.advancePath()) {
            this.clearPath();
         }
      }

      // Runs on every update of a collidable object, whether or not it moved.
      this.onTurnEnd();
   }

   public void render() {
      // Mode 31 objects stay collidable and keep updating but are never drawn.
      if (!this.collidable || this.mode == 31) {
         return;
      }

      // During an active delay drawUnit fires only on even delay values, so the object is drawn on
      // every other tick.
      if (!this.delayActive || (this.delay & 1) == 0) {
         this.drawUnit();
      }
   }

   public void drawShadow(int x, int y, int altitude) {
      if (this.shadowMaxWidth < 1) {
         return;
      }

      // max is floored at 1 so the shade division below can't divide by zero.
      int max = Math.max(1, this.shadowMaxWidth - this.shadowMinWidth);
      int barSpan = this.highAltitude - this.lowAltitude;
      // Fill is proportional to where altitude sits between highAltitude and lowAltitude. With
      // high 100, low 0, max 20 and altitude 25, filled = 75 * 20 / 100 = 15.
      int filled = altitude > this.highAltitude ? 0 : (altitude < this.lowAltitude ? max : (this.highAltitude - altitude) * max / barSpan);
      int width = this.shadowMinWidth + filled;
      // Shade falls from 64 at filled 0 to 32 at filled max. In the earlier example, 64 - (15 *
      // 32) / 20 = 40. The same value goes into the red, green and blue bytes, giving a grey, and
      // the ellipse height is half its width.
      int shade = 64 - (filled << 5) / max;
      GameUtil.fillCircle(x, y, width, width >> 1, shade << 16 | shade << 8 | shade);
   }

   public static int animSetFor(int type) {
      // Adds 12 to the table entry. For example, type 6 gives 12 + 5 = 17, and type 0 or 63 gives
      // -1.
      return type >= 1 && type <= 62 ? 12 + typeAnimSets[type] : -1;
   }

   /**
    * flags picks the object and where it goes. For some ids, flags2 is decoded afterwards only to
    * supply the home position and settings. Ids above 56 match no branch and return null.
    */
   public static Piece create(int flags, int flags2, int extraA, int extraB) {
      Piece created = null;
      decodeFlags(flags);
      // Ids 2 to 4 reuse the existing canvas sprites instead of creating new ones. Ids 0 and 1
      // match no case, so null is returned and nothing is placed.
      if (actionId <= 4) {
         switch (actionId) {
            case 2:
               GameCanvas.mainSprite.collidable = true;
               created = GameCanvas.mainSprite;
               break;
            case 3:
               GameCanvas.partnerSprite.collidable = true;
               created = GameCanvas.partnerSprite;
               break;
            case 4:
               GameCanvas.altSprite.collidable = true;
               created = GameCanvas.altSprite;
         }

         if (created != null) {
            GameMap.placeObject(created, actionX, actionY);
            // For the reused sprites, the direction field becomes the state and the level field
            // becomes the anim code.
            created.initState(actionDir, actionLevel);
         }
      } else if (actionId <= 9) {
         created = new MobileUnit(actionId, actionX, actionY, actionPhase, actionLevel, actionDir, extraB, extraA);
         // This second decode replaces the static fields, so setHome receives flags2's x, y,
         // phase, level and direction. These land in homeX, homeY, homeVariant, homeMode and
         // homeDir.
         decodeFlags(flags2);
         created.setHome(actionX, actionY, actionPhase, actionLevel, actionDir);
      } else if (actionId <= 11) {
         created = new MobileUnit(actionId, actionX, actionY, actionPhase, actionLevel, actionDir, extraB, extraA);
         // Ids 10 and 11 get no home position. The latest one created replaces any earlier
         // bossSprite.
         GameCanvas.bossSprite = (MobileUnit)created;
      } else if (actionId <= 15) {
         created = new MapUnit(actionId, actionX, actionY, actionPhase, actionLevel, actionDir, extraB, extraA);
         if (actionLevel == 1) {
            // Ids 12 to 15 with level 1 are created hidden.
            created.visible = false;
         }
      } else if (actionId <= 56) {
         created = new MapUnit(actionId, actionX, actionY, actionPhase, actionLevel, actionDir, extraB, extraA);
         decodeFlags(flags2);
         created.setHome(actionX, actionY, actionPhase, actionLevel, actionDir);
      }

      return created;
   }

   public static MobileUnit createHolder(int type, int dir, int x, int y) {
      return new MobileUnit(type, dir, x, y);
   }

   // Flags pack id (6 bits), level (5), direction (3), phase (2), x (8) and y (8).
   static void decodeFlags(int flags) {
      actionId = flags & 63;
      actionLevel = flags >> 6 & 31;
      actionDir = flags >> 11 & 7;
      actionPhase = flags >> 14 & 3;
      actionX = flags >> 16 & 0xFF;
      // Masking after each shift undoes sign extension, so y values of 128 and above come back
      // intact even though the packed int is negative.
      actionY = flags >> 24 & 0xFF;
   }

   static int encodeFlags(int actionId, int actionLevel, int actionDir, int actionPhase, int actionX, int actionY) {
      // Each field is masked before shifting, so values that don't fit wrap silently; a level of
      // 33 is stored as 1. Example: id 5, level 2, dir 1, phase 0, x 10, y 20 gives 5 + 128 + 2048
      // + 655360 + 335544320 = 336201861.
      return 0 | actionId & 63 | (actionLevel & 31) << 6 | (actionDir & 7) << 11 | (actionPhase & 3) << 14 | (actionX & 0xFF) << 16 | (actionY & 0xFF) << 24;
   }

   int encodeState() {
      // Summon types 5 to 9 store level 0 unless they are in mode 31. All other objects store
      // their mode in the level field. Both branches store state as the direction, variant as the
      // phase and the grid cell as x and y.
      return isSummon(this.objectType) && this.mode != 31
         ? encodeFlags(this.objectType, 0, this.state, this.variant, this.gridX, this.gridY)
         : encodeFlags(this.objectType, this.mode, this.state, this.variant, this.gridX, this.gridY);
   }

   public void setHome(int homeX, int homeY, int homeVariant, int homeMode, int homeDir) {
      this.homeX = homeX;
      this.homeY = homeY;
      this.homeVariant = homeVariant;
      this.homeMode = homeMode;
      this.homeDir = homeDir;
   }

   static void reserve(int flags) {
   }

   void initState(int state, int anim) {
      // The state and flip are applied before the animation is set.
      this.applyState(state);
      this.setAnim(anim);
   }

   void applyState(int state) {
      // Type 11 remaps state 0 to 2 and 3 to 1, so from inputs 0 to 3 it only keeps 1 or 2. Types
      // 27 and 28 flip for states 0 and 2. Types 29 to 32 flip for 1 and 3. Types 57, 60 and 1 to
      // 10 flip for 0 and 1. Other types keep their flip.
      switch (this.objectType) {
         case 11:
            if (state == 0) {
               state = 2;
            } else if (state == 3) {
               state = 1;
            }

            this.setFlipped(state == 2 ? 1 : 0);
            break;
         case 27:
         case 28:
            this.setFlipped(state != 0 && state != 2 ? 0 : 1);
            break;
         case 29:
         case 30:
         case 31:
         case 32:
            this.setFlipped(state != 0 && state != 2 ? 1 : 0);
            break;
         case 55:
            break;
         case 57:
         case 60:
            this.setFlipped(state != 0 && state != 1 ? 0 : 1);
            break;
         default:
            if (this.objectType >= 1 && this.objectType <= 11) {
               this.setFlipped(state != 0 && state != 1 ? 0 : 1);
            }
      }

      this.state = state;
   }

   public void setDelay(int delay) {
      // A negative delay keeps delayActive set indefinitely, because update never counts it back
      // to zero; only clearDelay ends it.
      this.delay = delay;
      this.delayActive = true;
   }

   public void clearDelay() {
      this.delay = 0;
      this.delayActive = false;
   }

   public void setCooldown(int cooldown) {
      // While the cooldown is active, takeHit refuses every hit.
      this.cooldown = cooldown;
      this.cooldownActive = true;
   }

   public void clearCooldown() {
      this.cooldown = 0;
      this.cooldownActive = false;
   }

   public boolean tryMove(int x, int y, int range) {
      // The range is doubled for the computeStep check. Within that distance the object snaps onto
      // the target. Otherwise it steps along its current facing state rather than toward the
      // target.
      if (GameUtil.computeStep(this.posX, this.posY, x, y, range << 1) <= range << 1) {
         this.moveTo(x, y);
         return true;
      } else {
         this.moveStep(this.state, range);
         return false;
      }
   }

   public boolean tryMoveAvoid(int x, int y, int range) {
      if (GameUtil.computeStep(this.posX, this.posY, x, y, range << 1) <= range << 1) {
         this.moveTo(x, y);
         return true;
      } else {
         // Position is scaled by 256, the GameUtil.stepX and stepY left by computeStep are added,
         // and the result is shifted back. For posX 100 and stepX 640: (25600 + 640) >> 8 = 102.
         this.moveTo((this.posX << 8) + GameUtil.stepX >> 8, (this.posY << 8) + GameUtil.stepY >> 8);
         return false;
      }
   }

   public void computeFacingCells(int dir, int dist, int step) {
      // Offsets follow a 2:1 grid. side is one more unit beyond ahead, and back and front are
      // perpendicular offsets of step from ahead. For dir 0, pos (100, 50), dist 3 and step 1:
      // ahead (106, 47), side (108, 46), back (104, 46), front (108, 48). Other dir values leave
      // the previous results in place.
      switch (dir) {
         case 0:
            aheadX = this.posX + (dist << 1);
            aheadY = this.posY - dist;
            sideX = aheadX + 2;
            sideY = aheadY - 1;
            backX = aheadX - (step << 1);
            backY = aheadY - step;
            frontX = aheadX + (step << 1);
            frontY = aheadY + step;
            break;
         case 1:
            aheadX = this.posX + (dist << 1);
            aheadY = this.posY + dist;
            sideX = aheadX + 2;
            sideY = aheadY + 1;
            backX = aheadX + (step << 1);
            backY = aheadY - step;
            frontX = aheadX - (step << 1);
            frontY = aheadY + step;
            break;
         case 2:
            aheadX = this.posX - (dist << 1);
            aheadY = this.posY + dist;
            sideX = aheadX - 2;
            sideY = aheadY + 1;
            backX = aheadX + (step << 1);
            backY = aheadY + step;
            frontX = aheadX - (step << 1);
            frontY = aheadY - step;
            break;
         case 3:
            aheadX = this.posX - (dist << 1);
            aheadY = this.posY - dist;
            sideX = aheadX - 2;
            sideY = aheadY - 1;
            backX = aheadX - (step << 1);
            backY = aheadY + step;
            frontX = aheadX + (step << 1);
            frontY = aheadY - step;
      }
   }

   public boolean tryStep(int dir, int dist, boolean checkEvents) {
      // tryRotate may have replaced ahead with a sidestep, in which case this move slides sideways
      // instead of going forward.
      if (this.tryRotate(dir, dist, checkEvents)) {
         this.moveTo(aheadX, aheadY);
         return true;
      } else {
         return false;
      }
   }

   public void moveStep(int dir, int dist) {
      // Moves without any blocking check.
      this.computeFacingCells(dir, dist, this.stepSize);
      this.moveTo(aheadX, aheadY);
   }

   public void moveTo(int x, int y) {
      // Summons, and fixtures other than 33 and 37, clear their tile mark before moving and set it
      // again after, so the mark follows them.
      if (isSummon(this.objectType) || isFixture(this.objectType) && this.objectType != 33 && this.objectType != 37) {
         GameMap.clearObjectTile(this);
      }

      GameMap.moveObjectTo(this, x, y);
      if (isSummon(this.objectType) || isFixture(this.objectType) && this.objectType != 33 && this.objectType != 37) {
         GameMap.markObjectTile(this);
      }
   }

   public boolean tryRotate(int dir, int dist, boolean checkEvents) {
      boolean free = true;
      this.computeFacingCells(dir, dist, this.stepSize);
      // Only the side cell just beyond ahead decides whether the way is free. Only type 1 runs the
      // event, item and slide logic below.
      GameMap.worldToCell(sideX, sideY, 1);
      GameMap.loadTileInfo(GameMap.scratchPoint.x, GameMap.scratchPoint.y);
      free = !GameMap.isBlocked(GameMap.scratchPoint.x, GameMap.scratchPoint.y);
      switch (this.objectType) {
         case 1:
            if (checkEvents && GameMap.tileInfo[3] != 0) {
               ((GameScreen2)this).handleEvent(GameMap.getEventCode(GameMap.tileInfo[3]));
            }

            if (GameMap.tileInfo[5] != 0) {
               Piece item = GameMap.objectById(GameMap.tileInfo[5]);
               if (item != null) {
                  // The item handler's result replaces the blocked test, even when the side cell
                  // was blocked.
                  free = ((GameScreen2)this).handleItem(item);
               }
            }

            if (free) {
               // When both cells are blocked the move fails.
               boolean backOpen = !GameMap.isBlockedAt(backX, backY);
               boolean frontOpen = !GameMap.isBlockedAt(frontX, frontY);
               if (!backOpen && !frontOpen) {
                  free = false;
                  break;
               }

               // With only the back cell open, the object slides clockwise; with only the front
               // open, counterclockwise; with both open, nothing changes. rotate uses the current
               // state, not dir.
               if (backOpen && !frontOpen) {
                  this.rotate(this.state, true);
                  break;
               }

               if (!backOpen && frontOpen) {
                  this.rotate(this.state, false);
               }
            }
      }

      return free;
   }

   public boolean takeHit(int hitDir, int damage) {
      // Hits are ignored in modes 2, 3 and 31 and during a cooldown. Types below 4 are also immune
      // while moving in mode 30.
      if (this.mode == 2 || this.mode == 31 || this.mode == 3 || this.cooldownActive) {
         return false;
      }

      if (this.objectType < 4 && this.mode == 30) {
         return false;
      }

      // Health is clamped at 0. takeHit sets no cooldown itself.
      this.health = Math.max(0, this.health - damage);
      this.knockbackDir = hitDir;
      this.knockbackSteps = this.knockbackDistance;
      if (this.objectType == 1) {
         // Type 1 turns to the opposite of the hit direction.
         int dir = GameMap.oppositeDir(hitDir);
         if (dir != this.state) {
            this.applyState(dir);
         }
      }

      this.setAnim(2);
      return true;
   }

   public void decayCharge() {
      // A blocked step ends the knockback at once. Otherwise each call moves one unit less, so a
      // knockbackDistance of 3 moves 3, then 2, then 1.
      if (!this.tryStep(this.knockbackDir, this.knockbackSteps, false)) {
         this.knockbackSteps = 0;
      } else {
         this.knockbackSteps = Math.max(0, this.knockbackSteps - 1);
      }
   }

   /**
    * Type ranges: 2 to 4 story actors, 5 to 9 summons, 10 and 11 teleports, 16 to 56 fixtures, 57
    * to 62 effects. Type 1 and types 12 to 15 match none, and barrier types also count as
    * fixtures.
    */
   public static boolean isStoryActor(int type) {
      return type >= 2 && type <= 4;
   }

   public static boolean isFixture(int type) {
      return type >= 16 && type <= 56;
   }

   public static boolean isSummon(int type) {
      return type >= 5 && type <= 9;
   }

   public static boolean isBarrier(int type) {
      return type == 47 || type == 48 || type == 53;
   }

   public static boolean isEffect(int type) {
      return type >= 57 && type <= 62;
   }

   public static boolean isTeleport(int type) {
      return type >= 10 && type <= 11;
   }

   public boolean startPath(int x, int y) {
      // When findPath returns null, false is returned and the current path state is left as it
      // was.
      this.pathBuffer = GameMap.findPath(this.gridX, this.gridY, x, y);
      if (this.pathBuffer != null) {
         this.pathLength = this.pathBuffer.length;
         this.pathStep = 0;
         // advancePath increments before reading, so buffer index 0 is never read and the first
         // target is index 1.
         this.advancePath();
         this.hasPath = true;
         this.targetX = x;
         this.targetY = y;
         return true;
      } else {
         return false;
      }
   }

   public void clearPath() {
      this.pathLength = 0;
      this.pathStep = -1;
      this.pathBuffer = null;
      this.targetX = -1;
      this.targetY = -1;
      this.hasPath = false;
   }

   public boolean tryLaunch(int x, int y) {
      // The direction runs from the target cell to the object's own cell. -1 means none was found,
      // so nothing changes.
      int dir = GameMap.getDirectionBetween(x, y, this.gridX, this.gridY);
      if (dir == -1) {
         return false;
      }

      GameMap.cellToWorld(this.gridX, this.gridY, 1);
      // dx and dy hold the object's offset from its cell's world point, and the same offset is
      // reapplied at the destination.
      int dx = this.posX - GameMap.scratchPoint.x;
      int dy = this.posY - GameMap.scratchPoint.y;
      GameMap.cellToWorld(x, y, 1);
      if (GameMap.isInRange(GameMap.scratchPoint.x, GameMap.scratchPoint.y, this.posX, this.posY, dir, GameMap.cellStepLength, -1)) {
         GameMap.setObjectDest(this, GameMap.scratchPoint.x + dx, GameMap.scratchPoint.y + dy);
         this.initState(dir, 30);
         // pathBuffer is not filled here. pathLength 2 routes update to tryMoveAvoid, and pathStep
         // 1 makes advancePath return false without reading the buffer.
         this.pathStep = 1;
         this.pathLength = 2;
         this.hasPath = true;
         return true;
      } else {
         return false;
      }
   }

   public boolean advancePath() {
      // For a length of 4, calls advance to steps 1, 2 and 3, and the next call returns false.
      if (this.pathStep >= this.pathLength - 1) {
         return false;
      }

      this.pathStep++;
      short packed = this.pathBuffer[this.pathStep];
      // The byte masks drop sign extension, so 0x0A14 decodes to cell (10, 20).
      GameMap.setObjectTarget(this, packed >> 8 & 0xFF, packed & 0xFF);
      int dir = GameMap.getDirectionBetween(this.pathX, this.pathY, this.gridX, this.gridY);
      if (dir != -1) {
         // Anim 30 is set either way. When no direction is found, the facing state is left
         // unchanged.
         this.initState(dir, 30);
      } else {
         this.setAnim(30);
      }

      this.refreshView();
      return true;
   }

   public void refreshView() {
      GameMap.cellToWorld(this.gridX, this.gridY, 1);
      // When directionOf gives a direction, the object's current offset from its cell's world
      // point is added to destX and destY.
      int dir = GameMap.directionOf(this.posX, this.posY, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
      int dx = this.posX - GameMap.scratchPoint.x;
      int dy = this.posY - GameMap.scratchPoint.y;
      if (dir != -1) {
         GameMap.setObjectDest(this, this.destX + dx, this.destY + dy);
      }
   }

   public void bounce(int min, int max) {
      // Altitude is clamped to the range from min to max, and the vertical speed reverses on
      // reaching either end. With min 0, max 10, altitude 8 and speed 3, altitude becomes 10 and
      // speed becomes -3.
      this.altitude = Math.max(min, Math.min(max, this.altitude + this.verticalSpeed));
      if (this.altitude == min || this.altitude == max) {
         this.verticalSpeed *= -1;
      }
   }

   public void moveTowards(int dir, Piece other) {
      this.moveNear(dir, other.posX, other.posY);
   }

   public void moveNear(int dir, int x, int y) {
      // Directions 1 and 3 use the forward axis crossing, and 0 and 2 use the backward one. The
      // result is read from GameUtil.resultX and resultY.
      if (dir != 0 && dir != 2) {
         GameUtil.computeAxisCrossingForward(this.posX, this.posY, x, y);
      } else {
         GameUtil.computeAxisCrossingBackward(this.posX, this.posY, x, y);
      }

      this.moveTo(GameUtil.resultX, GameUtil.resultY);
   }

   public void moveBehind(int dir, Piece other) {
      int offsetX = 18;
      int offsetY = 9;
      // Offsets keep the 2:1 grid ratio. Any dir outside 0 to 3 keeps the default (18, 9), the
      // same as dir 3.
      switch (dir) {
         case 0:
            offsetX = -18;
            offsetY = 9;
            break;
         case 1:
            offsetX = -18;
            offsetY = -9;
            break;
         case 2:
            offsetX = 18;
            offsetY = -9;
            break;
         case 3:
            offsetX = 18;
            offsetY = 9;
      }

      this.moveTo(other.posX + offsetX, other.posY + offsetY);
   }

   public void rotate(int dir, boolean clockwise) {
      int newX = this.posX;
      int newY = this.posY;
      switch (dir) {
         case 0:
            if (clockwise) {
               newX = this.posX - (this.stepSize << 1);
               newY = this.posY - this.stepSize;
            } else {
               newX = this.posX + (this.stepSize << 1);
               newY = this.posY + this.stepSize;
            }
            break;
         case 1:
            if (clockwise) {
               newX = this.posX + (this.stepSize << 1);
               newY = this.posY - this.stepSize;
            } else {
               newX = this.posX - (this.stepSize << 1);
               newY = this.posY + this.stepSize;
            }
            break;
         case 2:
            if (clockwise) {
               newX = this.posX + (this.stepSize << 1);
               newY = this.posY + this.stepSize;
            } else {
               newX = this.posX - (this.stepSize << 1);
               newY = this.posY - this.stepSize;
            }
            break;
         case 3:
            if (clockwise) {
               newX = this.posX - (this.stepSize << 1);
               newY = this.posY + this.stepSize;
            } else {
               newX = this.posX + (this.stepSize << 1);
               newY = this.posY - this.stepSize;
            }
      }

      GameMap.worldToCell(newX, newY, 1);
      // Only a sidestep that stays inside the object's own grid cell replaces ahead. rotate never
      // moves the object itself.
      if (GameMap.scratchPoint.isAtPosition(this.gridX, this.gridY)) {
         aheadX = newX;
         aheadY = newY;
      }
   }

   public static void spawnAt(int type, int state, int x, int y) {
      Piece piece = new MapUnit(type);
      // Type 59 gets variant 0 and every other type gets variant 1; spawnEffect and spawnHit use
      // the same rule.
      piece.variant = type == 59 ? 0 : 1;
      piece.initType(0);
      piece.initState(state, 4);
      // Effects are positioned with moveObjectTo rather than placeObject and are kept in the
      // effects list.
      GameMap.moveObjectTo(piece, x, y);
      GameMap.effects.addElement(piece);
   }

   public static void spawnEffect(int type, int x, int y, int destX, int destY) {
      Piece piece = new MapUnit(type);
      piece.variant = type == 59 ? 0 : 1;
      piece.initType(0);
      piece.setAnim(4);
      GameMap.moveObjectTo(piece, x, y);
      GameMap.setObjectDest(piece, destX, destY);
      GameMap.effects.addElement(piece);
      if (GameCanvas.inMinigame) {
         // In a minigame, the newest effect replaces any earlier minigameEffect.
         GameCanvas.minigameEffect = (MapUnit)piece;
      }
   }

   public static void spawnHit(int type, int x, int y, int extraInfo) {
      Piece piece = new MapUnit(type);
      piece.variant = type == 59 ? 0 : 1;
      // extraInfo is assigned before initType runs.
      piece.extraInfo = extraInfo;
      piece.initType(0);
      // Type 62 uses anim 10 and all other types use anim 4.
      if (type == 62) {
         piece.setAnim(10);
      } else {
         piece.setAnim(4);
      }

      GameMap.moveObjectTo(piece, x, y);
      GameMap.effects.addElement(piece);
   }

   public static void spawnBurst(int x, int y) {
      Piece piece = new MapUnit(52);
      // Unlike the other spawners, type 52 gets its state before placement, initType only after
      // placeObject, and it keeps variant 0.
      piece.initState(0, 0);
      GameMap.placeObject(piece, x, y);
      piece.initType(0);
      GameMap.effects.addElement(piece);
   }
}
