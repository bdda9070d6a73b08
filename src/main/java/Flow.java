/*
 * Interprets a compiled event script read from a resource file, keeping all interpreter state in
 * static fields. loadScript reads the variable table, allocates the block table and parses block
 * 0; startBlock picks a block and marks the script running; runLoop then executes ops one at a
 * time through executeOp until an op pauses or stops the script or the current block runs out.
 * Pausing ops leave a waiting state, and tryResume restores running so the next runLoop continues
 * at the saved pc. Blocks are parsed on demand by re-opening the file, and their string arguments
 * live in a shared table whose slots are blanked for reuse when a block is unloaded.
 */
import java.io.DataInputStream;
import java.util.Vector;

// Interpreter for the compiled event script bytecode.
public class Flow {
	// Opcode ids shared with the generated event data.
    static final int OP_CONDITIONAL = -1;
    static final int OP_CALL = -2;
    static final int OP_RETURN = -3;
    static final int OP_RESET = -4;
    static final int OP_LOAD_BLOCK = -5;
    static final int OP_UNLOAD_BLOCK = -6;

    // Comparison operators of conditional opcodes.
    static final int CMP_EQ = 10;
    static final int CMP_NE = 11;
    static final int CMP_LT = 12;
    static final int CMP_GT = 13;
    static final int CMP_LE = 14;
    static final int CMP_GE = 15;

    // Argument types in the script data.
    static final int ARG_BYTE_TYPE = 16;
    static final int ARG_SHORT_TYPE = 17;

    /**
     * Argument type tags. They share the values 10 to 15 with the comparison operators, but each
     * is read at its own position in an op, so the two sets never mix.
     */
    static final int ARG_SHORT_REF = 10;
    static final int ARG_SHORT_VALUE = 11;
    static final int ARG_SHORT_ALT = 12;
    static final int ARG_STRING_REF = 13;
    static final int ARG_STRING_VALUE = 14;
    static final int ARG_BYTE_VALUE = 15;

    /**
     * Script variables, one signed byte each; reference operands of conditionals and opcode 6
     * index into this array.
     */
    public static byte[] variables;

    /**
     * String table shared by all loaded blocks. A string argument stores its slot index here, and
     * an empty string marks a slot that readArg may reuse.
     */
    public static Vector strings = new Vector();

    /**
     * Parsed blocks indexed [block][op][short]; a null entry means the block is not loaded. Each
     * op starts with its opcode and argument count, then (type, value) pairs, or for conditionals
     * five shorts per condition and a trailing skip count.
     */
    public static short[][][] blocks;

    /**
     * Argument values of the op being executed, without their types. There are ten slots, so an op
     * passes at most ten arguments, and slots above the current count keep values from earlier
     * ops.
     */
    public static short[] opArgs;
    /**
     * Return frames of (block, pc), pushed by OP_CALL and popped by OP_RETURN or when pc runs past
     * the end of a block.
     */
    public static short[][] callStack;
    public static int callDepth;

    public static short currentBlock;
    public static short pc;

    public static boolean running;

    /**
     * Resource path that every loadBlock call opens again.
     */
    static String scriptPath;

    static int state;
    static int pendingWait;
    static final int STATE_STOPPED = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_WAIT_INPUT = 2;
    static final int STATE_WAIT_TARGET = 3;
    static final int STATE_PAUSED = 4;

    static int waitTarget;

    /**
     * Opcode of the op being executed; it stays set after executeOp returns.
     */
    static int currentOpcode = 0;

	// Loads the default script file.
    static void playIntro() {
        loadScript("/res/date/s.bin");
    }

