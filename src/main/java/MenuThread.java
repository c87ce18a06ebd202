/*
 * Runs the title and menu sequence on its own thread, then either shuts the app down or loads game
 * data and switches to the game screen. It shows the splash, reads saved settings, restarts
 * looping music, waits on the first run, and polls the canvas flags every 50 ms while menuActive
 * holds, letting handleInput and handleGameAction react. After the menu ends it releases the music
 * player and menu data. When midlet.skipMenu is set the menu part is skipped and loading starts at
 * once.
 */
import javax.microedition.lcdui.Image;

class MenuThread extends Thread {
    private final GameCanvas2 outer;
    private final midlet midletApp;

    MenuThread(GameCanvas2 canvas, midlet midletApp) {
        this.outer = canvas;
        this.midletApp = midletApp;
    }

    @Override
    public void run() {
        midlet.loadingLevel = false;
        if (!midlet.skipMenu) {
            outer.repaint();
            outer.serviceRepaints();
            try {
                // A missing splash leaves titleImage unchanged and the menu still proceeds.
                outer.titleImage = Image.createImage("/splash.png");
            } catch (Exception ignored) {
            }
            outer.screenState = 1;
            outer.repaint();
            outer.serviceRepaints();
            midlet.loadRecords();
            // With no saved game the cursor is moved to item 1.
            if (midlet.savedGame == 0) {
                outer.cursor = 1;
            }
            try {
                if (midlet.musicOn != 0) {
                    outer.midiPlayer.stop();
                    // The player is stopped first because setLoopCount throws on a started player;
                    // -1 loops without end.
                    outer.midiPlayer.setLoopCount(-1);
                    outer.midiPlayer.start();
                }
            } catch (Exception ignored) {
            }
            // Only the first run after launch waits on the splash.
            if (!this.midletApp.started) {
                this.midletApp.started = true;
                // Show the splash for up to five seconds, or until a key is pressed
                for (int i = 0; i < 50; i++) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                    if (outer.keyPending) {
                        outer.keyPending = false;
                        break;
                    }
                }
            }
            outer.clampCursor();
            outer.menuActive = true;
            while (outer.menuActive) {
                // On the top menu level, cursor 3 is folded back to 2.
                if (outer.menuLevel == 0 && outer.cursor == 3) {
                    outer.cursor = 2;
                }
                // A queued action is handled before keys, and both mark a redraw.
                if (outer.pendingAction >= 0) {
                    outer.handleInput();
                    outer.needsRedraw = true;
                }
                if (outer.keyPending) {
                    outer.needsRedraw = true;
                    outer.keyPending = false;
                    outer.handleGameAction();
                } else {
                    try {
                        // Sleeps only when no key arrived, so a burst of keys is handled without
                        // delay.
                        Thread.sleep(50L);
                    } catch (Exception ignored) {
                    }
                }
                if (outer.needsRedraw) {
                    outer.needsRedraw = false;
                    outer.repaint();
                    outer.serviceRepaints();
                }
            }
            // Errors while stopping the player are ignored so the thread still reaches the exit or
            // load step.
            try {
                outer.midiPlayer.stop();
                outer.midiPlayer.close();
                outer.midiPlayer = null;
            } catch (Exception ignored) {
            }
            outer.byteTable = null;
        }
        if (outer.exitRequested) {
            try {
                this.midletApp.destroyApp(true);
            } catch (Exception ignored) {
            }
            return;
        }
        midlet.loadingLevel = true;
        outer.screenState = 0;
        outer.repaint();
        outer.serviceRepaints();
        outer.titleImage = null;
        outer.loadGameData();
        // Dropping these references after loadGameData releases menu-only data before the game
        // screen is built.
        outer.heroStats = null;
        GameCanvas2.enemyStats = null;
        outer.strings = null;
        this.midletApp.showScreen(midlet.SCREEN_GAME);
    }
}
