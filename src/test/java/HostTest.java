import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet headless in MicroEmulator, as the host starts it, and drives it only
 * through what the host calls: key events and commands on the current displayable.
 */
public abstract class HostTest {
    midlet app;

    /** Starts the host with a fresh record store and waits for the splash screen. */
    GameCanvas2 start() throws Exception {
        // The system class loader is used so the static fields this test reads belong to the
        // MIDlet's own classes.
        Headless.main(new String[] {"--usesystemclassloader", "midlet"});
        this.app = (midlet) MIDletBridge.getCurrentMIDlet();
        // State 1 is set once the menu thread has tried to load the splash image.
        waitFor("splash", () -> menu() != null && menu().screenState == 1);
        return menu();
    }

    /** Starts the MIDlet again in the same host, which keeps its record store. */
    GameCanvas2 restart() throws Exception {
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        this.app = (midlet) MIDletBridge.getCurrentMIDlet();
        waitFor("splash", () -> menu() != null && menu().screenState == 1);
        return menu();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.app).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    GameCanvas2 menu() {
        Displayable d = current();
        return d instanceof GameCanvas2 ? (GameCanvas2) d : null;
    }

    GameCanvas game() {
        Displayable d = current();
        return d instanceof GameCanvas ? (GameCanvas) d : null;
    }

    /** Presses and releases the key of a game action on the menu canvas, once it has taken it. */
    void press(int action) throws Exception {
        GameCanvas2 m = menu();
        int key = m.getKeyCode(action);
        display().keyPressed(key);
        display().keyReleased(key);
        // Waits until the menu loop has cleared keyPending, so the next press is not lost and
        // presses keep their order.
        Thread.sleep(120);
        waitFor("key taken", () -> !m.keyPending);
    }

    /** Has the host paint the current displayable, as it does on the phone's screen. */
    Image paint() {
        // Paints off screen; the result matters only in that painting runs without failing.
        Image screen = Image.createImage(176, 176);
        display().paint(screen.getGraphics());
        return screen;
    }

    boolean ended() {
        // The context is gone once the MIDlet has been destroyed.
        return MIDletBridge.getMIDletContext(this.app) == null;
    }

    void hold(int action) {
        // Works on either canvas and does not wait for the key to be taken.
        display().keyPressed(((Canvas) current()).getKeyCode(action));
    }

    void release(int action) {
        display().keyReleased(((Canvas) current()).getKeyCode(action));
    }

