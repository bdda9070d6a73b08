/**
 * The player-controlled unit, advanced once per turn by onTurnEnd. That method reads edge and held
 * key flags from GameCanvas, checks the tile underfoot for saves, checkpoints and falls, then acts
 * on the current mode. setAnim is the central switch: it picks a frame id from the anim number and
 * facing, sets attack reach, damage or an overlay, then passes the same number to setModeOnly,
 * matching the mode cases in onTurnEnd. Static fields hold keys, shield state and save and
 * checkpoint cells for all instances. handleItem, setTarget, attemptCatch and clearTarget run
 * grabbing and key use, and attackHits tests an enemy position against the running attack.
 */
public class GameScreen2 extends MobileUnit implements GameConstants {
    public static final int DIR_NORTH_EAST = 0;
    public static final int STATE_ACTIVE = 1;

    /**
     * setTarget sets it, attemptCatch moves it to mode 5 while held, and clearTarget cancels its
     * push and nulls it.
     */
    Piece target; // 当前抓取目标
    /**
     * Drops by one per turn in onTurnEnd. The spawn is allowed only at 0, and both entering toggle
     * state 1 and finishing a spawn reset it to MAGIC_COOLDOWN (24).
     */
    int magicCooldown; // 魔法冷却计时
    /**
     * Holds only 0 or 1; at 1 the attack key spawns instead of slashing.
     */
    int toggleState; // 模式切换状态
    /**
     * Set by enableToggle, which item type 39 with action 1 calls; while false, the toggle key
     * forces toggleState to 0.
     */
    boolean toggleEnabled; // 模式切换开关
    /**
     * Read together with the attack key in modes 0 and 1; when it is false, the key neither
     * slashes nor spawns.
     */
    boolean canAttack = true; // 是否允许攻击
    /**
     * While true, a trap tile under the unit does not start a fall.
     */
    boolean locked; // 是否处于锁定状态
    /**
     * savedX and savedY are written by checkTileUnderfoot on cells whose tileInfo slot 4 is 0.
     */
    static int savedX; // 保存的 x 坐标
    static int savedY; // 保存的 y 坐标
    /**
     * Written on cells whose tileInfo slot 2 is 0; respawnAtCheckpoint places the unit here and
     * turns it to checkpointDir.
     */
    public static int checkpointX; // 记录的检查点 x
    public static int checkpointY; // 记录的检查点 y
    public static int checkpointDir; // 记录的检查点方向
    /**
     * Sizes keysCollected when the class loads, and bounds the loop in resetKeys.
     */
    static int KEY_SLOTS = 10; // 钥匙槽位数量
    /**
     * Indexed by keyIndex & 1, so even key indexes use the first name and odd ones the second.
     */
    static String[] keyNames = { "\u7ea2", "\u84dd" }; // 钥匙名称（红、蓝）
    /**
     * Indexed by the key index packed in an item's params; item type 39 sets an entry, and types
     * 28, 31 and 32 test it.
     */
    static boolean[] keysCollected = new boolean[KEY_SLOTS]; // 已拾取钥匙标记
    /**
     * Set when a key with an even index is picked up, and cleared when such a key is used;
     * hasBlueKey does the same for odd indexes.
     */
    static boolean hasRedKey; // 是否拥有红钥匙
    static boolean hasBlueKey; // 是否拥有蓝钥匙
    /**
     * Overwritten by setAnim: 7 for a normal attack, 10 for a combo. attackHits reads it as the reach
     * of the hit ahead of the hero, so its value depends on the last attack started.
     */
    static int attackReach = 8;
    /**
     * The hero position minus the box position, taken when attemptCatch starts a push; clearTarget
     * sets both back to 0.
     */
    int boxOffsetX; // 推箱时与箱子的偏移 x
    int boxOffsetY; // 推箱时与箱子的偏移 y
    /**
     * Chooses the powered damage values in setAnim; it changes only through setShield.
     */
    static boolean shieldOn; // 护盾状态

