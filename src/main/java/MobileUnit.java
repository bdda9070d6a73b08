/**
 * Mobile actors with per-variant AI state machines.
 */
public class MobileUnit extends Piece
{
    // ---- Tuning constants -------------------------------------------------

    public static final int STEP_SMALL     = 10;
    public static final int CYCLE_LONG     = 40;
    /**
     * Contact damage comes from these constants in initType. It is 5 for variants 5, 7 and 10, 7
     * for variant 6, and 10 for variant 11. Variants 8 and 9 keep the default of 1 that initType
     * sets before its switch.
     */
    public static final int DAMAGE_LOW     = 5;
    public static final int DAMAGE_MID     = 7;
    public static final int STEP_FIVE_B    = 5;
    public static final int STEP_FIVE_C    = 5;
    public static final int DAMAGE_HIGH    = 10;
    /**
     * Starting health comes from these constants in initType: variant 7 gets HEALTH_LOW, variants
     * 5, 6 and 8 get HEALTH_MID, and variant 9 gets HEALTH_HIGH. Variants 10 and 11 use
     * BOSS_MAX_HEALTH instead.
     */
    public static final int HEALTH_LOW     = 30;
    public static final int CYCLE_SIXTY    = 60;
    public static final int CYCLE_SIXTY_B  = 60;
    public static final int HEALTH_MID     = 60;
    public static final int HEALTH_HIGH    = 100;
    /**
     * The two thresholds are half and a quarter of the maximum (480 / 2 = 240, 480 / 4 = 120).
     * updatePartnerBoss and updateDragon compare health against them to pick recovery waits and
     * attack odds, so changing BOSS_MAX_HEALTH alone leaves both thresholds where they are.
     */
    public static final int BOSS_MAX_HEALTH = 480;
    public static final int BOSS_HALF_HEALTH = 240;
    public static final int BOSS_QUARTER_HEALTH = 120;

    // ---- State ------------------------------------------------------------

    /** Per-variant ranges, the queued target mode and the current attack stage. */
    public int rangeLimit, homeRange, queuedMode, stage;

    /** Angle of the next orb in the variant 10 ring attack. */
    public int sweepAngle;

    /** Bounds unpacked from the placement word of summon-style variants. */
    public int areaX1, areaY1, areaX2, areaY2;

    /**
     * Static, so every MobileUnit shares one count. hitHeroInZone adds one for each hit the hero
     * accepts. updatePartnerBoss clears it in process 0 when it does not go straight to a charge,
     * and again after a relocate; three or more at the end of a charge trigger that relocate.
     */
    public static int hitCounter;

    /** Secondary animated proxy, shown during attack animations. */
    public FrameHitboxes overlay = new FrameHitboxes();

    // ---- Lifecycle --------------------------------------------------------

    public MobileUnit()
    {
        // Only the overlay is switched off here. initType is not called, so the per-variant
        // ranges, health, damage and slot registration are not set up by this constructor.
        hideOverlay();
    }

    /** Quick construction for generic mobiles. */
    public MobileUnit(int spriteType, int animIndex, int x, int y)
    {
        super(spriteType, x, y, 1);

        // Unlike the full constructor, the set is looked up from objectType rather than
        // spriteType, and initType never runs. This path therefore gets moveRange 3 but no
        // per-variant health, damage or area bounds.
        setAnimationSet(Piece.animSetFor(objectType));
        this.initState(animIndex, 0);
        moveRange = 3;
        this.hideOverlay();
    }

    /** Full construction for scripted actors placed by map data. */
    public MobileUnit(int spriteType, int x, int y, int variant, int animIndex,
                   int facingDir, int objectId, int params)
    {
        super(spriteType, x, y, variant);

        // The set id comes from spriteType and is also stored in frameId. frameId keeps the set
        // chosen at construction even after setAnim switches to sets 20, 21 or 22 for some codes
        // and variants.
        int animSetId = Piece.animSetFor(spriteType);
        setAnimationSet(animSetId);
        this.objectId = objectId;
        this.frameId = animSetId;

        /* Load the extra images some variants need. */
        switch (this.objectType)
        {
            // These are the variants whose later code copies GameMap.flashImages (6, 7),
            // doorImages (10) or torchImages (11) into GameUtil.images. The call comes before
            // initType, which already reads flashImages[1] for variant 7.
            case 6:
            case 7:
            case 10:
            case 11:
                GameMap.loadAuxImages(this.objectType);
                break;
        }

        // Direction comes first and animIndex second, the slot where reset passes its startMode.
        // The value 31 skips markObjectTile here, and initType makes the same 31 test on mode
        // before addToSlots.
        initState(facingDir, animIndex);

        if (animIndex != 31)
            GameMap.markObjectTile(this);

        // initType must follow initState because it tests mode before registering the actor in the
        // GameMap slots. Its per-variant values are written after anything initState set.
        initType(params);
        // The overlay starts hidden. drawUnit and onTurnEnd skip it until showOverlay sets its
        // collidable flag.
        hideOverlay();
    }

    // ---- Configuration ----------------------------------------------------

    /** Applies per-variant behavioral values. */
    void initType(int params)
    {
        // unpackCoords runs for every variant, but only summon variants store area bounds. Every
        // other actor keeps its existing areaX1 to areaY2, which are zero for a new object because
        // they are int fields.
        unpackCoords(params);

        // This is the default for every variant; the switch below overrides it only for 5, 6, 7,
        // 10 and 11.
        attackDamage = 1;

        // Actors starting in process 31 are not added to the GameMap slots. setAnim(0x1f) later
        // removes summon and teleport actors from those same slots, so the two calls pair up.
        if (mode != 31)
            GameMap.addToSlots(this);

        // Variants without a case here, such as the scripted 2 to 4, keep their inherited values
        // apart from attackDamage 1.
        switch (this.objectType)
        {
            case 5:
                // Variants 5 and 9 start with a nonzero altitude, so drawUnit paints a shadow and
                // lifts the body. updateEnemy then bounces them between lowAltitude and
                // highAltitude in processes 0 and 30.
                altitude = 16;
                shadowMaxWidth = 12;
                shadowMinWidth = 8;
                highAltitude = 18;
                lowAltitude = 14;
                verticalSpeed = 2;
                knockbackDistance = 5;
                maxMoveRange = 4;
                moveRange = 4;
                // rangeLimit is a world distance, a multiple of GameMap.cellStepLength, given to
                // isClearForPlayer in updateEnemy and updateCaster. homeRange is the limit passed
                // to canReach around homeX, homeY before the actor chases.
                rangeLimit = GameMap.cellStepLength * 6;
                homeRange = 12;
                health = HEALTH_MID;
                attackDamage = DAMAGE_LOW;
                break;

            case 6:
                knockbackDistance = 6;
                maxMoveRange = 3;
                moveRange = 3;
                rangeLimit = GameMap.cellStepLength * 5;
                homeRange = STEP_SMALL;
                stepSize = 2;
                health = HEALTH_MID;
                attackDamage = DAMAGE_MID;
                break;

            case 7:
                knockbackDistance = 6;
                maxMoveRange = 2;
                moveRange = 2;
                rangeLimit = GameMap.cellStepLength * 4;
                homeRange = 8;
                // GameUtil.images[28] is a single global slot. It holds the flash image of
                // whichever variant 6 or 7 actor last ran initType or setAnim.
                GameUtil.images[28] = GameMap.flashImages[1];
                stepSize = 2;
                health = HEALTH_LOW;
                attackDamage = DAMAGE_LOW;
                break;

            case 8:
                // Variant 8 gets zero movement ranges and homeRange 0. updateCaster only turns
                // toward the hero and calls castAt; it never starts a path.
                knockbackDistance = 0;
                maxMoveRange = 0;
                moveRange = 0;
                rangeLimit = GameMap.cellStepLength * 4;
                homeRange = 0;
                health = HEALTH_MID;
                break;

            case 9:
                altitude = 12;
                shadowMaxWidth = 16;
                shadowMinWidth = 12;
                highAltitude = 14;
                lowAltitude = 10;
                verticalSpeed = 2;
                knockbackDistance = 4;
                maxMoveRange = 3;
                moveRange = 3;
                rangeLimit = GameMap.cellStepLength * 6;
                homeRange = 8;
                health = HEALTH_HIGH;
                break;

            // No rangeLimit or homeRange is set here, because updatePartnerBoss measures with
            // fixed multiples of cellStepLength (4 and 6) instead.
            case 10:
                moveRange = 3;
                maxMoveRange = 3;
                knockbackDistance = 4;
                health = BOSS_MAX_HEALTH;
                attackDamage = DAMAGE_LOW;
                break;

            case 11:
                shadowMaxWidth = 35;
                // Below chapter 2 the minimum drops to zero.
                shadowMinWidth = (GameCanvas.chapter < 2) ? 0 : 20;
                // updateDragon never calls bounce. Its height comes from setAltState and
                // targetAltitude, so highAltitude and lowAltitude are not what limit it.
                highAltitude = 180;
                lowAltitude = 10;
                knockbackDistance = 1;
                maxMoveRange = 2;
                moveRange = 2;
                stepSize = 4;
                health = BOSS_MAX_HEALTH;
                attackDamage = DAMAGE_HIGH;
                break;
        }
    }