    /** Chooses the command with this label, as the phone's soft key does. */
    void command(String label) throws Exception {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                GameCanvas2 m = menu();
                // On the menu canvas a command is queued as pendingAction, so this waits until it
                // drops below 0. The game canvas gets only the 120 ms sleep.
                display().commandAction(c, current());
                Thread.sleep(120);
                if (m != null) {
                    waitFor("command taken", () -> m.pendingAction < 0);
                }
                return;
            }
        }
        fail("no command " + label);
    }

    /** Starts a new game with the hero at this place of the hero menu and resumes from the first overlay. */
    GameCanvas newGame(int hero, boolean music) throws Exception {
        start();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        if (music) {
            // RIGHT and FIRE switch the music on; LEFT brings the cursor back to New game.
            press(Canvas.RIGHT);
            press(Canvas.FIRE);
            press(Canvas.LEFT);
        }
        press(Canvas.FIRE);
        waitMenu(2, 0);
        for (int i = 0; i < hero; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        waitFor("the level", () -> game() != null && game().showOverlay);
        GameCanvas g = game();
        // Every level starts under an overlay that a key dismisses.
        tap(Canvas.FIRE);
        waitFor("resumed", () -> !g.showOverlay);
        return g;
    }

    /** Holds the key of a game action for a few frames. */
    void tap(int action) throws Exception {
        hold(action);
        Thread.sleep(150);
        release(action);
        Thread.sleep(100);
    }

    /** Walks with the key held until the condition holds. */
    void walkUntil(int action, Callable<Boolean> condition) throws Exception {
        hold(action);
        try {
            waitFor("walking", condition);
        } finally {
            release(action);
        }
    }

    /** Puts the hero at the centre of a tile, where the game loop takes it up. */
    static void place(int tile) throws Exception {
        // A row holds stripeA tiles at 32 px steps, then stripeB tiles moved 16 px right and 8 px
        // down. With stripeA 10 and stripeB 9, tile 31 is row 1, column 12: x = 32·2+16 = 80 and y
        // = 24.
        int row = tile / (GameCanvas.stripeA + GameCanvas.stripeB);
        int column = tile % (GameCanvas.stripeA + GameCanvas.stripeB);
        int x = column < GameCanvas.stripeA ? 32 * column : 32 * (column - GameCanvas.stripeA) + 16;
        int y = column < GameCanvas.stripeA ? 16 * row : 16 * row + 8;
        // The position is set again until the game loop has kept it for 200 ms, because the loop
        // may write over it.
        waitFor("placed", () -> {
            GameCanvas.playerX = x;
            GameCanvas.playerY = y;
            Thread.sleep(200);
            return GameCanvas.playerX == x && GameCanvas.playerY == y;
        });
    }

    /** The tile straight below a tile. */
    static int below(int tile) {
        return tile + GameCanvas.stripeA + GameCanvas.stripeB;
    }

    static int tileOf(Sprite s) {
        return GameCanvas.tileIndex(s.x, s.y);
    }

    static int find(int type) {
        for (int i = 0; i < GameCanvas.tiles.length; i++) {
            if (GameCanvas.tiles[i] == type) {
                return i;
            }
        }
        throw new AssertionError("no tile " + type);
    }

    /** The first actor of this kind; for chests, the one with this effect. */
    static Sprite actor(int kind, int effect) {
        // Only the first ChaserSprite.counter slots of actors are searched.
        for (int i = 0; i < ChaserSprite.counter; i++) {
            Sprite s = GameCanvas.actors[i];
            // Actors of kind 0 are also matched on params[2], their effect.
            if (s.kind == kind && (kind != 0 || s.params[2] == effect)) {
                return s;
            }
        }
        throw new AssertionError("no actor " + kind);
    }

    static boolean active(Sprite s) {
        // Flag 4 marks an active actor; flag 1 marks a dead one (see fight).
        return GameCanvas.hasFlag(s.flags, 4);
    }

    /** Fights the enemy as a player does: walks up to it, faces it and holds FIRE, until it dies. */
    void fight(Sprite enemy) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!GameCanvas.hasFlag(enemy.flags, 1) && System.currentTimeMillis() < end) {
            // Aims at the point (+6, −2) from the enemy. The hero moves sideways only when |dx| is
            // more than twice |dy|: dx 30, dy 10 gives RIGHT, but dx 15, dy 10 gives DOWN.
            int dx = enemy.x + 6 - GameCanvas.playerX;
            int dy = enemy.y - 2 - GameCanvas.playerY;
            int way = Math.abs(dx) > 2 * Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy > 0 ? Canvas.DOWN : Canvas.UP);
            tap(way);
            // Within 24 px (|dx|+|dy|), FIRE is held for up to one second.
            if (Math.abs(dx) + Math.abs(dy) < 24) {
                hold(Canvas.FIRE);
                for (int i = 0; i < 20 && !GameCanvas.hasFlag(enemy.flags, 1); i++) {
                    Thread.sleep(50);
                }
                release(Canvas.FIRE);
            }
        }
        assertTrue("the enemy died", GameCanvas.hasFlag(enemy.flags, 1));
    }

    /** Waits up to ten seconds for the menu canvas to show its menu with this item. */
    void waitMenu(int menuLevel, int cursor) throws Exception {
        waitFor("menu " + menuLevel + "/" + cursor, () -> menu() != null && menu().menuActive
                && menu().menuLevel == menuLevel && menu().cursor == cursor);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (NullPointerException e) {
                // the canvases change while we look
            }
            Thread.sleep(20);
        }
        // The last check lets a condition that turns true at the deadline still pass.
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** Ends the running canvases so that no thread of this test outlives it. */
    @After
    public void stopGame() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Repeats until the MIDlet has ended or 20 seconds have passed.
        while (this.app != null && !ended() && System.currentTimeMillis() < end) {
            GameCanvas g = game();
            GameCanvas2 m = menu();
            if (g != null) {
                g.levelWon = false;
                g.running = false;
                g.gameThread.join(10000);
            } else if (m != null && m.menuActive) {
                // With exitRequested set, the menu thread destroys the MIDlet instead of loading a
                // level.
                m.exitRequested = true;
                m.menuActive = false;
                m.loaderThread.join(10000);
            } else {
                if (m != null) {
                    // Ends the splash wait so the menu loop starts and can then be stopped.
                    m.keyPending = true;
                }
                Thread.sleep(100);
            }
        }
    }
}