    /**
     * Counted in turns, so it is 24 turns.
     */
    public static int MAGIC_COOLDOWN = 12 * 2; // 魔法冷却时间
    public static int MAX_HEALTH = 100; // 最大生命值
    public static int MAX_COMBO = 3; // 最大连击数
    /**
     * startFall subtracts it, and health is clamped at 0.
     */
    public static int FALL_DAMAGE = 5; // 掉落时扣除的生命值
    public static int SLASH_DAMAGE = 30; // 普通攻击伤害
    public static int POWERED_SLASH_DAMAGE = 40; // 护盾时普通攻击伤害
    public static int COMBO_DAMAGE = 50; // 组合攻击伤害
    public static int POWERED_COMBO_DAMAGE = 60; // 护盾时组合攻击伤害

    /**
     * objectType must be set before initType runs, because initType picks the animation set from
     * it.
     */
    public GameScreen2(int type) {
        this.objectType = type;
        initType(0);
    }

    /**
     * Health starts at MAX_HEALTH.
     */
    void initType(int kind) {
        setAnimationSet(Piece.animSetFor(objectType)); // 根据类型设置动画帧段
        setAnim(0); // 进入待机动作
        variant = 1;
        // moveRange starts equal to maxMoveRange, and walkForward passes it to tryStep as the step
        // amount.
        maxMoveRange = 3;
        moveRange = 3; // 普通移动步数
        health = MAX_HEALTH; // 初始血量
        // In a minigame, anim 2 copies this value into knockbackSteps, and mode 2 waits for those
        // steps to reach 0.
        knockbackDistance = 4;
        stepSize = 2;
    }

    /**
     * Maps an anim number to a frame id. Most cases use the base id plus 10 when state is 0 or 3;
     * for example, anim 4 gives 16 when facing state 3 and 6 when facing state 1. Numbers with no
     * case leave animId at 0, and only anim 31 skips setAnimation.
     */
    void setAnim(int anim) {
        boolean active;
        int animId = 0;

        // Runs before the switch, so cases 9, 14 and 19 can show their own overlay afterwards.
        hideOverlay();

        switch (anim) {
            case 0:
                /** 待机动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 10 : 0;
                break;
            case 1:
            case 30:
                /** 移动动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 11 : 1;
                break;
            case 2:
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 12 : 2;
                // Only inside a minigame does anim 2 also start a knockback, in direction 2 for
                // knockbackDistance steps.
                if (GameCanvas.inMinigame) {
                    knockbackDir = 2;
                    knockbackSteps = knockbackDistance;
                }
                break;
            case 3:
                /** 虚弱动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 13 : 3;
                break;
            case 4:
                /** 普通攻击 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 16 : 6;
                // Normal attack: reach 7. Damage is POWERED_SLASH_DAMAGE (40) with the shield on,
                // SLASH_DAMAGE (30) without.
                attackReach = 7;
                attackDamage = shieldOn ? POWERED_SLASH_DAMAGE : SLASH_DAMAGE;
                break;
            case 5:
                /** 组合攻击 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 17 : 7;
                // Combo attack: reach 10. Damage is POWERED_COMBO_DAMAGE (60) with the shield on,
                // COMBO_DAMAGE (50) without.
                attackReach = 10;
                attackDamage = shieldOn ? POWERED_COMBO_DAMAGE : COMBO_DAMAGE;
                break;
            case 8:
                /** 下落动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 19 : 9;
                break;
            case 9:
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 10 : 0;

                // Mode 9 rebuilds the overlay every turn, so its position must be set right after
                // the process starts.
                showOverlay(12, 26);
                overlay.setPosition(posX, posY);
                break;
            case 10:
                // Anim 10 uses frame 27 whatever the facing.
                animId = 27;
                break;
            case 11:
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 18 : 8;
                break;
            case 12:
                /** 抓取准备动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 14 : 4;
                break;
            case 13:
                /** 抓取保持动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 15 : 5;
                break;
            case 14:
                // Hides the unit and shows overlay 24 eight pixels above it; level 0 starts the
                // staged exit that mode 14 steps through.
                animId = 20;
                visible = false;

                showOverlay(24, 0);
                overlay.setPosition(posX, posY - 8);
                level = 0;
                break;
            case 15:
                animId = 22;
                // Makes the unit visible again, undoing the hiding that anims 14 and 18 apply.
                visible = true;
                break;
            case 18:
                /** 开启护盾动作 */
                setShield(true);

                animId = 16;
                // level 0 starts the shield sequence that mode 18 steps through in onTurnEnd.
                level = 0;
                break;
            case 19:
                /** 恢复动作 */
                active = (state == DIR_NORTH_EAST || state == 3);
                animId = active ? 10 : 0;

                // Overlay 25 plays over the idle frame, and mode 19 restores MAX_HEALTH when it
                // finishes.
                showOverlay(25, 0);
                overlay.setPosition(posX, posY);
                setCooldown(-1);
                break;
        }

        // Runs for every anim number, including numbers that have no case above.
        setModeOnly(anim);

        // Anim 31 runs setModeOnly but keeps the current animation frame.
        if (anim != 31) {
            setAnimation(animId);
        }
    }

