package unnamed;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseMenuTest extends GameHarness {
    @Test
    public void pauseMenuResumesOpensSettingsCreditsAboutGivesUpReturnsToTheMenuAndExits() throws Exception {
        start();
        toMenu();
        newGame();
        step(1);
        int x = num("playerX");
        // A step right moves her off her spawn column, so Resume can be seen to keep her place.
        assertTrue(x != num("spawnX"));

        // Right soft key opens it and time stands still; Resume (fire on the first row) plays on
        // where Sara stands.
        pause(SOFT_RIGHT);
        int time = num("timeLeft");
        sleep(300);
        // The timer stands still while paused.
        assertEquals(time, num("timeLeft"));
        tap(FIRE);
        waitFor("the timer to run", () -> num("timeLeft") < time, 1000);
        assertEquals(x, num("playerX"));

        // Rows 1..3 open Settings, Credits and About, each closing back to the pause menu.
        String[] opens = {"runSettings", "showCredits", "showAbout"};
        for (int row = 1; row <= 3; row++) {
            // The left soft key opens the pause menu the first time; fire opens it after that.
            pause(row == 1 ? SOFT_LEFT : FIRE);
            String open = opens[row - 1];
            for (int i = 0; i < row; i++) {
                tap(DOWN);
            }
            tap(FIRE);
            waitFor(open, () -> Arrays.toString(gameThread.getStackTrace()).contains("SaraAdventure." + open + "("), 2000);
            if (row == 1) {
                // Sound off, saved on leaving Settings (no other save while playing).
                tap(FIRE);
                tap(SOFT_RIGHT);
            } else {
                // Credits is closed with the left soft key, About with fire.
                tap(row == 2 ? SOFT_LEFT : FIRE);
            }
            waitFor("the pause menu", () -> "runMenu".equals(where()), 2000);
            if (row == 1) {
                // A fresh save object loaded from the store reads what leaving Settings wrote.
                Object saved = get("saveData").getClass().getConstructor().newInstance();
                invoke(saved, "load", "GameData");
                assertEquals(false, saved.getClass().getField("soundEnabled").get(saved));
            }
            // The right soft key closes the pause menu.
            tap(SOFT_RIGHT);
            waitFor("play", () -> "runGame".equals(where()), 1000);
        }
        assertEquals(5, num("lives"));
        assertEquals(x, num("playerX"));

        // Give up (row 4): a life lost, the level starts again.
        pause(FIRE);
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        waitFor("the level again", () -> "showLevelNumber".equals(where()), 2000);
        // One life gone, still on level 1, and endReason records the give-up.
        assertEquals(Arrays.asList(4, 0, 1), Arrays.asList(num("lives"), num("levelIndex"), num("endReason")));
        waitFor("play", () -> "runGame".equals(where()), 4000);
        assertEquals(num("spawnX"), num("playerX"));

        // Main menu (row 5, up from the first row wraps to the last).
        pause(FIRE);
        // Up from row 0 wraps to row 6, Exit; one more up is row 5.
        tap(UP);
        tap(UP);
        tap(FIRE);
        waitFor("the main menu", () -> "runTitleMenu".equals(where()), 5000);

        // Exit (row 6) ends the game.
        newGame();
        pause(SOFT_RIGHT);
        // The pause menu opens on row 0, so one up wraps to Exit.
        tap(UP);
        tap(FIRE);
        waitFor("the game to end", () -> !gameThread.isAlive(), 3000);
    }

    /** New game from the main menu: the prologue, closed with fire, then level 1. */
    private void newGame() {
        pick(0);
        waitFor("the prologue", () -> Arrays.toString(gameThread.getStackTrace()).contains("SaraAdventure.showPrologue("), 2000);
        tap(FIRE);
        waitFor("level 1", () -> "runGame".equals(where()), 5000);
        assertEquals(Arrays.asList(0, 5), Arrays.asList(num("levelIndex"), num("lives")));
    }

    private void pause(int key) {
        tap(key);
        waitFor("the pause menu", () -> "runMenu".equals(where()), 1000);
    }
}
