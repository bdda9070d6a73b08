/**
 * Mobile actors with per-variant AI state machines.
 */
public class MobileUnit extends Piece
{
    // ---- Tuning constants -------------------------------------------------

    public static final int STEP_SMALL     = 10;
    public static final int CYCLE_LONG     = 40;
    public static final int STEP_MEDIUM    = 5;
    public static final int STEP_ODD       = 7;
    public static final int STEP_FIVE_B    = 5;
    public static final int STEP_FIVE_C    = 5;
    public static final int STEP_TEN       = 10;
    public static final int CYCLE_THIRTY   = 30;
    public static final int CYCLE_SIXTY    = 60;
    public static final int CYCLE_SIXTY_B  = 60;
    public static final int CYCLE_SIXTY_C  = 60;
    public static final int LIMIT_HUNDRED  = 100;
    public static final int LIMIT_480      = 480;
    public static final int LIMIT_240      = 240;
    public static final int LIMIT_120      = 120;

    // ---- State ------------------------------------------------------------

    /** Per-variant ranges, the queued target mode and the current attack stage. */
    public int rangeLimit, attackRange, targetType, stage;

    /** Angle of the next orb in the variant 10 ring attack. */
    public int sweepAngle;

    /** Bounds unpacked from the placement word of summon-style variants. */
    public int bitsLow, bitsMid1, bitsMid2, bitsHigh;

    /**
     * Shared by all instances; counts hero hits during a variant 10 charge and is cleared on each
     * decision and after relocation.
     */
    public static int hitCounter;

    /** Secondary animated proxy, shown during attack animations. */
    public FrameHitboxes builder = new FrameHitboxes();

    // ---- Lifecycle --------------------------------------------------------

    public MobileUnit()
    {
        clearProcess();
    }

    /** Quick construction for generic mobiles. */
    public MobileUnit(int spriteType, int animIndex, int x, int y)
    {
        super(spriteType, x, y, 1);

        setAnimationSet(Piece.baseFrame(spareY));
        this.initState(animIndex, 0);
        moveRange = 3;
        this.clearProcess();
    }

    /** Full construction for scripted actors placed by map data. */
    public MobileUnit(int spriteType, int x, int y, int z, int animIndex,
                   int facingDir, int turnArg, int asset)
    {
        super(spriteType, x, y, z);

        int defaultState = Piece.baseFrame(spriteType);
        setAnimationSet(defaultState);
        this.turns = turnArg;
        this.frameId = defaultState;

        /* Load the extra images some variants need. */
        switch (this.spareY)
        {
            case 6:
            case 7:
            case 10:
            case 11:
                GameMap.loadAuxImages(this.spareY);
                break;
        }

        initState(facingDir, animIndex);

        // Index 31 marks actors that take no map tile; the same value gates slot registration in
        // initType.
        if (animIndex != 31)
            GameMap.markObjectTile(this);

        initType(asset);
        clearProcess();
    }

    // ---- Configuration ----------------------------------------------------

    /** Applies per-variant behavioral values. */
    void initType(int forceType)
    {
        unpackCoords(forceType);

        // Default damage of 1; most variants override it below.
        outX = 1;

        if (spareIndex != 31)
            GameMap.addToSlots(this);

        switch (this.spareY)
        {
            case 5:
                wobble = 16;
                healthMax = 12;
                healthMin = 8;
                barTop = 18;
                barBottom = 14;
                wobbleStep = 2;
                knockbackDistance = 5;
                maxCooldown = 4;
                moveRange = 4;
                rangeLimit = GameMap.cellStepLength * 6;
                attackRange = 12;
                ammo = CYCLE_SIXTY_C;
                outX = STEP_MEDIUM;
                break;

            case 6:
                knockbackDistance = 6;
                maxCooldown = 3;
                moveRange = 3;
                rangeLimit = GameMap.cellStepLength * 5;
                attackRange = STEP_SMALL;
                stepSize = 2;
                ammo = CYCLE_SIXTY_C;
                outX = STEP_ODD;
                break;

            case 7:
                knockbackDistance = 6;
                maxCooldown = 2;
                moveRange = 2;
                rangeLimit = GameMap.cellStepLength * 4;
                attackRange = 8;
                GameUtil.images[28] = GameMap.flashImages[1];
                stepSize = 2;
                ammo = CYCLE_THIRTY;
                outX = STEP_MEDIUM;
                break;

            case 8:
                knockbackDistance = 0;
                maxCooldown = 0;
                moveRange = 0;
                rangeLimit = GameMap.cellStepLength * 4;
                attackRange = 0;
                ammo = CYCLE_SIXTY_C;
                break;

            case 9:
                wobble = 12;
                healthMax = 16;
                healthMin = 12;
                barTop = 14;
                barBottom = 10;
                wobbleStep = 2;
                knockbackDistance = 4;
                maxCooldown = 3;
                moveRange = 3;
                rangeLimit = GameMap.cellStepLength * 6;
                attackRange = 8;
                ammo = LIMIT_HUNDRED;
                break;

            case 10:
                moveRange = 3;
                maxCooldown = 3;
                knockbackDistance = 4;
                ammo = LIMIT_480;
                outX = STEP_MEDIUM;
                break;

            case 11:
                healthMax = 35;
                // Below chapter 2 the minimum drops to zero.
                healthMin = (GameCanvas.chapter < 2) ? 0 : 20;
                barTop = 180;
                barBottom = 10;
                knockbackDistance = 1;
                maxCooldown = 2;
                moveRange = 2;
                stepSize = 4;
                ammo = LIMIT_480;
                outX = STEP_TEN;
                break;
        }
    }

    /** Unpacks an encoded parameter word for summon-style variants. */
    void unpackCoords(int encoded)
    {
        // The four bounds are written only for summon variants; for any other type they keep their
        // previous values, which start at zero for a new object.
        if (Piece.isSummon(this.spareY))
        {
            // Each 6-bit field holds 0..63; fields start at bits 0, 6, 12 and 18, so only the low
            // 24 bits of the word are read and anything above bit 23 is ignored. Example: 0x041083
            // gives bitsLow 3, bitsMid1 2, bitsMid2 1, bitsHigh 1.
            bitsLow   = encoded        & 0x3f;
            bitsMid1  = (encoded >> 6) & 0x3f;
            bitsMid2  = (encoded >> 12) & 0x3f;
            bitsHigh  = (encoded >> 18) & 0x3f;
        }
        else if (Piece.isTeleport(this.spareY))
        {
        }
    }

