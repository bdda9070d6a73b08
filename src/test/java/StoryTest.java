import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * jobs.md jobs 16-21: a story event, the key-prompt minigame, the boss fights, pause, defeat and
 * the ending; and the script engine's rules (data.md 2.4) through the blocks of s.bin.
 *
 * The deep story points lie far from a new game. Those tests bring the hero there through the
 * game's own warp (GameMap.requestMapLoad, as an event tile or op 1 does) with the chapter the
 * story has set by then, and play the event from there with keys.
 */
public class StoryTest {
    /**
     * These are the values of promptKeyMask that the seal fight's two prompts wait for, fire then
     * '#'. They are compared whole.
     */
    private static final int FIRE = 262176, SHARP = 2048;
    private GameDriver game;
    /** The ui modes (1 dialog, 2 help box, 4 scrolling panel) that confirmUntil saw. */
    private final Set<Integer> boxes = new LinkedHashSet<>();

    @Before
    public void startGame() throws Exception {
        game = GameDriver.start().toMainMenu().newGame();
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    @Test
    public void hubEventWaitsForFireAtItsDialogAndRunsOnlyOnce() throws Exception {
        stepOntoTheHubEvent();
        // The flag is already set when the event starts; the second step onto the tile below
        // relies on it to start nothing.
        assertTrue(canvasFlags("eventFlags")[2]);
        game.waitFor("the dialog", 10000, () -> ui() == 1);
        // The pc is read after the dialog is up, so the 20 idle frames must leave it unchanged.
        int pc = flow("pc");
        game.waitFrames(20);
        assertEquals("the dialog holds the script", pc, flow("pc"));
        assertEquals(1, ui());
        // Fire shows the whole text, then closes the dialog and resumes the script.
        for (int i = 0; i < 5 && flow("pc") == pc; i++) game.tap(5);
        assertTrue("fire resumed the script", flow("pc") > pc);
        playThrough();
        // A potion lies in the yard, so the event's conditional help box showed (op 6 counted it).
        assertTrue(boxes.contains(2));
        assertTrue("the event opened gate G", canvasFlags("flags")[1]);
        // Back onto the tile (the leap left the hero two cells below it): nothing starts again.
        walkToCell(1, 6, 8);
        game.waitFrames(10);
        assertEquals(0, flow("state"));
        assertEquals(0, ui());
        // And on through the open gate G (7,10) into the yard.
        walkToCell(4, 7, 11);
    }

    @Test
    public void scriptRulesConditionalSkipCallReturnWaitAndGetValue() throws Exception {
        // Setup: the yard's only potion is taken before the event, as a pickup removes it. In play
        // the yard opens only after this event, so op 6 (getValue of type 38) could not read 0.
        Object[] objects = (Object[]) game.get("GameMap", "objects");
        for (int i = 0; i < (Integer) game.get("GameMap", "objectCount"); i++)
            if (GameDriver.field(objects[i], "objectType").equals(38))
                game.cls("GameMap").getMethod("eraseObject", game.cls("Piece")).invoke(null, objects[i]);
        stepOntoTheHubEvent();
        // Op 23 (wait 20) after the leap: the script holds, counting down one a frame.
        confirmUntil("the wait of op 23", () -> flow("state") == 3 && lastOp() == 23);
        // waitTarget is the remaining count of the wait, read here to measure the countdown.
        int pc = flow("pc"), left = (Integer) game.get("Flow", "waitTarget");
        game.waitFrames(10);
        assertEquals(pc, flow("pc"));
        assertEquals(3, flow("state"));
        // A delta of 1 allows one frame between the reads. For example, 20 read, then 9 to 11
        // after ten frames.
        assertEquals(left - 10, (Integer) game.get("Flow", "waitTarget"), 1);
        // getValue counted no live potion; the failing condition skipped exactly its one op (the
        // help box), so the next box is block 7's panel, shown through the call.
        game.waitFor("the next box", 20000, () -> ui() != 0);
        // Variable 0 holds what getValue returned: no potion left.
        assertEquals(0, ((byte[]) game.get("Flow", "variables"))[0]);
        assertEquals(4, ui());
        assertEquals(7, flow("currentBlock"));
        // A depth of 1 means block 7 runs as a call from block 2.
        assertEquals(1, flow("callDepth"));
        playThrough();
        assertFalse(boxes.contains(2));
        // The return resumed block 2 after the call, though block 7 had freed it: its item flag
        // and the gate's unlock ran.
        assertEquals(0, flow("callDepth"));
        assertTrue(canvasFlags("eventFlags")[40]);
        assertTrue(canvasFlags("flags")[1]);
    }

    @Test
    public void boxTextKeepsOverflowingPunctuationAndGetsPastEmptyLines() throws Exception {
        // Op 4's dialog: the text that just fills its box (dialogBoxPanel's push box), then a full
        // stop that overflows it and stays at the line's end, an empty line, and more.
        Object font = game.get("GameUtil", "font");
        Method width = font.getClass().getMethod("stringWidth", String.class);
        int box = (Integer) GameDriver.field(GameDriver.field(game.canvas(), "dialogBoxPanel"), "pushW");
        String full = "";
        // This looks for a string that fits the box while the same string plus "." does not: some
        // 'x's, then 'i's added until it fits. The bounds of 80 and 160 keep the search finite.
        for (String s = ""; full.isEmpty() && s.length() < 80; s += "x")
            for (String t = s; full.isEmpty() && t.length() < 160; t += "i")
                if ((Integer) width.invoke(font, t) <= box && (Integer) width.invoke(font, t + ".") > box) full = t;
        // This fails when the font gives no such string, rather than testing an empty text.
        assertFalse(full.isEmpty());
        game.cls("GameCanvas").getMethod("showDialog", int.class, String.class).invoke(game.canvas(), -1, full + ".^on");
        int[] lines = (int[]) ((Object[]) game.get("GameUtil", "slotLines"))[1];
        // The first line ends after all of full, so the overflowing full stop stayed on it instead
        // of wrapping alone.
        assertEquals(full.length(), lines[2]);
        assertEquals(-1, lines[4]);
        // The text types itself out past the empty line to the page's end, with no key.
        game.waitFor("the whole page", 10000, () -> (Boolean) game.get("GameUtil", "pageRevealed"));
        game.tap(5);
        assertEquals(0, ui());
        // Op 40's scrolling panel draws its lines past an empty one.
        GameDriver.log.clear();
        game.cls("GameCanvas").getMethod("showScrollDialog", String.class).invoke(game.canvas(), "^Arrow keys walk.");
        game.waitFor("the scrolling", 5000, () -> (Integer) GameDriver.field(GameDriver.field(game.canvas(), "helpPanel"), "animIndex") == 4);
        game.waitFrames(10);
        for (String line : GameDriver.log) assertFalse(line, line.contains("Exception"));
    }

    @Test
    public void sealFightPromptWantsItsKeyAndSoftKey7SkipsToTheSnowyForest() throws Exception {
        // Where block 16 (the brother beaten) brings the hero: chapter 2, the village at (7,24).
        warp(2, 0, 7, 24, 0);
        game.press(1);
        game.waitFor("the seal fight", 5000, () -> flow("currentBlock") == 5 && flow("state") != 0);
        game.release(1);
        confirmUntil("the fire prompt", () -> (Boolean) game.get("GameCanvas", "promptActive")
                && game.get("GameCanvas", "promptKeyMask").equals(FIRE));
        assertTrue((Boolean) game.get("GameCanvas", "inMinigame"));
        int pc = flow("pc");
        // '#' is the wrong key while the fire prompt is up.
        game.hold('#', 10);
        assertEquals("a wrong key does not advance", pc, flow("pc"));
        game.hold(5, 10);
        game.waitFor("the '#' prompt", 5000, () -> game.get("GameCanvas", "promptKeyMask").equals(SHARP));
        assertTrue(flow("pc") > pc);
        // Soft key 7 skips the rest of the minigame; the asserts below check where the skip lands.
        game.tap(7);
        game.play();
        assertTrue(canvasFlags("eventFlags")[1]);
        assertEquals(3, game.get("GameCanvas", "chapter"));
        assertEquals(2, game.get("GameMap", "currentMap"));
        assertArrayEquals(new int[] {9, 14}, game.heroCell());
        assertTrue((Boolean) game.get("GameMap", "snowEnabled"));
        assertFalse((Boolean) game.get("GameCanvas", "inMinigame"));
    }

    @Test
    public void brotherFightOpensWithTheViewOnTheHero() throws Exception {
        // Op 20 with a transition starts minigame 4 (the hero against the brother): it puts the
        // hero on cell (5, 19), and the view is on him while the transition uncovers it.
        game.cls("GameCanvas").getMethod("startMinigame", int.class, boolean.class).invoke(game.canvas(), 4, true);
        game.waitFor("the minigame", 10000, () -> (Boolean) game.get("GameCanvas", "inMinigame"));
        // The view is read right after the minigame starts, while the wipe is still active, since
        // the claim is about the view as it is uncovered.
        int x = (Integer) GameDriver.field(GameDriver.field(game.canvas(), "cameraView"), "x");
        assertTrue((Boolean) game.get("GameUtil", "wipeActive"));
        assertArrayEquals(new int[] {5, 19}, game.heroCell());
        // The view's left edge is 120 left of the hero's x. For example, a posX of 200 gives a
        // view x of 80.
        assertEquals((Integer) GameDriver.field(game.get("GameCanvas", "hero"), "posX") - 120, x);
    }

    @Test
    public void brotherBossLosesHpToTheHeroAndHisDeathStartsBlock16() throws Exception {
        // The arena of map 5, one cell left of the brother's event tile (chapter 0, as from a new
        // game: the way there through maps 3-5 is other jobs').
        warp(0, 5, 12, 23, 1);
        game.press(4);
        game.waitFor("the brother's event", 5000, () -> flow("currentBlock") == 4 && flow("state") != 0);
        game.release(4);
        confirmUntil("the boss fight", () -> (Boolean) game.get("GameCanvas", "bossMode") && flow("state") == 0);
        Object boss = game.get("GameCanvas", "bossSprite");
        assertEquals(10, GameDriver.field(boss, "objectType"));
        assertEquals(480, GameDriver.field(boss, "health"));
        // During the boss fight saving is refused, though no script runs.
        assertEquals(false, game.cls("GameCanvas").getMethod("canSaveGame").invoke(null));
        // The HUD's red bar is bossSprite.health / 480 of the width. Single slashes until one hits.
        fightUntil("a slash on the boss", () -> (Integer) GameDriver.field(boss, "health") < 480);
        int lost = 480 - (Integer) GameDriver.field(boss, "health");
        // Each hit takes 20, so any number of hits leaves a multiple of 20 lost. For example, 480
        // becomes 460 after one hit.
        assertEquals("each hit takes 2/3 of a slash's 30: " + lost, 0, lost % 20);
        // Setup: one slash from the end (23 more slashes of play would change nothing here).
        GameDriver.setField(boss, "health", 20);
        fightUntil("the brother's defeat", () -> canvasFlags("eventFlags")[16]);
        playThrough();
        assertFalse((Boolean) game.get("GameCanvas", "bossMode"));
        assertEquals(2, game.get("GameCanvas", "chapter"));
        assertEquals(0, game.get("GameMap", "currentMap"));
        assertArrayEquals(new int[] {7, 24}, game.heroCell());
    }

    @Test
    public void softKey7PausesPlayAndOnlySoftKey7Resumes() throws Exception {
        int[] start = game.heroCell();
        game.tap(7);
        assertTrue(paused());
        game.hold(3, 10);
        game.tap(6);
        game.tap(5);
        assertTrue(paused());
        assertEquals(5, game.scene());
        assertArrayEquals(start, game.heroCell());
        game.tap(7);
        assertFalse(paused());
        game.hold(3, 10);
        assertFalse(Arrays.equals(start, game.heroCell()));
    }

    @Test
    public void heroAtZeroHpIsWeakenedThenTheDefeatPageLeadsToTheMainMenu() throws Exception {
        // Map 4's arrival, within reach of the caster (type 8, a 10-damage bolt every 36 turns).
        warp(0, 4, 4, 7, 1);
        Object hero = game.get("GameCanvas", "hero");
        // Setup: 10 HP, so that one bolt is fatal.
        GameDriver.setField(hero, "health", 10);
        game.waitFor("the weakened hero", 20000, () -> GameDriver.field(hero, "mode").equals(3));
        assertEquals(0, GameDriver.field(hero, "health"));
        // Weakening alone does not leave play; the defeat page, subState 10, comes later.
        assertEquals(0, subState());
        // The test also waits for the wipe to end, so that soft key 7 acts on the page as shown.
        game.waitFor("the defeat page", 20000, () -> subState() == 10 && !(Boolean) game.get("GameUtil", "wipeActive"));
        game.tap(7);
        game.waitScene("the main menu", 4);
    }

    @Test
    public void dragonAtHalfHealthEndsTheStoryOnTheEndingPage() throws Exception {
        // Where map 2's warp (event 1) brings the hero in chapter 3: the lair's entrance.
        warp(3, 6, 3, 15, 0);
        game.press(1);
        game.waitFor("the lair's event", 5000, () -> flow("currentBlock") == 6 && flow("state") != 0);
        game.release(1);
        confirmUntil("the dragon fight", () -> (Boolean) game.get("GameCanvas", "bossMode") && flow("state") == 0);
        assertEquals(4, game.get("GameCanvas", "chapter"));
        Object dragon = game.get("GameCanvas", "bossSprite");
        assertEquals(11, GameDriver.field(dragon, "objectType"));
        // Setup: one slash above half health (12 slashes of play, each after dodging its slam).
        GameDriver.setField(dragon, "health", 250);
        fightUntil("the ending page", () -> subState() == 9 && !(Boolean) game.get("GameUtil", "wipeActive"));
        int hp = (Integer) GameDriver.field(dragon, "health");
        // Above 0 means the ending came at half health, not from a kill.
        assertTrue("stopped at half health: " + hp, hp > 0 && hp <= 240);
        int top = (Integer) game.get("GameUtil", "scrollY");
        game.waitFrames(10);
        // scrollY falling means the text moves up the screen.
        assertTrue("the ending text scrolls", (Integer) game.get("GameUtil", "scrollY") < top);
        assertEquals(9, subState());
        game.tap(7);
        game.waitScene("the main menu", 4);
    }

    // ---- helpers ----

    /** From the start S (5,7) to the right onto the event tile (6,8). */
    private void stepOntoTheHubEvent() throws Exception {
        game.press(4);
        game.waitFor("the hub event", 5000, () -> flow("currentBlock") == 2 && flow("state") != 0);
        game.release(4);
    }

    /** Holds the key until the hero is on cell (x, y). */
    private void walkToCell(int key, int x, int y) throws Exception {
        game.press(key);
        game.waitFor("the hero on " + x + "," + y, 10000, () -> Arrays.equals(new int[] {x, y}, game.heroCell()));
        game.release(key);
    }

    /** Chapter as the story sets it, then the warp an event tile makes; waits for play. */
    private void warp(int chapter, int map, int x, int y, int dir) throws Exception {
        game.set("GameCanvas", "chapter", chapter);
        game.warp(map, x, y, dir);
    }

    /** Confirms boxes with fire (recording them) until done. */
    private void confirmUntil(String what, Callable<Boolean> done) throws Exception {
        // The wall clock caps the wait at 60 s. done is checked before each frame, and fire is
        // tapped only while a box is up.
        for (long end = System.currentTimeMillis() + 60000; !done.call(); game.waitFrames(1)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            if (ui() != 0) {
                boxes.add(ui());
                game.tap(5);
            }
        }
    }

    /** Confirms boxes until the script has ended and play goes on. */
    private void playThrough() throws Exception {
        confirmUntil("the script's end", () -> flow("state") == 0 && ui() == 0);
        game.play();
    }

    /**
     * Fights the boss (bossSprite) as a player does: turns the hero toward it, then a single slash
     * (presses more than 6 frames apart: no combo), confirming boxes, until done.
     */
    private void fightUntil(String what, Callable<Boolean> done) throws Exception {
        Object hero = game.get("GameCanvas", "hero");
        // The six-frame wait plus the taps keep slashes more than 6 frames apart, so none of them
        // combo.
        for (long end = System.currentTimeMillis() + 60000; !done.call(); game.waitFrames(6)) {
            Object boss = game.get("GameCanvas", "bossSprite");
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + ": hero HP " + GameDriver.field(hero, "health") + ", boss HP " + GameDriver.field(boss, "health"));
            if (ui() != 0) boxes.add(ui());
            // The quadrant the boss lies in, as GameMap.directionOf gives it: 0 up ... 3 left.
            int dx = (Integer) GameDriver.field(boss, "posX") - (Integer) GameDriver.field(hero, "posX");
            int dy = (Integer) GameDriver.field(boss, "posY") - (Integer) GameDriver.field(hero, "posY");
            // Boss to the upper right or right gives 0, up. For example, dx 10, dy -5 gives 0, and
            // dx -3, dy 0 gives 2.
            int dir = dx >= 0 ? (dy <= 0 ? 0 : 1) : (dy >= 0 ? 2 : 3);
            // The direction keys are 1 up, 4 right, 2 down and 3 left. The hero turns only when
            // not already facing the boss, and never under a box.
            if (ui() == 0 && !GameDriver.field(hero, "state").equals(dir)) game.tap(new int[] {1, 4, 2, 3}[dir]);
            game.tap(5);
        }
    }

    private int flow(String name) throws Exception {
        // Number accepts a Flow field of any integer width.
        return ((Number) game.get("Flow", name)).intValue();
    }

    /** The opcode the script ran last (pc is past it). */
    private int lastOp() throws Exception {
        // pc already points past the last op, so this needs pc of at least 1; the op's first entry
        // is its opcode.
        return ((short[][][]) game.get("Flow", "blocks"))[flow("currentBlock")][flow("pc") - 1][0];
    }

    private int ui() throws Exception {
        return (Integer) game.get("GameCanvas", "uiMode");
    }

    private int subState() throws Exception {
        return (Integer) GameDriver.field(game.canvas(), "subState");
    }

    private boolean paused() throws Exception {
        return (Boolean) GameDriver.field(game.canvas(), "paused");
    }

    private boolean[] canvasFlags(String name) throws Exception {
        return (boolean[]) GameDriver.field(game.canvas(), name);
    }
}
