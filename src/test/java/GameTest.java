/*
 * Plays level 1 through the host's key and command calls, then checks the game's static fields:
 * the hero's position, the tiles, the stats, the actors' flags and the music track. Each test
 * starts a fresh MIDlet with start or newGame. It moves the hero with place and walkUntil, then
 * polls with waitFor, because the game loop runs on its own thread and acts on keys and positions
 * on its own schedule. The two helpers read a tile type's definition row: passable reads column
 * 13, and wallBelow reads column 11.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 9-17 of shared/JOBS.md, played on level 1 through keys and commands. */
public class GameTest extends HostTest {

    /**
     * Column 13 of the definition row of the tile's type; the tests below treat a value above zero
     * as ground the hero may stand on and zero as ground he may not.
     */
    static byte passable(int tile) {
        return GameCanvas.tileDefs[GameCanvas.tiles[tile]][13];
    }

    /** The wall kind of the first wall straight below a tile. */
    static int wallBelow(int tile) {
        // Steps one row down each time, since below adds stripeA plus stripeB, the tiles of one
        // row, and stops at mapLength so it never reads past the map; if a row held 20 tiles, tile
        // 5 would be followed by 25, 45 and so on.
        for (; tile < GameCanvas.mapLength; tile = below(tile)) {
            int kind = GameCanvas.tileDefs[GameCanvas.tiles[tile]][11];
            // Only kinds 5 and 7 count as walls here; any other kind is passed over.
            if (kind == 5 || kind == 7) {
                return kind;
            }
        }
        // -1 means no wall was met before the map's end.
        return -1;
    }

    @Test
    public void newGameWritesTheHeroAndLevelOneAndAsksFirstWhenAGameIsSaved() throws Exception {
        GameCanvas2 m = start();
        press(Canvas.FIRE);
        waitMenu(0, 1);
        // Cloned before the game starts, so the later compare sees the starting row of hero 1 (the
        // one RIGHT press below selects) and not values the game changed.
        byte[] sailor = m.heroStats[1].clone();
        press(Canvas.FIRE);
        waitMenu(2, 0);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitFor("the level", () -> game() != null);
        assertEquals(1, midlet.hero);
        assertEquals(1, midlet.lastLevel);
        assertEquals(1, midlet.savedGame);
        assertArrayEquals(sailor, GameCanvas.stats);

        // The first Menu opens the overlay and the second leaves the level; the main menu now
        // opens at cursor 0 because a saved game exists.
        command("Menu");
        command("Menu");
        waitMenu(0, 0);
        // With a saved game, New game leads to menu level 1 first, and FIRE on its item 0 goes
        // back to the main menu without starting a game.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitMenu(1, 0);
        press(Canvas.FIRE);
        waitMenu(0, 0);
        // This time item 1 is chosen, which leads on to the hero choice at menu level 2.
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        waitMenu(2, 0);
        // From the hero choice, LEFT then FIRE returns to the main menu at item 0.
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        waitMenu(0, 0);
    }

    @Test
    public void theHeroWalksAndWallsStopHimAndTheRoomHeIsInWakes() throws Exception {
        GameCanvas g = newGame(0, false);
        // The chest with effect 3 starts awake and the archer asleep; active reads flag 4 of an
        // actor.
        Sprite chest = actor(0, 3);
        Sprite archer = actor(12, 0);
        assertTrue(active(chest));
        assertFalse(active(archer));
        // The hero starts above a wall of kind 7.
        assertEquals(7, wallBelow(GameCanvas.tileIndex(GameCanvas.playerX, GameCanvas.playerY)));
        int x = GameCanvas.playerX;
        int y = GameCanvas.playerY;
        int viewX = g.viewX;
        // Both the hero and viewX must move left, so the view follows him.
        walkUntil(Canvas.LEFT, () -> GameCanvas.playerX < x - 40 && g.viewX < viewX);
        assertEquals(3, GameCanvas.facing);
        // Held for three seconds so the hero runs into a wall; the extra half second would show
        // any further movement as a changed playerX.
        hold(Canvas.LEFT);
        Thread.sleep(3000);
        int stoppedX = GameCanvas.playerX;
        Thread.sleep(500);
        release(Canvas.LEFT);
        assertEquals("a wall stops the hero", stoppedX, GameCanvas.playerX);
        // Blocked to the left, the hero has moved down past his starting y and has not reached x
        // 0.
        assertTrue("he slid along the walls", GameCanvas.playerY > y && GameCanvas.playerX > 0);
        assertTrue(passable(GameCanvas.tileIndex(GameCanvas.playerX, GameCanvas.playerY)) > 0);
        // Moving into the archer's room wakes it and puts the chest's room to sleep.
        waitFor("the next room wakes", () -> active(archer) && !active(chest));
    }

