/*
 * Drives the main menu and Settings with key taps and checks the results by hashing regions of the
 * game's frame buffer, since highlights and dialog pages show only as pixels. area hashes a
 * rectangle's colours, still polls a region until it holds steady and differs from given hashes,
 * page applies that to the dialog text area, and row compares each menu row with hashes taken
 * while row 0 was highlighted. The first test walks every main-menu row and checks that Exit stops
 * the song. The second starts from an emptied file record store, changes settings, restarts to see
 * them kept, then uses Continue with an unloadable maps path to reach the error screen.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameHarness {
    @Test
    public void mainMenuRowsWrapAndLeadWhereGameLoopSaysCreditsAndAboutTurnPagesExitStopsTheSong() {
        start();
        toMenu();
        // Gives the menu time to be drawn before its rows are sampled as the baseline.
        sleep(250);
        // The rows as drawn with row 0 highlighted: a row that looks different is the highlighted one.
        int[] rows = new int[6];
        for (int i = 0; i < 6; i++) {
            rows[i] = area(0, 104 + 14 * i, 176, 14);
        }
        // The dialog text area as the menu shows it, passed to page so a menu frame is never taken
        // for a page.
        int menu = area(5, 17, 140, 84);
        tap(UP);
        // row returns 5 once rows 0 and 5 both differ from their baseline.
        waitFor("up to wrap to Exit", () -> row(rows) == 5, 1000);
        tap(DOWN);
        waitFor("down to wrap to New game", () -> row(rows) == 0, 1000);

        // Row 0, New game, leads to the prologue in PauseMenuTest.
        pick(1);
        waitFor("Continue", () -> "runLevelSelect".equals(where()), 2000);
        tap(SOFT_RIGHT);
        waitFor("the menu", () -> "runTitleMenu".equals(where()), 2000);
        // Back on the menu the highlight stays on the row just left, so each pick(1) moves one row
        // further: Continue, Settings, Credits, About, then Exit.
        pick(1);
        waitFor("Settings", () -> "runSettings".equals(where()), 2000);
        tap(SOFT_RIGHT);
        waitFor("the menu", () -> "runTitleMenu".equals(where()), 2000);

        pick(1);
        waitFor("Credits", () -> in("showCredits"), 2000);
        // 13 lines, 9 a page: two pages, down and up stop at the ends.
        int first = page(menu);
        tap(DOWN);
        // Waits for a steady page unlike both the menu and the first page.
        int second = page(menu, first);
        tap(DOWN);
        sleep(250);
        assertEquals(second, page());
        tap(UP);
        waitFor("the first page", () -> page() == first, 1000);
        tap(UP);
        sleep(250);
        assertEquals(first, page());
        tap(SOFT_RIGHT);
        waitFor("the menu", () -> "runTitleMenu".equals(where()), 2000);

        pick(1);
        waitFor("About", () -> in("showAbout"), 2000);
        // About's first page must differ from the Credits page, proving new text was drawn.
        int about = page(menu, first);
        tap(DOWN);
        page(menu, about);
        assertTrue(in("showAbout"));
        tap(FIRE);
        waitFor("the menu", () -> "runTitleMenu".equals(where()), 2000);

        Player song = (Player) get("sound.midi.player");
        assertEquals(Player.STARTED, song.getState());
        // Kept from the emulator, which closes every player of an ended MIDlet: only the game stops it.
        MIDletBridge.removeMediaPlayer(song);
        pick(1);
        // This pick(1) lands on Exit.
        waitFor("the game to end", () -> !gameThread.isAlive(), 3000);
        // The game stopped its player, leaving it PREFETCHED rather than closed; the test closes
        // it itself since the emulator no longer tracks it.
        assertEquals(Player.PREFETCHED, song.getState());
        waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 2000);
        song.close();
    }

    @Test
    public void settingsActAtOnceAndWithLevelsReachedSurviveARestartContinueStartsAReachedLevel() throws Exception {
        Path store = Paths.get(System.getProperty("user.home"), ".microemulator");
        // Files are deleted deepest first, so each directory is empty by the time it is deleted
        // and the game starts from default settings.
        if (Files.exists(store)) {
            try (Stream<Path> files = Files.walk(store)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        start("--rms", "file");
        Object saved = get("saveData");
        assertEquals(Arrays.asList(0, 15, true), Arrays.asList(get("saveData.levelsReached"), get("saveData.language"),
                get("saveData.soundEnabled")));
        assertEquals("/t.th", get("textPath"));
        waitFor("the song", () -> song() == Player.STARTED, 3000);
        // The Thai text arrays, kept to tell later which text set is loaded.
        String[] thaiTitles = (String[]) get("titles");
        String[] thaiLabels = (String[]) get("menuLabels");
        // Three levels reached, as playing them would leave it.
        saved.getClass().getField("levelsReached").setInt(saved, 3);
        toMenu();
        pick(2);
        waitFor("Settings", () -> "runSettings".equals(where()), 2000);
        // Each FIRE on the sound row toggles the song, starting from STARTED.
        for (int state : new int[] {Player.PREFETCHED, Player.STARTED, Player.PREFETCHED}) {
            tap(FIRE);
            waitFor("the song in state " + state, () -> song() == state, 1000);
        }
        tap(DOWN);
        // Each FIRE on the language row swaps the text file; titles and labels equal the Thai
        // arrays only while the path is /t.th.
        for (String path : new String[] {"/t.en", "/t.th", "/t.en"}) {
            tap(FIRE);
            waitFor("the text of " + path, () -> path.equals(get("textPath"))
                    && Arrays.equals(thaiTitles, (String[]) get("titles")) == path.equals("/t.th")
                    && Arrays.equals(thaiLabels, (String[]) get("menuLabels")) == path.equals("/t.th"), 1000);
        }
        assertEquals("Level", ((String[]) get("titles"))[0]);
        assertEquals("Sara", ((String[]) get("menuLabels"))[0]);
        tap(SOFT_RIGHT);
        waitFor("the menu", () -> "runTitleMenu".equals(where()), 2000);
        // From Settings, three rows down is Exit.
        pick(3);
        waitFor("the game to end", () -> !gameThread.isAlive(), 3000);

        start("--rms", "file");
        assertEquals(Arrays.asList(3, 0, false), Arrays.asList(get("saveData.levelsReached"), get("saveData.language"),
                get("saveData.soundEnabled")));
        assertEquals("/t.en", get("textPath"));
        assertEquals("Level", ((String[]) get("titles"))[0]);
        // With sound saved off, the song must still be only PREFETCHED after start-up has settled.
        sleep(300);
        assertEquals(Player.PREFETCHED, song());

        // Continue offers the three levels reached: left wraps to the third, right back to the first.
        set("mapsPath", "/no-maps");
        toMenu();
        // The level-title region before Continue opens, so each shown level can be told apart from
        // it.
        int title = area(120, 35, 40, 20);
        pick(1);
        int one = still(120, 35, 40, 20, title);
        tap(LEFT);
        // LEFT from level 1 wraps to level 3, which must look unlike both the menu and level 1.
        still(120, 35, 40, 20, title, one);
        tap(RIGHT);
        waitFor("level 1 shown", () -> area(120, 35, 40, 20) == one, 1000);
        tap(RIGHT);
        tap(FIRE);
        waitFor("level 2", () -> "showLevelNumber".equals(where()), 2000);
        // The second RIGHT moved to level 2, which is index 1.
        assertEquals(1, num("levelIndex"));

        // Its level cannot be loaded: the error screen, then any key ends the game.
        waitFor("the error screen", () -> "gameLoop".equals(where()) && pixel(0, 0) == 0x0000FF, 5000);
        // The expected error screen, drawn the same way on a fresh 176x208 image and compared by
        // hash.
        Image expected = Image.createImage(176, 208);
        Graphics g = expected.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        g.drawString("Unexpected error occur.", 88, 96, Graphics.TOP | Graphics.HCENTER);
        g.drawString("press any key to exit", 88, 198, Graphics.BOTTOM | Graphics.HCENTER);
        sleep(200);
        assertEquals(area(expected, 0, 0, 176, 208), area(0, 0, 176, 208));
        sleep(300);
        // After 300 ms the game still runs: the error screen waits for a key.
        assertTrue(gameThread.isAlive());
        // 53 is the key code of the 5 key.
        tap(53);
        waitFor("the game to end", () -> !gameThread.isAlive(), 3000);
    }

    private int song() {
        return (Integer) invoke(get("sound.midi.player"), "getState");
    }

    /** The highlighted main-menu row: the one drawn unlike rows, where row 0 was highlighted. */
    private int row(int[] rows) {
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            if (area(0, 104 + 14 * i, 176, 14) != rows[i]) {
                changed.add(i);
            }
        }
        // No changed rows means row 0 is highlighted; exactly rows 0 and k changed means row k
        // (Exit gives 0 and 5, so 5); anything else gives -1, a frame mid-redraw, and waitFor
        // keeps polling.
        return changed.isEmpty() ? 0 : changed.size() == 2 && changed.get(0) == 0 ? changed.get(1) : -1;
    }

    private boolean in(String method) {
        // Looks anywhere on the game thread's stack, not only the innermost game frame, and the
        // "(" keeps a name from matching a longer one.
        return Arrays.toString(gameThread.getStackTrace()).contains("SaraAdventure." + method + "(");
    }

    /** The upper text of a paged dialog once it stands still and differs from others. */
    private int page(Integer... others) {
        return still(5, 17, 140, 84, others);
    }

    /** An area of the screen once it stands still and differs from others. */
    private int still(int x, int y, int w, int h, Integer... others) {
        int[] seen = new int[1];
        waitFor("a still screen", () -> {
            int now = area(x, y, w, h);
            sleep(30);
            // Two samples 30 ms apart must match; seen keeps the last one for the caller.
            return now == (seen[0] = area(x, y, w, h)) && !Arrays.asList(others).contains(now);
        }, 2000);
        return seen[0];
    }

    private int area(int x, int y, int w, int h) {
        return area(get("buffer"), x, y, w, h);
    }

    private static int area(Object image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        invoke(image, "getRGB", rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off so only colour affects the hash.
            rgb[i] &= 0xFFFFFF;
        }
        return Arrays.hashCode(rgb);
    }
}
