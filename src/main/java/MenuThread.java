import javax.microedition.lcdui.Image;

class MenuThread extends Thread {
    private final GameCanvas2 menu;
    private final midlet midletApp;

    MenuThread(GameCanvas2 canvas, midlet midletApp) {
        this.menu = canvas;
        this.midletApp = midletApp;
    }

    @Override
    public void run() {
        midlet.loadingLevel = false;
        if (!midlet.skipMenu) {
            menu.repaint();
            menu.serviceRepaints();
            try {
                menu.titleImage = Image.createImage("/splash.png");
            } catch (Exception ignored) {
            }
            menu.screenState = 1;
            menu.repaint();
            menu.serviceRepaints();
            midlet.loadRecords();
            if (midlet.savedGame == 0) {
                menu.cursor = 1;
            }
            try {
                if (midlet.musicOn != 0) {
                    menu.midiPlayer.stop();
                    menu.midiPlayer.setLoopCount(-1);
                    menu.midiPlayer.start();
                }
            } catch (Exception ignored) {
            }
            if (!this.midletApp.started) {
                this.midletApp.started = true;
                // Show the splash for up to five seconds, or until a key is pressed
                for (int i = 0; i < 50; i++) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {
                    }
                    if (menu.keyPending) {
                        menu.keyPending = false;
                        break;
                    }
                }
            }
            menu.clampCursor();
            menu.menuActive = true;
            while (menu.menuActive) {
                if (menu.menuLevel == 0 && menu.cursor == 3) {
                    menu.cursor = 2;
                }
                if (menu.pendingAction >= 0) {
                    menu.handleInput();
                    menu.needsRedraw = true;
                }
                if (menu.keyPending) {
                    menu.needsRedraw = true;
                    menu.keyPending = false;
                    menu.handleGameAction();
                } else {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ignored) {
                    }
                }
                if (menu.needsRedraw) {
                    menu.needsRedraw = false;
                    menu.repaint();
                    menu.serviceRepaints();
                }
            }
            try {
                menu.midiPlayer.stop();
                menu.midiPlayer.close();
                menu.midiPlayer = null;
            } catch (Exception ignored) {
            }
            menu.byteTable = null;
        }
        if (menu.exitRequested) {
            try {
                this.midletApp.destroyApp(true);
            } catch (Exception ignored) {
            }
            return;
        }
        midlet.loadingLevel = true;
        menu.screenState = 0;
        menu.repaint();
        menu.serviceRepaints();
        menu.titleImage = null;
        menu.loadGameData();
        menu.heroStats = null;
        GameCanvas2.enemyStats = null;
        menu.strings = null;
        this.midletApp.showScreen(midlet.SCREEN_GAME);
    }
}
