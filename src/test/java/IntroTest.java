import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** jobs.md job 1: the boot intro's "turn music on?" prompt, answered with the soft keys. */
public class IntroTest {
    private GameDriver game;

    @After
    public void stopGame() throws Exception {
        // game stays null when start() threw, so there is nothing to stop.
        if (game != null) game.stop();
    }

    @Test
    public void leftSoftKeyTurnsMusicOnAndGoesOnToLoading() throws Exception {
        answerPrompt(6, true);
    }

    @Test
    public void rightSoftKeyLeavesMusicOffAndGoesOnToLoading() throws Exception {
        answerPrompt(7, false);
    }

    private void answerPrompt(int softKey, boolean musicOn) throws Exception {
        game = GameDriver.start();
        Object screen = game.get("GMIDlet", "gameScreen");
        // The prompt shows once the logo (state 2) has run 20 frames.
        game.waitFor("the music prompt", 5000, () -> GameDriver.field(screen, "state").equals(2)
                && (Integer) GameDriver.field(screen, "stateFrame") >= 20);
        game.tap(softKey);
        // Both flags are already set when tap returns, one frame after the release.
        assertEquals(musicOn, game.get("GameScreen", "soundOn"));
        assertEquals(musicOn, game.get("GameUtil", "musicOn"));
        // The sprite animation (state 4), then "loading, please wait" (state 7) starts GameCanvas.
        game.waitFor("the intro animation", 2000, () -> GameDriver.field(screen, "state").equals(4));
        // startGame: new GameCanvas() takes the display and the intro screen is dropped; the
        // canvas goes from its black frame (scene 1) to the loading percentage (scene 30).
        game.waitFor("the game canvas", 15000, () -> game.get("GMIDlet", "gameScreen") == null
                && game.current() != null && game.current() == game.get("GameUtil", "canvas"));
        // The canvas is fetched once, so the wait below follows this very object.
        Object canvas = game.current();
        game.waitFor("the loading screen", 5000, () -> GameDriver.field(canvas, "screenState").equals(30));
        // Loading keeps the answer: musicOn is unchanged once scene 30 is up.
        assertEquals(musicOn, game.get("GameUtil", "musicOn"));
    }
}