    /** Unpacks an encoded parameter word for summon-style variants. */
    void unpackCoords(int encoded)
    {
        // Only summon variants read the word. Teleport and all other variants leave the area
        // fields untouched. findTarget and updateEnemy use those fields as the bounds for
        // isLineClear.
        if (Piece.isSummon(this.objectType))
        {
            // Each 6-bit field holds 0..63; fields start at bits 0, 6, 12 and 18, so only the low
            // 24 bits of the word are read and anything above bit 23 is ignored. Example: 0x041083
            // gives areaX1 3, areaY1 2, areaX2 1, areaY2 1.
            areaX1   = encoded        & 0x3f;
            areaY1  = (encoded >> 6) & 0x3f;
            areaX2  = (encoded >> 12) & 0x3f;
            areaY2  = (encoded >> 18) & 0x3f;
        }
        else if (Piece.isTeleport(this.objectType))
        {
        }
    }

    // ---- Animation drivers ------------------------------------------------

    /**
     * Translates a logic-process code into a concrete animation selection.
     */
    void setAnim(int code)
    {
        // animIndex stays 0 for any code a variant does not map. Such codes play animation 0 of
        // the current set, unless the code is 0x1f, which sets no animation at all.
        int animIndex = 0;

        // Code 0x10 turns collision off for every variant before the variant switch. Variant 11
        // clears it again in its own 0x10 branch.
        if (code == 0x10)
            collidable = false;

        switch (this.objectType)
        {
            case 2:
            case 3:
            case 4:
                switch (code)
                {
                    case 0x0:
                    case 0x10:
                        // States 0 and 3 select the alternate animation throughout this method,
                        // here 2 instead of 0. updatePartnerBoss groups the same two states when
                        // it picks 8 rather than 3 for its dash.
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
                        if (this.objectType == 4)
                        {
                            setFlipped(1);
                        }
                        break;
                    case 0x4:
                        // level restarts at 0 because updateAi runs process 4 for variant 4 as a
                        // level sequence. It waits for this overlay, steps for 10 ticks, then
                        // plays animation 7 and resumes the script.
                        level = 0;
                        if (this.objectType == 4)
                        {
                            animIndex = 5;
                            setFlipped(0);
                            showOverlay(24, 0);
                            overlay.setPosition(posX, posY - 8);
                        }
                        break;
                    case 0x13:
                        // Code 0x13 swaps to animation set 22. For variant 3, updateAi restores
                        // set 14 and direction 2 once that animation finishes.
                        setAnimationSet(22);
                        animIndex = 1;
                        break;
                    default:
                        // Only variant 3 maps extra codes here: 0x08 and 0x09, both flipped.
                        // updateAi waits for their animations to end, returns to code 0 and
                        // resumes the script.
                        if (this.objectType == 2)
                        {
                        }
                        else if (this.objectType == 3)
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
                        else if (this.objectType == 4)
                        {
                        }
                        break;
                }
                break;

            case 5:
                switch (code)
                {
                    // Codes 2, 3 and 4 map to animations 1, 2 and 3, or to 5, 6 and 7 for states 0
                    // and 3. Every other code, including 0 and 30, uses 0 or 4. Variant 9 uses an
                    // identical table.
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
                // The shared flash slot is rewritten on every call, so each animation change of a
                // variant 6 or 7 actor sets the image for both variants.
                GameUtil.images[28] = (this.objectType == 6)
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
                // Variant 8 varies with state only for code 4. Codes 2 and 3 always play 1 and 2,
                // and everything else plays 0.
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
                // Each call selects set 20 and resets images[25] to doorImages[0]. Only code 2
                // switches it to doorImages[1].
                setAnimationSet(20);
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
                        // Only in the minigame does entering code 4 aim the charge at the hero and
                        // restart level at 0 here. Outside it, process 7 of updatePartnerBoss aims
                        // the charge before reset.
                        if (GameCanvas.inMinigame)
                        {
                            moveTowards(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY,
                                posX, posY), GameCanvas.hero);
                            GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                            level = 0;
                        }
                        animIndex = (state == 0 || state == 3)
                            ? 7 : 2;
                        // Process 4 level 0 waits for this overlay to finish and for timer to
                        // reach 0 before the dash starts.
                        showOverlay(24, 0);
                        overlay.setPosition(posX, posY - 16);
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
                GameUtil.images[26] = GameMap.torchImages[0];
                switch (code)
                {
                    case 0x01:
                    case 0x14:
                    case 0x1e:
                        animIndex = 2;
                        // Codes 0x01, 0x13, 0x14, 0x15, 0x17 and 0x1e call setCooldown(-1), the
                        // same call process 7 makes before an attack. Code 0x16 clears the
                        // cooldown instead.
                        setCooldown(-1);
                        break;
                    case 0x02:
                        animIndex = 7;
                        GameUtil.images[26] = GameMap.torchImages[1];
                        break;
                    case 0x03:
                        animIndex = 8;
                        // Code 3 shows overlay set 21, animation 16, at the actor's position and
                        // switches images[26] to torchImages[2]. updateDragon process 3 then runs
                        // its level sequence from 0.
                        showOverlay(21, 16);
                        overlay.setPosition(posX, posY);
                        GameUtil.images[26] = GameMap.torchImages[2];
                        level = 0;
                        // Pausing here is undone by process 3 level 0 once timer (10) counts
                        // down.
                        setPaused(1);
                        timer = 10;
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
                        // Set 4 is chosen directly here. The setAnimation call at the end of this
                        // method then runs with animIndex still 0.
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
                        // This overlay is the same set 21, animation 10, that updateDragon shows
                        // when its drop lands.
                        showOverlay(21, 10);
                        overlay.setPosition(posX, posY);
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

        // The process code is recorded before the removal check, so mode reads 0x1f
        // afterwards and takeHeroHit stops responding.
        setModeOnly(code);
        
        // Process 3 in updateEnemy and updateCaster ends with setAnim(31), which arrives here. No
        // animation is set, summon actors release their object tile, and summon and teleport
        // actors leave the GameMap slots that initType added them to.
        if (code != 0x1f)
        {
            setAnimation(animIndex);
        }
        else if (Piece.isSummon(this.objectType) || Piece.isTeleport(this.objectType))
        {
            if (Piece.isSummon(this.objectType))
                GameMap.clearObjectTile(this);
            GameMap.removeFromSlots(this);
        }
    }

    // ---- Per-frame rendering and AI ---------------------------------------

    void drawUnit()
    {
        // Positions are world coordinates; subtracting cameraView gives screen coordinates. For
        // example, altitude 16 at world y 100 with camera y 40 puts the shadow at y 60 and the
        // body at y 44.
        if (altitude != 0)
        {
            /* Paint a drop shadow, then lift the body just above it. */
            drawShadow(posX - GameUtil.canvas.cameraView.x,
                posY - GameUtil.canvas.cameraView.y, altitude);
            drawAt(posX - GameUtil.canvas.cameraView.x,
                posY - GameUtil.canvas.cameraView.y - altitude);
        }
        else
        {
            drawAdjusted();
        }

        /* Paint the proxy if it is currently live. */
        if (overlay.collidable)
            overlay.drawAdjusted();
    }

    /**
     * Runs once per tick. It counts timer down, then dispatches by classification. Story actors go
     * to updateAi; summon and teleport actors get the hit check and then their variant loop. The
     * overlay animation advances last.
     */
    void onTurnEnd()
    {
        // timer is the shared tick countdown for every process; it stops at zero and never
        // goes negative.
        if (timer > 0)
            timer = Math.max(0, timer - 1);

        // Story actors take no hero hits through this method, because only the other branch calls
        // takeHeroHit.
        if (Piece.isStoryActor(this.objectType))
        {
            updateAi();
        }
        else if (Piece.isSummon(this.objectType) || Piece.isTeleport(this.objectType))
        {
            // The hit check runs before the variant loop, so anything takeHit changes is already
            // in place when the loop reads mode this tick.
            takeHeroHit();
            // Only variants 5 to 11 have a loop here. A summon or teleport actor of any other
            // variant gets the hit check alone.
            switch (this.objectType)
            {
                case 5:  updateEnemy(); break;
                case 6:
                case 7:  updateEnemy(); break;
                case 8:  updateCaster(); break;
                case 9:  updateEnemy(); break;
                case 10: updatePartnerBoss();  break;
                case 11: updateDragon();   break;
            }
        }

        /* Advance the live proxy animation. */
        if (overlay.collidable)
            overlay.restartIfLooping();
    }

    // ---- Hit check --------------------------------------------------------

    /** Applies a hit from the hero when it reaches this actor. */
    public void takeHeroHit()
    {
        // Returns without effect in processes 2, 3 and 0x1f, and while cooldownActive is set.
        if (mode == 2 || mode == 3 || mode == 0x1f || cooldownActive)
            return;

        if (GameCanvas.hero.attackHits(objectType, posX, posY))
        {
            int damage;
            // Incoming damage scales by variant: half the hero's attackDamage for 11 (shift right by
            // one), two thirds for 10 using integer division, so attackDamage 5 gives 2 and 3.
            if (objectType == 11)
                damage = GameCanvas.hero.attackDamage >> 1;
            else if (objectType == 10)
                damage = GameCanvas.hero.attackDamage * 2 / 3;
            else
                damage = GameCanvas.hero.attackDamage;

            // The hero's state is passed as the direction of the hit. Only a hit that takeHit
            // accepts hides the overlay, starts the 6-tick delay and cooldown, and counts in
            // hitsTaken.
            if (takeHit(GameCanvas.hero.state, damage))
            {
                hideOverlay();
                setDelay(6);
                setCooldown(6);
                // hitsTaken counts hits taken during the current mode; the recovery waits in
                // updatePartnerBoss and updateDragon shrink by one step per hit, and reset clears it.
                hitsTaken++;
            }
        }
    }

    // ---- Attack targeting helpers -----------------------------------------

    /** Searches the four cardinal directions for a reachable clear cell and walks there. */
    public boolean findTarget()
    {
        // Tries directions 0 to 3 in order and commits to the first neighbour cell that exists, is
        // not blocked and passes isLineClear against the area bounds. If direction 0 is blocked
        // and direction 1 qualifies, the actor paths to the direction 1 cell.
        for (int dir = 0; dir < 4; dir++)
        {
            if (GameMap.selectCellAt(gridX, gridY, dir))
            {
                int cx = GameMap.scratchPoint.x;
                int cy = GameMap.scratchPoint.y;

                if (GameMap.isBlocked(cx, cy))
                    continue;

                if (!GameMap.isLineClear(cx, cy, areaX1, areaY1, areaX2, areaY2))
                    continue;

                startPath(cx, cy);
                // The 12-tick timer delays the next decision in process 0 while the path runs.
                // With no qualifying cell the method returns false, and neither the path nor timer
                // changes.
                timer = 12;
                return true;
            }
        }
        return false;
    }

    /** Queues a target mode and switches to process 7. */
    public void queueMode(int type)
    {
        // Process 7 in each update loop reads queuedMode on the next tick and hands it to reset.
        // The target process therefore starts one tick later, already facing the hero.
        this.queuedMode = type;
        level = 0;
        setModeOnly(7);
    }

    /** Resets the character's AI and animation state. */
    public void reset(int dir, int startMode)
    {
        // Zeroes chargeSpeed, level and hitsTaken, and sets queuedMode to -1, so hits counted
        // before an attack no longer shorten the next recovery wait. Only variants 5 to 7 get
        // timer 6; other variants keep whatever timer the caller set.
        initState(dir, startMode);
        chargeSpeed = 0;
        level = 0;
        switch (this.objectType)
        {
            case 5:
            case 6:
            case 7:
                timer = 6;
                break;
        }
        queuedMode = -1;
        hitsTaken = 0;
    }

    // ---- Proxy lifecycle --------------------------------------------------

    /** Activates the secondary proxy with the given animation. */
    public void showOverlay(int set, int animation)
    {
        // collidable doubles as the overlay's live flag: drawUnit paints it and onTurnEnd advances
        // it only while it is true.
        overlay.selectAnimation(set, animation);
        overlay.collidable = true;
    }

    /** Deactivates the secondary proxy. */
    public void hideOverlay()
    {
        overlay.collidable = false;
    }

    /**
     * AI loop for the scripted variants.
     */
    public void updateAi()
    {
        // Process 0x1e waits until hasPath clears, then returns to code 0 and lets the paused
        // script continue through Flow.tryResume.
        if (mode == 0x1e)
        {
            if (!hasPath)
            {
                setAnim(0);
                Flow.tryResume();
            }
        }
        else if (mode == 0)
        {
            restartIfLooping();
        }
        else
        {
        // Only variants 3 and 4 have processes here beyond 0 and 0x1e. Variant 2 in any other
        // process does nothing until something outside changes its mode.
        switch (this.objectType)
        {
            case 3:
                switch (mode)
                {
                    case 0x08:
                        if (animFinished)
                        {
                            // If the minigame effect is in mode 4 when the 0x08 animation ends,
                            // the effect is moved to code 3 before this actor returns to code 0.
                            if (GameCanvas.minigameEffect != null && GameCanvas.minigameEffect.mode == 4)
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
                            // After the set 22 animation from code 0x13 ends, set 14 returns and
                            // initState faces direction 2 with starting process 0. setMode uses
                            // this path when it swaps back to variant 3 with animation.
                            setAnimationSet(14);
                            initState(2, 0);
                            Flow.tryResume();
                        }
                        break;
                }
                break;

            case 4:
                switch (mode)
                {
                    case 0x4:
                        switch (level)
                        {
                            case 0:
                                if (overlay.animFinished)
                                {
                                    level = 1;
                                    setAnimation(6);
                                    setFlipped(0);
                                    timer = 10;
                                    hideOverlay();
                                }
                                break;
                            case 1:
                                // Moves 3 units per tick in direction 0. The timer of 10 set on
                                // entering level 1 allows ten moves, about 30 units if every step
                                // goes through, before animation 7 starts.
                                moveStep(0, 3);
                                if (timer == 0)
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

        // Only processes 0, 1 and 0x1e are restarted here, so the scripted animations of variants
        // 3 and 4 play through to animFinished.
        if (mode == 0 || mode == 1 || mode == 0x1e)
            restartIfLooping();
    }

    /** True when on the hero's cell or a path to it exists. */
    public boolean canReachHero()
    {
        return (gridX == GameCanvas.hero.gridX && gridY == GameCanvas.hero.gridY)
            || GameMap.findPath(gridX, gridY, GameCanvas.hero.gridX,
                GameCanvas.hero.gridY) != null;
    }

    /** Update loop for variants 5, 6, 7 and 9. */
    public void updateEnemy()
    {
        // Nothing runs while Flow.waitTarget is nonzero, not even the animation restart at the end
        // of the method.
        if (Flow.waitTarget != 0)
            return;

        switch (mode)
        {
            case 0:
                if (objectType == 5 || objectType == 9)
                    bounce(lowAltitude, highAltitude);

                if (timer == 0)
                {
                    // The actor considers the hero only while home is within homeRange and
                    // isLineClear passes for its own cell, or while its current animation is still
                    // running. Otherwise it walks home and waits 36 ticks.
                    if ((GameMap.canReach(gridX, gridY, homeX, homeY, homeRange)
                        && GameMap.isLineClear(gridX, gridY, areaX1, areaY1, areaX2, areaY2))
                        || !animFinished)
                    {
                        // Chasing needs the hero within rangeLimit and the hero's cell passing the
                        // same area test. If either fails, the actor moves to a neighbour cell
                        // through findTarget once its animation ends.
                        if (GameMap.isClearForPlayer(posX, posY, rangeLimit)
                            && GameMap.isLineClear(GameCanvas.hero.gridX, GameCanvas.hero.gridY,
                                                   areaX1, areaY1, areaX2, areaY2))
                        {
                            boolean canReachPlayer = startPath(GameCanvas.hero.gridX, GameCanvas.hero.gridY);

                            /* Engage when on the hero's cell or a path to it was found. */
                            boolean atGoal = (gridX == GameCanvas.hero.gridX
                                               && gridY == GameCanvas.hero.gridY)
                                               || canReachPlayer;

                            // Each variant has its own attack test. When it fails, a reachable
                            // hero means checking again after 12 ticks (24 for variants 6 and 7),
                            // and an unreachable hero sends the actor to a neighbour cell.
                            // startPath has already started walking either way.
                            switch (this.objectType)
                            {
                                case 5:
                                    if (GameMap.isNeighbor(GameCanvas.hero.gridX, GameCanvas.hero.gridY, gridX, gridY) && atGoal)
                                        queueMode(4);
                                    else
                                    {
                                        if (!canReachPlayer)
                                            findTarget();
                                        else
                                            timer = 12;
                                    }
                                    break;
                                case 6:
                                case 7:
                                    if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3 && atGoal)
                                        queueMode(4);
                                    else
                                    {
                                        if (!canReachPlayer)
                                            findTarget();
                                        else
                                            timer = 24;
                                    }
                                    break;
                                case 9:
                                    if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 10, GameMap.cellStepLength * 5) && atGoal)
                                        queueMode(4);
                                    else
                                    {
                                        if (!canReachPlayer)
                                            findTarget();
                                        else
                                            timer = 12;
                                    }
                                    break;
                            }
                        }
                        else if (animFinished)
                            findTarget();
                    }
                    else
                    {
                        // Out of home range or area: the actor walks back and waits 36 ticks
                        // before deciding again.
                        startPath(homeX, homeY);
                        timer = 36;
                    }
                }
                break;

            case 2:
                // decayCharge runs first. The recovery ends only once knockbackSteps is 0, the
                // animation is done and the cooldown is over. A living actor idles with a random
                // wait from randomBelow(5); at zero health it goes to code 3, whose animation ends
                // in setAnim(31).
                decayCharge();
                if (knockbackSteps == 0 && animFinished && !cooldownActive)
                {
                    if (health > 0)
                    {
                        setAnim(0);
                        timer = GameUtil.randomBelow(5);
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
                switch (this.objectType)
                {
                    case 5:
                        switch (level)
                        {
                            case 0:
                                // chargeSpeed is a speed ramping by 2 per tick to at most 7 during the
                                // approach, then by 1 during the follow-through.
                                chargeSpeed = Math.min(7, chargeSpeed + 2);
                                // Altitude drops one pixel per tick toward lowAltitude during the
                                // approach, and level 1 climbs back one per tick toward
                                // highAltitude.
                                altitude = Math.max(lowAltitude, altitude - 1);
                                // Contact during the approach deals damage once and starts the
                                // 8-tick follow-through. A true result from tryMoveAvoid toward
                                // destX, destY does the same without damage.
                                if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) == 8)
                                {
                                    GameCanvas.hero.takeHit(state, attackDamage);
                                    level = 1;
                                    timer = 8;
                                }
                                if (tryMoveAvoid(destX, destY, chargeSpeed))
                                {
                                    level = 1;
                                    timer = 8;
                                }
                                break;
                            case 1:
                                altitude = Math.min(highAltitude, altitude + 1);
                                chargeSpeed = Math.min(7, chargeSpeed + 1);
                                // In the follow-through, damage renews the 8-tick timer only when
                                // the hero's takeHit accepts it. The attack ends when the timer
                                // runs out or tryStep fails, returning to code 0 with a 12-tick
                                // wait.
                                if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) == 8
                                    && GameCanvas.hero.takeHit(state, attackDamage))
                                    timer = 8;
                                if (!(timer != 0 && tryStep(state, chargeSpeed, false)))
                                {
                                    setAnim(0);
                                    timer = 12;
                                }
                                break;
                        }
                        break;

                    case 6:
                    case 7:
                        /* Turn toward the hero, then sweep. */
                        if (timer == 0)
                        {
                            // Every 8 ticks the sweep re-aims at the hero. Between re-aims it
                            // keeps stepping 2 units per tick in the current direction, and
                            // damages the hero whenever the tile test from sideX, sideY exceeds 3.
                            initState(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), 0);
                            timer = 8;
                        }
                        moveStep(state, 2);
                        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, sideX, sideY) > 3)
                            GameCanvas.hero.takeHit(state, attackDamage);
                        break;

                    case 9:
                        if (animFinished)
                        {
                            if (timer == 0)
                            {
                                // Variant 9 fires spawnAt(60) in its facing direction once its
                                // animation has ended and the 10-tick wait from process 7 has run
                                // out. It then idles for 8 ticks.
                                Piece.spawnAt(60, state, posX, posY);
                                setAnim(0);
                                timer = 8;
                            }
                        }
                        break;
                }
                break;