    void drawUnit() {
        // The overlay is drawn after the unit, and only when its collidable flag is set.
        drawAdjusted();

        if (overlay.collidable) {
            overlay.drawAdjusted();
        }
    }

    void checkInput() {
        // 仅查询按键状态，结果未使用
        if (GameCanvas.wasPressedEdge(FLAG_STAR) || GameCanvas.wasPressedEdge(FLAG_NUM1)) {
        }
    }

    /**
     * Runs once per turn: ticks magicCooldown down to 0, reacts to the tile underfoot, then acts by
     * mode.
     */
    void onTurnEnd() {
        checkInput();

        if (magicCooldown > 0) {
            magicCooldown = Math.max(0, magicCooldown - 1);
        }
        // Runs before the mode switch, so save and checkpoint cells always match the cell the unit
        // is on this turn.
        checkTileUnderfoot();
        switch (mode) {
            case 0:
            case 1:
                // When screenDims[0] is 0, key input is skipped and a walking unit goes back to
                // idle.
                if (GameUtil.screenDims[0] == 0) {
                    if (mode != 0) {
                        setAnim(0);
                    }
                } else {
                    if (GameCanvas.wasPressedEdge(FLAG_POUND)) {
                        // When the toggle is enabled, toggleState flips between 0 and 1 ((1 + 1) &
                        // 1 = 0); otherwise it is forced back to 0. Entering 1 starts the
                        // MAGIC_COOLDOWN wait.
                        toggleState = toggleEnabled ? (toggleState + 1 & 0x1) : 0;
                        if (toggleState == 1) {
                            magicCooldown = MAGIC_COOLDOWN;
                        }
                    } else if (GameCanvas.wasPressedEdge(FLAG_SELECT | FLAG_NUM5)
                            && canAttack) {
                        // In toggle state 1, the attack key instead spawns, and only once
                        // magicCooldown has reached 0.
                        if (toggleState == 0) {
                            // 普通攻击
                            comboCount = GameUtil.canvas.pressedAgainWithin(6) ? comboCount + 1 : 1;
                            if (comboCount >= MAX_COMBO) {
                                setAnim(5);
                                comboCount = 0;
                            } else {
                                setAnim(4);
                            }
                        } else if (magicCooldown == 0) {
                            setAnim(11);
                        }
                    } else if (GameUtil.canvas.isHeld(4100) && GameUtil.canvas.isKeyPromptDone()) {
                        if (state != 0) {
                            initState(0, mode);
                        } else {
                            walkForward();
                        }
                    } else if (GameUtil.canvas.isHeld(8256) && GameUtil.canvas.isKeyPromptDone()) {
                        if (state != 1) {
                            initState(1, mode);
                        } else {
                            walkForward();
                        }
                    } else if (GameUtil.canvas.isHeld(16640) && GameUtil.canvas.isKeyPromptDone()) {
                        if (state != 2) {
                            initState(2, mode);
                        } else {
                            walkForward();
                        }
                    } else if (GameUtil.canvas.isHeld(32784) && GameUtil.canvas.isKeyPromptDone()) {
                        if (state != 3) {
                            initState(3, mode);
                        } else {
                            walkForward();
                        }
                    } else if (mode != 0) {
                        setAnim(0);
                    }
                }
                restartIfLooping();
                break;
            case 2:
                /**
                 * 动作结束后：小游戏中推进流程；仍有生命值则回到待机，否则进入虚弱状态。
                 */
                decayCharge();
                // Waits for both the knockback and the animation to end. Inside a minigame it
                // plays anim 15 and resumes the flow; otherwise it goes idle with a cooldown and
                // delay of 12 if health remains, or enters mode 3 with a 24-turn timer.
                if (knockbackSteps == 0 && animFinished) {
                    if (GameCanvas.inMinigame) {
                        setAnim(15);
                        Flow.tryResume();
                        return;
                    }

                    if (health > 0) {
                        setAnim(0);
                        setCooldown(12);
                        setDelay(12);
                        return;
                    }
                    timer = 12 * 2;
                    setAnim(3);
                }
                break;
            case 3:
                /**
                 * 虚弱状态。计时结束后切换场景。
                 */
                if (!GameCanvas.inMinigame) {
                    // Counts down the 24 turns set when anim 3 began, then opens the defeat
                    // sub-scene.
                    timer = Math.max(0, timer - 1);
                    if (timer == 0) {
                        GameUtil.canvas.setSubScene(GameCanvas.SUB_DEFEAT, 2);
                    }
                }
                break;
            case 4:
                /**
                 * 普通攻击，处理连击输入，动作结束后回到待机
                 */
                if (GameCanvas.wasPressedEdge(FLAG_SELECT | FLAG_NUM5)) {
                    // A press during a slash chains to the combo once the count reaches MAX_COMBO.
                    // Presses while sequencePos is 2 or less are dropped, and later presses
                    // restart anim 4 with the updated count.
                    if (comboCount >= MAX_COMBO) {
                        setAnim(5);
                        break;
                    }

                    if (sequencePos <= 2) {
                        break;
                    }
                    comboCount = GameUtil.canvas.pressedAgainWithin(6) ? comboCount + 1 : 1;
                    setAnim(4);
                    break;
                }
                if (animFinished) {
                    setAnim(0);
                }
                break;
            case 5:
                /**
                 * 组合攻击，动作结束后回到待机并清空连击数
                 */
                if (animFinished) {
                    setAnim(0);
                    comboCount = 0;
                }
                break;
            case 8:
                /**
                 * 下落状态，速度逐帧增加。
                 */
                posY += verticalSpeed;
                verticalSpeed += verticalAccel;
                break;
            case 9:
                overlay.restartIfLooping();
                break;
            case 11:
                /**
                 * 动画播放结束后生成对象并进入冷却。
                 */
                if (animFinished) {
                    // Spawns with id 57 and the current state at the unit's pixel position, then
                    // blocks the next spawn for MAGIC_COOLDOWN turns.
                    Piece.spawnAt(57, state, posX, posY);
                    magicCooldown = MAGIC_COOLDOWN;
                    setAnim(0);
                }
                break;
            case 12:
                /**
                 * 抓取准备。持续按住方向一段时间后尝试抓取，否则回到待机状态。
                 */
                if (GameUtil.canvas.isDirection(state)) {
                    if (timer > 4) {
                        attemptCatch();
                        timer = 0;
                    } else {
                        timer++;
                    }
                } else {
                    if (target != null) {
                        clearTarget();
                    }
                    timer = 0;
                    setAnim(0);
                }
                break;
            case 13:
                /**
                 * 抓取保持。目标状态改变或松开方向时放开目标。
                 */
                if (target != null) {
                    if (target.mode == 0) {
                        if (GameUtil.canvas.isDirection(state)) {
                            if (timer > 1) {
                                attemptCatch();
                                timer = 0;
                            } else {
                                timer++;
                            }
                        } else {
                            clearTarget();
                        }
                    } else if (target.mode != 5) {
                        clearTarget();
                    }
                } else {
                    clearTarget();
                }
                restartIfLooping();
                break;
            case 14:
                if (timer > 0) {
                    timer = Math.max(0, timer - 1);
                }
                // Staged exit: wait for the overlay, then show frame 21 and drift for 10 turns,
                // then advance the flow once (level 2 stops further action).
                switch (level) {
                    case 0:
                        if (overlay.animFinished) {
                            level = 1;
                            setAnimation(21);
                            timer = 10;
                            hideOverlay();
                        }
                        break;
                    case 1:
                        // Moves the unit by 3 each turn for the 10-turn timer; level 2 then
                        // matches no case, so the sequence does nothing further.
                        moveStep(0, 3);
                        if (timer == 0) {
                            level = 2;
                            Flow.tryResume();
                        }
                }
                break;
            case 18:
                if (timer > 0) {
                    timer = Math.max(0, timer - 1);
                }
                // Shield sequence: two animations, the overlay process, a flow advance, then 15
                // turns of drifting before the unit returns to state 2 and the flow advances
                // again.
                switch (level) {
                    case 0:
                        // Levels run in order 0 to 4, and each waits on its own condition before
                        // going to the next.
                        if (animFinished) {
                            level = 1;
                            setAnimation(17);
                        }
                        break;
                    case 1:
                        if (animFinished) {
                            setAnimation(20);
                            visible = false;

                            showOverlay(24, 0);
                            overlay.setPosition(posX, posY - 8);
                            level = 2;
                        }
                        break;
                    case 2:
                        if (overlay.animFinished) {
                            hideOverlay();
                            Flow.tryResume();
                            level = 3;
                        }
                        break;
                    case 3:
                        setAnimation(21);
                        timer = 15;
                        level = 4;
                        break;
                    case 4:
                        moveStep(0, 4);
                        // While the unit drifts, when isClearForPlayer passes for the boss sprite
                        // position with 20, the boss delay is set to 6 and image slot 26 takes
                        // torchImages[2]. delayActive stops this from repeating.
                        if (GameMap.isClearForPlayer(GameCanvas.bossSprite.posX,
                                GameCanvas.bossSprite.posY, 20)) {
                            if (!GameCanvas.bossSprite.delayActive) {
                                GameCanvas.bossSprite.delayActive = true;
                                GameCanvas.bossSprite.delay = 6;

                                GameUtil.images[26] = GameMap.torchImages[2];
                            }
                        }
                        restartIfLooping();
                        if (timer == 0) {
                            level = 5;
                            // level 5 matches no case, so the sequence ends here.
                            initState(2, 0);
                            Flow.tryResume();
                        }
                        break;
                }
                break;
            case 19:
                /**
                 * 恢复动画
                 */
                if (overlay.animFinished) {
                    // The overlay shown by anim 19 ends the recovery: health returns to MAX_HEALTH
                    // and the unit goes idle.
                    hideOverlay();
                    health = MAX_HEALTH;
                    clearCooldown();
                    setAnim(0);
                }
                break;
            case 30:
                // Stays in mode 30, using the walk frames, while hasPath is true; when it is false
                // the unit goes idle and the flow resumes.
                if (!hasPath) {
                    setAnim(0);
                    Flow.tryResume();
                }
                restartIfLooping();
                break;
        }
    }