    @Test
    public void holdingFireKillsTheMeleeEnemyForExperienceAndLeavesTile13() throws Exception {
        GameCanvas g = newGame(0, false);
        Sprite melee = actor(13, 0);
        // The hero starts below the chest with effect 2; fight walks him from there to the melee
        // enemy.
        place(below(tileOf(actor(0, 2))));
        fight(melee);
        assertEquals(5, GameCanvas.stats[0]);
        assertFalse(active(melee));
        // The dead enemy's tile becomes type 13 a few frames later, hence the wait.
        waitFor("tile 13", () -> GameCanvas.tiles[tileOf(melee)] == 13);
        paint();
    }

    @Test
    public void theArcherShootsArrowsThatHurtAndFlashTheScreen() throws Exception {
        GameCanvas g = newGame(0, false);
        place(below(tileOf(actor(10, 0))));
        // An arrow slot is in flight when its first entry is not -1.
        waitFor("an arrow", () -> {
            for (int[] arrow : g.arrows) {
                if (arrow[0] != -1) {
                    return true;
                }
            }
            return false;
        });
        // A hit both starts the flash timer and drops stats[1] below its maximum stats[3].
        waitFor("a hit", () -> g.flashTimer > 0 && GameCanvas.stats[1] < GameCanvas.stats[3]);
        paint();
    }

    @Test
    public void theMonkShootsWhenFireIsHeld() throws Exception {
        GameCanvas g = newGame(2, false);
        // For hero 2, holding FIRE puts an arrow into the last slot of g.arrows.
        walkUntil(Canvas.FIRE, () -> g.arrows[g.arrows.length - 1][0] != -1);
    }

    @Test
    public void aChestRaisesTheStatsAndASignAndAPotionDoTheirWork() throws Exception {
        GameCanvas g = newGame(0, false);
        place(below(tileOf(actor(0, 3))));
        // Walking UP from the tile below a chest opens it and shows gameState 4.
        walkUntil(Canvas.UP, () -> g.gameState == 4);
        // Chest effect 3 sets stats 5 and 6 to 3 and stats[0] to 90, the start the level-up test
        // builds on.
        assertEquals(3, GameCanvas.stats[5]);
        assertEquals(3, GameCanvas.stats[6]);
        assertEquals(90, GameCanvas.stats[0]);
        paint();
        tap(Canvas.FIRE);
        waitFor("the level", () -> g.gameState == 0);

        place(below(tileOf(actor(2, 0))));
        // The kind-2 actor shows text from textIndex 0 in gameState 3, which closes without a key.
        walkUntil(Canvas.UP, () -> g.gameState == 3);
        assertEquals(0, g.textIndex);
        paint();
        waitFor("the level", () -> g.gameState == 0);

        Sprite potion = actor(3, 0);
        // Health is set 3 below the maximum so that the potion's refill can be seen.
        GameCanvas.stats[1] = (byte) (GameCanvas.stats[3] - 3);
        place(below(tileOf(potion)));
        // Flag 1 on the potion marks it as taken.
        walkUntil(Canvas.UP, () -> GameCanvas.hasFlag(potion.flags, 1));
        assertEquals(GameCanvas.stats[3], GameCanvas.stats[1]);
        assertEquals(2, GameCanvas.stats[7]);
        // Taking the potion also writes -126 into its tile's state.
        assertEquals(-126, GameCanvas.tileState[tileOf(potion)]);
    }

    @Test
    public void aGemOpensTheLockedDoorAndTheLeverFreesTheGateAndAChestRevealsTheMap() throws Exception {
        GameCanvas g = newGame(0, false);
        place(below(tileOf(actor(10, 0))));
        walkUntil(Canvas.UP, () -> g.gemCount == 1);

        // Walking into the type 22 door spends the gem, turning the door into type 14 and the tile
        // stripeB further on into type 15.
        int door = find(22);
        place(below(door));
        walkUntil(Canvas.UP, () -> g.gemCount == 0);
        assertEquals(14, GameCanvas.tiles[door]);
        assertEquals(15, GameCanvas.tiles[door + GameCanvas.stripeB]);
        walkUntil(Canvas.LEFT, () -> wallBelow(GameCanvas.tileIndex(GameCanvas.playerX, GameCanvas.playerY)) == 7
                && GameCanvas.playerX < 200);

        Sprite lever = actor(1, 0);
        // The lever's params[1] holds the gate's tile index and params[2] the type the gate turns
        // into.
        int gate = lever.params[1];
        assertEquals(0, passable(gate));
        place(below(tileOf(lever)));
        // Pulling the lever shows gameState 2, which ends on its own.
        walkUntil(Canvas.UP, () -> g.gameState == 2);
        waitFor("the lever's view ends", () -> g.gameState == 0);
        assertEquals(lever.params[2], GameCanvas.tiles[gate]);
        assertTrue(passable(gate) > 0);

        place(below(tileOf(actor(0, 1))));
        walkUntil(Canvas.UP, () -> g.gameState == 4);
        // After the chest with effect 1, no tile state may still hold -127.
        for (byte state : GameCanvas.tileState) {
            assertNotEquals(-127, state);
        }
    }

