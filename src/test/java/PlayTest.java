import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * jobs.md jobs 9-12, 14 and 15: walking, fighting, items and doors, puzzles, warps and hazards.
 * A place (u, v) is a cell of the iso text maps in tools/MakeResources.java: u is the text
 * column (the right key adds one), v the text line from the bottom (the up key adds one).
 */
public class PlayTest {
    private GameDriver game;
    /**
     * Read once after newGame; its fields are read anew at each use.
     */
    private Object hero;

    @Before
    public void startGame() throws Exception {
        game = GameDriver.start().toMainMenu().newGame();
        hero = game.get("GameCanvas", "hero");
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    @Test
    public void heroTurnsThenWalksStopsAtWallsAndTheCameraFollows() throws Exception {
        // Map 3, the start room: S is (2, 7). The first frame of a press turns the hero on the spot.
        assertArrayEquals(at(2, 7), game.heroCell());
        Object start = GameDriver.field(hero, "posX");
        game.press(4);
        // state holds the facing (0 up, 1 right, 2 down, 3 left), matching fight's key table.
        game.waitFor("the turn", 2000, () -> get(hero, "state") == 1);
        assertEquals(start, GameDriver.field(hero, "posX"));
        game.release(4);
        // Holding up walks one cell up; the new floor cell is the checkpoint and the view is
        // centred on the hero (240 px wide).
        int cameraX = get(camera(), "x");
        game.walk(1, 1);
        assertArrayEquals(at(2, 8), game.heroCell());
        assertArrayEquals(at(2, 8), checkpoint());
        // The camera's left edge is the hero's x minus half the 240 px screen.
        assertEquals(get(hero, "posX") - 120, get(camera(), "x"));
        // One cell up moves x by 24, so the camera moves by 24 too.
        assertEquals(cameraX + 24, get(camera(), "x"));
        // The wall at u = 0 stops a long walk left at u = 1.
        game.hold(3, 16);
        assertArrayEquals(at(1, 8), game.heroCell());
        assertArrayEquals(at(1, 8), checkpoint());
    }

    @Test
    public void swordComboAndMagicBoltHurtEnemiesAndTheDeadStayDead() throws Exception {
        // The diver (6) and the sweeper (7) each keep their own frame of sheet 28 to be drawn with.
        Object[] flash = (Object[]) game.get("GameMap", "flashImages");
        assertNotNull(flash[0]);
        assertNotNull(flash[1]);
        intro();
        game.walk(1, 2);
        game.walk(4, 2); // into the open gate G (5, 7), facing the yard
        // No magic yet: '#' keeps the sword and fire slashes.
        game.tap('#');
        game.tap(5);
        assertEquals(0, get(hero, "toggleState"));
        assertEquals(4, get(hero, "mode"));
        // Single strikes take 30 HP; the diver (5, 60 HP) and the sweeper (7, 30 HP) come to the gate.
        List<int[]> hits = fight(5, 7);
        // Type 5 dropped from 60 to 30, which is one strike of 30.
        assertTrue(contains(hits, new int[] {5, 60, 30}));
        // Quick presses end in the combo swing (anim 5), which strikes with 50.
        for (int i = 0; i < 10 && get(hero, "mode") != 5; i++) game.tap(5);
        assertEquals(5, get(hero, "mode"));
        assertEquals(50, get(hero, "attackDamage"));
        hits.addAll(fight(6));
        for (int[] h : hits) assertEquals(Math.max(0, h[1] - 30), h[2]);
        game.waitFor("the enemies to die", 5000, () -> allDead());
        // The magic chest m (16, 8) lies over the pit: the platform P carries the hero there.
        goTo(11, 7);
        ride(4);
        game.walk(4, 2);
        game.walk(1, 1);
        game.hold(4, 4);
        game.play();
        assertEquals(true, GameDriver.field(hero, "toggleEnabled"));
        game.tap('#');
        assertEquals(1, get(hero, "toggleState"));
        // A bolt needs an enemy: the caster (8, 60 HP) of map 4 stands three cells below (3, 4).
        // Setup: the hub's exit (tile 2 behind the key door) is job 14; warp as that tile does.
        warp(4, 3, 4, 2);
        Object caster = game.object(8);
        game.waitFrames(24); // the magic recharge after '#'
        game.tap(5);
        game.waitFor("the bolt", 5000, () -> get(caster, "health") < 60);
        // Health went from 60 to 10, so the bolt took 50.
        assertEquals(10, get(caster, "health"));
        fight(8);
        // Back to the hub through map 4's exit tile 1 (1, 4): the three enemies stay dead.
        goTo(2, 4);
        game.hold(3, 8);
        game.play();
        assertEquals(3, game.get("GameMap", "currentMap"));
        // The hub has three enemies, and all are still in their death state after coming back.
        assertEquals(3, enemies().size());
        assertTrue(allDead());
    }

    @Test
    public void potionHealsChestGivesTheKeyAndTheKeyDoorNeedsAndUsesItUp() throws Exception {
        toTheYard();
        // The red key door D (9, 3) at the foot of the yard: without the key it only says so.
        Object door = game.object(28);
        goTo(9, 4);
        game.hold(2, 4);
        assertEquals("\u9700\u8981\u7ea2\u94a5\u5319", message()); // "red key needed"
        game.play();
        assertEquals(0, get(door, "mode"));
        // Hurt by a fall into the pit (12, 4), the hero walks into the potion p (10, 5): full HP,
        // and the potion is gone.
        game.walk(4, 2);
        game.hold(4, 4);
        game.play();
        // The pit fall cost HP, so the potion has something to heal.
        assertTrue(get(hero, "health") < 100);
        Object potion = game.object(38);
        game.walk(1, 1);
        game.hold(3, 4);
        game.waitFor("the heal", 5000, () -> get(hero, "health") == 100);
        // Mode 31 is the removed state, as allDead uses for enemies.
        assertEquals(31, get(potion, "mode"));
        // The chest k (2, 5) in the start room gives the red key (key 0) and says so.
        goTo(11, 7);
        goTo(3, 5);
        game.hold(3, 4);
        assertEquals("\u83b7\u5f97\u7ea2\u94a5\u5319", message()); // "got the red key"
        game.play();
        assertEquals(true, game.get("GameScreen2", "hasRedKey"));
        assertTrue(((boolean[]) game.get("GameScreen2", "keysCollected"))[0]);
        // Now the door uses the key up and opens: the hero walks through into the corridor.
        goTo(3, 7);
        goTo(9, 4);
        game.hold(2, 4);
        assertEquals("\u4f7f\u7528\u7ea2\u94a5\u5319", message()); // "used the red key"
        game.play();
        assertEquals(false, game.get("GameScreen2", "hasRedKey"));
        game.waitFor("the door to open", 5000, () -> get(door, "mode") == 1);
        game.walk(2, 2);
        assertArrayEquals(at(9, 2), game.heroCell());
    }

    @Test
    public void pitFallCostsFiveAndRespawnsRollerHurtsAndPlatformCarries() throws Exception {
        // Down from S at the start reaches the chest k below it.
        game.hold(2, 8); // the red key from the chest k below S, for the door to the roller
        game.play();
        toTheYard();
        // A step from (11, 4) into the pit (12, 4), away from the platform: the hero falls, loses
        // 5 HP and comes back on the last floor cell it crossed.
        goTo(9, 4);
        game.walk(4, 2);
        int hp = get(hero, "health");
        game.press(4);
        game.waitFor("the fall", 5000, () -> get(hero, "mode") == 8);
        game.release(4);
        game.play();
        // A fall costs exactly 5 HP, and the respawn is the checkpoint (11, 4).
        assertEquals(hp - 5, get(hero, "health"));
        assertArrayEquals(at(11, 4), game.heroCell());
        assertArrayEquals(at(11, 4), checkpoint());
        // The platform P carries the hero over the pit (12..14, 7), and back.
        goTo(11, 7);
        ride(4);
        game.walk(4, 2);
        ride(3);
        game.walk(3, 2);
        // The roller r patrols line 1 of the corridor behind the key door D (9, 3): it hurts the
        // hero standing in its way by 1.
        goTo(9, 4);
        game.hold(2, 4);
        game.play();
        game.walk(2, 3);
        int before = get(hero, "health");
        game.waitFor("the roller", 30000, () -> get(hero, "health") < before);
        assertEquals(before - 1, get(hero, "health"));
    }

    @Test
    public void boxesPushedIntoThePitFillItAndTheSlidingBlockSlidesOnAlone() throws Exception {
        // Setup: map 4, the puzzle hall, lies behind the hub's key door; arrive at S (2, 4) as the
        // hub's exit tile 2 does.
        warp(4, 2, 4, 1);
        // Box x (8, 4): held against, it moves one cell with the hero; the second push drops it
        // into the pit column at (10, 4), where it becomes floor the hero walks over.
        Object box = game.object(18);
        game.walk(4, 5);
        push(4, box);
        // After one push the box is one cell right and the hero stands where the box was.
        assertArrayEquals(at(9, 4), new int[] {get(box, "gridX"), get(box, "gridY")});
        assertArrayEquals(at(8, 4), game.heroCell());
        push(4, box);
        game.waitFor("the box in the pit", 5000, () -> get(box, "mode") == 1);
        assertArrayEquals(at(10, 4), new int[] {get(box, "gridX"), get(box, "gridY")});
        game.walk(4, 2);
        assertArrayEquals(at(11, 4), game.heroCell());
        // Walking over the filled pit costs nothing, so health stays 100.
        assertEquals(100, get(hero, "health"));
        // The sliding block s (7, 1), pushed once from (6, 1), slides on alone into the pit at (10, 1).
        Object block = game.object(24);
        goTo(6, 4);
        goTo(6, 1);
        push(4, block);
        game.waitFor("the block in the pit", 5000, () -> get(block, "mode") == 1);
        assertArrayEquals(at(10, 1), new int[] {get(block, "gridX"), get(block, "gridY")});
        assertArrayEquals(at(7, 1), game.heroCell());
    }

    @Test
    public void switchesOpenTheGroupGateOnlyTogetherAndTheResetPlatePutsTheRoomBack() throws Exception {
        // Setup: room A of map 4 lies behind the box puzzle; arrive at f (19, 4) as map 5's exit
        // tile 1 does. Switch [ (17, 6) wants box X (16, 6), switch ] (17, 2) the hero; both
        // are of group 2 with the lock bit, and gate H (20, 4) opens when both are down.
        warp(4, 19, 4, 3);
        // All four are looked up by place; objectAt fails the test at once if nothing stands
        // there.
        Object box = objectAt(16, 6), plate = objectAt(17, 2), gate = objectAt(20, 4), reset = objectAt(14, 4);
        // This keeps the game's own array, so the waits below read live values.
        boolean[] triggers = (boolean[]) GameDriver.field(game.canvas(), "triggers");
        // Next to ] the switch stays up; on it, it goes down; off it, it comes up again.
        goTo(18, 2);
        assertEquals(0, get(plate, "mode"));
        game.walk(3, 1);
        game.waitFor("switch ] down", 5000, () -> triggers[2]);
        game.walk(3, 1);
        game.waitFor("switch ] up", 5000, () -> !triggers[2]);
        // Box X pushed onto [ holds it down; the reset plate R (14, 4) puts X back and clears it.
        goTo(15, 6);
        push(4, box);
        game.waitFor("switch [ down", 5000, () -> triggers[1]);
        goTo(14, 4);
        // The reset is complete when X is back on (16, 6); switch [ must then be up.
        game.waitFor("the reset", 5000, () -> get(box, "gridX") == at(16, 6)[0] && get(box, "gridY") == at(16, 6)[1]);
        assertFalse(triggers[1]);
        assertEquals(0, get(gate, "mode"));
        // Both at once open the gate, and the reset plate goes dead.
        goTo(15, 6);
        push(4, box);
        goTo(16, 2);
        game.walk(4, 1);
        game.waitFor("gate H", 5000, () -> get(gate, "mode") == 1);
        assertTrue(((boolean[]) GameDriver.field(game.canvas(), "flags"))[2]);
        assertEquals(7, get(reset, "mode"));
        game.walk(1, 2);
        game.walk(4, 3);
        assertArrayEquals(at(20, 4), game.heroCell());
    }

    @Test
    public void orderedAndOneStrokePlatesUnlockOnlyWhenWalkedRight() throws Exception {
        // Setup: map 5 lies past map 4's gate H; arrive at S (2, 6) as map 4's exit tile 2 does.
        warp(5, 2, 6, 1);
        boolean[] flags = (boolean[]) GameDriver.field(game.canvas(), "flags");
        Object orderedGate = game.object(30), strokeGate = game.object(27);
        // Ordered plates 34, 35, 36 of group 20: line 2 is x y z, line 3 z y x (from u = 3).
        // Walked backward from (3, 3), all six are pressed out of order: gate g stays shut.
        goTo(2, 3);
        assertEquals(0, game.get("GameMap", "orderedPresses")); // next to a plate is not on it
        game.walk(4, 3);
        game.walk(2, 1);
        game.walk(3, 2);
        // Six plates, one press each, are counted even when out of order.
        assertEquals(6, game.get("GameMap", "orderedPresses"));
        assertFalse(flags[20]);
        // Plain floor resets them; walked in order from (3, 2), gate g (7, 4) opens.
        game.walk(3, 1);
        game.walk(4, 3);
        game.walk(1, 1);
        game.walk(3, 2);
        assertTrue(flags[20]);
        game.waitFor("gate g", 5000, () -> get(orderedGate, "mode") == 1);
        // One-stroke plates w (9..11, 2..3) of group 23: stepping back on a plate resets them.
        goTo(3, 4);
        goTo(8, 4);
        goTo(8, 2);
        assertEquals(0, game.get("GameMap", "strokePresses"));
        game.walk(4, 2);
        assertEquals(2, game.get("GameMap", "strokePresses"));
        game.walk(3, 1);
        // Back onto (9, 2), which is already pressed, so the count returns to 0.
        assertEquals(0, game.get("GameMap", "strokePresses"));
        // From the floor, every plate once: gate G (14, 4) opens.
        game.walk(3, 1);
        game.walk(4, 3);
        game.walk(1, 1);
        game.walk(3, 2);
        game.waitFor("gate G", 5000, () -> get(strokeGate, "mode") == 1);
        assertTrue(flags[23]);
    }

    @Test
    public void warpTilesLeadToTheOtherMapAndBackKeepingEachMapsObjects() throws Exception {
        // The red key chest k below S opens on the hub (map 3).
        Object hubChest = game.object(39);
        game.hold(2, 8);
        game.play();
        assertEquals(1, get(hubChest, "mode"));
        // Setup: the hub's exit tile 2 lies behind its key door; warp to map 4 as that tile does.
        warp(4, 2, 4, 1);
        // Map 4: open the blue key chest K (2, 7), then walk onto exit tile 1 (1, 4).
        Object hallChest = game.object(39);
        game.walk(1, 2);
        game.hold(1, 4);
        game.play();
        assertEquals(1, get(hallChest, "mode"));
        game.walk(2, 2);
        game.hold(3, 8);
        game.play();
        // The hub again, at e (15, 2) facing left, its chest still open.
        assertEquals(3, game.get("GameMap", "currentMap"));
        assertArrayEquals(at(15, 2), game.heroCell());
        assertEquals(3, get(hero, "state"));
        assertEquals(1, get(game.object(39), "mode"));
        // Exit tile 2 (16, 2) leads back to S of map 4, facing right; chest K is still open.
        game.hold(4, 8);
        game.play();
        assertEquals(4, game.get("GameMap", "currentMap"));
        assertArrayEquals(at(2, 4), game.heroCell());
        assertEquals(1, get(hero, "state"));
        assertEquals(1, get(game.object(39), "mode"));
    }

    // ---- helpers ----

    private static int get(Object obj, String field) throws Exception {
        // This is only for int fields; the cast fails on anything else.
        return (Integer) GameDriver.field(obj, field);
    }

    private Object camera() throws Exception {
        return GameDriver.field(game.canvas(), "cameraView");
    }

    private int[] checkpoint() throws Exception {
        return new int[] {(Integer) game.get("GameScreen2", "checkpointX"), (Integer) game.get("GameScreen2", "checkpointY")};
    }

    private static int rows(int map) {
        return map == 3 ? 12 : 9; // text lines of the iso maps 3, 4 and 5
    }

    /** The grid cell {x, y} of place (u, v) on the map (MakeResources.Area.cell). */
    private static int[] cell(int map, int u, int v) {
        // For map 3 (12 lines), place (2, 7) gives y = 12 + 2 - 7 = 7 and x = (2 + 0 + 9 - 1) / 2
        // = 5, so S is cell (5, 7). The numerator is always even, since y has the parity of rows +
        // u + v.
        int y = rows(map) + u - v;
        return new int[] {(2 + (rows(map) & 1) + u + v - (y & 1)) / 2, y};
    }

    private int[] at(int u, int v) throws Exception {
        // This uses the current map, so after a warp it is valid only once the new map is current.
        return cell((Integer) game.get("GameMap", "currentMap"), u, v);
    }

    /** The hero's place (u, v) on the current map. */
    private int[] place() throws Exception {
        int rows = rows((Integer) game.get("GameMap", "currentMap"));
        int[] c = game.heroCell();
        // This inverts cell: sum is u + v and diff is u - v. Cell (5, 7) on map 3 gives sum 9 and
        // diff -5, so place (2, 7).
        int sum = 2 * c[0] + (c[1] & 1) - 2 - (rows & 1), diff = c[1] - rows;
        return new int[] {(sum + diff) / 2, (sum - diff) / 2};
    }

    /** Walks right or left to column u, then up or down to line v. */
    private void goTo(int u, int v) throws Exception {
        int[] p = place();
        // The path is an L, columns first and then lines, so a wall on the first leg makes walk
        // fail.
        if (u != p[0]) game.walk(u > p[0] ? 4 : 3, Math.abs(u - p[0]));
        if (v != p[1]) game.walk(v > p[1] ? 1 : 2, Math.abs(v - p[1]));
        assertArrayEquals(at(u, v), game.heroCell());
    }

    /**
     * The hub's intro (event tile 1 right of S) entered from above, then its dialogs: it opens
     * gate G. Entered from the left, its scripted walk never ends (see the report).
     */
    private void intro() throws Exception {
        goTo(2, 8);
        game.walk(4, 1);
        game.hold(2, 3);
        game.play();
        assertTrue(((boolean[]) GameDriver.field(game.canvas(), "flags"))[1]);
    }

    /** From a new game: the intro, then to the gate G (5, 7), where the yard's three enemies are fought. */
    private void toTheYard() throws Exception {
        intro();
        game.walk(1, 2);
        game.walk(4, 2);
        fight(5, 6, 7);
        game.waitFor("the enemies to die", 5000, () -> allDead());
    }

    /** The text of the message panel on screen (GameCanvas.showHelp). */
    private String message() throws Exception {
        // This fails unless the message panel (uiMode 2) is up.
        assertEquals(2, GameDriver.field(game.canvas(), "uiMode"));
        return game.get("GameUtil", "lineBufferB").toString();
    }

    /** Warps as an event tile does (GameDriver.warp), to place (u, v) of the map. */
    private void warp(int map, int u, int v, int facing) throws Exception {
        int[] c = cell(map, u, v);
        game.warp(map, c[0], c[1], facing);
    }

    /** The current map's objects of these types (objectType), or all of them. */
    private List<Object> objects(int... types) throws Exception {
        List<Object> found = new ArrayList<>();
        Object[] all = (Object[]) game.get("GameMap", "objects");
        for (int i = 0; i < (Integer) game.get("GameMap", "objectCount"); i++) {
            boolean match = types.length == 0;
            // Every type is checked with no early stop; with no types given, every non-null object
            // matches.
            for (int type : types) match |= all[i] != null && get(all[i], "objectType") == type;
            if (match && all[i] != null) found.add(all[i]);
        }
        return found;
    }

    /** The first object of the current map standing on place (u, v). */
    private Object objectAt(int u, int v) throws Exception {
        for (Object o : objects())
            if (get(o, "gridX") == at(u, v)[0] && get(o, "gridY") == at(u, v)[1]) return o;
        throw new AssertionError("nothing at " + u + ", " + v);
    }

    private List<Object> enemies() throws Exception {
        return objects(5, 6, 7, 8, 9);
    }

    /** Every enemy of the map has played its death and is removed (anim 31). */
    private boolean allDead() throws Exception {
        for (Object enemy : enemies()) if (get(enemy, "mode") != 31) return false;
        return true;
    }

    private static boolean contains(List<int[]> list, int[] item) {
        for (int[] x : list) if (Arrays.equals(x, item)) return true;
        return false;
    }

    /**
     * Fights the enemies of these types until they are dead: faces the nearest and strikes once
     * when it is close, walks toward it when it is idle or far. Returns each HP drop seen: {type,
     * HP before, HP after}.
     */
    private List<int[]> fight(int... types) throws Exception {
        List<Object> foes = objects(types);
        int[] hp = new int[foes.size()];
        for (int i = 0; i < hp.length; i++) hp[i] = get(foes.get(i), "health");
        List<int[]> hits = new ArrayList<>();
        for (int turn = 0; turn < 800; turn++) {
            for (int i = 0; i < hp.length; i++)
                if (get(foes.get(i), "health") != hp[i])
                    hits.add(new int[] {get(foes.get(i), "objectType"), hp[i], hp[i] = get(foes.get(i), "health")});
            Object near = null;
            int best = Integer.MAX_VALUE, dx = 0, dy = 0;
            for (int i = 0; i < hp.length; i++) {
                int x = get(foes.get(i), "posX") - get(hero, "posX"), y = get(foes.get(i), "posY") - get(hero, "posY");
                // Distance weighs y twice, so a one-cell step of (24, 12) gives 48; 60 is about
                // one cell and 150 about three.
                if (hp[i] > 0 && Math.abs(x) + 2 * Math.abs(y) < best) {
                    best = Math.abs(x) + 2 * Math.abs(y);
                    near = foes.get(i);
                    dx = x;
                    dy = y;
                }
            }
            // No foe is left alive by the last HP seen.
            if (near == null) return hits;
            // Right adds (24, 12) px a cell, up (24, -12).
            int u = dx + 2 * dy, v = dx - 2 * dy, dir = Math.abs(u) >= Math.abs(v) ? (u > 0 ? 1 : 3) : (v > 0 ? 0 : 2);
            // This maps dir 0 up, 1 right, 2 down and 3 left to keys 1, 4, 2 and 3.
            int key = new int[] {1, 4, 2, 3}[dir];
            if (get(hero, "mode") == 0 && best < 60) {
                // The hero turns first only if not already facing the foe, then strikes.
                if (get(hero, "state") != dir) game.tap(key);
                game.tap(5);
            } else if (get(hero, "mode") == 0 && (best > 150 || get(near, "mode") == 0)) {
                // The hero walks two updates toward a foe that is far away or idle; otherwise the
                // loop waits a frame.
                game.hold(key, 2);
            } else {
                game.waitFrames(1);
            }
        }
        // The fight gives up after 800 turns in all.
        throw new AssertionError("enemies left after " + hits.size() + " hits");
    }

    /**
     * Steps from (11, 7) (key 4) or (15, 7) (key 3) onto the platform P resting at that end and,
     * without a key held, rides it to the pit's middle (13, 7). P, on (13, 7) or (14, 7), carries
     * from its own cell and the one left of it.
     */
    private void ride(int key) throws Exception {
        Object platform = game.object(37);
        // For key 4 from (11, 7), P waits at (13, 7) carrying (12, 7), where the step lands, then
        // rides to (14, 7), leaving the hero on (13, 7). Key 3 mirrors this from (15, 7).
        int[] from = at(key == 4 ? 13 : 14, 7), to = at(key == 4 ? 14 : 13, 7);
        game.waitFor("the platform", 10000, () -> get(platform, "gridX") == from[0] && get(platform, "gridY") == from[1]
                && get(platform, "moveTimer") > 6);
        game.walk(key, 1);
        game.waitFor("the ride", 10000, () -> get(platform, "gridX") == to[0] && get(platform, "gridY") == to[1]
                && get(platform, "moveTimer") > 9);
        assertArrayEquals(at(13, 7), game.heroCell());
    }

    /** Holds the key against the box until it has been pushed one cell. */
    private void push(int key, Object box) throws Exception {
        game.press(key);
        // Mode 5 is the box moving; waiting for it to start and then stop keeps the push to one
        // cell.
        game.waitFor("the push", 5000, () -> get(box, "mode") == 5);
        game.waitFor("the box", 5000, () -> get(box, "mode") != 5);
        game.release(key);
        game.waitFrames(1);
    }
}