    /**
     * 根据当前格子信息更新存档点，踩到陷阱格时开始下落
     */
    void checkTileUnderfoot() {
        // loadTileInfo fills GameMap.tileInfo for the current cell. Slot 4 at 0 resets any partial
        // plate presses, marks strokes valid and stores the cell as the saved cell.
        GameMap.loadTileInfo(gridX, gridY);
        if (GameMap.tileInfo[4] == 0) {
            if (GameMap.orderedPresses > 0) {
                GameMap.resetOrderedPlates();
            }
            if (GameMap.strokePresses > 0) {
                GameMap.resetStrokePlates();
            }
            GameMap.strokeValid = true;
            savedX = gridX;
            savedY = gridY;
        }
        // Slot 2 at 0 records a checkpoint with the current facing. Slot 2 at 1 starts a fall only
        // if slot 4 is 0, locked is false and the unit is not already in mode 8, so a running fall
        // is not restarted every turn.
        if (GameMap.tileInfo[2] == 0) {
            checkpointX = gridX;
            checkpointY = gridY;
            checkpointDir = state;
        } else if (GameMap.tileInfo[2] == 1) {
            if (GameMap.tileInfo[4] == 0 && !locked && mode != 8) {
                startFall();
            }
        }
    }

    /**
     * 朝当前方向移动
     */
    void walkForward() {
        // setAnim(1) is called only on entering walking, not on every step while the key stays
        // held.
        if (mode != 1) {
            setAnim(1);
        }
        tryStep(state, moveRange, true);
    }