            case 7: /* Start the queued target mode. */
                switch (this.objectType)
                {
                    case 5:
                        // reset receives the direction toward the hero and the queued process
                        // before moveTowards runs, so moveTowards reads the freshly set state.
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), queuedMode);
                        moveTowards(state, GameCanvas.hero);
                        GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                        altitude = highAltitude;
                        break;
                    case 6:
                    case 7:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), queuedMode);
                        moveTowards(state, GameCanvas.hero);
                        break;
                    case 9:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), queuedMode);
                        moveTowards(state, GameCanvas.hero);
                        altitude = highAltitude;
                        timer = 10;
                        break;
                }
                break;

            // Process 30 returns to code 0 when hasPath clears or the timer expires. It switches
            // to an attack as soon as the same tests as in process 0 pass, using canReachHero
            // instead of starting a new path.
            case 30:
                if (objectType == 5 || objectType == 9)
                    bounce(lowAltitude, highAltitude);

                if (!hasPath || timer == 0)
                    setAnim(0);

                switch (this.objectType)
                {
                    case 5:
                        if (GameMap.isNeighbor(GameCanvas.hero.gridX, GameCanvas.hero.gridY, gridX, gridY) && canReachHero())
                            queueMode(4);
                        break;
                    case 6:
                    case 7:
                        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) > 3 && canReachHero())
                            queueMode(4);
                        break;
                    case 9:
                        if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 10, GameMap.cellStepLength * 5) && canReachHero())
                            queueMode(4);
                        break;
                }
                break;
        }

        // Processes 2 and 3 are not restarted, so their recovery and removal checks see
        // animFinished.
        if (mode != 0x2 && mode != 0x3)
            restartIfLooping();
    }

    /** Update loop for variant 8. */
    public void updateCaster()
    {
        if (Flow.waitTarget != 0)
            return;

        switch (mode)
        {
            case 0:
                if (timer == 0)
                {
                    // When the hero is within rangeLimit after the wait, the caster faces the hero
                    // and enters process 4 directly through initState, without queueMode or
                    // process 7.
                    if (GameMap.isClearForPlayer(posX, posY, rangeLimit))
                    {
                        initState(GameMap.directionOf(GameCanvas.hero.posX,
                            GameCanvas.hero.posY, posX, posY), 4);
                    }
                }
                restartIfLooping();
                break;
            case 2:
                // This is the same recovery as in updateEnemy, but without decayCharge or a
                // knockbackSteps check.
                if (animFinished && !cooldownActive)
                {
                    if (health > 0)
                    {
                        setAnim(0);
                        timer = GameUtil.randomBelow(5);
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
                    // The cast fires only after the attack animation has finished, aimed at the
                    // hero's position on that tick, followed by a 36-tick idle.
                    castAt(GameCanvas.hero.posX, GameCanvas.hero.posY);
                    setAnim(0);
                    timer = 36;
                }
                break;
        }
    }

    /** Launches effect 59 from this actor toward the given point. */
    public void castAt(int aimX, int aimY)
    {
        Piece.spawnEffect(59, posX, posY, aimX, aimY);
    }

    /** Update loop for variant 10. */
    public void updatePartnerBoss()
    {
        switch (mode)
        {
            case 0:
                {
                    /* Turn toward the hero. */
                    int heroDir = GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);
                    // The turn waits for animFinished, so facing changes only between animations.
                    if (heroDir != state)
                    {
                        if (animFinished)
                            initState(heroDir, 0);
                    }

                    if (timer == 0)
                    {
                        int roll = GameUtil.randomBelow(100);

                        // The boss charges (process 4) when the hero is in the close clear area,
                        // or when no path to the hero can be started. startPath is tried only if
                        // the first test fails, and a successful call has already started the
                        // walk.
                        if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY,
                                posX, posY, 14, GameMap.cellStepLength * 4)
                            || !startPath(GameCanvas.hero.gridX, GameCanvas.hero.gridY))
                        {
                            queueMode(4);
                        }
                        else
                        {
                            // Otherwise, with the hero in range, it bursts (process 5) with odds
                            // that grow as health falls. The roll must be below 30 above 240
                            // health, below 45 above 120, and below 60 at 120 or less. Example:
                            // health 200 and roll 40 give 40 < 45, so it bursts.
                            if (GameMap.isClearRange(GameCanvas.hero.posX, GameCanvas.hero.posY,
                                posX, posY, GameMap.cellStepLength * 6)
                                && roll < (health > BOSS_HALF_HEALTH ? 30 : health > BOSS_QUARTER_HEALTH ? 45 : 60))
                            {
                                queueMode(5);
                            }
                            else
                                timer = 12;

                            /* Reset per-encounter hit counter. */
                            hitCounter = 0;
                        }
                    }
                    restartIfLooping();
                    break;
                }

            case 2:
                decayCharge();
                if (knockbackSteps == 0 && animFinished && !cooldownActive)
                {
                    if (health > 0)
                    {
                        setAnim(0);
                        // Wait is (base - hitsTaken) * 5, clamped at zero, where base is 2 above 240
                        // health and 1 otherwise. Example: health 300 with one hit gives (2 - 1) * 5 =
                        // 5 ticks; a second hit gives 0 and triggers an immediate relocate.
                        timer = Math.max(0, (health > BOSS_HALF_HEALTH ? 2 : 1) - hitsTaken) * 5;
                        if (timer == 0)
                            relocate();
                    }
                    else
                    {
                        /* Out of health: clear all effects. */
                        GameMap.effects.removeAllElements();
                        // Before this event starts, every entry in GameMap.effects has been
                        // removed, including orbs still left from the ring attack.
                        GameUtil.canvas.tryStartEvent(16);
                    }
                }
                break;

            case 4:
                // hitHeroInZone runs on every tick of process 4, including the level 0 wind-up, so
                // a hero standing in the zone during the overlay animation is already hit.
                hitHeroInZone();
                switch (level)
                {
                    case 0:
                        // Level 0 waits for both the overlay shown by setAnim code 4 and the
                        // 10-tick timer from process 7, then starts the dash animation and records
                        // stage 4.
                        if (overlay.animFinished && timer == 0)
                        {
                            level = 1;
                            hideOverlay();
                            setAnimation(state != 0 && state != 3 ? 3 : 8);
                            stage = 4;
                            clearCooldown();
                        }
                        break;
                    case 1:
                        // Each tick that tryMoveAvoid does not report success adds 6 to moveRange,
                        // up to 15, so the speed runs 3, 9, 15. Success switches to the
                        // follow-through at speed 15 for 4 ticks.
                        if (tryMoveAvoid(destX, destY, moveRange))
                        {
                            level = 2;
                            moveRange = 15;
                            timer = 4;
                        }
                        else
                            moveRange = Math.min(15, moveRange + 6);
                        break;
                    case 2:
                        // The follow-through slows by 4 per tick down to at least 3, stepping 15,
                        // 11 and 7 while the 4-tick timer lasts. It ends early if tryStep fails.
                        if (timer == 0 || !tryStep(state, moveRange, false))
                        {
                            // In the minigame the dash ends with code 0x11 and the script resumes.
                            // The break skips setAnim(0) and the moveRange reset below.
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
                                // After three or more landed hits the boss jumps next to the hero,
                                // waits only 5 ticks instead of 10, and starts counting hits from
                                // zero.
                                timer = 5;
                                hitCounter = 0;
                            }
                            else
                                timer = 10;
                            setAnim(0);
                            // moveRange returns to 3 so that the next dash starts its ramp from
                            // the bottom again.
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
                        // The ring starts at angle 0 with timer 0, so the first orb goes out on
                        // the next tick.
                        sweepAngle = 0;
                        timer = 0;
                        level = 1;
                        break;
                    case 1:
                        // One orb every 2 ticks at 0, 45, ..., 315 degrees. After the eighth,
                        // sweepAngle reaches 360 and the next tick moves on to level 2.
                        if (sweepAngle >= 360)
                        {
                            level = 2;
                            break;
                        }
                        if (timer == 0)
                        {
                            emitRadial(sweepAngle);
                            sweepAngle += 45;
                            timer = 2;
                        }
                        break;
                    case 2: /* Trigger all matching effects (type 62, state 10 -> 4). */
                    {
                        int size = GameMap.effects.size();
                        for (int i = 0; i < size; i++)
                        {
                            MapUnit ef = (MapUnit) GameMap.effects.elementAt(i);
                            if (ef.objectType == 62 && ef.mode == 10)
                                ef.setAnim(4);
                        }
                        // Once the orbs are triggered, the boss records stage 5, waits 15 ticks,
                        // then returns to code 0 with a further 10-tick wait.
                        stage = 5;
                        clearCooldown();
                        level = 3;
                        timer = 15;
                        break;
                    }
                    case 3:
                        if (timer == 0)
                        {
                            setAnim(0);
                            timer = 10;
                        }
                        break;
                }
                restartIfLooping();
                break;

            case 7:
            {
                int heroDir = GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);
                // Only a charge aims at the hero first. For the burst, reset alone sets direction
                // and process.
                if (queuedMode == 4)
                {
                    moveTowards(heroDir, GameCanvas.hero);
                    GameMap.setObjectDest(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                    timer = 10;
                }
                // reset sets timer to 6 only for variants 5 to 7, so the 10 set above survives
                // for variant 10.
                reset(heroDir, queuedMode);
                setCooldown(-1);
                break;
            }
                
            case 17:
                restartIfLooping();
                break;

            case 18:
                // This is the end of the animated swap started by setMode: code 18 (0x12) plays
                // set 22, and when it finishes the boss enters 0x11 and the script resumes.
                if (animFinished)
                {
                    setAnim(0x11);
                    Flow.tryResume();
                }
                break;

            case 30:
                // The walk ends with code 0 only after the current animation finishes. The
                // close-range test can still switch to a charge on any tick of the walk.
                if ((!hasPath || timer == 0) && animFinished)
                    setAnim(0);
                if (GameMap.isClearArea(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 14, GameMap.cellStepLength * 4))
                    queueMode(4);
                restartIfLooping();
                break;
        }
    }

    /** Spawns a single radial effect at the given angle. */
    public void emitRadial(int angle)
    {
        // posX is shifted left 16, 24 times the cosine is added, and the sum is shifted back. If
        // cos and sin are scaled by 65536, angle 90 places the orb 24 units along y and none along
        // x.
        Piece.spawnHit(62, (posX << 16) + 24 * GameUtil.cos(angle) >> 16, (posY << 16) + 24 * GameUtil.sin(angle) >> 16, angle);
        GameMap.effectCount++;
    }

    /**
     * Swaps this actor into or out of variant 10.
     *
     * @param toPartnerBoss true to become variant 10, false to become variant 3
     * @param animated      true plays the change first and resumes the paused script after it
     */
    public void setMode(boolean toPartnerBoss, boolean animated)
    {
        if (toPartnerBoss)
        {
            GameMap.loadAuxImages(10);
            // objectType must change before setAnim, because setAnim's branches and the dispatch
            // in onTurnEnd both depend on it.
            this.objectType = 10;
            setAnimationSet(20);
            setAnim(animated ? 18 : 17);
            moveRange = 3;
            maxMoveRange = 3;
            knockbackDistance = 2;
            health = BOSS_MAX_HEALTH;
            attackDamage = DAMAGE_LOW;
            // The partner becomes the boss (GameCanvas.bossSprite).
            GameCanvas.bossSprite = this;
        }
        else
        {
            // Code 19 is 0x13, which for variant 3 plays animation 1 of set 22. updateAi then
            // restores set 14 and direction 2 and resumes the script; the non-animated path plays
            // code 0 in set 14 instead.
            this.objectType = 3;
            setAnimationSet(14);
            setAnim(animated ? 19 : 0);
            moveRange = 3;
        }
    }

    /** Hits the hero when it stands in this actor's attack zone. */
    public void hitHeroInZone()
    {
        // In the minigame a zone hit puts the hero into code 3 once and resumes the script instead
        // of dealing damage. Outside it, each hit the hero's takeHit accepts raises hitCounter.
        if (GameMap.getTileAtWorld(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY) == 8)
        {
            if (GameCanvas.inMinigame)
            {
                if (GameCanvas.hero.mode != 3)
                {
                    GameCanvas.hero.setAnim(3);
                    Flow.tryResume();
                }
            }
            else
            {
                if (GameCanvas.hero.takeHit(state, attackDamage))
                    hitCounter++;
            }
        }
    }

    /**
     * Update loop for variant 11. Each attack process steps through its own level values, and most
     * waits use the shared timer.
     */
    void updateDragon()
    {
        switch (mode)
        {
            case 0:
            {
                /* Pick an attack mode based on hero direction and distance. */
                if (timer == 0)
                {
                    // Facing direction 0 or 3 gives the drop (4) on roll < 66, else scatter (5).
                    // Within 3 cells it is 60% emitPair (6, or 5 once two or more type 61 shots
                    // are counted), 30% scatter and 10% drop. Within 5 cells it is 50% scatter,
                    // 25% drop and the rest 6 if allowed. Farther it is 50% drop, 40% scatter, 10%
                    // 6. A blocked 6 queues nothing, and timer 0 retries next tick.
                    int roll = GameUtil.randomBelow(100);
                    int heroDir = GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY);

                    if (heroDir == 0 || heroDir == 3)
                    {
                        if (roll < 66)
                            queueMode(4);
                        else
                            queueMode(5);
                    }
                    else
                    {
                        if (GameMap.isClearForPlayer(posX, posY, GameMap.cellStepLength * 3))
                        {
                            if (roll < 60)
                            {
                                if (GameMap.type61Count < 2)
                                    queueMode(6);
                                else
                                    queueMode(5);
                            }
                            else if (roll < 90)
                            {
                                queueMode(5);
                            }
                            else
                            {
                                queueMode(4);
                            }
                        }
                        else if (GameMap.isClearForPlayer(posX, posY, GameMap.cellStepLength * 5))
                        {
                            if (roll < 50)
                                queueMode(5);
                            else if (roll < 75)
                                queueMode(4);
                            else if (GameMap.type61Count < 2)
                                queueMode(6);
                        }
                        else
                        {
                            if (roll < 50)
                                queueMode(4);
                            else if (roll < 90)
                                queueMode(5);
                            else if (GameMap.type61Count < 2)
                                queueMode(6);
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
                if (knockbackSteps == 0 && animFinished && !cooldownActive)
                {
                    if (health > 0)
                    {
                        // On chapter 4 the fight ends as soon as health reaches 240 or less; the
                        // break leaves case 2 without setAnim(0), so no further process starts.
                        if (health <= BOSS_HALF_HEALTH && GameCanvas.chapter == 4)
                        {
                            GameCanvas.hero.clearCooldown();
                            clearCooldown();
                            GameMap.effects.removeAllElements();
                            GameUtil.canvas.tryStartEvent(9);
                            break;
                        }

                        // Example: health 300 after a drop (stage 4) with no hits gives a base of
                        // 3, so 30 ticks; one hit makes it 20. With any other stage the same
                        // health and hits give 20 and 10.
                        setAnim(0);
                        /* Wait time scales with remaining health. */
                        if (stage == 4)
                            timer = Math.max(0, (health > BOSS_HALF_HEALTH ? 3 : health > BOSS_QUARTER_HEALTH ? 2 : 1) - hitsTaken) * 10;
                        else
                            timer = Math.max(0, (health > BOSS_HALF_HEALTH ? 2 : 1) - hitsTaken) * 10;

                        // A zero wait means the hits taken have used up the pause; below 240 health
                        // that always relocates, otherwise a coin flip decides.
                        if (timer == 0)
                        {
                            if (health < BOSS_HALF_HEALTH || GameUtil.randomBelow(2) == 1)
                                relocate();
                        }
                    }
                    else
                    {
                        GameMap.effects.removeAllElements();
                        // At zero health the boss removes every effect and starts event 23; on
                        // chapter 4 it has already ended at 240.
                        GameUtil.canvas.tryStartEvent(23);
                    }
                }
                break;

            case 3:
                switch (level)
                {
                    case 0:
                        if (timer == 0)
                            setPaused(0);
                        if (animFinished)
                        {
                            setAnimation(9);
                            hideOverlay();
                            timer = 15;
                            // On the title screen the sequence sets titlePhase 1 and jumps to
                            // level 7, which no case handles, so it stays there. Elsewhere levels
                            // 1 to 6 run on waits of 15, 10, 20, 20 and 10 ticks, ending in
                            // Flow.tryResume.
                            if (GameUtil.canvas.screenState == GameCanvas.SCENE_TITLE)
                            {
                                GameCanvas.titlePhase = 1;
                                level = 7;
                            }
                            else
                                level = 1;
                        }
                        break;
                    case 1:
                        if (timer == 0)
                        {
                            GameMap.activateType25Objects(-1, false);
                            timer = 10;
                            level = 2;
                        }
                        break;
                    case 2:
                        if (timer == 0)
                        {
                            GameUtil.canvas.showMinigamePanel(true);
                            timer = 20;
                            level = 3;
                        }
                        break;
                    case 3:
                        if (timer == 0)
                        {
                            selectAnimation(4, 0);
                            timer = 20;
                            level = 4;
                        }
                        break;
                    case 4:
                        if (timer == 0)
                        {
                            level = 5;
                            GameUtil.canvas.showMinigamePanel(false);
                            // The dragon is hidden once the panel closes. Levels 5 and 6 then
                            // toggle the type 25 objects back on and resume the script.
                            visible = false;
                        }
                        restartIfLooping();
                        break;
                    case 5:
                    {
                        GameMap.activateType25Objects(-1, true);
                        timer = 10;
                        level = 6;
                        break;
                    }
                    case 6:
                        if (timer == 0)
                        {
                            Flow.tryResume();
                            level = 7;
                        }
                        break;
                }
                break;

            case 4:
                // Nothing happens in the minigame. Outside it, process 20 enters this process
                // through reset(state, 4) with a random 3 to 10 tick wait before level 0.
                if (GameCanvas.inMinigame)
                    break;

                switch (level)
                {
                    case 0:
                        if (timer == 0)
                        {
                            // The dragon is placed directly above the hero's position while still
                            // high. The shadow minimum rises to 20, and the drop starts after 3
                            // more ticks.
                            GameMap.moveObjectTo(this, GameCanvas.hero.posX, GameCanvas.hero.posY);
                            shadowMinWidth = 20;
                            timer = 3;
                            level = 1;
                        }
                        break;
                    case 1:
                        if (timer == 0)
                        {
                            setAnimation(3);
                            verticalSpeed = 2;
                            verticalAccel = 6;
                            targetAltitude = 0;
                            level = 2;
                        }
                        break;
                    case 2: /* Drop down, accelerating each tick. */
                        if (altitude != 0)
                        {
                            // The fall step grows by verticalAccel each tick up to 40 and altitude is
                            // clamped at zero, so the drop accelerates and always lands exactly on
                            // the ground. Example with step 2 and verticalAccel 6: steps 8, 14, 20, 26,
                            // 32, 38, 40.
                            verticalSpeed = Math.min(40, verticalSpeed + verticalAccel);
                            altitude = Math.max(0, altitude - verticalSpeed);
                        }
                        else
                        {
                            setAnimation(4);
                            // Landing shows the impact overlay at the dragon's position, records
                            // stage 4 for the recovery wait and shakes the screen for 6.
                            showOverlay(21, 10);
                            overlay.setPosition(posX, posY);
                            level = 3;
                            clearCooldown();
                            stage = 4;
                            GameUtil.canvas.setShake(6);
                        }
                        break;
                    case 3:
                        if (animFinished && overlay.animFinished)
                        {
                            level = 4;
                            hideOverlay();
                        }
                        // takeHit is attempted on every tick of level 3 while the hero is within
                        // 50 of the landing point, using the same direction the dragon uses to
                        // face the hero.
                        if (GameMap.isClearRange(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY, 50))
                            GameCanvas.hero.takeHit(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), attackDamage);
                        break;
                    case 4:
                        if (GameCanvas.inMinigame)
                        {
                            setAnim(0x11);
                            break;
                        }
                        if (timer == 0)
                        {
                            // A 24-tick wait is armed before returning to code 0, so process 0
                            // does not pick the next attack right away.
                            timer = 24;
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
                            // The first scatter comes when the wind-up animation ends. After 10
                            // ticks of animation 0, animation 6 plays, and the second scatter
                            // comes when it ends.
                            scatter(GameCanvas.hero.gridX, GameCanvas.hero.gridY, true);
                            setAnimation(0);
                            timer = 10;
                            level = 1;
                            GameUtil.images[26] = GameMap.torchImages[0];
                        }
                        break;
                    case 1:
                        if (timer == 0)
                        {
                            setAnimation(6);
                            level = 2;
                        }
                        restartIfLooping();
                        break;
                    case 2:
                        if (animFinished)
                        {
                            scatter(GameCanvas.hero.gridX, GameCanvas.hero.gridY, true);
                            setAnimation(0);
                            level = 3;
                            clearCooldown();
                            // stage 5 replaces the drop's stage 4, so a later recovery uses the
                            // shorter 2/1 base wait.
                            stage = 5;
                            timer = 12;
                        }
                        break;
                    case 3:
                        if (timer == 0)
                        {
                            timer = 24;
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
                            // The shots are aimed at the hero's position on this tick. stage 6 is
                            // recorded, and after 12 ticks the dragon returns to idle with another
                            // 12-tick wait.
                            emitPair(GameCanvas.hero.posX, GameCanvas.hero.posY);
                            clearCooldown();
                            stage = 6;
                            timer = 12;
                            level = 1;
                            GameUtil.images[26] = GameMap.torchImages[0];
                        }
                        break;
                    case 1:
                        if (GameCanvas.inMinigame)
                        {
                            setAnim(0x11);
                            // timer is zeroed because the minigame branch leaves the process at
                            // once rather than waiting out the 12 ticks.
                            timer = 0;
                            break;
                        }
                        if (timer == 0)
                        {
                            timer = 12;
                            setAnim(0);
                        }
                        break;
                }
                break;

            case 7: /* Start the queued target mode. */
                switch (queuedMode)
                {
                    // A queued drop is not reset here: setAltState(true, 240) lifts the dragon
                    // toward altitude 240, and process 20 calls reset(state, 4) once it arrives.
                    // Scatter and emitPair start at once facing the hero, with torchImages[1]
                    // outside the minigame.
                    case 4:
                        setAltState(true, 240);
                        break;
                    case 5:
                    case 6:
                        reset(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY), queuedMode);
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
                    if (verticalSpeed != 0)
                    {
                        // verticalSpeed starts at -12 from setAltState and each tick adds
                        // verticalAccel (3) capped at 0, so the steps run -9, -6, -3, 0;
                        // subtracting a negative step raises altitude by 9, 6 and 3 pixels before
                        // the phase ends.
                        verticalSpeed = Math.min(0, verticalSpeed + verticalAccel);
                        altitude -= verticalSpeed;
                    }
                    else
                    {
                        // When the rise stops, process 20 keeps climbing toward targetAltitude.
                        // For a queued drop the shadow minimum drops to 0 while high.
                        setAnim(20);
                        if (queuedMode == 4)
                            shadowMinWidth = 0;
                    }
                }
                break;

            case 20: /* Move the height toward targetAltitude in steps of 10. */
                // targetAltitude is the target height; zero means descend. The targetAltitude > 0
                // guard in the lowering branch keeps a negative value from being used as a target.
                if (targetAltitude == 0)
                    setAltState(false, 0);
                else if (targetAltitude > altitude)
                    altitude = Math.min(targetAltitude, altitude + 10);
                else if (targetAltitude < altitude && targetAltitude > 0)
                    altitude = Math.max(targetAltitude, altitude - 10);
                else if (targetAltitude == altitude)
                {
                    if (GameCanvas.inMinigame)
                    {
                        Flow.tryResume();
                    }
                    else if (queuedMode == 4)
                    {
                        // Reaching the target height with a drop queued starts process 4 after a
                        // random wait. From altitude 18 at the end of process 19, steps of 10
                        // reach 240 in 23 ticks.
                        reset(state, 4);
                        timer = GameUtil.randomBetween(3, 10);
                    }
                }
                restartIfLooping();
                break;

            case 21:
                if (altitude != 0)
                {
                    // Here the fall step starts at 2 and grows by 5, so from 240 the steps are 7,
                    // 12, 17, 22, 27, 32, 37, then 40, 40, and the tenth tick clamps altitude to
                    // zero.
                    verticalSpeed = Math.min(40, verticalSpeed + verticalAccel);
                    altitude = Math.max(0, altitude - verticalSpeed);
                }
                else
                {
                    setAnim(22);
                }
                break;

            case 22: /* Completes once animation and proxy both finish. */
                // Both the dragon's animation and the overlay must finish before it leaves this
                // process, either to 0x11 with a script resume in the minigame or to code 0.
                if (animFinished && overlay.animFinished)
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
                    hideOverlay();
                }
                break;

            case 30:
                // In the minigame the end of a path sets 0x11 through setModeOnly, so no new
                // animation is chosen, and the script resumes.
                if (!hasPath && GameCanvas.inMinigame)
                {
                    setModeOnly(0x11);
                    Flow.tryResume();
                }
                // While walking, height keeps easing toward targetAltitude in steps of 10. With
                // targetAltitude 0 neither branch applies, so height stays as it is.
                if (targetAltitude > altitude)
                    altitude = Math.min(targetAltitude, altitude + 10);
                else if (targetAltitude < altitude && targetAltitude > 0)
                    altitude = Math.max(targetAltitude, altitude - 10);
                restartIfLooping();
                break;
        }
    }

    /**
     * true lifts (code 19) and is used by process 7 for a queued drop. false drops (code 21) and
     * is used by process 20 when targetAltitude is 0.
     */
    void setAltState(boolean halt, int value2)
    {
        if (halt)
        {
            setAnim(19);
            // Entering the lifted state: altitude restarts at zero and climbs toward value2 in the
            // later processes.
            targetAltitude = value2;
            verticalSpeed = -12;
            verticalAccel = 3;
            altitude = 0;
        }
        else
        {
            // Leaving the lifted state: targetAltitude 0 makes process 20 and 30 stop adjusting
            // height, and process 21 drops altitude to zero with acceleration verticalAccel 5.
            setAnim(21);
            verticalSpeed = 2;
            verticalAccel = 5;
            targetAltitude = 0;
        }
    }

    /**
     * Sets the height that processes 20 and 30 ease toward. A positive value below altitude lowers
     * the dragon, and 0 makes process 20 start the drop.
     */
    void setAltTarget(int value)
    {
        targetAltitude = value;
    }

    /**
     * Spawns effect 58 at a source cell and at a random distance along each of the four rays from it.
     */
    public static void scatter(int srcX, int srcY, boolean scatterAtHero)
    {
        // With scatterAtHero the srcX and srcY arguments are replaced by the hero's cell, so the
        // centre effect and all rays start at the hero.
        if (scatterAtHero)
        {
            Piece.spawnAt(58, 5, GameCanvas.hero.posX, GameCanvas.hero.posY);
            srcX = GameCanvas.hero.gridX;
            srcY = GameCanvas.hero.gridY;
        }
        else
        {
            // cellToWorld leaves its result in GameMap.scratchPoint, which the next call reads
            // straight away.
            GameMap.cellToWorld(srcX, srcY, 1);
            Piece.spawnAt(58, 5, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
        }

        /* Stamp each of the four rays at a random range. */
        for (int dir = 0; dir < 4; dir++)
        {
            // Each ray gets its own step count from randomBetween(1, 4), so the four spawns land
            // at independent distances from the source.
            int steps = GameUtil.randomBetween(1, 4);
            // scratchPoint is shared GameMap state. It is reset to the source cell for each ray,
            // stepped along direction (dir << 1) + 1, that is 1, 3, 5 or 7, and then overwritten
            // by cellToWorld before the spawn reads it.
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
        // In the minigame one shot goes out from a fixed offset, the counter gains 1 and the
        // script resumes. Otherwise two shots mirror their horizontal offsets on state 1 and the
        // counter gains 2. updateDragon stops choosing emitPair once type61Count reaches 2.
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
        // Directions 1 and 2 are returned unchanged, so the result is never 0 or 3.
        int dir = GameMap.directionOf(targetX, targetY, posX, posY);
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
            // x and y use two independent random angles, so a candidate can fall anywhere within 4
            // cells of the hero horizontally and 3 cells vertically, not only on an ellipse.
            tx = (GameCanvas.hero.posX << 16) + GameUtil.cos(GameUtil.randomBelow(360)) * (GameMap.cellStepLength * 4) >> 16;
            ty = (GameCanvas.hero.posY << 16) + GameUtil.sin(GameUtil.randomBelow(360)) * (GameMap.cellStepLength * 3) >> 16;
        }
        while (GameMap.isBlockedAt(tx, ty));

        GameMap.moveObjectTo(this, tx, ty);
        // The direction is computed after moveObjectTo, so the new facing points from the new
        // position toward the hero. The 6-tick delay matches the one a hit starts.
        applyState(GameMap.directionOf(GameCanvas.hero.posX, GameCanvas.hero.posY, posX, posY));
        setDelay(6);
    }
}
