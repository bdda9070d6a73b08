import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** jobs.md jobs 5 and 13: the in-game menu's save, back to title, and continue from the save. */
public class SaveTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from its own new game.
     */
    private GameDriver game;

    @Before
    public void startGame() throws Exception {
        game = GameDriver.start().toMainMenu().newGame();
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    /** Left soft key in play, then an in-game menu entry. */
    private void menu(int entry) throws Exception {
        game.tap(6);
        game.waitScene("the in-game menu", 20);
        game.choose("gameMenuIndex", entry);
    }

    @Test
    public void savedGameComesBackThroughContinue() throws Exception {
        // The red key chest lies below the start: one step down, then the hero walks into it.
        game.hold(2, 8);
        game.play();
        assertEquals(true, game.get("GameScreen2", "hasRedKey"));
        // Taken before the save, so that continuing must bring the hero back to this very cell.
        int[] cell = game.heroCell();
        menu(2);
        game.waitScene("the options", 6);
        game.tap(2);
        game.tap(5);
        // Expected to be 1 once the save has run.
        assertEquals(1, GameDriver.field(game.canvas(), "actionResult"));
        // The array is indexed by record id, so slot 2 is the save and slot 0 stays empty.
        byte[][] saved = game.records("mlfh");
        assertNotNull(saved[2]);
        game.tap(7);
        game.waitScene("the in-game menu", 20);
        // Back to title asks first; OK leaves without saving.
        game.choose("gameMenuIndex", 1);
        assertEquals(1, GameDriver.field(game.canvas(), "gameMenuPage"));
        game.tap(6);
        game.waitScene("the main menu", 4);
        game.choose("menuIndex", 1);
        game.waitScene("the saved map", 5);
        game.play();
        // The cell recorded before the save: continue restored the position, not the start.
        assertArrayEquals(cell, game.heroCell());
        assertEquals(true, game.get("GameScreen2", "hasRedKey"));
        assertEquals(true, ((boolean[]) game.get("GameScreen2", "keysCollected"))[0]);
        // The opened chest stays open: it is in the saved object states of map 3.
        game.hold(2, 8);
        // A uiMode of 0 means walking into the chest again opened no box.
        assertEquals(0, GameDriver.field(game.canvas(), "uiMode"));
        // A second save overwrites record 2 only.
        menu(2);
        game.waitScene("the options", 6);
        game.tap(2);
        game.tap(5);
        byte[][] again = game.records("mlfh");
        // A length of 3 means ids 1 and 2 only, so the second save added no record.
        assertEquals(3, again.length);
        assertArrayEquals(saved[1], again[1]);
    }

    @Test
    public void noSaveWhileAScriptRuns() throws Exception {
        // Walking right from the start steps on the hub's story event, whose script then runs.
        game.press(4);
        game.waitFor("the story event", 10000, () -> !game.get("Flow", "state").equals(0));
        game.release(4);
        // This is a static method, so invoke takes null; saving is refused while the story event's
        // script runs.
        assertEquals(false, game.cls("GameCanvas").getMethod("canSaveGame").invoke(null));
    }

    @Test
    public void resumeAndExitFromTheInGameMenu() throws Exception {
        menu(0);
        game.waitScene("play", 5);
        menu(5);
        game.waitScene("the exit question", 90);
        game.tap(7);
        game.waitScene("the in-game menu", 20);
        game.tap(7);
        game.waitScene("play", 5);
        // Two backs, one from the exit question and one from the menu, leave a subState of 0,
        // which is play.
        assertEquals(0, GameDriver.field(game.canvas(), "subState"));
    }
}