    /**
     * 处理触发事件
     */
    boolean handleEvent(int code) {
        // The low four bits of code pick the action and the rest carry its arguments. Action 1
        // requests a map load from four packed fields, 2 starts the event in bits 16 to 31, and 3
        // checks the unlock in bits 4 to 15. Actions 1 and 2 return false; 3 and any unknown
        // action return true.
        switch (GameMap.getBits0To3(code)) {
            case 1:
                GameMap.requestMapLoad(GameMap.getBits4To11(code),
                        GameMap.getBits12To19(code),
                        GameMap.getBits20To27(code),
                        GameMap.getBits28To31(code),
                        true);
                return false;
            case 2:
                GameUtil.canvas.tryStartEvent(GameMap.getBits16To31(code));
                return false;
            case 3:
                GameUtil.canvas.checkUnlock(GameMap.getBits4To15(code));
                break;
        }
        return true;
    }

    /**
     * 处理碰撞对象
     */
    boolean handleItem(Piece item) {
        boolean handled = false;
        // Summon and teleport items count as handled with no other action. Any other item is acted
        // on only while walking (mode 1), and the method then returns false.
        if (Piece.isSummon(item.objectType) || Piece.isTeleport(item.objectType)) {
            handled = true;
        } else {
            if (mode != 1) {
                return false;
            }
            switch (item.objectType) {
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    // For types 18 to 24, an idle item makes the unit moveBehind it and start grab
                    // preparation; otherwise the unit goes idle.
                    if (item.mode == 0) {
                        moveBehind(state, item);
                        setTarget(item);
                    } else {
                        setAnim(0);
                    }
                    break;
                case 28:
                case 31:
                case 32:
                    if (item.mode == 0) {
                        // The key index comes from the params bits that getAltBits1to7 reads, and
                        // its parity picks both the name shown and which has-key flag is cleared.
                        int keyIndex = MapUnit.getAltBits1to7(item.params);
                        if (keysCollected[keyIndex]) {
                            item.setAnim(2);
                            GameUtil.canvas.showHelp(new StringBuffer().append("\u4f7f\u7528")
                                    .append(keyNames[keyIndex & 1])
                                    .append("\u94a5\u5319")
                                    .toString());
                            if ((keyIndex & 1) == 0) {
                                hasRedKey = false;
                            } else {
                                hasBlueKey = false;
                            }
                        } else {
                            GameUtil.canvas.showHelp(new StringBuffer().append("\u9700\u8981")
                                    .append(keyNames[keyIndex & 1])
                                    .append("\u94a5\u5319")
                                    .toString());
                        }
                    }
                    break;
                case 38:
                    // Clears the item's map tile, sets it to anim 31, and starts the unit's
                    // recovery anim 19.
                    GameMap.clearObjectTile(item);
                    item.setAnim(31);
                    setAnim(19);
                    break;
                case 39: {
                    if (item.mode == 0) {
                        // getAltLowBit picks the action: 0 collects key keyIndex and 1 enables the
                        // toggle. The item is set to anim 1 before either action runs.
                        int action = MapUnit.getAltLowBit(item.params);
                        int keyIndex = MapUnit.getAltBits1to7(item.params);
                        item.setAnim(1);

                        switch (action) {
                            case 0:
                                keysCollected[keyIndex] = true;
                                if ((keyIndex & 1) == 0) {
                                    hasRedKey = true;
                                } else {
                                    hasBlueKey = true;
                                }
                                GameUtil.canvas.checkUnlock(item.groupId);
                                // A nonzero scriptBlock shows that item's unlock instead of the
                                // pickup message.
                                if (item.scriptBlock != 0) {
                                    GameUtil.canvas.tryStartEvent(item.scriptBlock);
                                } else {
                                    GameUtil.canvas.showHelp(
                                            new StringBuffer().append("\u83b7\u5f97")
                                                    .append(keyNames[keyIndex & 1])
                                                    .append("\u94a5\u5319").toString());
                                }
                                break;
                            case 1:
                                enableToggle();
                                if (item.scriptBlock != 0) {
                                    GameUtil.canvas.tryStartEvent(item.scriptBlock);
                                }
                                break;
                        }
                    }
                    break;
                }
            }
        }
        return handled;
    }

