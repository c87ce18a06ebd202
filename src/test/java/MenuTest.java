/*
 * Drives the menu canvas through the splash, navigation, the music toggle, the instructions and
 * keys screens, and exit, checking its fields after each key or command. Without a saved game, the
 * main menu opens at cursor 1. LEFT and RIGHT skip some indexes, and the first Exit only jumps to
 * item 6, while a second Exit ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-5 and 8 of the menu canvas. */
public class MenuTest extends HostTest {

    @Test
    public void startShowsSplashUntilAKeyThenTheMenuWithoutContinue() throws Exception {
        GameCanvas2 m = start();
        assertNotNull(m.titleImage);
        // Before any key, the splash shows with the title loaded and the menu inactive.
        assertFalse(m.menuActive);
        press(Canvas.FIRE);
        waitMenu(0, 1);
        assertEquals("New game", m.strings[m.cursor]);
    }

    @Test
    public void musicTogglesThePlayerAndIsKeptOnTheNextStart() throws Exception {
        GameCanvas2 m = start();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        assertEquals(0, midlet.musicOn);
        // Item 2 toggles music: FIRE starts the MIDI player and sets musicOn to 1, and FIRE again
        // returns the player to PREFETCHED.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals(1, midlet.musicOn);
        assertEquals(Player.STARTED, m.midiPlayer.getState());
        press(Canvas.FIRE);
        assertEquals(0, midlet.musicOn);
        assertEquals(Player.PREFETCHED, m.midiPlayer.getState());
        // A third FIRE turns music on again, so it is on when the MIDlet exits.
        press(Canvas.FIRE);
        command("Exit");
        command("Exit");
        waitFor("the MIDlet ended", this::ended);
        // musicOn is cleared by hand, so only the value read back on restart can make it 1.
        midlet.musicOn = 0;
        GameCanvas2 again = restart();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        assertEquals(1, midlet.musicOn);
        assertEquals(Player.STARTED, again.midiPlayer.getState());
    }

    @Test
    public void leftAndRightCycleTheItemsAndTheCommandsChooseAndJumpToExit() throws Exception {
        GameCanvas2 m = start();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        // RIGHT goes from 1 to 2 and then to 4, and LEFT wraps from 1 to 6, so items 3 and 0 are
        // skipped here.
        press(Canvas.RIGHT);
        waitMenu(0, 2);
        press(Canvas.RIGHT);
        waitMenu(0, 4);
        press(Canvas.LEFT);
        waitMenu(0, 2);
        press(Canvas.LEFT);
        waitMenu(0, 1);
        press(Canvas.LEFT);
        waitMenu(0, 6);
        press(Canvas.RIGHT);
        waitMenu(0, 1);
        command("Exit");
        waitMenu(0, 6);
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        waitMenu(0, 4);
        // Select on item 4 opens instructions as screenState 2; FIRE returns to screenState 1.
        command("Select");
        waitFor("instructions", () -> m.screenState == 2);
        paint();
        press(Canvas.FIRE);
        waitFor("menu", () -> m.screenState == 1);
    }

    @Test
    public void keysListScrollsAndFireGoesBack() throws Exception {
        GameCanvas2 m = start();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        waitMenu(0, 5);
        press(Canvas.FIRE);
        waitFor("keys", () -> m.screenState == 3);
        paint();
        // The keys list is longer than the visible lines, so DOWN can scroll it.
        assertTrue(m.maxScroll > m.visibleLines);
        press(Canvas.DOWN);
        waitFor("scrolled", () -> m.scrollOffset > 0);
        press(Canvas.UP);
        waitFor("scrolled back", () -> m.scrollOffset == 0);
        press(Canvas.FIRE);
        waitFor("menu", () -> m.screenState == 1);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameCanvas2 m = start();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        command("Exit");
        waitMenu(0, 6);
        command("Exit");
        waitFor("the MIDlet ended", this::ended);
    }
}