	// Loads the compiled script and opens the first block.
    static void loadScript(String path) {
        try {
            scriptPath = path;
            
			// Eight (block, pc) frames, so calls may nest at most eight deep before OP_CALL
			// indexes past the array.
			callStack = new short[8][2];
			callDepth = 0;
			currentBlock = 0;
			pc = 0;
            
            // skipHeader must be false here because blocks is not allocated yet; readHeader has to
            // read the variables and create the block table before block 0 can be stored.
            loadBlock(currentBlock, false);
            opArgs = new short[10];
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	// Switches execution to a specific top-level block.
    static void startBlock(int blockIndex) {
		state = STATE_RUNNING;
        running = true;
		// The call stack is left as it is, and the block is parsed only if it is not already
		// loaded.
		currentBlock = (short) blockIndex;
		pc = 0;
        loadBlock(blockIndex, true);
    }

	// Runs opcodes until the script pauses, stops or reaches the end.
    static void runLoop() {
        if (!running) {
			return;
		} else {
            // The body runs once before the test, so when the previous call ended because the
            // current block ran out, executeOp now gets to pop back to the caller or stop. running
            // is tested before the length so that after stopScript has nulled every block,
            // blocks[currentBlock] is never read.
            do {
                try {
                    // An exception is only printed. Non-conditional ops advance pc before their
                    // action runs, so a failing action is not repeated on the next iteration.
                    executeOp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while(running && pc < blocks[currentBlock].length);
        }

    }

	// Clears script state and unloads all loaded blocks.
    static void stopScript() {
		state = STATE_STOPPED;
        running = false;
		// Every block is unloaded, which blanks its string slots. The block table itself is kept,
		// so later loadBlock calls with skipHeader true can fill it again.
		int blockCount = blocks.length;

        for(int i = 0; i < blockCount; ++i) {
            unloadBlock(i);
        }

        GameUtil.canvas.setInputBlocked(false);
    }

	// Suspends the script until it is resumed.
    static void requestPause() {
		// A stopped script keeps STATE_STOPPED, so tryResume will not restart it. running is
		// cleared in every case, so runLoop returns after the current op.
		if (state != STATE_STOPPED)
			state = STATE_WAIT_INPUT;
        running = false;
    }

    // Suspends the script and remembers the value it waits for.
    static void requestWait(int target) {
        // Unlike requestPause, this leaves a stopped script untouched.
        if (state == STATE_STOPPED) {
			return;
		} else {
			state = STATE_WAIT_TARGET;
            running = false;
			waitTarget = target;
        }

    }

	// Resumes a paused script and stops it if execution is already complete.
    static boolean tryResume() {
        if (state != STATE_WAIT_INPUT && state != STATE_WAIT_TARGET) {
            return false;
        } else if (pc >= 0 && pc < blocks[currentBlock].length || callDepth > 0) {
			state = STATE_RUNNING;
            running = true;
            return true;
        } else {
            stopScript();
            return false;
        }
    }

    // Parses one block from the script file; without skipHeader the variables and block table are read first.
    static void loadBlock(int blockIndex, boolean skipHeader) {
        try {
            // With skipHeader true an already loaded block is kept as it is. With false the header
            // is always read again, which reallocates blocks and drops every loaded entry.
            if (skipHeader && blocks[blockIndex] != null) {
                return;
            }

            DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(scriptPath));
            // Leaves the stream at the block offset table, whether the header is read or skipped.
            readHeader(in, skipHeader);

            int opCount;
            int opIndex;
            int pos;
            int argIndex;
            int cmpType;
            int opcode;
            // Skips the offset entries of earlier blocks, reads this block's offset and skips that
            // many bytes, so offsets count from the byte after the block's own entry. E.g. block 2
            // skips 4 bytes, reads an offset of 100, then skips 100 more. The block then begins
            // with its op count.
            for(in.skipBytes(blockIndex * 2), in.skipBytes(in.readShort()), opCount = in.readShort(), blocks[blockIndex] = new short[opCount][], opIndex = 0; opIndex < opCount; ++opIndex) {
                pos = 0;
                opcode = in.readShort();
                int argCount = in.readByte();
                if (opcode == OP_CONDITIONAL) {
                    // Conditionals take five shorts per condition plus a skip count; other ops
                    // take a pair per argument. E.g. a conditional with 2 conditions needs 2 + 10
                    // + 1 = 13 shorts, and a plain op with 3 arguments needs 8.
                    blocks[blockIndex][opIndex] = new short[2 + argCount * 5 + 1];
                } else {
                    blocks[blockIndex][opIndex] = new short[2 + argCount * 2];
                }

                blocks[blockIndex][opIndex][pos++] = (short)opcode;
                blocks[blockIndex][opIndex][pos++] = (short)argCount;

                for(argIndex = 0; argIndex < argCount; ++argIndex) {
                    if (opcode == OP_CONDITIONAL) {
                        readArg(in, blocks[blockIndex][opIndex], pos);
                        pos += 2;
                        // The comparison operator is a raw byte between the two operand pairs, not
                        // a typed argument.
                        cmpType = in.readByte();
                        blocks[blockIndex][opIndex][pos++] = (short)cmpType;
                        readArg(in, blocks[blockIndex][opIndex], pos);
                        pos += 2;
                    } else {
                        readArg(in, blocks[blockIndex][opIndex], pos);
                        pos += 2;
                    }
                }

                if (opcode == OP_CONDITIONAL) {
                    // Number of following ops to jump over when a condition fails.
                    blocks[blockIndex][opIndex][pos++] = in.readShort();
                }
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	// Releases string slots referenced by an unloaded block.
    private static void unloadBlock(int blockIndex) {
        try {
            if (blocks[blockIndex] == null) {
                return;
            }

            int opIndex;
            int argCount;
            int i;
            int value;
            for(opIndex = 0; opIndex < blocks[blockIndex].length; ++opIndex) {
                value = blocks[blockIndex][opIndex][0];
                // Ops with negative opcodes are skipped. These include conditionals, whose
                // five-short layout would not fit this pairwise scan.
                if (value >= 0) {
                    argCount = blocks[blockIndex][opIndex][1];

                    for(i = 0; i < argCount; ++i) {
                        value = blocks[blockIndex][opIndex][2 + i * 2];
                        // Blanking a slot to the empty string returns it to the pool that readArg
                        // searches.
                        if (value == ARG_STRING_REF || value == ARG_STRING_VALUE) {
                            value = blocks[blockIndex][opIndex][3 + i * 2];
                            strings.setElementAt("", value);
                        }
                    }
                }
            }

            // Nulling the entry makes a later loadBlock with skipHeader true parse the block
            // again.
            blocks[blockIndex] = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Reads the variable table and allocates the block table, or skips them.
    private static void readHeader(DataInputStream in, boolean skipOnly) {
        try {
            short varCount = in.readShort();
            int i;
            if (skipOnly) {
                // Skips the variable bytes plus the two-byte block count, which ends at the same
                // position as the full read.
                in.skipBytes(varCount + 2);
            } else {
                variables = new byte[varCount];

                for(i = 0; i < varCount; ++i) {
                    variables[i] = in.readByte();
                }

                // The block count sizes the table; its entries stay null until each block is
                // parsed.
                blocks = new short[in.readShort()][][];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Reads a typed argument into dest as a (type, value) pair; strings are stored in a free slot of the string table.
    private static void readArg(DataInputStream in, short[] dest, int pos) {
        try {
            byte type = in.readByte();
            short value = 0;
            // Short-sized types read two bytes and byte types read one. A type without a case
            // reads nothing more and stores value 0.
            switch(type) {
                case ARG_SHORT_REF:
                case ARG_SHORT_VALUE:
                case ARG_SHORT_ALT:
                case ARG_SHORT_TYPE:
                    value = in.readShort();
                    break;

                case ARG_STRING_REF:
                case ARG_STRING_VALUE:
                    StringBuffer text = new StringBuffer();
                    short length = in.readShort();

                    int i;
                    for(i = 0; i < length; ++i) {
                        text.append(in.readChar());
                    }

                    // The first blank slot is reused before the table grows. E.g. with strings
                    // ["A", "", "B"] a new string takes slot 1, and the stored pair is (type, 1).
                    for(i = 0; i < strings.size(); ++i) {
                        if (((String)strings.elementAt(i)).equals("")) {
                            strings.setElementAt(text.toString(), i);
                            short slot = (short)i;
                            // This path writes the pair itself and returns, so the shared store
                            // below is not reached.
                            dest[pos++] = type;
                            dest[pos++] = slot;
                            return;
                        }
                    }

                    strings.addElement(text.toString());
                    value = (short)(strings.size() - 1);
                    break;
                case ARG_BYTE_VALUE:
                case ARG_BYTE_TYPE:
                    // Byte values are sign-extended into the short.
                    value = in.readByte();
            }
            dest[pos++] = type;
            dest[pos++] = value;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	// Evaluates the conditions of a conditional opcode; on failure skips the stored number of opcodes.
    private static void checkConditions() {
        short condCount = blocks[currentBlock][pc][1];

		// Conditions combine with AND: the first failing one ends the check, and a conditional
		// with zero conditions always passes.
		for(int i = 0; i < condCount; ++i) {
			if (!evaluateComparison(blocks[currentBlock][pc][2 + i * 5],
					blocks[currentBlock][pc][2 + i * 5 + 1],
					blocks[currentBlock][pc][2 + i * 5 + 2],
					blocks[currentBlock][pc][2 + i * 5 + 3],
					blocks[currentBlock][pc][2 + i * 5 + 4])) {
                int lastIndex = blocks[currentBlock][pc].length - 1;
				short skipCount = blocks[currentBlock][pc][lastIndex];
				// The +1 steps past the conditional itself. E.g. at pc 5 with skip count 3, a
				// failure moves to pc 9, while success moves to pc 6.
				pc += skipCount + 1;
                return;
            }
        }

		++pc;
    }

    // Compares two operands; operands of reference type are looked up in the variables.
    private static boolean evaluateComparison(int leftType, int left, int op, int rightType, int right) {
        // A reference operand is replaced by the variable it indexes, sign-extended from its byte;
        // any other type is used as a literal.
        if (leftType == ARG_SHORT_REF) {
            left = variables[left];
		}
		if (rightType == ARG_SHORT_REF) {
			right = variables[right];
		}

        switch(op) {
            case CMP_EQ:
				if (left == right)
            		return true;
			return false;

            case CMP_NE:
				if (left != right)
            		return true;
			return false;

            case CMP_LT:
				if (left < right)
            		return true;
			return false;

            case CMP_GT:
				if (left > right)
            		return true;
			return false;

            case CMP_LE:
				if (left <= right)
            		return true;
			return false;

            case CMP_GE:
				if (left >= right)
            		return true;
			return false;

            // An unknown operator fails the comparison, so the conditional takes its skip branch.
            default:
				return false;
        }
    }

	// Executes the current opcode and advances the block program counter.
    private static void executeOp() throws Exception {
		// A pc outside the current block means the block has ended. A caller frame is popped and
		// its block reloaded if it was unloaded, repeating until pc is in range; with no frames
		// left the script stops.
		while (pc < 0 || pc >= blocks[currentBlock].length) {
			if (callDepth > 0) {
				--callDepth;
				currentBlock = callStack[callDepth][0];
				pc = callStack[callDepth][1];
				loadBlock(currentBlock, true);
            } else {
                stopScript();
                return;
            }
        }

        currentOpcode = blocks[currentBlock][pc][0];

        short argCount;
        int srcIndex;
        // Only argument values are copied, starting at index 3 and stepping by two. Types are
        // dropped, so a reference argument reaches the action as its raw variable index.
        if (currentOpcode != OP_CONDITIONAL) {
            argCount = blocks[currentBlock][pc][1];
            srcIndex = 3;

            for(int argIndex = 0; argIndex < argCount; ++argIndex) {
                opArgs[argIndex] = blocks[currentBlock][pc][srcIndex];
                srcIndex += 2;
            }

            // pc is advanced before dispatch, so OP_CALL saves the index of the next op as its
            // return point. Conditionals move pc themselves in checkConditions.
            ++pc;
        }

        Piece actor;
        // Opcodes without a case, such as 16, do nothing beyond the pc advance.
        switch(currentOpcode) {
            case OP_CONDITIONAL:
                checkConditions();
                break;

            case OP_CALL:
                // The frame stores the caller's block and its already advanced pc. The callee
                // starts at op 0 and is parsed if it is not loaded.
                callStack[callDepth][0] = currentBlock;
                callStack[callDepth][1] = pc;
                ++callDepth;
                currentBlock = opArgs[0];
				pc = 0;
				loadBlock(currentBlock, true);
                break;

            case OP_RETURN:
                // A return at top level ends the script. As at a block's end, the caller is
                // reloaded in case it was unloaded meanwhile.
                if (callDepth > 0) {
                    --callDepth;
                    currentBlock = callStack[callDepth][0];
					pc = callStack[callDepth][1];
					loadBlock(currentBlock, true);
                    break;
                }

                stopScript();
                return;

            case OP_RESET:
				// Call depth and pc are cleared before stopping, so a later startBlock, which does
				// not reset the stack, cannot return into old frames.
				callDepth = 0;
				pc = 0;
                stopScript();
                break;

            case OP_LOAD_BLOCK:
                loadBlock(opArgs[0], true);
                break;

            case OP_UNLOAD_BLOCK:
                unloadBlock(opArgs[0]);
                break;

            case 1:
                // requestPause runs before the action, so the script is already suspended when the
                // action starts. runLoop returns after this op and continues only after tryResume;
                // the other pausing ops follow the same order.
                requestPause();
                GameMap.requestMapLoad(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4] == 1);
                break;

            case 2:
                requestPause();
                GameUtil.canvas.panCameraToCell(opArgs[0], opArgs[1], opArgs[2] == 1);
                break;

            case 3:
                // A selector without a case leaves cameraTarget as the previous camera op set it.
                switch(opArgs[1]) {
                    case 1:
						GameUtil.canvas.cameraTarget = GameCanvas.hero;
                        break;

                    case 2:
						GameUtil.canvas.cameraTarget = GameCanvas.mainSprite;
                        break;

                    case 3:
						GameUtil.canvas.cameraTarget = GameCanvas.partnerSprite;
                        break;

                    case 4:
						GameUtil.canvas.cameraTarget = GameCanvas.altSprite;
                        break;

                    case 10:
                    case 11:
						GameUtil.canvas.cameraTarget = GameCanvas.bossSprite;
                }

				GameUtil.canvas.setCameraCell(opArgs[0], GameUtil.canvas.cameraTarget, opArgs[2], opArgs[3]);
                break;

            case 4:
                requestPause();
                GameCanvas.dialogAccepted = true;
                GameUtil.canvas.showDialog(opArgs[0], (String)strings.elementAt(opArgs[1]));
                break;

            case 5:
                requestPause();
                GameCanvas.dialogAccepted = true;
				GameUtil.canvas.showHelp((String) strings.elementAt(opArgs[0]));
                break;

            case 6:
                // The count is narrowed to a signed byte; e.g. 300 becomes 44.
                variables[opArgs[1]] = (byte) GameUtil.canvas.itemCountFor(opArgs[0]);
                break;

            case 7:
                GameUtil.canvas.setEventFlag(opArgs[0], opArgs[1]);
                break;

            case 8:
                GameUtil.canvas.setFlag(opArgs[0], opArgs[1], opArgs[2], opArgs[3] == 1);
				break;

            case 9:
                GameMap.activateType25Objects(opArgs[0], opArgs[1] == 1);
                break;

            case 10:
                // Waits on one more than the fifth argument, so an argument of 2 waits for 3.
                requestWait(opArgs[4] + 1);
                GameMap.showScriptActor(opArgs[0], opArgs[1], opArgs[2], opArgs[3], opArgs[4]);
                break;

            case 11:
                // Only selector 1, the hero, has an effect.
                switch(opArgs[0]) {
                    case 1:
						GameCanvas.hero.applyState(opArgs[1]);
                }
                break;

            case 12:
                switch(opArgs[0]) {
                    case 1:
						GameCanvas.hero.initState(opArgs[1], opArgs[2]);
                        break;

                    case 2:
						GameCanvas.mainSprite.initState(opArgs[1], opArgs[2]);
                        break;

                    case 3:
						GameCanvas.partnerSprite.initState(opArgs[1], opArgs[2]);
                        break;

                    case 4:
						GameCanvas.altSprite.initState(opArgs[1], opArgs[2]);
                        break;

                    case 10:
                    case 11:
						GameCanvas.bossSprite.initState(opArgs[1], opArgs[2]);
                        break;

                    default:
                    	// Selectors without an actor case are passed to GameMap.initObjectsByType
                    	// together with three further values.
                    	GameMap.initObjectsByType(opArgs[0], opArgs[1], opArgs[2], opArgs[3]);
                }
                break;

            case 13:
                actor = null;

                // Selectors 1 to 4 and 10 or 11 choose an actor, as in the camera op. Any other
                // selector leaves actor null, and the op does nothing.
                switch(opArgs[0]) {
                    case 1:
                        actor = GameCanvas.hero;
                        break;

                    case 2:
                        actor = GameCanvas.mainSprite;
                        break;

                    case 3:
                        actor = GameCanvas.partnerSprite;
                        break;

                    case 4:
                        actor = GameCanvas.altSprite;
                        break;

                    case 10:
                    case 11:
                        actor = GameCanvas.bossSprite;
                }

                if (actor == null) {
                    break;
				}

                // A fourth argument of 1 starts a path with the two values; any other value places
                // the actor with them directly.
                if (opArgs[3] == 1) {
                    actor.startPath(opArgs[1], opArgs[2]);
                } else {
                    GameMap.placeObject(actor, opArgs[1], opArgs[2]);
                }

                break;

            case 14:
                switch(opArgs[0]) {
                    case 1:
						GameCanvas.hero.health = GameScreen2.MAX_HEALTH;
                        break;

                    case 10:
                    case 11:
						if (GameCanvas.bossSprite != null) {
							GameCanvas.bossSprite.health = MobileUnit.BOSS_MAX_HEALTH;
                        }
                }
                break;

            case 15:
                switch(opArgs[0]) {
                    case 1:
						GameCanvas.hero.collidable = false;
                        break;

                    case 2:
						GameCanvas.mainSprite.collidable = false;
                        break;

                    case 3:
						GameCanvas.partnerSprite.collidable = false;
                        break;

                    case 4:
						GameCanvas.altSprite.collidable = false;
                        break;

                    case 10:
                    case 11:
						GameCanvas.bossSprite.collidable = false;
                        break;

                    default:
                    	// Any selector without an actor case clears effects instead.
                    	GameMap.clearEffects();
                }
                break;

            case 17:
                GameUtil.canvas.setInputBlocked(opArgs[0] != 0);
                break;

            case 18:
                GameUtil.canvas.setSubScene(opArgs[0], opArgs[1]);
                break;

            case 19:
                GameUtil.canvas.showKeyPrompt(opArgs[0], opArgs[1]);
                break;

            case 20:
                GameUtil.canvas.startMinigame(opArgs[0], opArgs[1] != 0);
                break;

            case 21:
                GameUtil.canvas.endMinigame();
                break;

            case 22:
                GameUtil.canvas.showMinigamePanel(opArgs[0] == 1);
                break;

            case 23:
                requestWait(opArgs[0]);
                break;

            case 24:
                switch(opArgs[0]) {
                    case 1:
						GameCanvas.hero.collidable = opArgs[2] != 0;
                        break;

                    case 2:
						GameCanvas.mainSprite.collidable = opArgs[2] != 0;
                        break;

                    case 3:
						GameCanvas.partnerSprite.collidable = opArgs[2] != 0;
                        break;

                    case 4:
						GameCanvas.altSprite.collidable = opArgs[2] != 0;
                        break;

                    case 10:
                    case 11:
						GameCanvas.bossSprite.collidable = opArgs[2] != 0;
                        break;

                    default:
                    	// As in op 12, unknown selectors go to GameMap along with the other
                    	// arguments.
                    	GameMap.setObjectCollidableByType(opArgs[0], opArgs[1], opArgs[2] != 0);
                }
                break;

            case 25:
                requestPause();
				GameCanvas.bossSprite.setAltState(opArgs[0] == 1, opArgs[1]);
                break;

            case 26:
                GameUtil.canvas.closeDialog();
                break;

            case 27:
                GameUtil.canvas.setShake(opArgs[0]);
                // Both this op and the next start their effect and then wait on their first
                // argument.
                requestWait(opArgs[0]);
                break;

            case 28:
                GameUtil.canvas.setEffect(opArgs[0], opArgs[1]);
                requestWait(opArgs[0]);
                break;

            case 29:
                GameUtil.canvas.clearEffect();
                break;

            case 30:
                requestPause();
                break;

            case 31:
				GameCanvas.bossSprite.setAltTarget(opArgs[0]);
                break;

            case 32:
                GameUtil.canvas.applyChoice(opArgs[0]);
                break;

            case 33:
                GameUtil.canvas.cancelChoice(opArgs[0]);
                break;

            case 34:
                GameUtil.canvas.setChapter(opArgs[0]);
                break;

            case 35:
                MobileUnit.scatter(opArgs[0], opArgs[1], opArgs[2] != 0);
                break;

            case 36:
                Piece.spawnBurst(opArgs[0], opArgs[1]);
                break;

            case 37:
                GameMap.enableSnow(opArgs[0] != 0);
                break;

            case 38:
                actor = null;

                switch(opArgs[0]) {
                    case 1:
                        actor = GameCanvas.hero;
                        break;

                    case 2:
                        actor = GameCanvas.mainSprite;
                        break;

                    case 3:
                        actor = GameCanvas.partnerSprite;
                        break;

                    case 4:
                        actor = GameCanvas.altSprite;
                        break;

                    case 10:
                    case 11:
                        actor = GameCanvas.bossSprite;
				}

                // Leaving with return instead of break has the same effect, because nothing
                // follows the switch.
                if (actor == null) {
                    return;
				}

                actor.tryLaunch(opArgs[1], opArgs[2]);
                break;

            case 39:
                actor = null;

                switch(opArgs[0]) {
                    case 1:
                        actor = GameCanvas.hero;
                        break;

                    case 2:
                        actor = GameCanvas.mainSprite;
                        break;

                    case 3:
                        actor = GameCanvas.partnerSprite;
                        break;

                    case 4:
                        actor = GameCanvas.altSprite;
                        break;

                    case 10:
                    case 11:
                        actor = GameCanvas.bossSprite;
                }

                if (actor == null) {
                    return;
                }

                actor.moveRange = opArgs[1];
                break;

            case 40:
                requestPause();
                GameCanvas.dialogAccepted = true;
                GameUtil.canvas.showScrollDialog((String)strings.elementAt(opArgs[0]));
                break;

            case 41:
                GameUtil.canvas.setPendingChoice(opArgs[0], opArgs[1] != 0);
                break;

            case 42:
                int objectIndex;
                if (opArgs[0] != 0) {
                    // A nonzero first argument acts on the first object of type 3, otherwise on
                    // the first object of type 10. Only that one object changes mode, and a
                    // nonzero second argument also pauses the script.
                    for(objectIndex = 0; objectIndex < GameMap.objectCount; ++objectIndex) {
                        if (GameMap.objects[objectIndex].objectType == 3) {
                            ((MobileUnit)GameMap.objects[objectIndex]).setMode(true, opArgs[1] != 0);
                            if (opArgs[1] != 0) {
                                requestPause();
                            }
                            break;
                        }
                    }
                } else {
                    for(objectIndex = 0; objectIndex < GameMap.objectCount; ++objectIndex) {
                        if (GameMap.objects[objectIndex].objectType == 10) {
                            ((MobileUnit)GameMap.objects[objectIndex]).setMode(false, opArgs[1] != 0);
                            if (opArgs[1] != 0) {
                                requestPause();
                            }
                            break;
                        }
                    }
                }
				break;

            case 43:
                GameUtil.canvas.playMusic(opArgs[0], opArgs[1], opArgs[2]);
                break;

            case 44:
                GameCanvas.bossMode = opArgs[0] != 0;
                break;

            case 45:
				GameCanvas.hero.setShield(opArgs[0] != 0);
		}

    }

}