    void setTarget(Piece target) {
        this.target = target;
        // Enters mode 12, where holding the facing direction leads to attemptCatch.
        setAnim(12);
    }

    /**
     * 尝试抓取箱子
     */
    void attemptCatch() {
        // Acts only on types 18 to 24, and only when the target is idle and its group flag in
        // canvas.flags is false. selectCellAt fills scratchPoint from the target's cell and the
        // facing; if it fails or that cell's state is 2, the unit lets go. Otherwise the target
        // takes the facing, is aimed at scratchPoint and enters mode 5, and the unit holds in mode
        // 13.
        if (target != null) {
            switch (target.objectType) {
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    if (target.mode == 0 && !GameUtil.canvas.flags[target.groupId]) {
                        if (!GameMap.selectCellAt(target.gridX, target.gridY, state)
                                || GameMap.getCellState(this, GameMap.scratchPoint.x,
                                        GameMap.scratchPoint.y) == 2) {
                            clearTarget();
                        } else {
                            target.state = state;
                            GameMap.setObjectTarget(target, GameMap.scratchPoint.x,
                                    GameMap.scratchPoint.y);

                            target.mode = 5;
                            setAnim(13);

                            // For example, a hero at x 100 and a box at x 52 give an offset of 48.
                            boxOffsetX = posX - target.posX;
                            boxOffsetY = posY - target.posY;
                        }
                    }
                    return;
                default:
                    return;
            }
        } else {
            // With no target, the unit simply returns to idle.
            setAnim(0);
        }
    }

