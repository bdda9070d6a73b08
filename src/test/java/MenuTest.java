/*
 * Checks loading, the title and each main-menu entry by driving a real game start through
 * GameDriver and reading the game's fields by reflection. Each test gets its own start, and @After
 * stops it so the next test begins with new game statics. Scenes are screenState values read
 * through GameDriver.scene(): 30 loading, 2 title, 4 main menu, 5 opening page, 6 options, 8 help,
 * 9 about, 90 exit question and 95 more-games. Most tests reach the menu with toMainMenu(), which
 * answers the music prompt with no.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** jobs.md jobs 2-8 and 22: loading, the title, and the main menu's entries. */
public class MenuTest {
    private GameDriver game;

    @Before
    public void startGame() throws Exception {
        // GameDriver supports one start at a time, so each test makes its own and never shares it.
        game = GameDriver.start();
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    @Test
    public void loadingReachesTheTitleWhoseCoverAnyKeyLeaves() throws Exception {
        Object screen = game.get("GMIDlet", "gameScreen");
        game.waitFor("the music prompt", 5000, () -> GameDriver.field(screen, "state").equals(2)
                && (Integer) GameDriver.field(screen, "stateFrame") >= 20);
        // The right soft key answers no, so music stays off; it is the same answer toMainMenu()
        // gives.
        game.tap(7);
        game.waitScene("the loading screen", 30);
        // Job 2: the counter climbs to 100 and the RMS store is created, still with no save.
        game.waitScene("the title", 2);
        assertEquals(100, GameDriver.field(game.canvas(), "loadProgress"));
        assertNotNull(game.records("mlfh"));
        assertEquals(false, GameDriver.field(game.canvas(), "hasSave"));
        // Job 3: keys are ignored while the dragon's cut-scene runs, then the cover waits for one.
        game.tap(5);
        assertEquals(2, game.scene());
        game.waitFor("the cover", 20000, () -> GameDriver.field(game.canvas(), "titlePhase").equals(2));
        assertNotNull(game.get("GameUtil", "coverImage"));
        // Left rather than fire, to show that a key other than fire also leaves the cover.
        game.tap(3);
        game.waitScene("the main menu", 4);
    }

    @Test
    public void newGameShowsTheOpeningPageThatScrollsAndLeavesByItself() throws Exception {
        game.toMainMenu().choose("menuIndex", 0);
        game.waitScene("the opening page", 5);
        assertEquals(8, GameDriver.field(game.canvas(), "subState"));
        // scrollY falls as the text moves up, so after ten frames it is below its first value.
        int top = (Integer) game.get("GameUtil", "scrollY");
        game.waitFrames(10);
        assertTrue((Integer) game.get("GameUtil", "scrollY") < top);
        assertEquals(8, GameDriver.field(game.canvas(), "subState"));
        // With no key pressed the text scrolls away, then restartGame starts play.
        game.waitFor("play", 60000, () -> GameDriver.field(game.canvas(), "subState").equals(0));
        assertEquals(100, GameDriver.field(game.get("GameCanvas", "hero"), "health"));
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        game.toMainMenu().choose("menuIndex", 1);
        game.waitFor("the opening page", 5000, () -> game.scene() == 5
                && GameDriver.field(game.canvas(), "subState").equals(8));
    }

    @Test
    public void optionsFromTheMainMenuToggleMusic() throws Exception {
        game.toMainMenu().choose("menuIndex", 2);
        game.waitScene("the options", 6);
        // False because toMainMenu() declined music at the prompt; the left soft key then turns it
        // on.
        assertEquals(false, game.get("GameUtil", "musicOn"));
        game.tap(6);
        assertEquals(true, game.get("GameUtil", "musicOn"));
        // From the main menu the cursor stays on the music row.
        game.tap(2);
        assertEquals(0, GameDriver.field(game.canvas(), "menuCursor"));
        game.tap(7);
        game.waitScene("the main menu", 4);
    }

    @Test
    public void helpAndAboutPagesShowTheirTextsAndGoBack() throws Exception {
        game.toMainMenu().choose("menuIndex", 3);
        game.waitScene("the help page", 8);
        int[] lines = (int[]) game.get("GameUtil", "slotLineCount");
        assertTrue(lines[0] > 0);
        game.tap(7);
        game.waitScene("the main menu", 4);
        game.choose("menuIndex", 4);
        game.waitScene("the about page", 9);
        // The studio, the phone label and number, the mail label and address: one line each.
        assertEquals(5, ((int[]) game.get("GameUtil", "slotLineCount"))[0]);
        game.tap(7);
        game.waitScene("the main menu", 4);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenThePortal() throws Exception {
        game.toMainMenu().choose("menuIndex", 5);
        String url = GameDriver.field(game.canvas(), "gameUrl").toString();
        // GameDriver.messages receives the text the host is asked to show; a message ending in the
        // canvas's gameUrl marks the request.
        game.waitFor("the platform request", 5000, () -> GameDriver.messages.stream().anyMatch(m -> m.endsWith(url)));
        game.waitFrames(3);
        // After three frames the game is still on the main menu.
        assertEquals(4, game.scene());
    }

    @Test
    public void exitAsksFirstThenShowsMoreGamesAndQuits() throws Exception {
        game.toMainMenu().choose("menuIndex", 6);
        game.waitScene("the exit question", 90);
        game.tap(7);
        game.waitScene("the main menu", 4);
        game.choose("menuIndex", 6);
        game.waitScene("the exit question", 90);
        // The left soft key, held through two game updates, confirms the exit.
        game.hold(6, 2);
        game.waitScene("the more-games page", 95);
        assertNotNull(game.get("GameUtil", "moreGameImage"));
        game.press(6);
        // GMIDlet.instance becoming null marks the quit.
        game.waitFor("the MIDlet to quit", 10000, () -> game.get("GMIDlet", "instance") == null);
    }
}