    // ---- Animation drivers ------------------------------------------------

    /**
     * Translates a logic-process code into a concrete animation selection.
     */
    void setAnim(int code)
    {
        int animIndex = 0;

        // Code 0x10 turns off collision for every variant before the per-type mapping runs.
        if (code == 0x10)
            collidable = false;

        switch (this.spareY)
        {
            case 2:
            case 3:
            case 4:
                switch (code)
                {
                    case 0x0:
                    case 0x10:
                        // States 0 and 3 use the second row of frames; the same state test recurs
                        // in every variant below.
                        animIndex = (this.state == 0 || this.state == 3)
                            ? 2 : 0;
                        break;
                    case 0x1:
                    case 0x1e:
                        animIndex = (this.state == 0 || this.state == 3)
                            ? 3 : 1;
                        break;
                    case 0x2:
                        animIndex = 6;
                        break;
                    case 0x3:
                        animIndex = 4;
                        if (this.spareY == 4)
                        {
                            setFlipped(1);
                        }
                        break;
                    case 0x4:
                        level = 0;
                        if (this.spareY == 4)
                        {
                            animIndex = 5;
                            setFlipped(0);
                            startProcess(24, 0);
                            builder.setPosition(posX, posY - 8);
                        }
                        break;
                    case 0x13:
                        setAnimationSet(22);
                        animIndex = 1;
                        break;
                    default:
                        if (this.spareY == 2)
                        {
                        }
                        else if (this.spareY == 3)
                        {
                            if (code == 0x08)
                            {
                                animIndex = 5;
                                setFlipped(1);
                            }
                            else if (code == 0x09)
                            {
                                animIndex = 7;
                                setFlipped(1);
                            }
                        }
                        else if (this.spareY == 4)
                        {
                        }
                        break;
                }
                break;

            case 5:
                switch (code)
                {
                    case 0x02:
                        animIndex = (state == 0 || state == 3)
                            ? 5 : 1;
                        break;
                    case 0x03:
                        animIndex = (state == 0 || state == 3)
                            ? 6 : 2;
                        break;
                    case 0x04:
                        animIndex = (state == 0 || state == 3)
                            ? 7 : 3;
                        break;
                    default:
                        animIndex = (state == 0 || state == 3)
                            ? 4 : 0;
                        break;
                }
                break;

            case 6:
            case 7:
                // Slot 28 is shared by variants 6 and 7, so it is rewritten on every animation
                // change to match whichever variant is active.
                GameUtil.images[28] = (this.spareY == 6)
                    ? GameMap.flashImages[0]
                    : GameMap.flashImages[1];
                switch (code)
                {
                    case 0x02:
                        animIndex = (state == 0 || state == 3)
                            ? 4 : 1;
                        break;
                    case 0x03:
                        animIndex = 6;
                        break;
                    case 0x04:
                        animIndex = (state == 0 || state == 3)
                            ? 5 : 2;
                        break;
                    default:
                        animIndex = (state == 0 || state == 3)
                            ? 3 : 0;
                        break;
                }
                break;

            case 8:
                switch (code)
                {
                    case 0x02:
                        animIndex = 1;
                        break;
                    case 0x03:
                        animIndex = 2;
                        break;
                    case 0x04:
                        animIndex = (state == 0 || state == 3)
                            ? 4 : 3;
                        break;
                    default:
                        animIndex = 0;
                        break;
                }
                break;

            case 9:
                switch (code)
                {
                    case 0x02:
                        animIndex = (state == 0 || state == 3)
                            ? 5 : 1;
                        break;
                    case 0x03:
                        animIndex = (state == 0 || state == 3)
                            ? 6 : 2;
                        break;
                    case 0x04:
                        animIndex = (state == 0 || state == 3)
                            ? 7 : 3;
                        break;
                    default:
                        animIndex = (state == 0 || state == 3)
                            ? 4 : 0;
                        break;
                }
                break;

            case 10:
                setAnimationSet(20);
                // Image slot 25 is reset to the first door image on each change and only process 2
                // swaps in the second one.
                GameUtil.images[25] = GameMap.doorImages[0];
                switch (code)
                {
                    case 0x02:
                        animIndex = (state == 0 || state == 3)
                            ? 6 : 1;
                        GameUtil.images[25] = GameMap.doorImages[1];
                        break;
                    case 0x03:
                        break;
                    case 0x04:
                        // In the minigame the attack lunges straight at the hero's position before
                        // the proxy starts.
                        if (GameCanvas.inMinigame)
                        {
                            moveTowards(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY,
                                posX, posY), GameCanvas.hero);
                            GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                            level = 0;
                        }
                        animIndex = (state == 0 || state == 3)
                            ? 7 : 2;
                        startProcess(24, 0);
                        builder.setPosition(posX, posY - 16);
                        break;
                    case 0x05:
                        animIndex = (state == 0 || state == 3)
                            ? 9 : 4;
                        break;
                    case 0x12:
                        setAnimationSet(22);
                        animIndex = 0;
                        break;
                    default:
                        animIndex = (state == 0 || state == 3)
                            ? 5 : 0;
                        break;
                }
                break;

            case 11:
                setAnimationSet(21);
                // Slot 26 starts at the first torch image on each change; processes 2 and 3
                // override it.
                GameUtil.images[26] = GameMap.torchImages[0];
                switch (code)
                {
                    case 0x01:
                    case 0x14:
                    case 0x1e:
                        animIndex = 2;
                        setCooldown(-1);
                        break;
                    case 0x02:
                        animIndex = 7;
                        GameUtil.images[26] = GameMap.torchImages[1];
                        break;
                    case 0x03:
                        animIndex = 8;
                        startProcess(21, 16);
                        builder.setPosition(posX, posY);
                        GameUtil.images[26] = GameMap.torchImages[2];
                        level = 0;
                        // Pausing here is undone by process 3 level 0 once spareLong (10) counts
                        // down.
                        setPaused(1);
                        spareLong = 10;
                        break;
                    case 0x05:
                        animIndex = 6;
                        break;
                    case 0x06:
                        animIndex = 5;
                        if (GameCanvas.inMinigame)
                            level = 0;
                        break;
                    case 0x10:
                        selectAnimation(4, 0);
                        collidable = false;
                        break;
                    case 0x12:
                        break;
                    case 0x13:
                        animIndex = 1;
                        setCooldown(-1);
                        break;
                    case 0x15:
                        animIndex = 3;
                        setCooldown(-1);
                        break;
                    case 0x16:
                        animIndex = 4;
                        startProcess(21, 10);
                        builder.setPosition(posX, posY);
                        clearCooldown();
                        break;
                    case 0x17:
                        animIndex = 9;
                        setCooldown(-1);
                        break;
                    default:
                        animIndex = 0;
                        break;
                }
                break;
        }