    void clearTarget() {
        if (target != null) {
            // Type 24 is dropped without cancelPush; every other type is cast to MapUnit and has
            // its push cancelled.
            if (target.objectType != 24) {
                ((MapUnit) target).cancelPush();
            }
            target = null;
        }
        // Timer, offsets and idle anim are reset even when target was already null.
        timer = 0;
        boxOffsetY = 0;
        boxOffsetX = 0;
        setAnim(0);
    }

    public void startFall() {
        verticalSpeed = 1;
        verticalAccel = 1;
        // health is clamped at 0, which respawnAtCheckpoint and the case 2 handler read as death.
        health = Math.max(0, health - FALL_DAMAGE);
        setAnim(8);
        // Enters mode 8 through setAnim(8) and starts a screen wipe, with transitionAction set to
        // 4.
        GameUtil.transitionAction = 4;
        GameUtil.startWipe(3, false, 2, 0);
    }

    public void respawnAtCheckpoint() {
        // The unit is placed at the checkpoint in both cases.
        GameMap.placeObject(this, checkpointX, checkpointY);

        // If the fall damage left health at 0, the unit enters anim 3 with a 24-turn timer, which
        // leads to the defeat sub-scene. Otherwise it faces checkpointDir in mode 0, the objects
        // are re-sorted and the camera is updated.
        if (health == 0) {
            timer = 12 * 2;
            setAnim(3);
        } else {
            initState(checkpointDir, 0);
            GameMap.sortObjects();
            GameUtil.canvas.updateCamera();
        }
    }

