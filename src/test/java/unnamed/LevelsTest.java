package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelsTest extends GameHarness {
    /** Each level's solution, one line a level, as keys: U, D, L, R a step, F closes a dialog. */
    static List<String> solutions() throws Exception {
        List<String> lines = new ArrayList<>();
        // Read from the test classpath, one line per level in order.
        BufferedReader in = new BufferedReader(new InputStreamReader(LevelsTest.class.getResourceAsStream("/solutions.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            lines.add(line);
        }
        return lines;
    }

    /** From the main menu: New game, the prologue closed, level 1 begun. */
    void newGame() {
        toMenu();
        // No moves: the row the menu starts on, New game.
        pick(0);
        // The prologue is a paged dialog; fire closes it.
        waitIn("drawPagedDialog");
        tap(FIRE);
        waitFor("level 1", () -> "runGame".equals(where()), 5000);
    }

    @Test
    public void newGamePlaysLevelOneToItsClear() throws Exception {
        start();
        newGame();
        assertEquals(5, num("lives"));
        String solution = solutions().get(0);
        // The first F splits the walk to the level's dialog from the rest; the next F follows the
        // treasure.
        int trigger = solution.indexOf('F');
        play(solution.substring(0, trigger));
        // The level's own dialog is shown and closed.
        waitFor("the level's dialog", () -> num("dialogIndex") == 0, 2000);
        play("F");
        int treasure = solution.indexOf('F', trigger + 1);
        play(solution.substring(trigger + 1, treasure));
        // The treasure's message shows as -3, the level's dialog above as 0.
        waitFor("the treasure's message", () -> num("dialogIndex") == -3, 2000);
        play(solution.substring(treasure));
        waitFor("the clear screen", () -> "showLevelCleared".equals(where()), 3000);
        // levelIndex counts from 0, so 1 is level 2.
        waitFor("level 2", () -> num("levelIndex") == 1 && "runGame".equals(where()), 8000);
        // The clear saved the levels reached: SaveData's record, after ten names and values.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("GameData", false).getRecord(1)));
        // The record must keep this layout: ten UTF names each followed by an int, then the levels
        // reached.
        for (int i = 0; i < 10; i++) {
            saved.readUTF();
            saved.readInt();
        }
        assertEquals(1, saved.readInt());
    }

    @Test
    public void hitsAndTimeOutsCostLivesUntilTheGameIsOver() {
        start();
        toMenu();
        set("saveData.levelsReached", 8);
        pick(1);
        waitIn("runLevelSelect");
        // Seven steps right from level 1 reach level 8, index 7.
        for (int i = 0; i < 7; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        waitFor("level 8", () -> num("levelIndex") == 7 && "runGame".equals(where()), 8000);
        // Sara in a chaser's pen: it turns to her and hits, and the level starts again.
        set("playerY", 64);
        set("playerX", 48);
        waitFor("the hit", () -> num("mode") == 8, 3000);
        // playerX 16 is column 1, where the level puts her back.
        waitFor("the level again", () -> num("lives") == 4 && "runGame".equals(where()) && num("playerX") == 16, 8000);
        assertEquals(7, num("levelIndex"));
        // The timer running out hits her too.
        set("timeLeft", 1);
        // A timer above 900 shows it was reset with the restarted level.
        waitFor("the time-out", () -> num("lives") == 3 && "runGame".equals(where()) && num("timeLeft") > 900, 8000);
        // After the last life the game is over.
        set("lives", 1);
        set("timeLeft", 1);
        waitFor("the game-over line", () -> "showDefeat".equals(where()), 8000);
        waitIn("runTitleMenu");
    }

    @Test
    public void allTenLevelsLeadToTheEnding() throws Exception {
        start();
        newGame();
        List<String> solutions = solutions();
        for (int level = 0; level < 10; level++) {
            final int index = level;
            waitFor("level " + (level + 1), () -> num("levelIndex") == index && "runGame".equals(where()), 8000);
            play(solutions.get(level));
            // Every solution must clear its level without losing a life.
            assertEquals("level " + (level + 1) + " without a life lost", 5, num("lives"));
        }
        waitIn("showEnding");
        tap(FIRE);
        waitIn("runTitleMenu");
    }
}
