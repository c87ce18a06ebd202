/*
 * Finishes levels by walking onto the exit tile and checks what follows: the next level's canvas,
 * the saved record, the end after level 7, game over, and Continue after a restart. finishLevel is
 * shared by the tests. It needs a running level with its overlay dismissed, and it returns the
 * next game canvas, or null once the menu canvas comes back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

/** Jobs 7 and 16: the level's end, the seven levels, game over and Continue. */
public class LevelEndTest extends HostTest {

    /** Walks onto the exit and takes the level's end with a key; returns the next level's canvas. */
    GameCanvas finishLevel(GameCanvas g) throws Exception {
        // Type 48 is the exit; the hero starts one row below it and walks up onto it.
        place(below(find(48)));
        walkUntil(Canvas.UP, () -> g.gameState == 5 && g.levelWon);
        paint();
        tap(Canvas.FIRE);
        // The next screen counts as ready once a different canvas shows either a level's first
        // overlay or the active menu; in the second case game() is null, which is what the caller
        // gets.
        waitFor("the next screen", () -> current() != g && current() != null
                && (game() != null ? game().showOverlay : menu().menuActive));
        return game();
    }

    static byte[] record() throws Exception {
        // Opened with create set to false, so the test fails if no store has been saved.
        RecordStore store = RecordStore.openRecordStore("rmsdat", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void theExitLoadsTheNextLevelAndSavesIt() throws Exception {
        GameCanvas g = newGame(1, false);
        GameCanvas next = finishLevel(g);
        assertNotSame(g, next);
        assertEquals(2, midlet.lastLevel);
        byte[] record = record();
        // Byte 2 holds the saved-game flag, byte 3 the hero, byte 4 the level, and bytes 5 to 12
        // the eight stats.
        assertEquals(1, record[2]);
        assertEquals(1, record[3]);
        assertEquals(2, record[4]);
        for (int i = 0; i < 8; i++) {
            assertEquals(GameCanvas.stats[i], record[5 + i]);
        }
    }

    @Test
    public void afterLevelSevenTheFinalScreenLeadsToAMenuWithoutContinue() throws Exception {
        GameCanvas g = newGame(0, false);
        for (int level = 1; level < 7; level++) {
            g = finishLevel(g);
            // Each new level opens with an overlay that FIRE dismisses before its exit can be
            // reached.
            tap(Canvas.FIRE);
            GameCanvas shown = g;
            waitFor("resumed", () -> !shown.showOverlay);
        }
        assertEquals(7, midlet.lastLevel);
        // After level 7 the exit leads back to the menu, so no game canvas is returned; the menu
        // opens at cursor 1, and the save flag is 0 both in midlet and in record byte 2.
        assertEquals(null, finishLevel(g));
        waitMenu(0, 1);
        assertEquals(0, midlet.savedGame);
        assertEquals(0, record()[2]);
    }

    @Test
    public void atNoHealthTheGameIsOverAndTheMenuOffersContinue() throws Exception {
        GameCanvas g = newGame(0, false);
        int trap = find(36);
        // With health at 1, the trap's single point of damage ends the game.
        GameCanvas.stats[1] = 1;
        place(below(trap));
        walkUntil(Canvas.UP, () -> g.gameState == 5);
        assertFalse(g.levelWon);
        paint();
        tap(Canvas.FIRE);
        waitMenu(0, 0);
        // Game over keeps level 1 for Continue and resets stats[1] to 40.
        assertEquals(1, midlet.lastLevel);
        assertEquals(40, GameCanvas.stats[1]);
    }

    @Test
    public void continueStartsTheSavedLevelWithTheSavedHeroAndStatsAfterARestart() throws Exception {
        GameCanvas g = newGame(2, false);
        finishLevel(g);
        byte[] saved = GameCanvas.stats.clone();
        command("Menu");
        command("Menu");
        waitMenu(0, 0);
        command("Exit");
        command("Exit");
        waitFor("the MIDlet ended", this::ended);
        // Reset to other values so that the later checks can pass only if Continue reads the hero,
        // level and stats back from the record store.
        midlet.hero = 0;
        midlet.lastLevel = 1;
        GameCanvas.stats = new byte[8];

        restart();
        press(Canvas.FIRE);
        waitMenu(0, 0);
        // Cursor 0 is Continue, offered because a game was saved.
        press(Canvas.FIRE);
        waitFor("the level", () -> game() != null);
        assertEquals(2, midlet.hero);
        assertEquals(2, midlet.lastLevel);
        assertArrayEquals(saved, GameCanvas.stats);
    }
}