    /**
     * 设置护盾
     */
    public void setShield(boolean on) {
        // On: loads image slot 59 if it is empty, then makes slot 60 refer to the same image. Off:
        // clears both slots and reloads slot 60.
        if (on) {
            if (GameUtil.images[59] == null) {
                GameUtil.loadImages(59);
            }
            GameUtil.images[60] = null;
            GameUtil.images[60] = GameUtil.images[59];
            shieldOn = true;
        } else {
            GameUtil.images[59] = null;
            GameUtil.images[60] = null;
            GameUtil.loadImages(60);
            shieldOn = false;
        }
    }

    public void enableToggle() {
        toggleEnabled = true;
    }

    public void resetKeys() {
        for (int i = 0; i < KEY_SLOTS; i++) {
            keysCollected[i] = false;
        }
        hasRedKey = false;
        hasBlueKey = false;
    }

    /**
     * Applies only during attack modes 4 and 5. Every enemy type uses attackReach and stepSize +
     * 2, which is 4 with initType's stepSize of 2. Only the range varies: 11 for types 6 and 7, 16
     * for 8, 20 for 9, 40 for 11 and 14 for the rest.
     */
    public boolean attackHits(int enemyType, int enemyX, int enemyY) {
        boolean result = false;
        if (mode == 4 || mode == 5) {
            int reach;
            int stepLimit;
            int range;
            switch (enemyType) {
                default:
                    reach = attackReach;
                    stepLimit = stepSize + 2;
                    range = 14;
                    break;
                case 6:
                case 7:
                    reach = attackReach;
                    stepLimit = stepSize + 2;
                    range = 11;
                    break;
                case 8:
                    reach = attackReach;
                    stepLimit = stepSize + 2;
                    range = 16;
                    break;
                case 9:
                    reach = attackReach;
                    stepLimit = stepSize + 2;
                    range = 20;
                    break;
                case 11:
                    reach = attackReach;
                    stepLimit = stepSize + 2;
                    range = 40;
                    break;
            }
            // Uses the hero's facing; the side, back and front points in Piece are then tested
            // against the enemy position.
            computeFacingCells(GameCanvas.hero.state, reach, stepLimit);

            // A direct hit needs the enemy within range of the unit and in the direction the unit
            // faces.
            int hit = ((GameMap.isClearRange(posX, posY, enemyX, enemyY, range))
                    && GameMap.directionOf(enemyX, enemyY, posX, posY) == state) ? 1 : 0;
            boolean sideClear = GameMap.isClearRange(Piece.sideX, Piece.sideY, enemyX, enemyY,
                    range);
            boolean backClear = GameMap.isClearRange(Piece.backX, Piece.backY, enemyX, enemyY,
                    range);
            boolean frontClear = GameMap.isClearRange(Piece.frontX, Piece.frontY, enemyX, enemyY,
                    range);

            if (hit != 0) {
                return true;
            }
            // Without a direct hit, a slash tests points by sequencePos: 0 tests side or back, 1
            // tests side, 2 tests side or front, and later positions miss. The combo tests only
            // the side point.
            if (mode == 4) {
                switch (sequencePos) {
                    case 0:
                        return sideClear || backClear;
                    case 1:
                        return sideClear;
                    case 2:
                        return sideClear || frontClear;
                }
                return result;
            } else if (mode == 5) {
                return sideClear;
            }
        }
        return result;
    }
}