    @Test
    public void aTrapSpringsAndHurtsAndAWarpMovesTheHero() throws Exception {
        GameCanvas g = newGame(0, false);
        int trap = find(36);
        place(below(trap));
        // A sprung trap turns from type 36 into type 37 and takes one point of health.
        walkUntil(Canvas.UP, () -> GameCanvas.tiles[trap] == 37);
        assertEquals(GameCanvas.stats[3] - 1, GameCanvas.stats[1]);
        // One sprung trap changes every type 36 tile, so none is left.
        for (byte type : GameCanvas.tiles) {
            assertNotEquals(36, type);
        }

        int warp = GameCanvas.warps[0][0];
        int to = below(GameCanvas.warps[0][1]);
        place(below(warp));
        // warps[0] pairs a source tile with a destination; arrival is judged loosely, within 40
        // tile indexes of the tile below the destination.
        walkUntil(Canvas.UP, () -> Math.abs(GameCanvas.tileIndex(GameCanvas.playerX, GameCanvas.playerY) - to) < 40);
    }

    @Test
    public void at100ExperienceTheStatsScreenRaisesTheChosenStat() throws Exception {
        GameCanvas g = newGame(0, false);
        place(below(tileOf(actor(0, 3))));
        walkUntil(Canvas.UP, () -> g.gameState == 4);
        tap(Canvas.FIRE);
        place(below(tileOf(actor(0, 2))));
        // The chest's 90 experience plus these two kills reaches 100, which opens the stats screen
        // with its menu and resets stats[0] to 0.
        fight(actor(13, 0));
        place(below(tileOf(actor(10, 0))));
        fight(actor(12, 0));
        waitFor("level up", () -> g.gameState == 4 && g.menuOpen);
        assertEquals(0, GameCanvas.stats[0]);
        byte dexterity = GameCanvas.stats[4];
        // Two DOWN presses move the cursor to the entry that raises stats[4].
        tap(Canvas.DOWN);
        tap(Canvas.DOWN);
        paint();
        tap(Canvas.FIRE);
        waitFor("the level", () -> g.gameState == 0);
        assertEquals(dexterity + 1, GameCanvas.stats[4]);
    }

    @Test
    public void theStatsScreenAndTheMapShowOnTheirKeys() throws Exception {
        GameCanvas g = newGame(0, false);
        // GAME_C opens the stats screen (gameState 4) until FIRE, while GAME_A shows the map
        // (gameState 1) only while it is held.
        tap(Canvas.GAME_C);
        waitFor("stats", () -> g.gameState == 4);
        paint();
        tap(Canvas.FIRE);
        waitFor("the level", () -> g.gameState == 0);
        hold(Canvas.GAME_A);
        waitFor("map", () -> g.gameState == 1);
        paint();
        release(Canvas.GAME_A);
        waitFor("the level", () -> g.gameState == 0);
    }

    @Test
    public void pauseAndMenuShowTheirOverlayAKeyResumesAndMenuTwiceLeaves() throws Exception {
        GameCanvas g = newGame(0, false);
        command("Pause");
        assertTrue(g.showOverlay);
        paint();
        // Any key resumes after Pause; RIGHT is used here.
        tap(Canvas.RIGHT);
        waitFor("resumed", () -> !g.showOverlay);
        command("Menu");
        assertTrue(g.showOverlay && g.showMenu);
        tap(Canvas.RIGHT);
        waitFor("resumed", () -> !g.showOverlay && !g.showMenu);
        // A second Menu while the overlay shows leaves the level for the menu canvas.
        command("Menu");
        command("Menu");
        waitMenu(0, 0);
    }

    @Test
    public void takingAnItemPlaysOneTrackAndAWarpAnotherAndTheExitAThird() throws Exception {
        // With music on, taking an item plays track 1, a warp track 3, and the exit (tile type 48)
        // track 2 together with the level-end state 5.
        GameCanvas g = newGame(0, true);
        place(below(tileOf(actor(3, 0))));
        walkUntil(Canvas.UP, () -> g.musicTrack == 1);
        place(below(GameCanvas.warps[0][0]));
        walkUntil(Canvas.UP, () -> g.musicTrack == 3);
        place(below(find(48)));
        walkUntil(Canvas.UP, () -> g.musicTrack == 2 && g.gameState == 5);
    }
}
