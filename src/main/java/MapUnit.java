/**
 * Runs the map objects whose behaviour is chosen by objectType. The constructor places the piece,
 * and initType unpacks the packed params integer into fields and sets speed, damage and the
 * starting anim. setAnim turns an anim request into a frame, with per-type overrides and
 * animation-set swaps, and passes the request to setModeOnly. onTurnEnd then advances each type
 * once per turn, mostly by switching on mode and waiting for animFinished before requesting the
 * next anim. Moving units call seekTarget to look for hits, and drawUnit renders with panel,
 * altitude and shadow handling. Plates share press counters in GameMap and the last pressed cell
 * in GameScreen2.savedX and savedY.
 */
public class MapUnit extends Piece {
    /**
     * For types 33 and 37, read from bits 0 to 3 of params.
     */
    int shotCount;
    /**
     * For types 33 and 37, grid x of one end of the route; targetY2 is its y, and altTargetX and
     * altTargetY are the other end, which the unit heads for first.
     */
    int targetX2;
    int targetY2;
    int altTargetX;
    int altTargetY;
    /**
     * Bit 0 of params. A type 16 plate sets or clears its flag only through this value, and with 0
     * its mode-1 branch never releases it.
     */
    int lockFlag;
    /**
     * Bits 1 to 7 of params, passed with lockFlag and groupId to canvas.setFlag by type 16.
     */
    int triggerIndex;
    int toggleFlag;
    int spriteIndex;
    /**
     * Countdown in turns, clamped at 0. Type 37 uses it as the pause at each end of its route, and
     * type 61 as the longest gap between re-aims at the hero.
     */
    int moveTimer;
    /**
     * Type 61 only: turns left before it ends itself with anim 3; set to randomBetween(5, 7) times
     * 12.
     */
    int lifeTimer;
    /**
     * Type 61 only: an offset of up to 6 pixels along the angle in extraInfo, recomputed each
     * turn; velY is the y part.
     */
    int velX;
    int velY;
    /**
     * Cleared by setAnim when type 17 or 25 receives anim 7; nothing in this class sets it back to
     * true.
     */
    boolean enabled = true;

    /**
     * Builds a piece from its type alone. initType is not run, so fields such as lockFlag and
     * shotCount keep Java's default of 0.
     */
    public MapUnit(int type) {
        super(type);
    }

    // x/y pairs of the four corners checked for contact with the hero
    static int[] neighborOffsets = {
        0, 0,
        -24, -12,
        0, -24,
        24, -12
    };

    public static final int LONG_DELAY = 50;
    public static final int STEP_DELAY = 10;
    public static final int TURN_DELAY = 10;
    public static final int MEDIUM_DELAY = 15;
    public static final int WAIT_DELAY = 15;
    public static final int PAUSE_DELAY = 10;

    /**
     * Places the piece, selects the type's animation set and starts frameId at its base, then lets
     * initState apply dir and anim before the type setup.
     */
    public MapUnit(int type, int x, int y, int variant, int anim, int dir, int objectId, int objFlags) {
        super(type, x, y, variant);
        int frameBase = Piece.animSetFor(type);
        setAnimationSet(frameBase);
        this.objectId = objectId;
        frameId = frameBase;
        initState(dir, anim);
        // Types above 56, the moving types 33 and 37, and pieces created with anim 31 are not
        // marked on the object tile layer.
        if (objectType <= 56 && objectType != 33 && objectType != 37 && anim != 31) {
            GameMap.markObjectTile(this);
        }
        // initType runs last, and its cases read mode, state, aheadX and aheadY, so they see
        // whatever initState left there.
        initType(objFlags);
    }

    /**
     * Readers for the first params layout: bit 0, bits 1 to 7, then bytes 1, 2 and 3. For example
     * 0x00030A05 gives a low bit of 1, bits 1 to 7 equal to 2, byte 1 equal to 10 and byte 2 equal
     * to 3.
     */
    static int getLowBit(int j) {
        return j & 1;
    }

    static int getBits1to7(int j) {
        return (j >> 1) & 127;
    }

    static int getByte1(int j) {
        return (j >> 8) & 255;
    }

    static int getByte2(int j) {
        return (j >> 16) & 255;
    }

    static int getByte3(int j) {
        return (j >> 24) & 255;
    }

    /**
     * Readers for the second layout, used by types 33 and 37: a 4-bit field, then four 7-bit
     * fields starting at bits 4, 11, 18 and 25. For example 5 | 10<<4 | 3<<11 | 12<<18 | 3<<25
     * decodes to 5, 10, 3, 12 and 3. The mask after the last shift keeps bit 31 inside that field,
     * so sign extension cannot leak into it.
     */
    static int getLowNibble(int j) {
        return j & 15;
    }

    static int getBits4to10(int j) {
        return (j >> 4) & 127;
    }

    static int getBits11to17(int j) {
        return (j >> 11) & 127;
    }

    static int getBits18to24(int j) {
        return (j >> 18) & 127;
    }

    static int getBits25to31(int j) {
        return (j >> 25) & 127;
    }