        // The process code is recorded before the removal check, so spareIndex reads 0x1f
        // afterwards and tryBreed stops responding.
        setSpareIndex(code);
        
        // Code 0x1f is removal: the animation is left as is and summon and teleport variants leave
        // the map slots, with summons also freeing their tile.
        if (code != 0x1f)
        {
            setAnimation(animIndex);
        }
        else if (Piece.isSummon(this.spareY) || Piece.isTeleport(this.spareY))
        {
            if (Piece.isSummon(this.spareY))
                GameMap.clearObjectTile(this);
            GameMap.removeFromSlots(this);
        }
    }

    // ---- Per-frame rendering and AI ---------------------------------------

    void onMove()
    {
        if (wobble != 0)
        {
            /* Paint a drop shadow, then lift the body just above it. */
            drawHealthBar(posX - GameUtil.canvas.cameraView.x,
                posY - GameUtil.canvas.cameraView.y, wobble);
            drawAt(posX - GameUtil.canvas.cameraView.x,
                posY - GameUtil.canvas.cameraView.y - wobble);
        }
        else
        {
            drawAdjusted();
        }

        /* Paint the proxy if it is currently live. */
        if (builder.collidable)
            builder.drawAdjusted();
    }

    void onTurnEnd()
    {
        // spareLong is the shared tick countdown for every process; it stops at zero and never
        // goes negative.
        if (spareLong > 0)
            spareLong = Math.max(0, spareLong - 1);

        if (Piece.isRanged(this.spareY))
        {
            updateAi();
        }
        else if (Piece.isSummon(this.spareY) || Piece.isTeleport(this.spareY))
        {
            tryBreed();
            switch (this.spareY)
            {
                case 5:  updateWorking(); break;
                case 6:
                case 7:  updateWorking(); break;
                case 8:  updateHarvest(); break;
                case 9:  updateWorking(); break;
                case 10: updateGather();  break;
                case 11: updateBuild();   break;
            }
        }

        /* Advance the live proxy animation. */
        if (builder.collidable)
            builder.restartIfLooping();
    }

    // ---- Hit check --------------------------------------------------------

    /** Applies a hit from the hero when it reaches this actor. */
    public void tryBreed()
    {
        // No hit is taken while in process 2 or 3, once removed (0x1f) or during the cooldown
        // window the hit itself starts.
        if (spareIndex == 2 || spareIndex == 3 || spareIndex == 0x1f || cooldownActive)
            return;

        if (GameCanvas.hero.canPlace(spareY, posX, posY))
        {
            int range;
            // Incoming damage scales by variant: half the hero's outX for 11 (shift right by one),
            // two thirds for 10 using integer division, so outX 5 gives 2 and 3.
            if (spareY == 11)
                range = GameCanvas.hero.outX >> 1;
            else if (spareY == 10)
                range = GameCanvas.hero.outX * 2 / 3;
            else
                range = GameCanvas.hero.outX;

            if (tryAttack(GameCanvas.hero.state, range))
            {
                clearProcess();
                setDelay(6);
                setCooldown(6);
                // outB counts hits taken during the current mode; the recovery waits in
                // updateGather and updateBuild shrink by one step per hit, and reset clears it.
                outB++;
            }
        }
    }

    // ---- Attack targeting helpers -----------------------------------------

    /** Searches the four cardinal directions for a reachable clear cell and walks there. */
    public boolean findTarget()
    {
        for (int dir = 0; dir < 4; dir++)
        {
            if (GameMap.selectCellAt(gridWidth, gridHeight, dir))
            {
                int cx = GameMap.scratchPoint.x;
                int cy = GameMap.scratchPoint.y;

                if (GameMap.isBlocked(cx, cy))
                    continue;

                if (!GameMap.isLineClear(cx, cy, bitsLow, bitsMid1, bitsMid2, bitsHigh))
                    continue;

                startPath(cx, cy);
                spareLong = 12;
                return true;
            }
        }
        return false;
    }

    /** Queues a target mode and switches to process 7. */
    public void setTargetType(int type)
    {
        this.targetType = type;
        level = 0;
        setSpareIndex(7);
    }

    /** Resets the character's AI and animation state. */
    public void reset(int animIndex, int animSet)
    {
        initState(animIndex, animSet);
        outA = 0;
        level = 0;
        switch (this.spareY)
        {
            case 5:
            case 6:
            case 7:
                spareLong = 6;
                break;
        }
        targetType = -1;
        outB = 0;
    }

    // ---- Proxy lifecycle --------------------------------------------------

    /** Activates the secondary proxy with the given animation. */
    public void startProcess(int animIndex, int animSet)
    {
        builder.selectAnimation(animIndex, animSet);
        builder.collidable = true;
    }

    /** Deactivates the secondary proxy. */
    public void clearProcess()
    {
        builder.collidable = false;
    }

    /**
     * AI loop for the scripted variants.
     */
    public void updateAi()
    {
        if (spareIndex == 0x1e)
        {
            if (!hasPath)
            {
                setAnim(0);
                Flow.tryResume();
            }
        }
        else if (spareIndex == 0)
        {
            restartIfLooping();
        }
        else
        {
        switch (this.spareY)
        {
            case 3:
                switch (spareIndex)
                {
                    case 0x08:
                        if (animFinished)
                        {
                            if (GameCanvas.minigameEffect != null && GameCanvas.minigameEffect.spareIndex == 4)
                                GameCanvas.minigameEffect.setAnim(3);

                            setAnim(0);
                            Flow.tryResume();
                        }
                        break;
                    case 0x09:
                        if (animFinished)
                        {
                            setAnim(0);
                            Flow.tryResume();
                        }
                        break;
                    case 0x13:
                        if (animFinished)
                        {
                            setAnimationSet(14);
                            initState(2, 0);
                            Flow.tryResume();
                        }
                        break;
                }
                break;

            case 4:
                switch (spareIndex)
                {
                    case 0x4:
                        switch (level)
                        {
                            case 0:
                                if (builder.animFinished)
                                {
                                    level = 1;
                                    setAnimation(6);
                                    setFlipped(0);
                                    spareLong = 10;
                                    clearProcess();
                                }
                                break;
                            case 1:
                                moveStep(0, 3);
                                if (spareLong == 0)
                                {
                                    level = 2;
                                    setAnimation(7);
                                    setFlipped(0);
                                }
                                break;
                            case 2:
                                if (animFinished)
                                    Flow.tryResume();
                                break;
                        }
                        break;
                }
                break;
        }
        }

        if (spareIndex == 0 || spareIndex == 1 || spareIndex == 0x1e)
            restartIfLooping();
    }

    /** True when on the hero's cell or a path to it exists. */
    public boolean isAtPlayer()
    {
        // The cell equality check comes first so no path search runs when already on the hero's
        // cell.
        return (gridWidth == GameCanvas.hero.gridWidth && gridHeight == GameCanvas.hero.gridHeight)
            || GameMap.findPath(gridWidth, gridHeight, GameCanvas.hero.gridWidth,
                GameCanvas.hero.gridHeight) != null;
    }

    /** Update loop for variants 5, 6, 7 and 9. */
    public void updateWorking()
    {
        // Scripted flow delay freezes these variants completely, including the restart at the end.
        if (Flow.waitTarget != 0)
            return;

        int directionA = 0, directionB = 0;
        switch (spareIndex)
        {
            case 0:
                if (spareY == 5 || spareY == 9)
                    bounce(barBottom, barTop);

                if (spareLong == 0)
                {
                    // Near home and in line, or mid-animation, the actor may chase the hero;
                    // otherwise it walks back to its group cell and waits 36 ticks.
                    if ((GameMap.canReach(gridWidth, gridHeight, groupA, groupB, attackRange)
                        && GameMap.isLineClear(gridWidth, gridHeight, bitsLow, bitsMid1, bitsMid2, bitsHigh))
                        || !animFinished)
                    {
                        if (GameMap.isClearForPlayer(posX, posY, rangeLimit)
                            && GameMap.isLineClear(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight,
                                                   bitsLow, bitsMid1, bitsMid2, bitsHigh))
                        {
                            boolean canReachPlayer = startPath(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight);

                            /* Engage when on the hero's cell or a path to it was found. */
                            boolean atGoal = (gridWidth == GameCanvas.hero.gridWidth
                                               && gridHeight == GameCanvas.hero.gridHeight)
                                               || canReachPlayer;

                            switch (this.spareY)
                            {
                                case 5:
                                    if (GameMap.isNeighbor(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight, gridWidth, gridHeight) && atGoal)
                                        setTargetType(4);
                                    else
                                    {
                                        if (!canReachPlayer)
                                            findTarget();
                                        else
                                            spareLong = 12;
                                    }
                                    break;
                                case 6:
                                case 7:
                                    if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3 && atGoal)
                                        setTargetType(4);
                                    else
                                    {
                                        if (!canReachPlayer)
                                            findTarget();
                                        else
                                            spareLong = 24;
                                    }
                                    break;
                                case 9:
                                    if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 10, GameMap.cellStepLength * 5) && atGoal)
                                        setTargetType(4);
                                    else
                                    {
                                        if (!canReachPlayer)
                                            findTarget();
                                        else
                                            spareLong = 12;
                                    }
                                    break;
                            }
                        }
                        else if (animFinished)
                            findTarget();
                    }
                    else
                    {
                        startPath(groupA, groupB);
                        spareLong = 36;
                    }
                }
                break;

            case 2:
                decayCharge();
                if (targetCellY == 0 && animFinished && !cooldownActive)
                {
                    if (ammo > 0)
                    {
                        setAnim(0);
                        // A random 0 to 4 tick idle before the next decision.
                        spareLong = GameUtil.randomBelow(5);
                    }
                    else
                    {
                        setAnim(3);
                    }
                }
                break;

            case 3:
                if (animFinished)
                    setAnim(31);
                break;

            case 4: /* Variant-specific attack execution. */
                switch (this.spareY)
                {
                    case 5:
                        switch (level)
                        {
                            case 0:
                                // outA is a speed ramping by 2 per tick to at most 7 during the
                                // approach, then by 1 during the follow-through.
                                outA = Math.min(7, outA + 2);
                                wobble = Math.max(barBottom, wobble - 1);
                                if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) == 8)
                                {
                                    GameCanvas.hero.tryAttack(state, outX);
                                    level = 1;
                                    spareLong = 8;
                                }
                                if (tryMoveAvoid(originX, originY, outA))
                                {
                                    level = 1;
                                    spareLong = 8;
                                }
                                break;
                            case 1:
                                wobble = Math.min(barTop, wobble + 1);
                                outA = Math.min(7, outA + 1);
                                if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) == 8
                                    && GameCanvas.hero.tryAttack(state, outX))
                                    spareLong = 8;
                                // The follow-through ends when the countdown expires or a step
                                // fails, returning to idle with a 12 tick pause.
                                if (!(spareLong != 0 && tryStep(state, outA, false)))
                                {
                                    setAnim(0);
                                    spareLong = 12;
                                }
                                break;
                        }
                        break;

                    case 6:
                    case 7:
                        /* Turn toward the hero, then sweep. */
                        if (spareLong == 0)
                        {
                            initState(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), 0);
                            spareLong = 8;
                        }
                        moveStep(state, 2);
                        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, sideX, sideY) > 3)
                            GameCanvas.hero.tryAttack(state, outX);
                        break;

                    case 9:
                        if (animFinished)
                        {
                            if (spareLong == 0)
                            {
                                Piece.spawnAt(60, state, posX, posY);
                                setAnim(0);
                                spareLong = 8;
                            }
                        }
                        break;
                }
                break;

            case 7: /* Start the queued target mode. */
                switch (this.spareY)
                {
                    case 5:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), targetType);
                        moveTowards(state, GameCanvas.hero);
                        GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                        wobble = barTop;
                        break;
                    case 6:
                    case 7:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), targetType);
                        moveTowards(state, GameCanvas.hero);
                        break;
                    case 9:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), targetType);
                        moveTowards(state, GameCanvas.hero);
                        wobble = barTop;
                        spareLong = 10;
                        break;
                }
                break;

            case 30:
                if (spareY == 5 || spareY == 9)
                    bounce(barBottom, barTop);

                if (!hasPath || spareLong == 0)
                    setAnim(0);

                switch (this.spareY)
                {
                    case 5:
                        if (GameMap.isNeighbor(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight, gridWidth, gridHeight) && isAtPlayer())
                            setTargetType(4);
                        break;
                    case 6:
                    case 7:
                        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3 && isAtPlayer())
                            setTargetType(4);
                        break;
                    case 9:
                        if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 10, GameMap.cellStepLength * 5) && isAtPlayer())
                            setTargetType(4);
                        break;
                }
                break;
        }

        // Processes 2 and 3 drive their own animation completion, so looping restarts are skipped
        // for them.
        if (spareIndex != 0x2 && spareIndex != 0x3)
            restartIfLooping();
    }

    /** Update loop for variant 8. */
    public void updateHarvest()
    {
        if (Flow.waitTarget != 0)
            return;

        switch (spareIndex)
        {
            case 0:
                if (spareLong == 0)
                {
                    if (GameMap.isClearForPlayer(posX, posY, rangeLimit))
                    {
                        initState(GameMap.directionOf(GameCanvas.hero.posX,
                            GameCanvas.hero.posY, posX, posY), 4);
                    }
                }
                restartIfLooping();
                break;
            case 2:
                if (animFinished && !cooldownActive)
                {
                    if (ammo > 0)
                    {
                        setAnim(0);
                        spareLong = GameUtil.randomBelow(5);
                    }
                    else
                    {
                        setAnim(3);
                    }
                }
                break;
            case 3:
                if (animFinished)
                    setAnim(31);
                break;
            case 4:
                if (animFinished)
                {
                    castAt(GameCanvas.hero.posX, GameCanvas.hero.posY);
                    setAnim(0);
                    spareLong = 36;
                }
                break;
        }
    }

    /** Launches effect 59 from this actor toward the given point. */
    public void castAt(int dirX, int dirY)
    {
        Piece.spawnEffect(59, posX, posY, dirX, dirY);
    }

    /** Update loop for variant 10. */
    public void updateGather()
    {
        switch (spareIndex)
        {
            case 0:
                {
                    /* Turn toward the hero. */
                    int heroDir = GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);
                    // Turning waits for the current animation to finish so it is not cut off
                    // mid-frame.
                    if (heroDir != state)
                    {
                        if (animFinished)
                            initState(heroDir, 0);
                    }

                    if (spareLong == 0)
                    {
                        int roll = GameUtil.randomBelow(100);

                        // Mode 4 is chosen both when the hero is close and clear and when no path
                        // to the hero exists, so an unreachable hero still gets charged rather
                        // than leaving the actor idle.
                        if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY,
                                posX, posY, 14, GameMap.cellStepLength * 4)
                            || !startPath(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight))
                        {
                            setTargetType(4);
                        }
                        else
                        {
                            if (GameMap.isClearRange(GameCanvas.hero.posX, GameCanvas.hero.posY,
                                posX, posY, GameMap.cellStepLength * 6)
                                && roll < (ammo > LIMIT_240 ? 30 : ammo > LIMIT_120 ? 45 : 60))
                            {
                                setTargetType(5);
                            }
                            else
                                spareLong = 12;

                            /* Reset per-encounter hit counter. */
                            hitCounter = 0;
                        }
                    }
                    restartIfLooping();
                    break;
                }

            case 2:
                decayCharge();
                if (targetCellY == 0 && animFinished && !cooldownActive)
                {
                    if (ammo > 0)
                    {
                        setAnim(0);
                        // Wait is (base - outB) * 5, clamped at zero, where base is 2 above 240
                        // ammo and 1 otherwise. Example: ammo 300 with one hit gives (2 - 1) * 5 =
                        // 5 ticks; a second hit gives 0 and triggers an immediate relocate.
                        spareLong = Math.max(0, (ammo > LIMIT_240 ? 2 : 1) - outB) * 5;
                        if (spareLong == 0)
                            relocate();
                    }
                    else
                    {
                        /* Out of ammo: clear all effects. */
                        GameMap.effects.removeAllElements();
                        GameUtil.canvas.tryStartEvent(16);
                    }
                }
                break;

            case 4:
                updateTarget();
                switch (level)
                {
                    case 0:
                        if (builder.animFinished && spareLong == 0)
                        {
                            level = 1;
                            clearProcess();
                            setAnimation(state != 0 && state != 3 ? 3 : 8);
                            stage = 4;
                            clearCooldown();
                        }
                        break;
                    case 1:
                        // Speed ramps by 6 per tick up to 15 until the charge starts, then decays
                        // by 4 per tick down to 3 while stepping.
                        if (tryMoveAvoid(originX, originY, moveRange))
                        {
                            level = 2;
                            moveRange = 15;
                            spareLong = 4;
                        }
                        else
                            moveRange = Math.min(15, moveRange + 6);
                        break;
                    case 2:
                        if (spareLong == 0 || !tryStep(state, moveRange, false))
                        {
                            if (GameCanvas.inMinigame)
                            {
                                setAnim(0x11);
                                Flow.tryResume();
                                break;
                            }
                            else if (hitCounter >= 3)
                            {
                                /* Jump to a new position if hit too many times. */
                                relocate();
                                spareLong = 5;
                                hitCounter = 0;
                            }
                            else
                                spareLong = 10;
                            setAnim(0);
                            moveRange = 3;
                        }
                        else
                            moveRange = Math.max(3, moveRange - 4);
                        break;
                }
                restartIfLooping();
                break;

            case 5: /* Radial burst in 8 directions. */
                switch (level)
                {
                    case 0:
                        sweepAngle = 0;
                        spareLong = 0;
                        level = 1;
                        break;
                    case 1:
                        // Eight emissions, one every 2 ticks at 45 degree increments from 0 to
                        // 315; the check runs before emitting, so 360 is never emitted.
                        if (sweepAngle >= 360)
                        {
                            level = 2;
                            break;
                        }
                        if (spareLong == 0)
                        {
                            emitRadial(sweepAngle);
                            sweepAngle += 45;
                            spareLong = 2;
                        }
                        break;
                    case 2: /* Trigger all matching effects (type 62, state 10 -> 4). */
                    {
                        int size = GameMap.effects.size();
                        for (int i = 0; i < size; i++)
                        {
                            MapUnit ef = (MapUnit) GameMap.effects.elementAt(i);
                            // Only type 62 effects in state 10, the ones emitRadial placed, are
                            // moved to state 4; others are left alone.
                            if (ef.spareY == 62 && ef.spareIndex == 10)
                                ef.setAnim(4);
                        }
                        stage = 5;
                        clearCooldown();
                        level = 3;
                        spareLong = 15;
                        break;
                    }
                    case 3:
                        if (spareLong == 0)
                        {
                            setAnim(0);
                            spareLong = 10;
                        }
                        break;
                }
                restartIfLooping();
                break;

            case 7:
            {
                int heroDir = GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);
                if (targetType == 4)
                {
                    moveTowards(heroDir, GameCanvas.hero);
                    GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                    spareLong = 10;
                }
                // reset sets spareLong to 6 only for variants 5 to 7, so the 10 set above survives
                // for variant 10.
                reset(heroDir, targetType);
                setCooldown(-1);
                break;
            }
                
            case 17:
                restartIfLooping();
                break;

            case 18:
                if (animFinished)
                {
                    setAnim(0x11);
                    Flow.tryResume();
                }
                break;

            case 30:
                if ((!hasPath || spareLong == 0) && animFinished)
                    setAnim(0);
                if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 14, GameMap.cellStepLength * 4))
                    setTargetType(4);
                restartIfLooping();
                break;
        }
    }

    /** Spawns a single radial effect at the given angle. */
    public void emitRadial(int angle)
    {
        // Fixed-point sum: the position is shifted into 16.16 form, 24 times the scaled cosine or
        // sine is added, and the total is shifted back. Because + binds tighter than >>, the shift
        // applies to the whole sum, which puts the effect 24 pixels from the actor along the angle
        // when cos and sin are scaled by 65536.
        Piece.spawnHit(62, (posX << 16) + 24 * GameUtil.cos(angle) >> 16, (posY << 16) + 24 * GameUtil.sin(angle) >> 16, angle);
        GameMap.effectCount++;
    }

    /**
     * Swaps this actor into or out of variant 10.
     *
     * @param toGatherer       true to become variant 10, false to become variant 3
     * @param reduceDifficulty selects the alternate starting process
     */
    public void setMode(boolean toGatherer, boolean reduceDifficulty)
    {
        if (toGatherer)
        {
            GameMap.loadAuxImages(10);
            this.spareY = 10;
            setAnimationSet(20);
            // The starting process depends on the flag: 18 ends via animation and advances flow,
            // 17 only loops.
            setAnim(reduceDifficulty ? 18 : 17);
            moveRange = 3;
            maxCooldown = 3;
            knockbackDistance = 2;
            ammo = LIMIT_480;
            outX = 5;
            // The gatherer becomes the sprite shown by the menu.
            GameCanvas.bossSprite = this;
        }
        else
        {
            this.spareY = 3;
            setAnimationSet(14);
            setAnim(reduceDifficulty ? 19 : 0);
            moveRange = 3;
        }
    }

    /** Hits the hero when it stands in this actor's attack zone. */
    public void updateTarget()
    {
        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) == 8)
        {
            if (GameCanvas.inMinigame)
            {
                if (GameCanvas.hero.spareIndex != 3)
                {
                    GameCanvas.hero.setAnim(3);
                    Flow.tryResume();
                }
            }
            else
            {
                if (GameCanvas.hero.tryAttack(state, outX))
                    hitCounter++;
            }
        }
    }

    void updateBuild()
    {
        switch (spareIndex)
        {
            case 0:
            {
                /* Pick an attack mode based on hero direction and distance. */
                if (spareLong == 0)
                {
                    int roll = GameUtil.randomBelow(100);
                    int heroDir = GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);

                    // Directions 0 and 3 pick only between modes 4 and 5, 66 to 34; other
                    // directions weight by distance bands of 3 and 5 tiles.
                    if (heroDir == 0 || heroDir == 3)
                    {
                        if (roll < 66)
                            setTargetType(4);
                        else
                            setTargetType(5);
                    }
                    else
                    {
                        if (GameMap.isClearForPlayer(posX, posY, GameMap.cellStepLength * 3))
                        {
                            if (roll < 60)
                            {
                                // Mode 6 fires two projectiles outside the minigame, so it is
                                // allowed only while fewer than two are counted; the fallback
                                // differs by band and in the farther bands can leave no mode set
                                // this tick.
                                if (GameMap.type61Count < 2)
                                    setTargetType(6);
                                else
                                    setTargetType(5);
                            }
                            else if (roll < 90)
                            {
                                setTargetType(5);
                            }
                            else
                            {
                                setTargetType(4);
                            }
                        }
                        else if (GameMap.isClearForPlayer(posX, posY, GameMap.cellStepLength * 5))
                        {
                            if (roll < 50)
                                setTargetType(5);
                            else if (roll < 75)
                                setTargetType(4);
                            else if (GameMap.type61Count < 2)
                                setTargetType(6);
                        }
                        else
                        {
                            if (roll < 50)
                                setTargetType(4);
                            else if (roll < 90)
                                setTargetType(5);
                            else if (GameMap.type61Count < 2)
                                setTargetType(6);
                        }
                    }
                }
                restartIfLooping();
                break;
            }

            case 1:
                restartIfLooping();
                break;

            case 2:
                decayCharge();
                if (targetCellY == 0 && animFinished && !cooldownActive)
                {
                    if (ammo > 0)
                    {
                        // On chapter 4 the fight ends as soon as ammo reaches 240 or less; the
                        // break leaves case 2 without setAnim(0), so no further process starts.
                        if (ammo <= LIMIT_240 && GameCanvas.chapter == 4)
                        {
                            GameCanvas.hero.clearCooldown();
                            clearCooldown();
                            GameMap.effects.removeAllElements();
                            GameUtil.canvas.tryStartEvent(9);
                            break;
                        }

                        setAnim(0);
                        /* Wait time scales with remaining ammo. */
                        if (stage == 4)
                            spareLong = Math.max(0, (ammo > LIMIT_240 ? 3 : ammo > LIMIT_120 ? 2 : 1) - outB) * 10;
                        else
                            spareLong = Math.max(0, (ammo > LIMIT_240 ? 2 : 1) - outB) * 10;

                        // A zero wait means the hits taken have used up the pause; below 240 ammo
                        // that always relocates, otherwise a coin flip decides.
                        if (spareLong == 0)
                        {
                            if (ammo < LIMIT_240 || GameUtil.randomBelow(2) == 1)
                                relocate();
                        }
                    }
                    else
                    {
                        GameMap.effects.removeAllElements();
                        GameUtil.canvas.tryStartEvent(23);
                    }
                }
                break;

            case 3:
                switch (level)
                {
                    case 0:
                        if (spareLong == 0)
                            setPaused(0);
                        if (animFinished)
                        {
                            setAnimation(9);
                            clearProcess();
                            spareLong = 15;
                            // Screen state 2 skips the collapse sequence straight to level 7 after
                            // setting the submenu state.
                            if (GameUtil.canvas.screenState == 2)
                            {
                                GameCanvas.titlePhase = 1;
                                level = 7;
                            }
                            else
                                level = 1;
                        }
                        break;
                    case 1:
                        if (spareLong == 0)
                        {
                            // Levels 1 to 6 run a fixed timed sequence: activate objects off,
                            // enable skip, play animation, hide, reactivate, then advance flow.
                            GameMap.activateType25Objects(-1, false);
                            spareLong = 10;
                            level = 2;
                        }
                        break;
                    case 2:
                        if (spareLong == 0)
                        {
                            GameUtil.canvas.showMinigamePanel(true);
                            spareLong = 20;
                            level = 3;
                        }
                        break;
                    case 3:
                        if (spareLong == 0)
                        {
                            selectAnimation(4, 0);
                            spareLong = 20;
                            level = 4;
                        }
                        break;
                    case 4:
                        if (spareLong == 0)
                        {
                            level = 5;
                            GameUtil.canvas.showMinigamePanel(false);
                            visible = false;
                        }
                        restartIfLooping();
                        break;
                    case 5:
                    {
                        GameMap.activateType25Objects(-1, true);
                        spareLong = 10;
                        level = 6;
                        break;
                    }
                    case 6:
                        if (spareLong == 0)
                        {
                            Flow.tryResume();
                            level = 7;
                        }
                        break;
                }
                break;

            case 4:
                if (GameCanvas.inMinigame)
                    break;

                switch (level)
                {
                    case 0:
                        if (spareLong == 0)
                        {
                            GameMap.moveObjectTo(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                            healthMin = 20;
                            spareLong = 3;
                            level = 1;
                        }
                        break;
                    case 1:
                        if (spareLong == 0)
                        {
                            setAnimation(3);
                            wobbleStep = 2;
                            spawnX = 6;
                            maxHp = 0;
                            level = 2;
                        }
                        break;
                    case 2: /* Drop down, accelerating each tick. */
                        if (wobble != 0)
                        {
                            // The fall step grows by spawnX each tick up to 40 and wobble is
                            // clamped at zero, so the drop accelerates and always lands exactly on
                            // the ground. Example with step 2 and spawnX 6: steps 8, 14, 20, 26,
                            // 32, 38, 40.
                            wobbleStep = Math.min(40, wobbleStep + spawnX);
                            wobble = Math.max(0, wobble - wobbleStep);
                        }
                        else
                        {
                            setAnimation(4);
                            startProcess(21, 10);
                            builder.setPosition(posX, posY);
                            level = 3;
                            clearCooldown();
                            stage = 4;
                            GameUtil.canvas.setShake(6);
                        }
                        break;
                    case 3:
                        if (animFinished && builder.animFinished)
                        {
                            level = 4;
                            clearProcess();
                        }
                        // The shockwave keeps hitting every tick the hero is within 50 units, in
                        // the direction away from the actor.
                        if (GameMap.isClearRange(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 50))
                            GameCanvas.hero.tryAttack(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), outX);
                        break;
                    case 4:
                        if (GameCanvas.inMinigame)
                        {
                            setAnim(0x11);
                            break;
                        }
                        if (spareLong == 0)
                        {
                            spareLong = 24;
                            setAnim(0);
                        }
                        break;
                }
                break;

            case 5:
                if (GameCanvas.inMinigame)
                {
                    if (animFinished)
                        setAnim(0x11);
                    break;
                }

                switch (level)
                {
                    case 0:
                        if (animFinished)
                        {
                            scatter(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight, true);
                            setAnimation(0);
                            spareLong = 10;
                            level = 1;
                            GameUtil.images[26] = GameMap.torchImages[0];
                        }
                        break;
                    case 1:
                        if (spareLong == 0)
                        {
                            setAnimation(6);
                            level = 2;
                        }
                        restartIfLooping();
                        break;
                    case 2:
                        if (animFinished)
                        {
                            scatter(GameCanvas.hero.gridWidth, GameCanvas.hero.gridHeight, true);
                            setAnimation(0);
                            level = 3;
                            clearCooldown();
                            stage = 5;
                            spareLong = 12;
                        }
                        break;
                    case 3:
                        if (spareLong == 0)
                        {
                            spareLong = 24;
                            setAnim(0);
                        }
                        break;
                }
                break;

            case 6:
                switch (level)
                {
                    case 0:
                        if (animFinished)
                        {
                            emitPair(GameCanvas.hero.posX, GameCanvas.hero.posY);
                            clearCooldown();
                            stage = 6;
                            spareLong = 12;
                            level = 1;
                            GameUtil.images[26] = GameMap.torchImages[0];
                        }
                        break;
                    case 1:
                        if (GameCanvas.inMinigame)
                        {
                            setAnim(0x11);
                            spareLong = 0;
                            break;
                        }
                        if (spareLong == 0)
                        {
                            spareLong = 12;
                            setAnim(0);
                        }
                        break;
                }
                break;

            case 7: /* Start the queued target mode. */
                switch (targetType)
                {
                    case 4:
                        setAltState(true, 240);
                        break;
                    case 5:
                    case 6:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), targetType);
                        if (!GameCanvas.inMinigame)
                            GameUtil.images[26] = GameMap.torchImages[1];
                        break;
                }
                setCooldown(-1);
                break;

            case 16:
                restartIfLooping();
                break;

            case 17:
                restartIfLooping();
                break;

            case 19:
                if (animFinished)
                {
                    if (wobbleStep != 0)
                    {
                        // wobbleStep starts at -12 from setAltState and each tick adds spawnX (3)
                        // capped at 0, so the steps run -9, -6, -3, 0; subtracting a negative step
                        // raises wobble by 9, 6 and 3 pixels before the phase ends.
                        wobbleStep = Math.min(0, wobbleStep + spawnX);
                        wobble -= wobbleStep;
                    }
                    else
                    {
                        setAnim(20);
                        if (targetType == 4)
                            healthMin = 0;
                    }
                }
                break;

            case 20: /* Move the height toward maxHp in steps of 10. */
                // maxHp is the target height; zero means descend. The maxHp > 0 guard in the
                // lowering branch keeps a negative value from being used as a target.
                if (maxHp == 0)
                    setAltState(false, 0);
                else if (maxHp > wobble)
                    wobble = Math.min(maxHp, wobble + 10);
                else if (maxHp < wobble && maxHp > 0)
                    wobble = Math.max(maxHp, wobble - 10);
                else if (maxHp == wobble)
                {
                    if (GameCanvas.inMinigame)
                    {
                        Flow.tryResume();
                    }
                    else if (targetType == 4)
                    {
                        reset(state, 4);
                        spareLong = GameUtil.randomBetween(3, 10);
                    }
                }
                restartIfLooping();
                break;

            case 21:
                if (wobble != 0)
                {
                    wobbleStep = Math.min(40, wobbleStep + spawnX);
                    wobble = Math.max(0, wobble - wobbleStep);
                }
                else
                {
                    setAnim(22);
                }
                break;

            case 22: /* Completes once animation and proxy both finish. */
                if (animFinished && builder.animFinished)
                {
                    if (GameCanvas.inMinigame)
                    {
                        setAnim(0x11);
                        Flow.tryResume();
                    }
                    else
                    {
                        setAnim(0);
                    }
                    clearProcess();
                }
                break;

            case 30:
                if (!hasPath && GameCanvas.inMinigame)
                {
                    setSpareIndex(0x11);
                    Flow.tryResume();
                }
                if (maxHp > wobble)
                    wobble = Math.min(maxHp, wobble + 10);
                else if (maxHp < wobble && maxHp > 0)
                    wobble = Math.max(maxHp, wobble - 10);
                restartIfLooping();
                break;
        }
    }

    void setAltState(boolean halt, int value2)
    {
        if (halt)
        {
            setAnim(19);
            // Entering the lifted state: wobble restarts at zero and climbs toward value2 in the
            // later processes.
            maxHp = value2;
            wobbleStep = -12;
            spawnX = 3;
            wobble = 0;
        }
        else
        {
            // Leaving the lifted state: maxHp 0 makes process 20 and 30 stop adjusting height, and
            // process 21 drops wobble to zero with acceleration spawnX 5.
            setAnim(21);
            wobbleStep = 2;
            spawnX = 5;
            maxHp = 0;
        }
    }

    void setAltTarget(int value)
    {
        maxHp = value;
    }

    /**
     * Spawns effect 58 at a source cell and at a random distance along each of the four rays from it.
     */
    public static void scatter(int srcX, int srcY, boolean scatterAtHero)
    {
        // When aiming at the hero the source arguments are ignored and replaced by the hero's
        // cell.
        if (scatterAtHero)
        {
            Piece.spawnAt(58, 5, GameCanvas.hero.posX, GameCanvas.hero.posY);
            srcX = GameCanvas.hero.gridWidth;
            srcY = GameCanvas.hero.gridHeight;
        }
        else
        {
            GameMap.cellToWorld(srcX, srcY, 1);
            Piece.spawnAt(58, 5, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
        }

        /* Stamp each of the four rays at a random range. */
        for (int dir = 0; dir < 4; dir++)
        {
            // Each ray gets 1 to 4 steps, taken along odd direction codes 1, 3, 5 and 7 from the
            // source cell.
            int steps = GameUtil.randomBetween(1, 4);
            GameMap.scratchPoint.setPosition(srcX, srcY);
            for (int i = 0; i < steps; i++)
                GameMap.stepPoint(GameMap.scratchPoint, (dir << 1) + 1, 1);
            GameMap.cellToWorld(GameMap.scratchPoint.x, GameMap.scratchPoint.y, 1);
            Piece.spawnAt(58, 5, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
        }
    }

    /** Launches effect 61 toward the hero; two shots outside the minigame. */
    public void emitPair(int heroX, int heroY)
    {
        if (GameCanvas.inMinigame)
        {
            Piece.spawnEffect(61, posX - 12, posY + 12, heroX, heroY);
            GameMap.type61Count++;
            Flow.tryResume();
        }
        else
        {
            /* One shot offset horizontally, another raised. */
            Piece.spawnEffect(61, posX + (state == 1 ? 48 : -48), posY + 8, heroX, heroY);
            Piece.spawnEffect(61, posX + (state == 1 ? 7 : -7), posY - 24, heroX, heroY);
            GameMap.type61Count += 2;
        }
    }

    /**
     * Returns the direction of <code>(targetX, targetY)</code> relative to this actor,
     * with direction 0 mapped to 2 and direction 3 mapped to 1.
     */
    public int classify(int targetX, int targetY)
    {
        int dir = GameMap.directionOf(targetX, targetY, posX, posY);
        // Directions 0 and 3 fold onto 2 and 1, so only directions 1, 2 and any other values come
        // back.
        if (dir == 0)
            return 2;
        if (dir == 3)
            return 1;
        return dir;
    }

    /**
     * Moves to a random spot around the hero (4 tiles across, 3 tiles down)
     * and faces the hero.
     */
    public void relocate()
    {
        int tx, ty;
        // The loop repeats while the chosen point is blocked and exits on the first open one. It
        // has no iteration bound, so it never ends if every candidate around the hero is blocked.
        do
        {
            // Same 16.16 arithmetic as emitRadial: the hero position plus cos times four tiles,
            // shifted back down. The x and y angles are rolled separately, so the point lands
            // inside a box 4 tiles either side horizontally and 3 tiles vertically rather than on
            // an ellipse.
            tx = (GameCanvas.hero.posX << 16) + GameUtil.cos(GameUtil.randomBelow(360)) * (GameMap.cellStepLength * 4) >> 16;
            ty = (GameCanvas.hero.posY << 16) + GameUtil.sin(GameUtil.randomBelow(360)) * (GameMap.cellStepLength * 3) >> 16;
        }
        while (GameMap.isBlockedAt(tx, ty));

        GameMap.moveObjectTo(this, tx, ty);
        applyState(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY));
        setDelay(6);
    }
}
