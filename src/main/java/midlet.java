/*
 * Acts as the MIDlet entry point: startApp opens the menu canvas, showScreen swaps between menu
 * and game canvases, and static fields hold settings and progress shared between them. loadRecords
 * and saveRecords keep those fields in one 13-byte record of the "rmsdat" record store, where
 * bytes 0 to 3 are musicOn, soundOn, savedGame and hero, byte 4 is lastLevel, and bytes 5 to 12
 * are the eight GameCanvas.stats.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet {
    public static final int SCREEN_GAME = 0;
    public static final int SCREEN_MENU = 1;
    public GameCanvas gameScreen;
    public GameCanvas2 menuScreen = null;
    public static byte hero;
    public static byte musicOn;
    public static byte soundOn;
    public boolean started;
    public static boolean loadingLevel = false;
    public static byte lastLevel;
    public static byte maxLevel;
    public static byte savedGame;
    public static boolean skipMenu;

    public midlet() {
        this.gameScreen = null;
        this.started = false;
    }

    protected void destroyApp(final boolean b) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    public void showScreen(final int n) {
        // Both references are dropped first so only the newly shown canvas stays referenced here.
        this.gameScreen = null;
        this.menuScreen = null;
        switch (n) {
            case SCREEN_GAME: {
                this.gameScreen = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(this.gameScreen);
                break;
            }
            case SCREEN_MENU: {
                this.menuScreen = new GameCanvas2(this);
                Display.getDisplay(this).setCurrent(this.menuScreen);
                break;
            }
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        this.showScreen(SCREEN_MENU);
    }

    public static void loadRecords() {
        // On any record-store error the fields keep their earlier values.
        try {
            final RecordStore open = RecordStore.openRecordStore("rmsdat", true);
            final byte[] array = new byte[13];
            // An empty store gets a zeroed record, which becomes record 1; on that path lastLevel
            // and stats keep their current values while the four settings become 0.
            if (open.getNumRecords() != 0) {
                open.getRecord(1, array, 0);
                midlet.lastLevel = array[4];
                for (int i = 0; i < 8; ++i) {
                    GameCanvas.stats[i] = array[5 + i];
                }
            } else {
                array[3] = (array[2] = (array[1] = (array[0] = 0)));
                open.addRecord(array, 0, 13);
            }
            open.closeRecordStore();
            midlet.musicOn = array[0];
            midlet.soundOn = array[1];
            midlet.savedGame = array[2];
            midlet.hero = array[3];
        } catch (Exception ex) {}

    }

    public static void saveRecords() {
        try {
            final byte[] array = new byte[13];
            array[0] = midlet.musicOn;
            array[1] = midlet.soundOn;
            array[2] = midlet.savedGame;
            array[3] = midlet.hero;
            array[4] = midlet.lastLevel;
            for (int i = 0; i < 8; ++i) {
                array[5 + i] = GameCanvas.stats[i];
            }
            final RecordStore open = RecordStore.openRecordStore("rmsdat", true);
            // setRecord needs record 1 to exist, which loadRecords creates on the first run.
            open.setRecord(1, array, 0, 13);
            open.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    static {
        // Defaults in effect before any record is read; loadRecords replaces the four settings.
        midlet.soundOn = 1;
        midlet.musicOn = 1;
        midlet.savedGame = 0;
        midlet.lastLevel = 1;
        midlet.hero = 0;
        midlet.skipMenu = false;
        midlet.maxLevel = 7;
    }
}