    // flags packs the per-type parameters as bit fields
    void initType(int flags) {
        // Defaults for every type are no speed and 1 damage. maxMoveRange is not reset here, so a
        // type without a case keeps its earlier value.
        moveRange = 0;
        attackDamage = 1;
        params = flags;
        // These four fields are decoded for every type before the switch, so for types 33 and 37
        // they hold slices of the coordinate fields decoded below.
        lockFlag = getLowBit(params);
        triggerIndex = getBits1to7(params);
        groupId = getByte1(params);
        scriptBlock = getByte2(params);
        switch (objectType) {
            case 16:
                // A type 16 plate that starts in mode 1 with lockFlag 1 raises its flag at load,
                // as onTurnEnd does when a press animation finishes.
                if (mode == 1 && lockFlag == 1) {
                    GameUtil.canvas.setFlag(lockFlag, triggerIndex, groupId, true);
                }
                break;

            case 18:
            case 19:
            case 20:
                // maxMoveRange caps the per-turn speed ramp in onTurnEnd. Starting from 0,
                // moveRange goes 1, 2, 2 and so on for these types.
                maxMoveRange = 2;
                break;

            case 21:
            case 22:
            case 23:
                maxMoveRange = 1;
                break;

            case 24:
                // Type 24 ramps 1, 2, 3 and on up to 6 while pushed or sliding.
                maxMoveRange = 6;
                break;

            case 28:
            case 31:
            case 32:
                // Same bits as lockFlag and triggerIndex, kept in separate fields for these types.
                toggleFlag = getAltLowBit(params);
                spriteIndex = getAltBits1to7(params);
                break;

            case 33:
            case 37:
                shotCount = getLowNibble(params);
                targetX2 = getBits4to10(params);
                targetY2 = getBits11to17(params);
                altTargetX = getBits18to24(params);
                altTargetY = getBits25to31(params);
                // clearObjectTile removes any tile mark, and the unit starts at anim 4, the mode
                // in which onTurnEnd moves these types.
                GameMap.clearObjectTile(this);
                setAnim(4);
                maxMoveRange = 2;
                moveRange = 2;
                // The first leg goes to the alt end, and onTurnEnd switches ends on each arrival.
                GameMap.setObjectTarget(this, altTargetX, altTargetY);
                break;

            case 34:
            case 35:
            case 36:
                // Counts the ordered plates as they are built.
                GameMap.orderedPlateCount++;
                break;

            case 44:
            case 45:
                // In chapter 1 these types start at anim 1, and otherwise at anim 0.
                if (GameCanvas.chapter == 1) {
                    setAnim(1);
                    break;
                }
                setAnim(0);
                break;

            case 52:
                variant = 2;
                // Starts at a random index below sequenceLength, so several units of this type do
                // not animate in step.
                sequencePos = GameUtil.randomBelow(sequenceLength);
                break;

            case 55:
                variant = 2;
                break;

            case 56:
                GameMap.strokePlateCount++;
                break;

            case 57:
                // selectCellAt leaves its chosen cell in GameMap.scratchPoint, which becomes the
                // first target.
                GameMap.selectCellAt(aheadX, aheadY, state);
                GameMap.setObjectTarget(this, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
                // onTurnEnd covers speed 16 in two 8-pixel half steps per turn, with a hit check
                // after each.
                maxMoveRange = 16;
                moveRange = 16;
                attackDamage = 50;
                break;

            case 58:
                shadowMaxWidth = 28;
                shadowMinWidth = 16;
                highAltitude = 180;
                lowAltitude = 20;
                // altitude is the unit's height above its cell and is drawn as a vertical offset.
                // State 4 starts on the ground; other states start 200 to 349 pixels up, assuming
                // randomBelow returns 0 to n-1.
                altitude = state == 4 ? 0 : 200 + GameUtil.randomBelow(150);
                // onTurnEnd uses this as the drop in altitude per turn while the unit falls.
                maxMoveRange = 12;
                moveRange = 12;
                attackDamage = 10;
                break;

            case 59:
                maxMoveRange = 4;
                moveRange = 4;
                attackDamage = 10;
                break;

            case 60:
                maxMoveRange = 5;
                moveRange = 5;
                altitude = 16;
                attackDamage = 15;
                break;

            case 61:
                // Homing speed is 2 in the minigame and 1 elsewhere.
                if (GameCanvas.inMinigame) {
                    maxMoveRange = 2;
                    moveRange = 2;
                } else {
                    maxMoveRange = 1;
                    moveRange = 1;
                }
                // lifeTimer and moveTimer each drop by 1 per turn in onTurnEnd. lifeTimer at 0
                // ends the unit with anim 3, and moveTimer at 0 makes it re-aim at the hero.
                lifeTimer = GameUtil.randomBetween(5, 7) * 12;
                setFrameIndex(GameUtil.randomBelow(sequenceLength));
                moveTimer = 12;
                // extraInfo is an angle in degrees from 0 to 359, advanced by 15 each turn.
                extraInfo = GameUtil.randomBelow(360);
                // GameUtil.cos and sin return 16.16 fixed point. The multiply runs before the
                // shift, so at angle 0 this gives 6*65536>>16 = 6 pixels per turn.
                velX = 6 * GameUtil.cos(extraInfo) >> 16;
                // The shift is arithmetic and rounds toward minus infinity, so a product of
                // -98304, which is -1.5 pixels, gives -2.
                velY = 6 * GameUtil.sin(extraInfo) >> 16;
                attackDamage = 15;
                break;

            case 62:
                // Starts at speed 0. Requesting anim 4 raises moveRange to maxMoveRange, which is
                // 8.
                moveRange = 0;
                maxMoveRange = 8;
                altitude = 16;
                attackDamage = 10;
                break;

            default:
                break;
        }
    }

    /**
     * Picks the frame for a requested anim. By default the frame is the anim number, except that
     * anims 4 and 5 use frame 0, and the per-type cases below override it. For example type 59
     * with anim 9 uses frame 5, and type 61 with anim 4 uses frame 11. The anim itself goes to
     * setModeOnly at the end.
     */
    void setAnim(int anim) {
        int frame;
        if (anim != 4 && anim != 5) {
            frame = anim;
        } else {
            frame = 0;
        }
        switch (objectType) {
            case 17:
                // Type 17 with anim 7 is disabled and shown at frame 0.
                if (anim == 7) {
                    enabled = false;
                    frame = 0;
                }
                break;

            case 21:
            case 22:
            case 23:
                // Anim 8, requested when a box of type 21 to 23 finishes its mode-2 animation,
                // shows frame 1.
                if (anim == 8) {
                    frame = 1;
                }
                break;

            case 25:
                if (anim == 7) {
                    enabled = false;
                    // anim is rewritten here, so setModeOnly receives 1 and not 7.
                    anim = 1;
                    frame = 1;
                }
                break;

            case 55:
                switch (anim) {
                    case 5:
                        frame = 4;
                        // Anims 5 and 6 reuse frames 4 and 3, mirrored.
                        flipped = true;
                        break;

                    case 6:
                        frame = 3;
                        flipped = true;
                        break;

                    default:
                        frame = anim;
                        break;
                }
                break;

            case 57:
                switch (anim) {
                    case 3:
                        frame = 25;
                        break;

                    case 4:
                        // Frame 24 for states 0 and 3, and frame 23 for any other state.
                        frame = state != 0 && state != 3 ? 23 : 24;
                        break;

                    case 6:
                        // Anim 6 switches to animation set 23 before setModeOnly runs; the
                        // type stays 57.
                        posY -= 6;
                        setAnimationSet(23);
                        frame = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 58:
                switch (anim) {
                    case 3:
                        frame = 15;
                        break;

                    case 4:
                        // State 4, the one that starts on the ground, uses frame 13; the other
                        // states use 14.
                        frame = state == 4 ? 13 : 14;
                        break;

                    case 6:
                        setAnimationSet(23);
                        frame = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 59:
                switch (anim) {
                    case 4:
                        frame = 6;
                        break;

                    case 9:
                        frame = 5;
                        break;

                    default:
                        break;
                }
                break;

            case 60:
                switch (anim) {
                    case 4:
                        // Same state split as type 57, with frames 9 and 8.
                        frame = state != 0 && state != 3 ? 8 : 9;
                        break;

                    case 6:
                        setAnimationSet(23);
                        frame = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 61:
                switch (anim) {
                    case 3:
                        frame = 12;
                        break;

                    case 4:
                        frame = 11;
                        break;

                    default:
                        break;
                }
                break;

            case 62:
                switch (anim) {
                    case 4:
                        // Requesting anim 4 brings the unit to full speed at once, unlike the ramp
                        // that the boxes use.
                        moveRange = maxMoveRange;
                        // Only the eight multiples of 45 pick a frame, and five frames cover them
                        // by mirroring. Angles 0 and 180 share frame 17, 45 and 135 share 16, and
                        // 225 and 315 share 18, while 90 and 270 have 15 and 19. Any other angle
                        // keeps frame 0.
                        switch (extraInfo) {
                            case 0:
                                flipped = true;
                                frame = 17;
                                break;

                            case 45:
                                flipped = true;
                                frame = 16;
                                break;

                            case 90:
                                frame = 15;
                                break;

                            case 135:
                                frame = 16;
                                break;

                            case 180:
                                frame = 17;
                                break;

                            case 225:
                                frame = 18;
                                break;

                            case 270:
                                frame = 19;
                                break;

                            case 315:
                                flipped = true;
                                frame = 18;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 6:
                        setAnimationSet(23);
                        frame = 0;
                        break;

                    case 10:
                        // Anim 10 uses the same angle pattern with frames 10 to 14, and any other
                        // angle keeps frame 10.
                        switch (extraInfo) {
                            case 0:
                                flipped = true;
                                frame = 12;
                                break;

                            case 45:
                                flipped = true;
                                frame = 11;
                                break;

                            case 90:
                                frame = 10;
                                break;

                            case 135:
                                frame = 11;
                                break;

                            case 180:
                                frame = 12;
                                break;

                            case 225:
                                frame = 13;
                                break;

                            case 270:
                                frame = 14;
                                break;

                            case 315:
                                flipped = true;
                                frame = 13;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        setModeOnly(anim);
        // Anim 31 is recorded but starts no animation. The end-of-life branches in onTurnEnd
        // request it, and drawUnit hides the shadow in mode 31.
        if (anim != 31) {
            setAnimation(frame);
        }
    }

    /**
     * Advances each type by one turn. Most branches switch on mode and wait for animFinished
     * before requesting the next anim, for example mode 2 finishing into anim 1 and mode 3 into
     * anim 0. Press checks compare the unit's grid cell with the hero's, and contact checks treat
     * getTileAtWorld results above 3 as touching.
     */
    void onTurnEnd() {
        switch (objectType) {
            case 12:
                restartIfLooping();
                break;

            case 16:
                switch (mode) {
                    case 0: {
                        // A type 16 plate is pressed by the hero standing on its cell or by a
                        // fixture object in layer 5 of that cell. It requests anim 2, and the
                        // mode-2 branch raises the flag once that animation finishes.
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY) {
                            setAnim(2);
                            break;
                        }
                        Piece obj;
                        if ((obj = GameMap.objectAtCell(gridX, gridY, 5)) != null && Piece.isFixture(obj.objectType)) {
                            setAnim(2);
                        }
                        break;
                    }

                    case 1:
                        // Release needs the hero off the cell, an empty layer-5 tile there and
                        // lockFlag 1. The plate then lowers its flag and returns to anim 0.
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY || GameMap.getTileValue(gridX, gridY, 5) != 0 || lockFlag != 1) {
                            break;
                        }
                        GameUtil.canvas.setFlag(lockFlag, triggerIndex, groupId, false);
                        setAnim(0);
                        break;

                    case 2:
                        // The plate settles at anim 1 and raises its flag only after the press
                        // animation has finished.
                        if (animFinished) {
                            setAnim(1);
                            GameUtil.canvas.setFlag(lockFlag, triggerIndex, groupId, true);
                        }
                        break;

                    default:
                        break;
                }
                break;

            // Type 17 presses like type 16 but only while checkUnitLocked(groupId) holds. It sets
            // no flag of its own and releases whenever the cell is empty. restartIfLooping runs
            // after the switch in every mode.
            case 17:
                switch (mode) {
                    case 0: {
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY) {
                            // checkUnitLocked decides whether this plate may open, using groupId
                            // as the key.
                            if (GameMap.checkUnitLocked(groupId)) {
                                setAnim(1);
                            }
                            break;
                        }
                        Piece obj;
                        if ((obj = GameMap.objectAtCell(gridX, gridY, 5)) != null && Piece.isFixture(obj.objectType) &&
                                GameMap.checkUnitLocked(groupId)) {
                            setAnim(1);
                        }
                        break;
                    }

                    case 1:
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY || GameMap.getTileValue(gridX, gridY, 5) != 0) {
                            break;
                        }
                        setAnim(0);
                        break;

                    default:
                        break;
                }
                restartIfLooping();
                break;

            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                switch (mode) {
                    // When the mode-2 animation ends, boxes 21 to 23 move to anim 8. Boxes 18 to
                    // 20 settle at anim 1 on layer 0 and start event scriptBlock when it is not 0.
                    case 2:
                        if (animFinished) {
                            if (objectType >= 21 && objectType <= 23) {
                                setAnim(8);
                            } else {
                                setAnim(1);
                                GameMap.setObjectLayer(this, 0);
                                if (scriptBlock != 0) {
                                    GameUtil.canvas.tryStartEvent(scriptBlock);
                                }
                            }
                        }
                        break;

                    case 5:
                        // Speed ramps up by 1 each turn until it reaches maxMoveRange.
                        moveRange = Math.min(moveRange + 1, maxMoveRange);
                        // When tryMove returns false, the hero is stepped by the same moveRange in
                        // direction state, so box and hero move together during the push.
                        if (tryMove(destX, destY, moveRange)) {
                            // The hero follows the pushed box and keeps the offset saved in
                            // boxOffsetX and boxOffsetY.
                            GameCanvas.hero.posX = posX + GameCanvas.hero.boxOffsetX;
                            GameCanvas.hero.posY = posY + GameCanvas.hero.boxOffsetY;
                            // A cell state of 1 ends the push at anim 2. Otherwise boxes 18 to 20
                            // return to anim 0 and can be pushed again, while boxes 21 to 23 also
                            // go to anim 2.
                            if (GameMap.getCellState(this, gridX, gridY) == 1) {
                                setAnim(2);
                                break;
                            }
                            if (objectType >= 18 && objectType <= 20) {
                                setAnim(0);
                                break;
                            }
                            setAnim(2);
                            break;
                        }
                        GameCanvas.hero.moveStep(state, moveRange);
                        break;

                    default:
                        break;
                }
                break;

            case 24:
                switch (mode) {
                    case 2:
                        if (animFinished) {
                            setAnim(1);
                            GameMap.setObjectLayer(this, 0);
                            if (scriptBlock != 0) {
                                GameUtil.canvas.tryStartEvent(scriptBlock);
                            }
                        }
                        break;

                    // In mode 4, type 24 slides on its own and ramps up to 6. On each arrival, a
                    // cell state of 1 stops it at anim 2. If the next cell in direction state can
                    // be selected and its state is not 2, the target moves there and the turn is
                    // redone from the saved position, so no distance is lost. Otherwise it stops
                    // at anim 0. Both stops reset speed to 0.
                    case 4: {
                        moveRange = Math.min(moveRange + 1, maxMoveRange);
                        int oldX = posX;
                        int oldY = posY;
                        if (tryMove(destX, destY, moveRange)) {
                            if (GameMap.getCellState(this, gridX, gridY) == 1) {
                                moveRange = 0;
                                setAnim(2);
                            } else if (GameMap.selectCellAt(gridX, gridY, state) && GameMap.getCellState(this, GameMap.scratchPoint.x, GameMap.scratchPoint.y) != 2) {
                                GameMap.setObjectTarget(this, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
                                posX = oldX;
                                posY = oldY;
                                moveStep(state, moveRange);
                            } else {
                                moveRange = 0;
                                setAnim(0);
                            }
                        }
                        break;
                    }

                    case 5:
                        // While pushed, type 24 keeps its speed and only moves its target ahead on
                        // arrival, and the hero follows at the saved offset.
                        moveRange = Math.min(moveRange + 1, maxMoveRange);
                        if (tryMove(destX, destY, moveRange)) {
                            GameCanvas.hero.posX = posX + GameCanvas.hero.boxOffsetX;
                            GameCanvas.hero.posY = posY + GameCanvas.hero.boxOffsetY;
                            if (GameMap.getCellState(this, gridX, gridY) == 1) {
                                setAnim(2);
                            } else if (GameMap.selectCellAt(gridX, gridY, state) && GameMap.getCellState(this, GameMap.scratchPoint.x, GameMap.scratchPoint.y) != 2) {
                                GameMap.setObjectTarget(this, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
                            }
                        } else {
                            GameCanvas.hero.moveStep(state, moveRange);
                        }
                        // Once the box is faster than the hero, it breaks away into the mode-4
                        // slide and the hero's target is cleared. For example, with moveRange at 3
                        // and a hero moveRange of 2, the box slides off.
                        if (moveRange > GameCanvas.hero.moveRange) {
                            setAnim(4);
                            GameCanvas.hero.clearTarget();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 25:
            case 26:
                switch (mode) {
                    case 2:
                        // Types 25 and 26 open through mode 2 into anim 1 on layer 0, with the
                        // optional scriptBlock event. They close through mode 3 into anim 0 on
                        // layer 1.
                        if (animFinished) {
                            setAnim(1);
                            GameMap.setObjectLayer(this, 0);
                            if (scriptBlock != 0) {
                                GameUtil.canvas.tryStartEvent(scriptBlock);
                            }
                        }
                        break;

                    case 3:
                        if (animFinished) {
                            setAnim(0);
                            GameMap.setObjectLayer(this, 1);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 27:
            case 29:
            case 30:
                switch (mode) {
                    case 2:
                        // These types only settle from mode 2 into anim 1 on layer 0; they start
                        // no event.
                        if (animFinished) {
                            setAnim(1);
                            GameMap.setObjectLayer(this, 0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 28:
            case 31:
            case 32:
                switch (mode) {
                    case 2:
                        if (animFinished) {
                            setAnim(1);
                            GameMap.setObjectLayer(this, 0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 33:
                switch (mode) {
                    case 4: {
                        // On each arrival the direction reverses, and the unit heads for whichever
                        // route end it is not standing on.
                        if (tryMove(destX, destY, moveRange)) {
                            state = GameMap.oppositeDir(state);
                            if (gridX == targetX2 && gridY == targetY2) {
                                GameMap.setObjectTarget(this, altTargetX, altTargetY);
                            } else {
                                GameMap.setObjectTarget(this, targetX2, targetY2);
                            }
                        }
                        int contact = GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);
                        // Contact values above 3 hurt the hero. A value of 8 hits in the direction
                        // opposite to this unit's, and values 4 to 7 map to directions 0 to 3, so
                        // 5 hits in direction 1.
                        if (contact > 3) {
                            if (contact == 8) {
                                GameCanvas.hero.takeHit(GameMap.oppositeDir(state), attackDamage);
                            } else {
                                GameCanvas.hero.takeHit(contact - 4, attackDamage);
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 34:
            case 35:
            case 36:
                switch (mode) {
                    case 0:
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY) {
                            // GameScreen2.savedX and savedY hold the last plate cell pressed.
                            // While they still name this cell, further turns on it count nothing,
                            // so one stay counts once.
                            if (gridX == GameScreen2.savedX && gridY == GameScreen2.savedY) {
                                break;
                            }
                            setAnim(2);
                            GameScreen2.savedX = gridX;
                            GameScreen2.savedY = gridY;
                            // The plates must be pressed in the order 34, 35, 36, repeating. A
                            // press out of turn clears pressOrderKept, but the count still goes up.
                            if (GameMap.orderedPresses % 3 != objectType - 34) {
                                GameMap.pressOrderKept = false;
                            }
                            GameMap.orderedPresses++;
                            if (GameMap.isOrderedSequenceDone()) {
                                GameUtil.canvas.checkUnlock(groupId);
                            }
                        }
                        break;

                    case 1:
                        // Stepping on a plate already in mode 1, when savedX and savedY no longer
                        // name its cell, breaks the order.
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY) {
                            if (gridX == GameScreen2.savedX && gridY == GameScreen2.savedY) {
                                break;
                            }
                            GameMap.pressOrderKept = false;
                            GameScreen2.savedX = gridX;
                            GameScreen2.savedY = gridY;
                        }
                        break;

                    case 2:
                        if (animFinished) {
                            setAnim(1);
                        }
                        break;

                    case 3:
                        if (animFinished) {
                            setAnim(0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 37:
                switch (mode) {
                    case 4: {
                        // carrying is set when the hero touches any of the four corner points in
                        // neighborOffsets, and the hero is then locked. dx and dy keep the hero's
                        // offset from this unit as it was before the move.
                        boolean carrying = false;
                        int dx = GameCanvas.hero.posX - posX;
                        int dy = GameCanvas.hero.posY - posY;
                        for (int corner = 0; corner < 4; corner++) {
                            if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX + neighborOffsets[corner * 2], posY + neighborOffsets[corner * 2 + 1]) > 3) {
                                GameCanvas.hero.locked = true;
                                carrying = true;
                            }
                        }
                        // While moveTimer runs, the unit waits and the method returns, after the
                        // carry check has already locked the hero.
                        if (moveTimer > 0) {
                            moveTimer = Math.max(0, moveTimer - 1);
                            return;
                        }
                        // On arrival the unit reverses and switches route end. It moves a carried
                        // hero back to the same offset when tryRotate allows, then pauses for 12
                        // turns.
                        if (tryMove(destX, destY, moveRange)) {
                            state = GameMap.oppositeDir(state);
                            if (gridX == targetX2 && gridY == targetY2) {
                                GameMap.setObjectTarget(this, altTargetX, altTargetY);
                            } else {
                                GameMap.setObjectTarget(this, targetX2, targetY2);
                            }
                            if (carrying && GameCanvas.hero.tryRotate(state, moveRange, false)) {
                                GameCanvas.hero.posX = posX + dx;
                                GameCanvas.hero.posY = posY + dy;
                            }
                            moveTimer = 12;
                            break;
                        }
                        // Between the ends, a carried hero is stepped with the unit in the same
                        // direction and at the same speed, again only if tryRotate allows.
                        if (carrying && GameCanvas.hero.tryRotate(state, moveRange, false)) {
                            GameCanvas.hero.moveStep(state, moveRange);
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 39:
                switch (mode) {
                    default:
                        break;
                }
                break;

            case 47:
            case 48:
            case 53:
                // These types re-mark their tile every turn.
                GameMap.markObjectTile(this);
                break;

            case 52:
                // Type 52 restarts its loop only after the current animation has ended, whereas
                // types 12 and 55 call restartIfLooping every turn.
                if (animFinished) {
                    restartIfLooping();
                }
                break;

            case 55:
                restartIfLooping();
                break;

            case 56:
                switch (mode) {
                    case 0:
                        // A stroke plate counts a press only while GameMap.strokeValid holds, and
                        // the savedX and savedY check keeps one stay on the plate from counting
                        // twice.
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY) {
                            if (gridX == GameScreen2.savedX && gridY == GameScreen2.savedY) {
                                break;
                            }
                            if (GameMap.strokeValid) {
                                setAnim(2);
                                GameMap.strokePresses++;
                                GameScreen2.savedX = gridX;
                                GameScreen2.savedY = gridY;
                            }
                        }
                        break;

                    case 1:
                        // Returning to an already pressed plate resets all stroke plates and
                        // clears strokeValid, which breaks the stroke.
                        if (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY) {
                            if (gridX == GameScreen2.savedX && gridY == GameScreen2.savedY) {
                                break;
                            }
                            GameMap.resetStrokePlates();
                            GameMap.strokeValid = false;
                            GameScreen2.savedX = gridX;
                            GameScreen2.savedY = gridY;
                        }
                        break;

                    case 2:
                        // After the press animation the plate settles at anim 1, and checkUnlock
                        // runs if isStrokeGroupDone reports its group complete.
                        if (animFinished) {
                            setAnim(1);
                            if (GameMap.isStrokeGroupDone(groupId)) {
                                GameUtil.canvas.checkUnlock(groupId);
                            }
                        }
                        break;

                    case 3:
                        if (animFinished) {
                            setAnim(0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 57:
                switch (mode) {
                    case 3:
                        // Type 57 ends in stages: anim 3, then anim 6 once that finishes, then
                        // anim 31.
                        if (animFinished) {
                            setAnim(6);
                        }
                        break;

                    case 4:
                        seekTarget();
                        // Moves in two half steps, checking for hits after each, so a fast unit
                        // cannot pass a target in one turn. For example, moveRange 16 gives two
                        // 8-pixel steps. A hit (or leaving the view) ends the turn.
                        for (int step = 0; step < 2 && mode == 4; step++) {
                            moveStep(state, moveRange >> 1);
                            seekTarget();
                        }
                        break;

                    case 6:
                        if (animFinished) {
                            setAnim(31);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 58:
                switch (mode) {
                    case 3:
                    // Both the landing at anim 3 and the hit at anim 6 end in anim 31 when their
                    // animation finishes.
                    case 6:
                        if (animFinished) {
                            setAnim(31);
                        }
                        break;

                    case 4:
                        // Only state 5 falls. altitude drops by moveRange each turn, and the unit
                        // can hit the hero only in the last 16 pixels. A landing in the minigame
                        // or a miss ends at anim 3 when altitude reaches 0.
                        if (state == 5) {
                            // For example, from altitude 200 at speed 12, the 16th turn reaches 8
                            // and the hit check runs, and the 17th turn reaches 0. The hero can be
                            // hit on those two turns only.
                            altitude = Math.max(0, altitude - moveRange);
                            if (altitude <= 16) {
                                if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3 && !GameCanvas.inMinigame) {
                                    setAnim(6);
                                    // On a hit the unit snaps to the hero's position and strikes
                                    // in the direction opposite to the hero's state.
                                    posX = GameCanvas.hero.posX;
                                    posY = GameCanvas.hero.posY;
                                    GameCanvas.hero.takeHit(GameMap.oppositeDir(GameCanvas.hero.state), attackDamage);
                                } else if (altitude == 0) {
                                    setAnim(3);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 59:
                switch (mode) {
                    case 4:
                        // Reaching its destination or touching the hero both end the unit at anim
                        // 9. A touch also hits the hero in the direction given by directionOf.
                        if (tryMoveAvoid(destX, destY, moveRange)) {
                            setAnim(9);
                        }
                        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3) {
                            GameCanvas.hero.takeHit(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), attackDamage);
                            setAnim(9);
                        }
                        // restartIfLooping runs every turn in mode 4, even after a hit has changed the
                        // anim.
                        restartIfLooping();
                        break;

                    case 9:
                        if (animFinished) {
                            setAnim(31);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 60:
                switch (mode) {
                    case 4:
                        // The unit moves first, then checks the view, the blocked cell and contact
                        // at its new position. A touch hits the hero in this unit's own direction
                        // and plays anim 6.
                        moveStep(state, moveRange);
                        // The projectile continues only while it is in the inCameraView area and not
                        // on a blocked cell; otherwise it ends with anim 31.
                        if (GameUtil.canvas.inCameraView(posX, posY, 10) && !GameMap.isBlocked(gridX, gridY)) {
                            if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3) {
                                GameCanvas.hero.takeHit(state, attackDamage);
                                setAnim(6);
                            }
                            break;
                        }
                        setAnim(31);
                        break;

                    case 6:
                        if (animFinished) {
                            setAnim(31);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 61:
                // The timers and the angle change every turn in every mode of type 61, and the
                // angle completes a circle in 24 turns.
                if (moveTimer > 0) {
                    moveTimer = Math.max(0, moveTimer - 1);
                }
                if (lifeTimer > 0) {
                    lifeTimer = Math.max(0, lifeTimer - 1);
                }
                extraInfo = (extraInfo + 15) % 360;
                switch (mode) {
                    case 3:
                        if (animFinished) {
                            setAnim(31);
                        }
                        break;

                    case 4:
                        // A touch ends the unit at anim 3 and returns at once. In the minigame,
                        // Flow.tryResume runs in place of damage.
                        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3) {
                            if (GameCanvas.inMinigame) {
                                Flow.tryResume();
                            } else {
                                GameCanvas.hero.takeHit(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), attackDamage);
                            }
                            setAnim(3);
                            return;
                        }
                        // The unit re-aims at the hero's current position whenever it reaches its
                        // destination or moveTimer runs out, so at most 12 turns pass between
                        // re-aims.
                        if (tryMoveAvoid(destX, destY, moveRange) || moveTimer == 0) {
                            GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                            moveTimer = 12;
                        }
                        velX = 6 * GameUtil.cos(extraInfo) >> 16;
                        velY = 6 * GameUtil.sin(extraInfo) >> 16;
                        restartIfLooping();
                        // lifeTimer reaching 0 ends the unit at anim 3 even when it has not
                        // touched the hero.
                        if (lifeTimer == 0) {
                            setAnim(3);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 62:
                switch (mode) {
                    case 4:
                        // Position moves in 16.16 fixed point and is truncated back each turn; the
                        // + binds tighter than the >>, so the whole sum is shifted. For example,
                        // posX 100 at speed 8 and angle 0 gives (6553600 + 524288) >> 16 = 108. At
                        // angle 45 the cosine of about 46341 adds about 5.66, which floors to 105.
                        posX = (posX << 16) + moveRange * GameUtil.cos(extraInfo) >> 16;
                        posY = (posY << 16) + moveRange * GameUtil.sin(extraInfo) >> 16;
                        // Leaving the view or entering a blocked position ends the shot at anim
                        // 31. A touch hits the hero in the quadrant of the angle and plays anim 6.
                        if (GameUtil.canvas.inCameraView(posX, posY, 10) && !GameMap.isBlockedAt(posX, posY)) {
                            if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3) {
                                GameCanvas.hero.takeHit(GameMap.getQuadrant(extraInfo), attackDamage);
                                setAnim(6);
                            }
                            break;
                        }
                        setAnim(31);
                        break;

                    case 6:
                        if (animFinished) {
                            setAnim(31);
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the unit for this frame. Type 25 with minigamePanelOn draws through the minigame panel
     * instead, and with altitude 0 the unit is drawn plainly.
     */
    void drawUnit() {
        if (objectType == 25 && GameUtil.canvas.minigamePanelOn) {
            // The panel sits 24 pixels above the unit and uses animation 1 + state, so states 0 to
            // 3 pick 1 to 4. It shares the frame index in canvas.panelFrame. States outside 0 to 3
            // draw neither the panel nor the unit.
            GameUtil.canvas.minigamePanel.setPosition(posX, posY - 24);
            GameUtil.canvas.minigamePanel.setAnimation(1 + state);
            GameUtil.canvas.minigamePanel.setFrameIndex(GameUtil.canvas.panelFrame);
            // States 0 and 3 draw the panel before the unit, and states 1 and 2 draw it after, so
            // the draw order changes with direction.
            switch (state) {
                case 0:
                case 3:
                    GameUtil.canvas.minigamePanel.drawAdjusted();
                    drawAdjusted();
                    break;

                case 1:
                case 2:
                    drawAdjusted();
                    GameUtil.canvas.minigamePanel.drawAdjusted();
                    break;

                default:
                    break;
            }
        } else if (altitude != 0) {
            if (mode != 3 && mode != 6 && mode != 31) {
                // The shadow is hidden in modes 3, 6 and 31.
                drawShadow(posX - GameUtil.canvas.cameraView.x, posY - GameUtil.canvas.cameraView.y, altitude);
            }
            // The sprite is raised by altitude while the shadow stays at ground level. For
            // example, posY 300, camera y 100 and altitude 50 draw the sprite at y 150.
            drawAt(posX - GameUtil.canvas.cameraView.x, (posY - GameUtil.canvas.cameraView.y) - altitude);
        } else {
            drawAdjusted();
        }
    }

    /**
     * Ends a push by setting mode 0 directly. Unlike setAnim, this leaves the current frame as it
     * is, and any other mode is kept.
     */
    void cancelPush() {
        if (mode == 5) {
            mode = 0;
        }
    }

    /**
     * These four repeat the formulas of getLowBit, getBits1to7, getByte1 and getByte2.
     */
    static int getAltLowBit(int j) {
        return j & 1;
    }

    static int getAltBits1to7(int j) {
        return (j >> 1) & 127;
    }

    static int getAltByte1(int j) {
        return (j >> 8) & 255;
    }

    static int getAltByte2(int j) {
        return (j >> 16) & 255;
    }

    /**
     * Looks for a hit for a moving unit. Leaving the inCameraView area ends it with anim 31, and a
     * cell value of 2 in layer 2 stops it with anim 3.
     */
    public void seekTarget() {
        // Checks run in a fixed order, and the first match ends the search: leaving the view, a
        // layer-2 value of 2, the boss if one exists, and otherwise the objects in slots and then
        // a fixture on the current cell.
        if (!GameUtil.canvas.inCameraView(posX, posY, 10)) {
            setAnim(31);
            return;
        }
        if (GameMap.getTileValue(gridX, gridY, 2) == 2) {
            setAnim(3);
            return;
        }
        // While bossSprite is not null, only the boss is tested; slot objects and fixtures are
        // ignored.
        if (GameCanvas.bossSprite != null) {
            // The range check uses half of cellStepLength and the full value as its two bounds.
            // On a hit, the unit moves to the computed midpoint before striking.
            if (GameMap.isInRange(posX, posY, GameCanvas.bossSprite.posX, GameCanvas.bossSprite.posY, state, GameMap.cellStepLength >> 1, GameMap.cellStepLength)) {
                // computeAxisCrossing leaves its point in GameUtil.resultX and resultY, which
                // become the unit's position.
                GameUtil.computeAxisCrossing(state, GameCanvas.bossSprite.posX, GameCanvas.bossSprite.posY, posX, posY);
                setPosition(GameUtil.resultX, GameUtil.resultY);
                setAnim(3);
                GameCanvas.bossSprite.takeHit(state, attackDamage);
                return;
            }
        } else {
            // Slots are tested in index order, and a 0 entry is skipped. The first object in range
            // takes the hit.
            for (int slot = 0; slot < GameMap.slotCount; slot++) {
                if (GameMap.slots[slot] != 0) {
                    Piece obj = GameMap.objectById(GameMap.slots[slot]);
                    if (obj != null && GameMap.isInRange(posX, posY, obj.posX, obj.posY, state, GameMap.cellStepLength >> 1, GameMap.cellStepLength)) {
                        GameUtil.computeAxisCrossing(state, obj.posX, obj.posY, posX, posY);
                        setPosition(GameUtil.resultX, GameUtil.resultY);
                        setAnim(3);
                        obj.takeHit(state, attackDamage);
                        return;
                    }
                }
            }

            Piece obj1 = GameMap.objectAtCell(gridX, gridY, 5);
            // A fixture that is not a barrier stops the unit at anim 3, and a type 24 box there is
            // also passed to tryTriggerObject with this unit's direction. Barrier fixtures do not
            // stop the unit here.
            if (obj1 != null && Piece.isFixture(obj1.objectType) && !Piece.isBarrier(obj1.objectType)) {
                setAnim(3);
                if (obj1.objectType == 24) {
                    GameMap.tryTriggerObject(obj1, state);
                }
                return;
            }
        }
    }
}
