/*
 * Runs one level of a tile game on a MIDP Canvas. The map is a staggered grid of 32×16 cells held
 * in the static arrays tiles, tileState and tileDefs, and tileIndex and setWorldPos convert
 * between pixel positions and tile indices. handleKey moves the player and resolves tile effects,
 * sprite activation, gem doors and wall collisions. update advances the active hostile sprites,
 * picks the sprite the player aims at and sorts actorOrder by y, while updateCamera scrolls the
 * view, marks tiles as discovered and swaps wall tiles below the player. paint draws the screen
 * chosen by gameState, layering sprites, arrows and the player in y order over mapImage (rendered
 * by drawMap) during play. The level's static tables must be loaded before the constructor runs,
 * unloadLevel drops them, and the constructor ends by starting a GameLoopThread on this canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements CommandListener {

    /**
     * Only the first actorCount entries are meaningful; refreshActors refills them with active
     * sprite indices and update re-sorts them on every call, so paint can walk them from back to
     * front.
     */
    public static int[] actorOrder; // list of actors to draw, ordered by increasing y
    public static int actorCount; // number of actors to be displayed

    public static final int maxActors = 100;

    /**
     * tileIndex and drawMap mask coordinates with 31 and 15, which equal tileW - 1 and tileH - 1
     * only while these stay 32 and 16, so the sizes and the masks must change together.
     */
    public static int tileW = 32; // width of tile in pixels
    public static int halfTileW = 16; // half of the tile width
    public static int tileH = 16; // height of tile in pixels
    public static int halfTileH = 8; // half of the tile height

    private final Command menuCommand; // menu command
    int viewHeight; // viewport height used for rendering the map
    int viewWidth; // viewport width used for rendering the map
    /**
     * Tile indices come in blocks of stripeA + stripeB: first the stripeA tiles of the
     * half-shifted row, then stripeB tiles half a tile lower, as setWorldPos decodes; adding
     * stripeA + stripeB reaches the tile one full row below in the same column.
     */
    public static int stripeB; // tiles in the row that starts at the tile edge
    public static int stripeA; // tiles in the row that is shifted by half a tile
    private final Command pauseCommand; // pause command
    int activeActorIndex = -1; // index of sprite currently in focus
    static final int STATE_MAP = 1; // minimap state
    static final int STATE_TEXT = 3; // text display state
    static final int STATE_LOCKED = 2; // focus screen state
    private static final int SPAWN_DELAY = 20;
    /**
     * Held as bytes, so each value stays within -128..127; the status strip and stats screen show
     * two digits of each.
     */
    public static byte[] stats = new byte[8]; // stats table
    // experience:0, health:1, strength:2, maximum health:3, dexterity:4, armor:5, weapon:6, spare health:7
    public static int mapLength; // total number of tiles
    /**
     * Outputs of setWorldPos: callers read both right after the call, and any other call in
     * between overwrites them.
     */
    public static int worldX; // tile location in world coords
    public static int worldY; // tile location in world coords
    public static final byte[] clipCorners = {12, 9, 7, 6, 5, 3, 3, 2, 1, 0, 0, 0}; // corner clipping in focus mode
    public static int worldWidth = 0; // real world pixel width
    public static int worldHeight = 0; // real world pixel height
    public int cameraCenterX; // player position within the view
    public int cameraCenterY; // player position within the view
    public static Sprite[] actors; // all sprite positions and behaviors
    /**
     * These five tables are indexed by the frame from playerFrame (0 to 17) or by drawStats' phase
     * 0 to 2; together they cut one frame out of images[1] and anchor it so its bottom edge lands
     * on playerY.
     */
    public static byte[] spriteOffsetX; // X offset for player sprite cell
    public static byte[] spriteW; // width for player sprite cell animation
    public static byte[] spriteH; // height for player sprite cell animation
    public static int[] spriteShiftX; // amount to shift sprite cell images to the right
    public static byte[] spriteShiftY; // amount to shift sprite cell images up
    /**
     * Bit set read and cleared by updateMusic: 1 for item pickups, 2 for a gem opening a door, 4
     * for reaching a level exit tile, 8 for stepping on a warp tile.
     */
    int soundEvents; // events that select the next sound
    boolean paused; // whether game is paused
    int prevWeapon; // needed for updating stats after leveling up
    /**
     * Sized viewWidth by viewHeight; paint treats it as a wrap-around buffer split at
     * scrollOffsetX and scrollOffsetY.
     */
    public static Image mapImage; // pre-rendered map image
    int targetIndex; // actor the player is aiming at
    /**
     * -1 before any music, otherwise the track 1 to 3 last loaded by playMusic, which compares
     * against it to reuse the open Player.
     */
    int musicTrack; // current sound
    Display display; // display
    boolean showMenu; // set once the menu command was chosen
    Font font; // font for text screens
    int canvasHeight; // screen height
    /**
     * handleKey probes the tiles under playerX - 6, playerX and playerX + 6 (half of this width),
     * all on the foot line playerY.
     */
    public static int playerWidth = 13; // collision width for player sprite
    public static int playerHeight = 2; // collision height for player sprite
    /**
     * 0 after UP, 1 after RIGHT, 2 after DOWN, 3 after LEFT in handleKey; playerFrame, the aiming
     * cone in update and the untargeted arrow direction all switch on these values.
     */
    public static int facing; // which way is player facing?
    /**
     * The player's foot point: paint ends the sprite cell at playerY and places the shadow around
     * it, and handleKey tests tiles on this line.
     */
    public static int playerX; // player sprite position in the game world.
    public static int playerY;
    int textIndex; // index of text on current level
    /**
     * Sheets for the level: 0 terrain and interface pieces, 1 player frames, 2 the digit strip
     * used by drawNumber, 3 the icons cut with Sprite.cellMap rows 7 and 40, 4 arrow frames;
     * sprites pick theirs through Sprite.cellMap column 0.
     */
    public static Image[] images;
    /**
     * Runs 0 to 79 in update and slides the spawn point marker by 3 * animFrame / 8 pixels.
     */
    int animFrame; // spawn point animation counter
    /**
     * Advanced by paint each time the player is drawn, wrapping after 11, or after 5 when facing
     * up or down or firing; update attacks on 1 and strikes on 0, and handleKey shoots on 2.
     */
    int animTick; // player animation step
    int pressedKey;
    boolean fireHeld; // whether we are holding down shoot key
    /**
     * Last key code from keyReleased; clearPause compares it with GAME_A to leave the minimap.
     */
    int releasedKey;
    boolean keyReleasedFlag;
    boolean moving; // movement status
    public static int frontActor; // last actor drawn before the player
    public static String[] texts = null; // text for level intros and outros, tutorial
    int lastTile; // what tile are we on
    private static Random random = new Random(); // random number generator
    byte gemCount; // number of gems collected
    /**
     * Indexed by the values stored in screenTiles, so those must be 0 to 4; entry 2 adds nothing
     * to either stripe and so names the cell's own tile.
     */
    static byte[] stepB = {0, -1, 0, 1, 0}; // tile index offset of a neighbour, in stripeB steps
    static byte[] stepA = {-1, 0, 0, 0, 1}; // tile index offset of a neighbour, in stripeA steps
    boolean tilesDirty; // whether tiles have been converted to higher types
    public static byte[][] screenTiles; // neighbour of each pixel inside a tile cell
    /**
     * Pixel position of the view's top-left corner inside mapImage; paint draws the image in four
     * pieces split at these offsets.
     */
    int scrollOffsetX, scrollOffsetY; // scroll offset
    /**
     * Each entry is {x, y, tile, visible}: world pixel position, tile index and a flag set by
     * updateSpawnPoints; paint draws only entries with x > 0 and the flag set.
     */
    public static int[][] spawnPoints; // spawn points of enemies
    public midlet midlet;
    Player player = null;
    boolean showOverlay;
    boolean needsInit;
    /**
     * Tile type per index, used as the row into tileDefs; type 0 has no terrain, which lets
     * drawMap draw a sprite linked through tileState in its place.
     */
    public static byte[] tiles;
    /**
     * -127 marks a tile not yet discovered and -126 a discovered tile with nothing linked; values
     * from -125 up hold a sprite index offset by 125, e.g. -120 means actors[5].
     */
    public static byte[] tileState;
    /**
     * World pixel position of the view's top-left corner; the prev pair is the position
     * updateCamera measures its 10-pixel step limit from.
     */
    int viewX, prevViewX; // viewport top left corner
    int viewY, prevViewY; // viewport top left corner
    public static Image tileImage;
    /**
     * Row chosen on the stats screen: 0 adds 3 to maximum health, 1 adds 1 to strength, 2 adds 1
     * to dexterity.
     */
    int menuSelection;
    public boolean resetView;
    boolean redraw;
    boolean moveView = true;
    boolean repaintAll;
    /**
     * 0 play, 1 minimap, 2 camera held on linked tiles, 3 text page, 4 stats screen, 5 end of
     * level after winning or dying; paint and the key handlers switch on it.
     */
    int gameState;
    /**
     * Set to 20 when the camera locks and to 40 when a text page opens; keyPressed on a text page
     * sets it to 1.
     */
    int stateTimer;
    /**
     * Ten arrow slots of 11 ints: up to four waypoints as x, y pairs in 0..7, the waypoint count
     * in 8, the image frame in 9 and the current waypoint in 10; element 0 is -1 while the slot is
     * free.
     */
    int[][] arrows;
    public static String[] labels = null; // all other texts
    /**
     * Each row pairs a source tile index in 0 with a destination tile index in 1; handleKey uses
     * the first row whose source is the tile just entered.
     */
    public static int[][] warps;
    public static int warpCount;
    Thread gameThread;
    /**
     * Per tile type: 1 and 2 the image's source offset in images[0], 3 its height above the base
     * point, 4 not negative when it has a top piece, 5 to 10 that top's source, size and
     * placement, 11 its class (5 and 7 are the classes the wall cutting swaps), 12 the type it
     * swaps to, 13 walkability (above 0 walkable, -1 opened by a gem).
     */
    public static byte[][] tileDefs;
    boolean mapRefresh;
    boolean menuOpen;
    /**
     * Cleared by keyPressed on the end screen and by a second menu command; paint draws nothing
     * while it is false.
     */
    boolean running;
    int canvasWidth;
    boolean levelWon;
    /**
     * Manhattan distance within which fire damages targetIndex and paint shows its health bar: 30,
     * widened to 100 when midlet.hero > 1.
     */
    int nearRange;
    /**
     * Armor before the last upgrade; drawStats blinks the difference while stats[5] differs from
     * it.
     */
    byte prevArmor;
    /**
     * Set to 3 by takeDamage on a hit; paint draws a red border around the view while it is above
     * 0.
     */
    int flashTimer;

    /**
     * Builds the canvas for the loaded level; labels, stats, playerX/playerY and the map tables
     * must be set first, because the commands take their titles from labels and drawMap renders
     * the first view from the tiles.
     */
    public GameCanvas(midlet app) {
        this.needsInit = true;
        this.pauseCommand = new Command(labels[5], Command.SCREEN, 1);
        this.menuCommand = new Command(labels[4], Command.SCREEN, 1);
        this.showMenu = false;
        this.levelWon = false;
        this.showOverlay = false;
        this.paused = false;
        this.textIndex = 0;
        this.gameState = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.targetIndex = -1;
        this.animFrame = 0;
        this.moving = false;
        this.keyReleasedFlag = false;
        this.fireHeld = false;
        this.gemCount = 0; // number of gems collected
        this.repaintAll = true;
        this.pressedKey = 0;
        this.releasedKey = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.menuOpen = false;
        this.menuSelection = 0;
        this.resetView = true;
        this.lastTile = -1;
        this.activeActorIndex = -1;
        this.scrollOffsetX = 0;
        this.scrollOffsetY = 0;
        this.flashTimer = 0;
        this.mapRefresh = true;
        this.animTick = 0;
        this.running = true;
        this.redraw = false;
        this.tilesDirty = false;
        this.nearRange = 30;
        this.musicTrack = -1;
        this.soundEvents = 0;
        this.midlet = app;

        this.display = Display.getDisplay(app);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.viewWidth = canvasWidth;
        // 18 pixels below the map are kept for the status strip paint draws when repaintAll is
        // set.
        this.viewHeight = canvasHeight - 18;

        this.prevArmor = stats[5];
        this.prevWeapon = stats[6];
        // hero > 1 is also the condition under which FIRE shoots arrows in handleKey, so the wider
        // range goes with shooting.
        if (this.midlet.hero > 1) {
            this.nearRange = 100;
        }
        // The player starts centred; handleKey moves these anchors toward the side opposite the
        // walking direction.
        this.cameraCenterX = viewWidth / 2;
        this.cameraCenterY = viewHeight / 2;

        mapImage = Image.createImage(viewWidth, viewHeight);
        // The first view is centred on the player but not left of or above the world origin;
        // mapImage then holds exactly this view at scroll offset 0.
        this.viewX = Math.max(0, playerX - viewWidth / 2);
        this.viewY = Math.max(0, playerY - viewHeight / 2);
        this.drawMap(mapImage.getGraphics(), this.viewX, this.viewY, 0, 0, viewWidth, viewHeight);
        this.prevViewX = viewX;
        this.prevViewY = viewY;
        this.arrows = new int[10][11];

        // Mark every arrow slot free so spawnArrow can claim it and paint skips it.
        for (int i = 0; i < this.arrows.length; ++i) {
            this.arrows[i][0] = -1;
        }

        this.gameThread = new GameLoopThread(this, app);
        this.addCommand(this.pauseCommand);

        this.addCommand(this.menuCommand);// menu command
        this.setCommandListener(this);

        // Started only after every field is set, since the thread is given this canvas.
        this.gameThread.start();
    }

    /**
     * One step for the sprites: moves each active hostile sprite, lets it attack, undoes blocked
     * moves, picks the nearest hostile sprite in front of the player as targetIndex, sorts
     * actorOrder by y, finds frontActor for paint and applies the player's melee hit.
     */
    void update() {
        long bestDistance;
        int n;
        int i;
        // advance the spawn point animation
        if (++this.animFrame > 79) {
            animFrame = 0;
        }

        // Reset each step so a sprite that left the player's sight stops being the target.
        this.targetIndex = -1;
        bestDistance = 9999999L;

        // update each sprite
        n = actorCount;
        // Walks actorOrder from its end, in the order left by the previous sort.
        while (--n >= 0) {
            int actor = actorOrder[n];
            if ((actors[actor].flags & 32) != 0) { // hostile sprite

                // check if we should update, otherwise skip
                if (hasFlag(actors[actor].flags, 4)) {
                    // Only sprites with bit 4 (set by refreshActors, cleared on death) get here;
                    // the old position is kept so a blocked move can be undone.
                    int oldX = actors[actor].x;
                    int oldY = actors[actor].y;
                    actors[actor].onTick();
                    // Clears bit 16 after onTick, so a sprite keeps it only if the overlap test
                    // below sets it again this step.
                    actors[actor].flags &= -17;
                    // should we attack the player?
                    if (animTick == 1 && hasFlag(actors[actor].flags, 2)) {
                        // Since paint passes animTick through 1 once per animation cycle, a sprite
                        // with bit 2 attacks at most once per cycle; kind 12 also sends an arrow
                        // toward the player before the damage roll.
                        if (actors[actor].kind == 12) { // shoot arrow
                            spawnArrow(actors[actor].x, actors[actor].y, playerX, playerY);
                        }

                        attackPlayer(actors[actor]);
                    }

                    // check for collisions between the moving sprite and other sprites
                    for (i = 0; i < actorCount; ++i) {
                        // A move that overlaps any other sprite not marked dead (bit 1) is undone
                        // and bit 16 records the block; the first overlap found is enough.
                        int other = actorOrder[i];
                        if (other != actor && !hasFlag(actors[other].flags, 1) && Sprite.overlaps(actors[actor], actors[other])) {
                            actors[actor].x = oldX;
                            actors[actor].y = oldY;
                            actors[actor].flags |= 16;
                            break;
                        }
                    }
                    // check for collisions between the moving sprite and the map
                    if (actors[actor].collidesWithBox()) {
                        // collidesWithBox is the same test handleKey uses to stop the player at a
                        // sprite; a sprite for which it reports a hit after moving is put back.
                        actors[actor].x = oldX;
                        actors[actor].y = oldY;
                    }

                    // check if the player faces this sprite
                    if (hasFlag(actors[actor].flags, 32)) {
                        // dx and dy run from the player's centre to the sprite's, using
                        // Sprite.sizeTable row 0 for the sprite's width and row 1 for its height
                        // by kind.
                        int dx = actors[actor].x + Sprite.sizeTable[0][actors[actor].kind] / 2 - playerX - playerWidth / 2;
                        int dy = actors[actor].y - Sprite.sizeTable[1][actors[actor].kind] / 2 - (playerY - playerHeight / 2);
                        boolean inSight = false;
                        // In front means inside a cone around the facing axis: for up or down the
                        // vertical distance is at least half the horizontal one, for left or right
                        // the reverse, with 2 pixels of slack behind. Example: facing right with
                        // dx 20, dy 5 passes (5 ≤ 40, 20 ≥ -2), scoring 425.
                        if (2 * Math.abs(dy) >= Math.abs(dx) && (facing == 0 && dy <= 2 || facing == 2 && dy >= -2)) {
                            inSight = true;
                        }

                        if (Math.abs(dy) <= 2 * Math.abs(dx) && (facing == 3 && dx <= 2 || facing == 1 && dx >= -2)) {
                            inSight = true;
                        }

                        if (inSight) {
                            // Squared distance is enough for finding the nearest candidate.
                            long distance = dx * dx + dy * dy;
                            if (distance < bestDistance) {
                                targetIndex = actor;
                                bestDistance = distance;
                            }
                        }
                    }
                }
            }
        }

        // sort sprites by y coordinate
        boolean swapped = true;
        // -1000 matches the actor value paint uses on its extra first pass (i = -1), so with no
        // sprite above the player the player is drawn before every sprite.
        frontActor = -1000;

        // Bubble sort by ascending y; equal values never swap, so their order is kept.
        while (swapped) {
            swapped = false;
            n = actorCount - 1;
            while (--n >= 0) {
                if (actors[actorOrder[n]].y > actors[actorOrder[n + 1]].y) {
                    swapped = true;
                    i = actorOrder[n];
                    actorOrder[n] = actorOrder[n + 1];
                    actorOrder[n + 1] = i;
                }
            }
        }
        // the player is drawn after this sprite
        for (n = 0; n < actorCount; ++n) {
            // Ends with the last sprite in sorted order whose y is smaller than playerY, the one
            // paint draws right before the player.
            if (actors[actorOrder[n]].y < playerY) {
                frontActor = actorOrder[n];
            }
        }

        // The player strikes only on the animTick 0 frame with fire held, at the current target,
        // within nearRange by Manhattan distance; with nearRange 30 a target 20 right and 8 down
        // (28) is hit, one at 25 and 10 (35) is not.
        if (this.fireHeld && targetIndex >= 0 && animTick == 0 && Math.abs(playerX - actors[targetIndex].x) + Math.abs(playerY - actors[targetIndex].y) < nearRange) {
            applyDamage(actors[targetIndex]);
        }
    }

    /**
     * Moves each used arrow one waypoint on and frees the slot once the counter reaches the count
     * in element 8, so an arrow lasts as many calls as it has waypoints.
     */
    public void moveArrows() {
        for (int i = this.arrows.length - 1; i >= 0; --i) {
            if (this.arrows[i][0] != -1) {
                ++this.arrows[i][10];
                if (this.arrows[i][10] >= this.arrows[i][8]) {
                    this.arrows[i][0] = -1;
                }
            }
        }

    }

    /**
     * Hit when dexterity plus a roll of -10..9 exceeds params[1]; damage is strength plus 0..5
     * minus params[3] plus weapon, not below 0. Example: strength 5, roll 2, params[3] 3, weapon 2
     * deal 6.
     */
    void applyDamage(Sprite target) {
        if (stats[4] + randomInt(20) - 10 > target.params[1]) {
            target.health -= Math.max(stats[2] + randomInt(6) - target.params[3] + stats[6], 0);
        }

        // Runs whenever health is at or below 0, hit or not: 5 experience, bit 1 marks the sprite
        // dead and bit 4 is cleared so update and paint stop handling it and refreshActors does
        // not list it again.
        if (target.health <= 0) {
            stats[0] += 5;
            repaintAll = true;
            target.flags |= 1;
            int tile = tileIndex(target.x, target.y);
            // If the tile under the body has no terrain and no sprite link (tileState -127 or
            // -126), type 13 is placed there and the map is redrawn.
            if (tiles[tile] == 0 && tileState[tile] <= -126) {
                tiles[tile] = 13;
                redraw = true;
                moveView = false;
            }

            target.flags &= -5;
        }

    }

    /**
     * Drops the static references to level data so it can be collected; labels and texts go too,
     * so they must be loaded again before another GameCanvas is built.
     */
    public void unloadLevel() {
        images = null;
        Sprite.sizeTable = null;
        tileDefs = null;
        screenTiles = null;
        tileImage = null;
        mapImage = null;
        spawnPoints = null;
        tiles = null;
        tileState = null;
        actors = null;
        actorOrder = null;
        warps = null;
        Sprite.cellMap = null;
        labels = null;
        spriteShiftX = null;
        spriteW = null;
        spriteShiftY = null;
        spriteH = null;
        spriteOffsetX = null;
        texts = null;
    }

    /**
     * The first menu command sets showMenu and shows the overlay; choosing it again while showMenu
     * is still set clears running, which stops paint. Dismissing the overlay with a key in
     * handleKey clears showMenu again. The pause command only shows the overlay.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.menuCommand) {
            if (this.showMenu) {
                this.running = false;
            } else {
                this.showMenu = true;
            }

            this.showOverlay = true;
            this.moving = false;
        } else if (command == this.pauseCommand) {
            this.showOverlay = true;
            this.moving = false;
        }
    }

    /**
     * Renders the world area whose top-left is (srcX, srcY) into the rectangle (x, y, width,
     * height) of g: a background pattern first, then half-rows of terrain from back to front, with
     * sprites linked through tileState drawn on empty tiles.
     */
    public void drawMap(Graphics g, int srcX, int srcY, int x, int y, int width, int height) {
        // clip to paint area
        boolean useStripeB = false;
        g.setClip(x, y, width, height);

        // fill the view with the background tile, clipping will make this efficient
        int tileX = x - (srcX & 31);

        // The background image repeats every 32 pixels both ways, starting at the cell boundary at
        // or before the area's edge, so its pattern stays fixed to world coordinates as srcX and
        // srcY change.
        while (tileX < x + width) {
            for (int tileY = y - (srcY & 15); tileY < y + height; tileY += 2 * tileH) {
                g.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }

            tileX += tileW;
        }

        // find out what row we currently are on
        int rowStart = tileIndex(srcX, srcY);
        // From which half of its 32×16 cell the top-left pixel falls in, rowStart may be stepped
        // back one stripe so drawing starts at a row at or above srcY; useStripeB records whether
        // the next row advance adds stripeB or stripeA.
        if (rowStart % (stripeA + stripeB) < stripeA) {
            if (srcY % tileH < halfTileH) {
                useStripeB = srcX % tileW >= halfTileW;
            } else {
                if (srcX % tileW < halfTileW) {
                    useStripeB = true;
                    rowStart -= stripeB;
                } else {
                    rowStart -= stripeA;
                }
            }
        } else {
            if (srcY % tileH < halfTileH) {
                if (srcX % tileW < halfTileW) {
                    rowStart -= stripeA;
                } else {
                    useStripeB = true;
                    rowStart -= stripeB;
                }
            } else {
                useStripeB = srcX % tileW < halfTileW;
            }
        }

        // draw rows
        for (int row = y; row <= y + height / halfTileH + 2 + 4; ++row) {
            // The loop runs height / 8 + 7 half-rows (27 for a height of 160), so rows whose base
            // lies below the area still have their tall images drawn up into it.
            int tile = rowStart;
            setWorldPos(tile);
            int dy = worldY - srcY;
            int dx = worldX - srcX;
            // Each half-row draws at least one tile, stepping 32 pixels right until dx reaches the
            // area's width.
            do {
                byte type = tiles[tile];
                if (type != 0) { // draw terrain
                    // Terrain is drawn only if its box, rising tileDefs[type][3] pixels above the
                    // base point, meets the area; a top piece, when column 4 is not negative, is
                    // tested and drawn against its own box from columns 7 to 10.
                    if (this.clipIfVisible(x + dx, y + dy - tileDefs[type][3], tileW, tileDefs[type][3], x, y, x + width, y + height, g)) {
                        g.clipRect(x, y, x + width, y + height);
                        g.drawImage(images[0], x + dx - tileDefs[type][1], y + dy - tileDefs[type][3] - tileDefs[type][2], Graphics.TOP | Graphics.LEFT);
                        // tops
                        if (tileDefs[type][4] >= 0 && this.clipIfVisible(x + dx + tileDefs[type][9], y + dy - tileDefs[type][3] + tileDefs[type][10], tileDefs[type][7], tileDefs[type][8], x, y, x + width, y + height, g)) {
                            g.clipRect(x, y, x + width, y + height);
                            g.drawImage(images[0], x + dx - tileDefs[type][5] + tileDefs[type][9], y + dy - tileDefs[type][6] + tileDefs[type][10] - tileDefs[type][3], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    // The bounds test is needed because the row walk can run before the first or
                    // past the last tile index.
                    if (tile >= 0 && tile < mapLength) {
                        if (125 + tileState[tile] >= 0) {
                            int actor = 125 + tileState[tile];
                            // clip to actor's cell
                            int cell = actors[actor].getCell();
                            // The +16 and -8 move from the cell corner given by setWorldPos to the
                            // cell centre, placing the sprite from Sprite.cellMap columns 4 and 5
                            // as paint places moving sprites.
                            int cellX = x + dx - Sprite.cellMap[cell][5] + 16;
                            int cellY = y + dy - Sprite.cellMap[cell][4] + Sprite.sizeTable[1][actors[actor].kind] / 2 - 8;
                            int cellW = Sprite.cellMap[cell][3];
                            int cellH = Sprite.cellMap[cell][4];
                            if (this.clipIfVisible(cellX, cellY, cellW, cellH, x, y, x + width, y + height, g)) {
                                g.clipRect(x, y, x + width, y + height);
                                g.drawImage(images[Sprite.cellMap[cell][0]], x + dx - Sprite.cellMap[cell][5] - Sprite.cellMap[cell][1] + 16, y + dy - Sprite.cellMap[cell][4] + Sprite.sizeTable[1][actors[actor].kind] / 2 - Sprite.cellMap[cell][2] - 8, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                ++tile;
                dx += tileW;
            } while (dx < width);

            // Rows alternate between the two stripes, so adding stripeB and stripeA in turn
            // reaches the start of each next half-row.
            if (useStripeB) {
                rowStart += stripeB;
            } else {
                rowStart += stripeA;
            }

            useStripeB = !useStripeB;
        }
    }

    /**
     * Walking left or right cycles base, base+1, base+2, base+1 as animTick runs 0–2, 3–5, 6–8,
     * 9–11; up or down shows base and base+1. Standing uses frames 10 to 13, and firing adds 4
     * once animTick passes 2. Example: facing left (base 3), moving, animTick 7 gives 5.
     */
    private int playerFrame() {
        int frame = 0;
        switch (facing) {
        case 0:
            frame = 6;
            break;
        case 2:
            frame = 8;
            break;
        case 3:
            frame = 3;
            break;
        default:
            break;
        }

        if (moving && !fireHeld) {
            if (animTick > 2) {
                ++frame;
            }

            if (facing == 3 || facing == 1) {
                if (animTick > 5) {
                    ++frame;
                }

                if (animTick > 8) {
                    --frame;
                }
            }
        } else {
            switch (facing) {
            case 0:
                frame = 12;
                break;
            case 1:
                frame = 10;
                break;
            case 2:
                frame = 13;
                break;
            case 3:
                frame = 11;
                break;
            default:
                break;
            }

            if (animTick > 2 && fireHeld) {
                frame += 4;
            }
        }

        return frame;
    }

    /**
     * Returns the block number for tiles in the stripeA part and one more for tiles in the stripeB
     * part, which setWorldPos places half a tile lower. With stripeA 10 and stripeB 9, tile 25
     * gives 1 and tile 35 gives 2.
     */
    public static int tileRow(int tile) {
        int row = tile / (stripeA + stripeB);
        if (tile % (stripeA + stripeB) >= stripeA) {
            ++row;
        }

        return row;
    }

    /**
     * Finds the row's stripeB tile under x / 32, then lets screenTiles, looked up by the pixel's
     * place inside its 32×16 cell, keep that tile or pick one of four neighbours through stepA and
     * stepB. Example with stripeA 10, stripeB 9: x 70, y 20 gives 2·10 + 9 + 2 = 31 when
     * screenTiles yields 2.
     */
    public static int tileIndex(int x, int y) {
        int cellX = x & 31;
        int cellY = y & 15;
        int row = y / tileH;
        int index = (row + 1) * stripeA + row * stripeB + x / tileW + stripeA * stepA[screenTiles[cellY][cellX]] + stripeB * stepB[screenTiles[cellY][cellX]];
        return index;
    }

    public static boolean hasFlag(int flags, int flag) {
        if ((flags & flag) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Writes a tile's reference point into worldX and worldY, stripeA tiles sitting half a tile
     * left and up from stripeB tiles. With stripeA 10 and stripeB 9, tile 31 gives (64, 32) and
     * tile 21 gives (48, 24).
     */
    public static void setWorldPos(int tile) {
        int row = tile / (stripeA + stripeB);
        int column = tile % (stripeA + stripeB);
        if (column < stripeA) {
            worldX = column * tileW - halfTileW;
            worldY = row * tileH + halfTileH;
        } else {
            worldX = (column - stripeA) * tileW;
            worldY = row * tileH + tileH;
        }
    }

    /**
     * Loads track 1, 2 or 3 from the bundled MIDI resources when it differs from musicTrack,
     * closing the previous Player first, otherwise reuses it; either way it then calls stop() and
     * start(). Exceptions reach updateMusic, which ignores them.
     */
    private void playMusic(int track) throws Exception {
        if (this.musicTrack != track) {
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }
            this.player = null;
            switch (track) {
            case 1:
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/wez.mid"), "audio/midi");
                this.musicTrack = 1;
                break;
            case 2:
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/won.mid"), "audio/midi");
                this.musicTrack = 2;
                break;
            case 3:
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/skok.mid"), "audio/midi");
                this.musicTrack = 3;
            }

            this.player.realize();
        }

        this.player.stop();
        this.player.start();
    }

    /**
     * When the canvas is hidden the overlay is shown, so the player must dismiss it with a key
     * after returning.
     */
    public void hideNotify() {
        this.showOverlay = true;
    }

    /**
     * Full-screen stats page: an animated player, strength, maximum health and dexterity with
     * icons, armor, weapon, spare health and gems, plus full-width health and experience bars,
     * laid out on a centred 128-pixel block.
     */
    public void drawStats(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.translate(Math.max(0, (this.canvasWidth - 128) / 2), Math.max(0, (this.canvasHeight - 128 - GameCanvas2.defaultFont.getHeight()) / 2));
        // Cycles 0, 1, 2 every 200 ms to walk through the first three player frames and to time
        // the bonus marker.
        int phase = (int) (System.currentTimeMillis() % 600L) / 200;
        g.setClip(30 - spriteOffsetX[phase], 45 - spriteH[phase], spriteW[phase], spriteH[phase]);
        g.drawImage(images[1], 30 - spriteOffsetX[phase] - spriteShiftX[phase], 45 - spriteH[phase] - spriteShiftY[phase], Graphics.TOP | Graphics.LEFT);
        this.drawImageAt(0, 72, 10, 109, 89, 13, 12, g);
        this.drawNumber(95, 11, stats[3], 2, g, false);
        this.drawImageAt(0, 74, 25, 82, 88, 10, 13, g);
        this.drawNumber(95, 28, stats[2], 2, g, false);
        this.drawImageAt(0, 70, 40, 92, 89, 17, 13, g);
        this.drawNumber(95, 45, stats[4], 2, g, false);
        // While menuOpen is set, a marker is drawn and the selected row shows the bonus handleKey
        // applies for it (+3, +1, +1), visible in two of every three phases.
        if (this.menuOpen) {
            this.drawImageAt(0, 56, 25, 42, 70, 7, 14, g);
            if (phase < 2) {
                switch (this.menuSelection) {
                case 0:
                    this.drawNumber(107, 11, 3, 1, g, true);
                    break;
                case 1:
                    this.drawNumber(107, 28, 1, 1, g, true);
                    break;
                case 2:
                    this.drawNumber(107, 45, 1, 1, g, true);
                }
            }
        }

        boolean blink = false;
        if (System.currentTimeMillis() % 1000L > 500L) {
            blink = true;
        }

        // After an upgrade the old value stays and the gain blinks beside it in the second half of
        // each second, e.g. armor 2 raised to 5 shows 02 and +03; handleKey syncs the snapshot
        // when the screen closes.
        if (stats[5] != this.prevArmor) {
            this.drawNumber(20, 67, this.prevArmor, 2, g, false);
            if (blink) {
                this.drawNumber(32, 67, stats[5] - this.prevArmor, 2, g, true);
            }
        } else {
            this.drawNumber(20, 67, stats[5], 2, g, false);
        }

        this.drawImageAt(0, 4, 65, 0, 102, 10, 9, g);
        if (stats[6] != this.prevWeapon) {
            this.drawNumber(20, 81, this.prevWeapon, 2, g, false);
            if (blink) {
                this.drawNumber(32, 81, stats[6] - this.prevWeapon, 2, g, true);
            }
        } else {
            this.drawNumber(20, 81, stats[6], 2, g, false);
        }

        this.drawImageAt(0, 4, 79, 82, 101, 8, 11, g);
        this.drawImageAt(3, 65, 70, Sprite.cellMap[7][1], Sprite.cellMap[7][2], Sprite.cellMap[7][3], Sprite.cellMap[7][4], g);
        this.drawNumber(75, 74, stats[7], 2, g, false);
        this.drawImageAt(3, 95, 70, Sprite.cellMap[40][1], Sprite.cellMap[40][2], Sprite.cellMap[40][3], Sprite.cellMap[40][4], g);
        this.drawNumber(105, 74, this.gemCount, 2, g, false);
        // Drops the horizontal centring but keeps the vertical offset, so the bars span the full
        // width below the block.
        g.translate(-g.getTranslateX(), 0);
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        this.drawBar(30, 100, this.canvasWidth - 20 - 20, 4, stats[1], stats[3], -65536, -10092544, g);
        this.drawBar(30, 115, this.canvasWidth - 20 - 20, 4, stats[0], 100, -65281, -16777080, g);
        this.drawNumber(10, 99, stats[1], 2, g, false);
        this.drawNumber(10, 114, stats[0], 2, g, false);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        this.drawFooter(g);
    }

    /**
     * Ignored while the camera is locked; on a text page it sets stateTimer to 1 and on the end
     * screen it clears running, and in those cases and all others it sets moving and stores the
     * key.
     */
    public void keyPressed(int key) {
        switch (this.gameState) {
        case STATE_LOCKED:
            return;
        case STATE_TEXT:
            this.stateTimer = 1;
            break;
        case 5:
            this.running = false;
        }

        this.moving = true;
        this.pressedKey = key;
    }

    /**
     * Ignored while the overlay shows or the camera is locked; otherwise stops walking and firing
     * and leaves the key for clearPause.
     */
    public void keyReleased(int key) {
        if (this.showOverlay) {
            return;
        }

        if (this.gameState == STATE_LOCKED) {
            return;
        }
        this.moving = false;
        this.keyReleasedFlag = true;
        this.releasedKey = key;
        this.fireHeld = false;
    }

    /**
     * Applies one key; with noInput set the key is not acted on, but tile effects, sprite contact
     * and the collision test still run at the current position. The order is overlay, stats
     * screen, movement, tile effects, sprite contact, then wall collision, which may undo the
     * move.
     */
    public void handleKey(int key, boolean noInput) {
        // Any key dismisses the overlay and is otherwise swallowed.
        if (this.showOverlay && !noInput) {
            this.showOverlay = false;
            this.repaintAll = true;
            this.showMenu = false;
            this.moving = false;
            return;
        }

        // On the stats screen UP and DOWN keep the selection within 0..2, and FIRE or GAME_C
        // closes it.
        if (this.gameState == 4) {
            this.moving = false;
            if (this.getGameAction(key) != FIRE && this.getGameAction(key) != GAME_C) {
                if (this.getGameAction(key) == DOWN && this.menuSelection < 2) {
                    ++this.menuSelection;
                }

                if (this.getGameAction(key) == UP && this.menuSelection > 0) {
                    --this.menuSelection;
                }
            } else {
                this.redraw = true;
                this.repaintAll = true;
                // The bonus is applied only while menuOpen is set, and clearing it first means it
                // is given once.
                if (this.menuOpen) {
                    this.menuOpen = false;
                    switch (this.menuSelection) {
                    case 0:
                        stats[3] += 3;
                        break;
                    case 1:
                        ++stats[2];
                        break;
                    default:
                        ++stats[4];
                    }
                }

                // Syncing the snapshots ends the blinking differences drawn by drawStats.
                this.prevArmor = stats[5];
                this.prevWeapon = stats[6];
                this.gameState = 0;
            }

            return;
        }

        int oldX = playerX;
        int oldY = playerY;
        this.resetView = false;
        if (!noInput) {
            // Horizontal steps are 4 pixels and vertical ones 2, the 2:1 ratio of the cells. Each
            // direction also moves the camera anchor to the side opposite the motion; with
            // viewWidth 176, moving right puts it at 29 and moving left at 156.
            switch (this.getGameAction(key)) {
            case UP:
                playerY -= 2;
                facing = 0;
                this.cameraCenterY = 5 * this.viewHeight / 6;
                break;
            case LEFT:
                playerX -= 4;
                facing = 3;
                this.cameraCenterX = 5 * this.viewWidth / 6 + 10;
                break;
            case RIGHT:
                playerX += 4;
                facing = 1;
                this.cameraCenterX = 1 * this.viewWidth / 6;
                break;
            case DOWN:
                playerY += 2;
                facing = 2;
                this.cameraCenterY = 2 * this.viewHeight / 6 + 15;
                break;
            case FIRE:
                // Shooting needs hero > 1 and fires on animTick 2: at the target if there is one,
                // otherwise at a point ahead in the facing direction, spread by up to 20 pixels
                // across it.
                if (this.midlet.hero > 1 && this.animTick == 2) {
                    if (this.targetIndex >= 0) {
                        this.spawnArrow(playerX, playerY, actors[this.targetIndex].x, actors[this.targetIndex].y);
                    } else {
                        switch (facing) {
                        case 0:
                            this.spawnArrow(playerX, playerY, playerX + 20 - randomInt(40), playerY - 25);
                            break;
                        case 1:
                            this.spawnArrow(playerX, playerY, playerX + 50, playerY - 20 + randomInt(40));
                            break;
                        case 2:
                            this.spawnArrow(playerX, playerY, playerX + 20 - randomInt(40), playerY + 25);
                            break;
                        case 3:
                            this.spawnArrow(playerX, playerY, playerX - 50, playerY - 20 + randomInt(40));
                        }
                    }
                }

                this.fireHeld = true;
                break;
            // Opens the minimap; clearPause closes it when GAME_A is released, so it shows while
            // the key is held.
            case GAME_A:
                this.gameState = STATE_MAP;
                break;
            case GAME_C:
                this.gameState = 4;
                this.moving = false;
            }

            // Only the lower bounds are clamped here; the upper ones follow after collision.
            if (playerY < 0) {
                playerY = 0;
            }

            if (playerX < 0) {
                playerX = 0;
            }
        }

        // Tile 37 rolls for damage on every call spent on it, and entering it also deals a sure
        // point below.
        int tile = tileIndex(playerX, playerY);
        if (tiles[tile] == 37) {
            this.stepOnTrap(false);
        }

        // Entry effects fire once per tile change, since lastTile holds the tile last handled.
        if (tile != this.lastTile) {
            if (tiles[tile] == 10) {
                this.soundEvents |= 8;

                // A warp tile (10) moves the player to the reference point of the destination in
                // the first matching warps row and forces a full redraw.
                for (int i = 0; i < warps.length; ++i) {
                    if (warps[i][0] == tile) {
                        setWorldPos(warps[i][1]);
                        playerX = worldX;
                        playerY = worldY;
                        this.resetView = true;
                        this.redraw = true;
                        break;
                    }
                }
            } else if (tiles[tile] >= 48) {
                // Types 48 and above end the level as won.
                this.soundEvents |= 4;
                this.levelWon = true;
                this.gameState = 5;
            } else if (tiles[tile] == 36) {
                // Stepping on 36 turns its whole connected area of 36 tiles into 37 and deals 1
                // damage.
                this.floodFill(tile);
                this.stepOnTrap(true);
                this.redraw = true;
                this.moveView = false;
            } else if (tiles[tile] == 37) {
                this.stepOnTrap(true);
            }

            this.lastTile = tile;
        }

        // Any active sprite whose box test hits blocks the move below; non-hostile ones are also
        // activated when a key was given.
        int n = actorCount;
        while (--n >= 0) {
            int actor = actorOrder[n];
            if ((actors[actor].flags & 4) != 0 && actors[actor].collidesWithBox()) {
                if (!hasFlag(actors[actor].flags, 32)) {
                    // Flags are copied before activate(), so the bit-64 test for kind 0 sees their
                    // value from before that call.
                    int flags = actors[actor].flags;
                    if (!noInput && actors[actor].activate()) {
                        // Kind 1 points the camera at the average of its params[0] linked tiles
                        // (indices at params[1], params[4], ...) and locks it. Example: tiles at
                        // (100, 60) and (200, 140) average (150, 100); with a 176×150 view viewX
                        // becomes 62 and viewY 25.
                        if (actors[actor].kind == 1) {
                            this.activeActorIndex = actor;
                            int count = actors[actor].params[0];
                            int flagged = 0;
                            if (hasFlag(actors[actor].flags, 64)) {
                                ++flagged;
                            }

                            this.viewX = 0;
                            this.viewY = 0;

                            // center the view on the linked tiles
                            for (int i = 0; i < count; ++i) {
                                setWorldPos(actors[actor].params[3 * i + 1]);
                                this.viewX += worldX;
                                this.viewY += worldY;
                            }

                            this.viewX /= count;
                            this.viewY /= count;
                            this.viewX -= this.viewWidth / 2;
                            this.viewY -= this.viewHeight / 2;
                            this.resetView = true;
                            this.redraw = true;
                            this.moving = false;
                            this.gameState = STATE_LOCKED;
                            this.stateTimer = 20;
                        } else if (actors[actor].kind == 2) {
                            // Kind 2 opens text page params[0] with stateTimer 40.
                            this.resetView = true;
                            this.redraw = true;
                            this.gameState = STATE_TEXT;
                            this.stateTimer = 40;
                            this.textIndex = actors[actor].params[0];
                        } else if (actors[actor].kind == 0) {
                            // Kind 0 raises armor and weapon to at least params[0] and params[1];
                            // bit 64 opens the stats screen, and params[2] gives a one-time extra
                            // (1 reveals the minimap, 2 refills health, 3 adds 90 experience) that
                            // is zeroed afterwards.
                            this.prevArmor = stats[5];
                            this.prevWeapon = stats[6];
                            stats[5] = (byte) Math.max(actors[actor].params[0], stats[5]);
                            stats[6] = (byte) Math.max(actors[actor].params[1], stats[6]);
                            if (hasFlag(flags, 64)) {
                                this.gameState = 4;
                            }

                            switch (actors[actor].params[2]) {
                            case 1:
                                this.resetTileStates();
                                this.soundEvents |= 1;
                                break;
                            case 2:
                                stats[1] = stats[3];
                                this.soundEvents |= 1;
                                break;
                            case 3:
                                stats[0] += 90;
                                this.soundEvents |= 1;
                            }
                            actors[actor].params[2] = 0;
                        } else if (actors[actor].kind == 3) {
                            // Kind 3 is removed by setting its tile state to -126 and gives 5
                            // points, to health up to its maximum and the rest to spare health
                            // capped at 99; health 18 of 20 gives 2 to health and 3 to spare.
                            tileState[tileIndex(actors[actor].x, actors[actor].y)] = -126;
                            this.redraw = true;
                            this.moveView = false;
                            int points = 5;
                            this.repaintAll = true;
                            this.soundEvents |= 1;

                            while (points > 0) {
                                if (stats[1] < stats[3]) {
                                    ++stats[1];
                                } else {
                                    ++stats[7];
                                    stats[7] = (byte) Math.min(stats[7], 99);
                                }

                                --points;
                            }
                        } else if (actors[actor].kind == 10) {
                            // Kind 10 is removed the same way and adds a gem, which the collision
                            // code spends on locked tiles.
                            tileState[tileIndex(actors[actor].x, actors[actor].y)] = -126;
                            this.redraw = true;
                            this.moveView = false;
                            this.repaintAll = true;
                            ++this.gemCount;
                            this.soundEvents |= 1;
                        }
                    }
                }

                // Touching any such sprite, hostile or not, undoes this call's move.
                playerX = oldX;
                playerY = oldY;
            }
        }

        // Up to three tries: the move itself, then sideways-shifted moves with slide -1 and +1,
        // after which slide 0 stops retrying. The loop ends once all three foot probes stand on
        // tiles with column 13 above 0.
        int retry = 1;
        int slide = -1;

        while (retry != 0) {
            retry = 0;
            // continue with retry 0 leaves the loop at the current position.
            if (tileDefs[tiles[tileIndex(playerX - playerWidth / 2, playerY)]][13] > 0 && tileDefs[tiles[tileIndex(playerX + playerWidth / 2, playerY)]][13] > 0 && tileDefs[tiles[tileIndex(playerX, playerY)]][13] > 0) {
                continue;
            }

            // a locked tile opens with a gem
            if ((tileDefs[tiles[tileIndex(playerX - playerWidth / 2, playerY)]][13] == -1 || tileDefs[tiles[tileIndex(playerX + playerWidth / 2, playerY)]][13] == -1) && this.gemCount > 0) {
                // A gem is spent on a locked tile under either foot; the position is still undone
                // below this time, and the retries then try the sideways shifts with the door
                // open.
                --this.gemCount;
                this.soundEvents |= 2;
                this.redraw = true;
                this.moveView = false;
                this.repaintAll = true;
                int step;

                // Prefers the left probe's tile and falls back to the right one.
                int door = tileIndex(playerX - playerWidth / 2, playerY);
                if (tileDefs[tiles[door]][13] != -1) {
                    door = tileIndex(playerX + playerWidth / 2, playerY);
                }

                byte doorTile = tiles[door];
                // Types 22 and 23 form a run along ±stripeB: from the door it walks back turning
                // 22 into 14 and 23 into 15 until another type appears, then does the same forward
                // from door + stripeB, so the whole run opens at once.
                if (doorTile == 22 || doorTile == 23) {
                    step = 0;

                    while (true) {
                        if (tiles[door - step * stripeB] == 22) {
                            tiles[door - step * stripeB] = 14;
                        } else {
                            if (tiles[door - step * stripeB] != 23) {
                                step = 1;

                                while (true) {
                                    if (tiles[door + step * stripeB] == 22) {
                                        tiles[door + step * stripeB] = 14;
                                    } else {
                                        if (tiles[door + step * stripeB] != 23) {
                                            break;
                                        }

                                        tiles[door + step * stripeB] = 15;
                                    }

                                    ++step;
                                }
                                break;
                            }

                            tiles[door - step * stripeB] = 15;
                        }

                        ++step;
                    }
                }

                // Runs of 27 and 28 along ±stripeA open the same way, becoming 8 and 9.
                if (doorTile == 27 || doorTile == 28) {
                    step = 0;

                    while (true) {
                        if (tiles[door - step * stripeA] == 27) {
                            tiles[door - step * stripeA] = 8;
                        } else {
                            if (tiles[door - step * stripeA] != 28) {
                                step = 1;

                                while (true) {
                                    if (tiles[door + step * stripeA] == 27) {
                                        tiles[door + step * stripeA] = 8;
                                    } else {
                                        if (tiles[door + step * stripeA] != 28) {
                                            break;
                                        }

                                        tiles[door + step * stripeA] = 9;
                                    }

                                    ++step;
                                }
                                break;
                            }

                            tiles[door - step * stripeA] = 9;
                        }

                        ++step;
                    }
                }
            }

            // blocked: go back and try sliding sideways
            playerX = oldX;
            playerY = oldY;
            // Moving UP blocked at x tries x + 4, y - 2 (slide -1), then x - 4, y - 2 (slide 1),
            // each from the original position; without input no retry is made.
            if (!noInput && slide != 0) {
                retry = 1;
                switch (this.getGameAction(key)) {
                case UP:
                    playerX -= 4 * slide;
                    playerY -= 2;
                    break;
                case LEFT:
                    playerX -= 4;
                    playerY -= 2 * slide;
                    break;
                case RIGHT:
                    playerX += 4;
                    playerY += 2 * slide;
                    break;
                case DOWN:
                    playerX += 4 * slide;
                    playerY += 2;
                }

                if (slide == -1) {
                    slide = 1;
                } else {
                    slide = 0;
                }
            }
        }

        // Upper clamps to the world size, applied after collision so they bound the final
        // position.
        playerY = Math.min(playerY, worldHeight);
        playerX = Math.min(playerX, worldWidth);
    }

    /**
     * Releasing GAME_A on the minimap returns to play and repaints the status strip; the release
     * flag is cleared in every case.
     */
    public void clearPause() {
        if (this.getGameAction(this.releasedKey) == GAME_A && this.gameState == STATE_MAP) {
            this.gameState = 0;
            this.repaintAll = true;
        }

        this.keyReleasedFlag = false;
    }

    /**
     * Draws a fixed number of digits from images[2], digit d at source offset 5·d, each in a 5×6
     * cell 6 pixels apart; leading zeros show and only the lowest digits fit, so 7 with 2 digits
     * shows 07 and 123 shows 23.
     */
    public void drawNumber(int x, int y, int value, int digits, Graphics g, boolean withSign) {
        if (withSign) {
            g.setClip(x, y, 5, 6);
            // The sign glyph sits after the ten digits at offset 50 and pushes the number 6 pixels
            // right.
            g.drawImage(images[2], x - 50, y, Graphics.TOP | Graphics.LEFT);
            x += 6;
        }

        for (int i = 0; i < digits; ++i) {
            g.setClip(x + (digits - i - 1) * 6, y, 5, 6);
            g.drawImage(images[2], x + (digits - i - 1) * 6 - 5 * (value % 10), y, Graphics.TOP | Graphics.LEFT);
            value /= 10;
        }
    }

    /**
     * Spare health absorbs damage first and the rest comes off health, which at or below 0 ends
     * the level; 5 damage with 2 spare leaves spare 0 and takes 3 health. Any positive amount
     * starts the red border.
     */
    void takeDamage(int amount) {
        if (amount > 0) {
            flashTimer = 3;
            repaintAll = true;
        }

        int absorbed;
        if (stats[7] > 0) {
            absorbed = Math.min(stats[7], amount);
            stats[7] = (byte) (stats[7] - absorbed);
            amount -= absorbed;
        }

        stats[1] = (byte) (stats[1] - amount);
        if (stats[1] <= 0) {
            gameState = 5;
        }
    }

    /**
     * From start it follows class-5 tiles along the four neighbour directions, swapping each to
     * its column-12 type and calling cutWallBelow for it. A walk stops at a tile of another class,
     * at an edge column, or where another class-5 tile branches off, sometimes swapping the
     * current tile once more.
     */
    void cutWalls(int start) {
        int column;
        int cell = start;
        // First walk: back through -stripeA.
        while (cell > stripeA) {
            cell -= stripeA;
            if (tileDefs[tiles[cell]][11] != 5) {
                break;
            }

            tiles[cell] = tileDefs[tiles[cell]][12];
            this.tilesDirty = true;
            this.mapRefresh = true;
            this.redraw = true;
            this.cutWallBelow(cell);
            if (cell % (stripeA + stripeB) == 0) {
                break;
            }

            int neighbour = cell - stripeB;
            boolean joined = false;
            if (neighbour >= 0 && tileDefs[tiles[neighbour]][11] == 5) {
                joined = true;
            }

            if (joined) {
                tiles[cell] = tileDefs[tiles[cell]][12];
                this.cutWallBelow(cell);
                break;
            }
        }

        // Second walk: forward through +stripeA, only when start - stripeB is not class 5, then
        // back through -stripeB from where it stopped.
        cell = start;
        if (cell >= stripeB && tileDefs[tiles[cell - stripeB]][11] != 5) {
            while (cell < mapLength - stripeA) {
                cell += stripeA;
                if (tileDefs[tiles[cell]][11] != 5) {
                    cell -= stripeA;
                    break;
                }

                tiles[cell] = tileDefs[tiles[cell]][12];
                this.cutWallBelow(cell);
                column = cell % (stripeA + stripeB);
                if (column == stripeA - 1 || column == stripeA + stripeB - 1) {
                    break;
                }

                if (cell - stripeB >= 0 && tileDefs[tiles[cell - stripeB]][11] == 5) {
                    break;
                }
            }

            while (cell > stripeB) {
                cell -= stripeB;
                if (tileDefs[tiles[cell]][11] != 5) {
                    break;
                }

                tiles[cell] = tileDefs[tiles[cell]][12];
                this.cutWallBelow(cell);
                column = cell % (stripeA + stripeB);
                if (column == stripeA - 1 || column == stripeA + stripeB - 1) {
                    break;
                }

                boolean joined = false;
                if (cell - stripeA >= 0 && tileDefs[tiles[cell - stripeA]][11] == 5) {
                    joined = true;
                }

                if (joined) {
                    tiles[cell] = tileDefs[tiles[cell]][12];
                    this.cutWallBelow(cell);
                    break;
                }
            }
        }

        // Third walk: back through -stripeB from start.
        cell = start;

        while (cell > stripeB) {
            cell -= stripeB;
            if (tileDefs[tiles[cell]][11] != 5) {
                break;
            }

            tiles[cell] = tileDefs[tiles[cell]][12];
            this.cutWallBelow(cell);
            this.tilesDirty = true;
            this.redraw = true;
            column = cell % (stripeA + stripeB);
            if (column == 0 || column == stripeA) {
                break;
            }

            if (cell - stripeA >= 0 && tileDefs[tiles[cell - stripeA]][11] == 5) {
                tiles[cell] = tileDefs[tiles[cell]][12];
                this.cutWallBelow(cell);
                break;
            }
        }

        // Fourth walk: forward through +stripeB, then back through -stripeA from where it stopped.
        cell = start;

        while (cell < mapLength - stripeB) {
            cell += stripeB;
            if (tileDefs[tiles[cell]][11] != 5) {
                cell -= stripeB;
                break;
            }

            tiles[cell] = tileDefs[tiles[cell]][12];
            this.cutWallBelow(cell);
            column = cell % (stripeA + stripeB);
            if (column == stripeA - 1 || column == stripeA + stripeB - 1) {
                break;
            }

            if (cell - stripeA >= 0 && tileDefs[tiles[cell - stripeA]][11] == 5) {
                break;
            }
        }

        while (cell > stripeA) {
            cell -= stripeA;
            if (tileDefs[tiles[cell]][11] != 5) {
                return;
            }

            tiles[cell] = tileDefs[tiles[cell]][12];
            this.cutWallBelow(cell);
            column = cell % (stripeA + stripeB);
            if (column == stripeA - 1 || column == stripeA + stripeB - 1) {
                return;
            }

            boolean joined = false;
            if (cell - stripeB >= 0 && tileDefs[tiles[cell - stripeB]][11] == 5) {
                joined = true;
            }

            if (joined) {
                tiles[cell] = tileDefs[tiles[cell]][12];
                this.cutWallBelow(cell);
                return;
            }
        }

    }

    /**
     * Swaps the class-5 tile one row below (tile + stripeA + stripeB) and, when the tile's own
     * current type has a non-zero column 13, the class-5 tile two rows below too.
     */
    void cutWallBelow(int tile) {
        if (tile + stripeA + stripeB < mapLength && tileDefs[tiles[tile + stripeA + stripeB]][11] == 5) {
            tiles[tile + stripeA + stripeB] = tileDefs[tiles[tile + stripeA + stripeB]][12];
        }

        if (tileDefs[tiles[tile]][13] != 0 && tile + 2 * stripeA + 2 * stripeB < mapLength && tileDefs[tiles[tile + 2 * stripeA + 2 * stripeB]][11] == 5) {
            tiles[tile + 2 * stripeA + 2 * stripeB] = tileDefs[tiles[tile + 2 * stripeA + 2 * stripeB]][12];
        }

    }

    /**
     * Reveals the whole minimap by marking every -127 tile as -126; sprite links and other states
     * stay.
     */
    void resetTileStates() {
        for (int i = 0; i < tileState.length; ++i) {
            if (tileState[i] == -127) {
                tileState[i] = -126;
            }
        }

    }

    /**
     * Recursive fill over ±stripeA and ±stripeB: every 36 reached through 36 tiles becomes 37;
     * out-of-map indices and other types end a branch, and a visited tile is no longer 36, so none
     * is entered twice.
     */
    void floodFill(int tile) {
        if (tile >= 0 && tile <= mapLength - 1) {
            if (tiles[tile] == 36) {
                tiles[tile] = 37;
                this.floodFill(tile + stripeB);
                this.floodFill(tile + stripeA);
                this.floodFill(tile - stripeB);
                this.floodFill(tile - stripeA);
            }

        }
    }

    /**
     * Draws the screen for gameState, then the overlay text if shown; nothing is drawn once
     * running is false.
     */
    public void paint(Graphics g) {
        if (this.running) {
            switch (this.gameState) {
            case 0:
            case STATE_LOCKED: {
                // draw the map image to the screen
                g.setClip(0, 0, this.viewWidth - this.scrollOffsetX, this.viewHeight - this.scrollOffsetY);
                g.drawImage(mapImage, 0 - this.scrollOffsetX, 0 - this.scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.viewWidth - this.scrollOffsetX, 0, this.scrollOffsetX, this.viewHeight - this.scrollOffsetY);
                g.drawImage(mapImage, this.viewWidth - this.scrollOffsetX, 0 - this.scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, this.viewHeight - this.scrollOffsetY, this.viewWidth - this.scrollOffsetX, this.scrollOffsetY);
                g.drawImage(mapImage, 0 - this.scrollOffsetX, this.viewHeight - this.scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.viewWidth - this.scrollOffsetX, this.viewHeight - this.scrollOffsetY, this.scrollOffsetX, this.scrollOffsetY);
                g.drawImage(mapImage, this.viewWidth - this.scrollOffsetX, this.viewHeight - this.scrollOffsetY, Graphics.TOP | Graphics.LEFT);

                // draw the enemy spawn point animation
                int point = spawnPoints.length;
                // Spawn points flagged by updateSpawnPoints get a 3×9 marker whose source slides
                // 3·animFrame/8 pixels (0 to 29) across images[0].
                while (--point >= 0) {
                    if (spawnPoints[point][0] > 0 && spawnPoints[point][3] != 0 && this.clipIfOnScreen(spawnPoints[point][0] - this.viewX, spawnPoints[point][1] - this.viewY, 3, 9, g)) {
                        g.drawImage(images[0], spawnPoints[point][0] - this.viewX - 3 * this.animFrame / 8 - 10, spawnPoints[point][1] - this.viewY - 102, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // draw arrows
                int arrow = this.arrows.length;
                // Each live arrow is drawn 25 pixels above its current waypoint, using the
                // 9-pixel-wide frame of images[4] stored in element 9.
                while (--arrow >= 0) {
                    if (this.arrows[arrow][0] >= 0) {
                        int step = this.arrows[arrow][10];
                        if (this.clipIfOnScreen(this.arrows[arrow][2 * step] - this.viewX - 4, this.arrows[arrow][2 * step + 1] - this.viewY - 3 - 25, 9, 7, g)) {
                            g.drawImage(images[4], this.arrows[arrow][2 * step] - this.viewX - 4 - 9 * this.arrows[arrow][9], this.arrows[arrow][2 * step + 1] - this.viewY - 3 - 25, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                // horizontal extent of what has been drawn over the map so far
                int right = 0;
                // They start as an empty span (left at viewWidth, right at 0), so before anything
                // is drawn only sprites of kind 12 and above pass the overlap test.
                int left = this.viewWidth;
                // i = -1 is an extra pass with no sprite, so the player can be drawn before all
                // sprites when frontActor is -1000.
                for (int i = -1; i < actorCount; ++i) {
                    int actor = -1000;
                    if (i >= 0) {
                        actor = actorOrder[i]; // draw sprite
                        if (hasFlag(actors[actor].flags, 4)) {
                            int cell = actors[actor].getCell();
                            int spriteX = actors[actor].x - this.viewX - Sprite.cellMap[cell][5];
                            int spriteY = actors[actor].y - this.viewY - Sprite.cellMap[cell][4] + Sprite.sizeTable[1][actors[actor].kind] / 2;
                            int cellW = Sprite.cellMap[cell][3];
                            // Kind 12 and above is drawn whenever on screen; other kinds only when
                            // they overlap the span drawn so far, such as the player's, so they
                            // cover it in y order; drawMap also draws sprites linked through
                            // tileState into mapImage.
                            if ((actors[actor].kind >= 12 || spriteX + cellW >= left && spriteX <= right) && this.clipIfOnScreen(spriteX, spriteY, cellW, Sprite.cellMap[cell][4], g)) {
                                left = Math.min(left, spriteX);
                                right = Math.max(right, spriteX + cellW);
                                g.drawImage(images[Sprite.cellMap[cell][0]], spriteX - Sprite.cellMap[cell][1], spriteY - Sprite.cellMap[cell][2], Graphics.TOP | Graphics.LEFT);
                                // Uses update's nearRange test, so the bar appears when the target
                                // is within striking distance.
                                if (this.targetIndex == actor && Math.abs(playerX - actors[this.targetIndex].x) + Math.abs(playerY - actors[this.targetIndex].y) < nearRange) {
                                    // draw health bar
                                    g.setClip(0, 0, this.viewWidth, this.viewHeight);
                                    g.setColor(0, 0, 0);
                                    g.fillRect(actors[actor].x - this.viewX - 6, actors[actor].y - this.viewY - Sprite.cellMap[cell][4] - 3, 12, 3);
                                    g.setColor(255, 0, 0);
                                    // The fill is 10·health/params[2] pixels inside a 12×3 black
                                    // frame; 6 of 12 health draws 5 pixels.
                                    g.fillRect(actors[actor].x - this.viewX - 5, actors[actor].y - this.viewY - Sprite.cellMap[cell][4] - 2, 10 * actors[actor].health / actors[actor].params[2], 1);
                                }
                            }
                        }
                    }

                    // the player is drawn right after the last sprite above it
                    if (frontActor == actor || actorCount == 0) {
                        // animTick advances here, once per drawn player, not in update; the
                        // shorter cycle for up, down and firing matches playerFrame's two-frame
                        // cycles.
                        animTick++;
                        if (animTick > 11) {
                            animTick = 0;
                        }

                        if ((facing == 0 || facing == 2 || fireHeld) && animTick > 5) {
                            animTick = 0;
                        }

                        int frame = this.playerFrame();

                        // draw shadow
                        g.setClip(playerX - this.viewX - 7, playerY - this.viewY - 5, 13, 7);
                        // Shadow: the 13×7 piece of images[0] at (109, 103), placed under the
                        // feet.
                        g.drawImage(images[0], playerX - this.viewX - 7 - 109, playerY - this.viewY - 5 - 103, Graphics.TOP | Graphics.LEFT);

                        // draw player
                        g.setClip(playerX - this.viewX - spriteOffsetX[frame], playerY - this.viewY - spriteH[frame], spriteW[frame], spriteH[frame]);
                        left = Math.min(left, playerX - this.viewX - spriteOffsetX[frame]);
                        right = Math.max(right, playerX - this.viewX - spriteOffsetX[frame] + spriteW[frame]);
                        g.drawImage(images[1], playerX - this.viewX - spriteOffsetX[frame] - spriteShiftX[frame], playerY - this.viewY - spriteH[frame] - spriteShiftY[frame], Graphics.TOP | Graphics.LEFT);
                    }
                }

                // draw screen corners
                if (this.gameState == STATE_LOCKED) {
                    // While locked, black lines of clipCorners[line] pixels on each corner's first
                    // 12 lines round off the view.
                    g.setClip(0, 0, this.viewWidth, this.viewHeight);
                    g.setColor(0, 0, 0);
                    for (int line = 0; line < clipCorners.length; ++line) {
                        g.drawLine(0, line, clipCorners[line], line); // top left
                        g.drawLine(this.viewWidth - clipCorners[line] - 1, line, this.viewWidth - 1, line); // top right
                        g.drawLine(0, this.viewHeight - line, clipCorners[line], this.viewHeight - line); // bottom left
                        g.drawLine(this.viewWidth - clipCorners[line] - 1, this.viewHeight - line, this.viewWidth - 1, this.viewHeight - line); // bottom right
                    }
                }

                if (this.flashTimer > 0) {
                    g.setClip(0, 0, this.viewWidth, this.viewHeight);
                    g.setColor(255, 0, 0);
                    g.drawRect(0, 0, this.viewWidth - 1, this.viewHeight - 1);
                }

                // The status strip is drawn only when repaintAll is set and then cleared: health
                // and experience bars, spare health and gems.
                if (this.repaintAll) {
                    this.repaintAll = false;
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    g.translate(0, this.viewHeight);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, this.canvasWidth, this.getHeight() - this.viewHeight);
                    // health bar
                    this.drawBar(10, 2, this.getWidth() - 20, 2, stats[1], stats[3], -65536, -10092544, g);
                    this.drawBar(30, 8, this.getWidth() - 60, 4, stats[0], 100, -65281, -16777126, g);
                    g.setClip(0, 4, Sprite.cellMap[7][3], Sprite.cellMap[7][4]);
                    g.drawImage(images[3], 0 - Sprite.cellMap[7][1], 4 - Sprite.cellMap[7][2], Graphics.TOP | Graphics.LEFT);
                    this.drawNumber(12, 7, stats[7], 2, g, false);
                    g.setClip(this.canvasWidth - 10, 4, Sprite.cellMap[40][3], Sprite.cellMap[40][4]);
                    g.drawImage(images[3], this.canvasWidth - 10 - Sprite.cellMap[40][1], 4 - Sprite.cellMap[40][2], Graphics.TOP | Graphics.LEFT);
                    this.drawNumber(this.canvasWidth - 10 - 12 - 1, 7, this.gemCount, 2, g, false);
                }

                g.translate(-g.getTranslateX(), -g.getTranslateY());
                break;
            }
            case STATE_MAP:
                this.drawMinimap(g);
                break;
            case STATE_TEXT:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                g.setColor(255, 255, 255);
                // The page covers only the view, leaving the status strip as it was.
                drawText(g, 5, 4, this.viewWidth - 10, this.viewHeight - 7, new StringBuffer(texts[this.textIndex]), this.font, 0);
                break;
            case 4:
                this.drawStats(g);
                break;
            case 5:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                g.setColor(255, 255, 255);
                StringBuffer text;
                // Winning after the last level shows labels[6], a line break, labels[10] and
                // computed digits; a won level shows labels[0] and a loss labels[1].
                if (this.levelWon) {
                    if (this.midlet.lastLevel >= this.midlet.maxLevel) {
                        text = new StringBuffer(labels[6]);
                        text.append("|");
                        text.append(labels[10]);
                        // Appends 9 - hero, 99 - strength, 98 - maximum health, 97 - dexterity and
                        // (hero + those three) % 10; hero 1, strength 5, maximum health 30,
                        // dexterity 6 give 89468912.
                        text.append(9 - this.midlet.hero);
                        text.append(99 - stats[2]);
                        text.append(98 - stats[3]);
                        text.append(97 - stats[4]);
                        text.append((this.midlet.hero + stats[2] + stats[3] + stats[4]) % 10);
                        drawText(g, 5, 10, this.canvasWidth - 10, this.canvasHeight - 10 - this.font.getHeight(), text, this.font, 0);
                        text = null;
                    } else {
                        text = new StringBuffer(labels[0]);
                        drawText(g, 5, 4, this.canvasWidth - 10, this.canvasHeight - 10 - this.font.getHeight(), text, this.font, 0);
                    }
                } else {
                    text = new StringBuffer(labels[1]);
                    drawText(g, 5, 4, this.canvasWidth - 10, this.canvasHeight - 10 - this.font.getHeight(), text, this.font, 0);
                }

                this.moving = false;
                this.drawFooter(g);
                break;
            default:
                break;
            }

            // labels[2] is shown, or labels[3] after the menu command, centred over whatever state
            // was drawn.
            if (this.showOverlay) {
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                if (!this.showMenu) {
                    GameCanvas2.drawOutlinedText(g, this.getWidth() / 2, this.canvasHeight / 2, labels[2], GameCanvas2.defaultFont, GameCanvas2.maxColor);
                } else {
                    GameCanvas2.drawOutlinedText(g, this.getWidth() / 2, this.canvasHeight / 2, labels[3], GameCanvas2.defaultFont, GameCanvas2.maxColor);
                }
            }
        }
    }

    /**
     * Fills the bar with the background colour and overlays value/max of its width, capped at
     * full; value 15 of 20 on 156 pixels fills 117.
     */
    public void drawBar(int x, int y, int width, int height, int value, int max, int color, int background, Graphics g) {
        g.setColor(background);
        g.fillRect(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, Math.min(value, max) * width / max, height);
    }

    /**
     * Wraps at spaces and at '|', which forces a line break; the first pass measures the widest
     * line and counts lines, the second draws the block centred both ways, skipping lines before
     * firstLine and those past the bottom. Returns the last line's index, 0 for one line.
     */
    public static int drawText(Graphics g, int x, int y, int width, int height, StringBuffer text, Font font, int firstLine) {
        if (text.length() < 2) { // ignore if not enough characters
            return 0;
        }
        // The trailing space makes the last word end at a separator so it is measured and drawn;
        // it is appended to the caller's buffer.
        text.append(" ");

        int left = x + 3;
        int top = y;
        int maxWidth = width - 3;
        g.setFont(font);
        int wordStart = 0; // current word start
        int lineWidth = 0; // current line width
        int line = 0; // current line
        int indent = 0; // max line width, then the centering offset
        g.setColor(255, 255, 255);
        int lines = 0;

        for (int pass = 0; pass < 2; ++pass) {
            if (pass == 1) {
                wordStart = 0;
                lineWidth = 0;
                line = 0;
                indent = Math.max((maxWidth - indent) / 2, 0); // center text
            }

            for (int i = 0; i < text.length(); ++i) {
                // A separator at index 0 closes no word; after the first word, wordStart points at
                // the separator, so each word's width includes it.
                if ((text.charAt(i) == ' ' || text.charAt(i) == '|') && i > 0) {
                    int wordWidth = font.substringWidth(text.toString(), wordStart, i - wordStart);
                    // When the word would overflow, a new line starts and wordStart skips the
                    // separator so the line does not begin with it.
                    if (lineWidth + wordWidth > maxWidth) { // break line before word if necessary
                        ++line;
                        lineWidth = 0;
                        if (wordStart < text.length()) { // remove encountered space, if any
                            ++wordStart;
                        }
                    }

                    if (pass == 0) {
                        indent = Math.max(indent, lineWidth + wordWidth);
                    } else if (line - firstLine >= 0 && top + (line - firstLine) * font.getHeight() + font.getHeight() <= y + height && i - wordStart > 0) {
                        // Only non-empty words on lines from firstLine on that fit entirely above
                        // y + height are drawn.
                        g.drawSubstring(text.toString(), wordStart, i - wordStart, indent + left + lineWidth, top + (line - firstLine) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }

                    lineWidth += wordWidth;
                    wordStart = i;
                    if (text.charAt(i) == '|') {
                        ++line;
                        lineWidth = 0;
                        if (wordStart < text.length()) {
                            ++wordStart;
                        }
                    }
                }
            }

            lines = line;
            if (pass == 0) {
                // Vertical centring uses the break count from the first pass; text taller than the
                // box gets no shift.
                top += Math.max(0, (height - line * font.getHeight()) / 2); // center text
            }
        }

        return lines;
    }

    /**
     * Draws labels[9] centred on the canvas's bottom edge after resetting the clip.
     */
    private void drawFooter(Graphics g) {
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(255, 255, 255);
        g.setFont(GameCanvas2.defaultFont);
        g.drawString(labels[9], this.canvasWidth / 2, this.canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Unforced, the trap hurts only when a roll of -10..9 exceeds dexterity and a roll of 0..armor
     * comes out 0, so dexterity 9 or more is never hurt; dexterity 5 and armor 3 give 4 in 20
     * times 1 in 4. Forced always deals 1 through takeDamage.
     */
    void stepOnTrap(boolean forced) {
        if (forced) {
            takeDamage(1);
        } else {
            if (randomInt(20) - 10 > stats[4] && randomInt(1 + stats[5]) == 0) {
                takeDamage(1);
            }
        }

    }

    /**
     * For a positive bound the remainder lies strictly between -bound and bound, so its absolute
     * value is 0..bound-1.
     */
    static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Copies the piece at (srcX, srcY) of images[image] to (x, y) by clipping to the target and
     * offsetting the whole sheet; the clip stays set.
     */
    public void drawImageAt(int image, int x, int y, int srcX, int srcY, int width, int height, Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(images[image], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the level scaled to the canvas: discovered class-5 and class-7 tiles as diagonal
     * strokes, seen living sprites as dots and the player as a framed marker.
     */
    public void drawMinimap(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(155, 155, 119);
        // The last two row blocks are left out; each other block is one minimap row and each
        // stripeA column one cell, e.g. a 176-pixel canvas and stripeA 11 give 16-pixel cells.
        int rows = (mapLength - 2 * stripeA - 2 * stripeB) / (stripeA + stripeB);
        int cellW = this.canvasWidth / stripeA;
        int cellH = this.canvasHeight / rows;
        g.translate((this.canvasWidth - cellW * stripeA) / 2, (this.canvasHeight - cellH * rows) / 2); // center minimap
        g.fillRect(0, 0, cellW * stripeA, cellH * rows);
        int counter = 0;
        int row = 0;

        // Only stripeA tiles are plotted: when the column counter reaches stripeA the index jumps
        // over the block's stripeB tiles and that pass draws nothing.
        for (int i = 0; i < mapLength - 2 * stripeA - 2 * stripeB; ++i) {
            ++counter;
            int column = counter - 1;
            if (column >= stripeA) {
                counter = 0;
                i += stripeB - 1;
                ++row;
            } else {
                // Colour follows column 13: one for 0, one for 1 and one for any other value such
                // as -1.
                switch (tileDefs[tiles[i]][11]) {
                case 5:
                case 7:
                    if (tileDefs[tiles[i]][13] == 0) {
                        g.setColor(82, 66, 49);
                    } else if (tileDefs[tiles[i]][13] == 1) {
                        g.setColor(255, 255, 0);
                    } else {
                        g.setColor(249, 170, 70);
                    }

                    // only discovered tiles are shown
                    if (tileState[i] != -127) {
                        boolean falling = false;
                        boolean rising = false;

                        // A top-left to bottom-right stroke is drawn when i - stripeA is also
                        // class 5 or 7, a top-right to bottom-left one when i - stripeB is, and
                        // both as a cross when neither is.
                        if (i - stripeA >= 0 && (tileDefs[tiles[i - stripeA]][11] == 7 || tileDefs[tiles[i - stripeA]][11] == 5)) {
                            falling = true;
                        }

                        if (i - stripeB >= 0 && (tileDefs[tiles[i - stripeB]][11] == 7 || tileDefs[tiles[i - stripeB]][11] == 5)) {
                            rising = true;
                        }

                        if (!falling && !rising) {
                            falling = true;
                            rising = true;
                        }

                        if (falling) {
                            g.drawLine(column * cellW, row * cellH, column * cellW + cellW, row * cellH + cellH);
                        }

                        if (rising) {
                            g.drawLine(column * cellW + cellW, row * cellH, column * cellW, row * cellH + cellH);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }

        // Sprites with bit 8 (set by refreshActors) and not dead get a 2×2 dot, one colour for bit
        // 32 and another for the rest.
        for (int i = 0; i < ChaserSprite.counter; ++i) {
            if (hasFlag(actors[i].flags, 8) && !hasFlag(actors[i].flags, 1)) {
                if (hasFlag(actors[i].flags, 32)) { // hostile sprite
                    g.setColor(255, 21, 21);
                } else {
                    g.setColor(33, 100, 100);
                }

                // World pixels are shifted by half a tile and scaled cellW per 32 and cellH per
                // 16, so x 100 with 16-pixel cells lands at 58.
                g.fillRect((actors[i].x + halfTileW) * cellW / tileW, (actors[i].y + halfTileH) * cellH / tileH, 2, 2);
            }
        }

        // At least 3×3 so the marker stays visible on small cells.
        int markerW = Math.max(3, cellW);
        int markerH = Math.max(3, cellH);
        g.setColor(0, 0, 0);
        g.drawRoundRect((playerX + halfTileW) * cellW / tileW - markerW / 2, (playerY + halfTileH) * cellH / tileH - markerH / 2, markerW, markerH, 1, 1);
        g.setColor(0, 155, 0);
        g.fillRoundRect((playerX + halfTileW) * cellW / tileW - markerW / 2 + 1, (playerY + halfTileH) * cellH / tileH - markerH / 2 + 1, markerW - 1, markerH - 1, 1, 1);
        g.setColor(255, 255, 0);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Picks music from events since the last call by priority: a level exit plays track 2, a
     * pickup or door track 1, a warp track 3. With music off it returns before clearing the
     * events.
     */
    final void updateMusic() {
        if (this.midlet.soundOn != 0 && this.flashTimer == 1) {
        }

        if (this.midlet.musicOn == 0) {
            return;
        }

        // Player errors are caught and ignored, so a failed sound does not end the call.
        try {
            if ((this.soundEvents & 4) != 0) {
                this.playMusic(2);
            } else if ((this.soundEvents & 1) != 0 || (this.soundEvents & 2) != 0) {
                this.playMusic(1);
            } else if ((this.soundEvents & 8) != 0) {
                this.playMusic(3);
            }
        } catch (Exception ignored) {
        }

        this.soundEvents = 0;
    }

    /**
     * True when the rectangle meets [left, right) × [top, bottom), in which case g is clipped to
     * the rectangle limited to (0, 0)–(right, bottom); on false the clip is left alone.
     */
    public boolean clipIfVisible(int x, int y, int width, int height, int left, int top, int right, int bottom, Graphics g) {
        if (x < right && x + width > left) {
            if (y < bottom && y + height > top) {
                g.setClip(x, y, width, height);
                g.clipRect(0, 0, right, bottom);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same test against the view, 0..viewWidth by 0..viewHeight, for drawing directly on screen.
     */
    public boolean clipIfOnScreen(int x, int y, int width, int height, Graphics g) {
        if (x < this.viewWidth && x + width > 0) {
            if (y < this.viewHeight && y + height > 0) {
                g.setClip(x, y, width, height);
                g.clipRect(0, 0, this.viewWidth, this.viewHeight);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Clears paused and requests the status strip; an overlay set by hideNotify stays until a key.
     */
    public void showNotify() {
        this.paused = false;
        this.repaintAll = true;
    }

    /**
     * Claims the highest free slot and stores a path from (fromX, fromY) toward (toX, toY); when
     * every slot is busy the arrow is dropped.
     */
    public void spawnArrow(int fromX, int fromY, int toX, int toY) {
        for (int slot = this.arrows.length - 1; slot >= 0; --slot) {
            if (this.arrows[slot][0] == -1) {
                // Squared distance sets the waypoint count: under 100 one, under 500 two, under
                // 1000 three, else four.
                long distance = (fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY);
                int steps = 4;
                if (distance < 100L) {
                    steps = 1;
                } else if (distance < 500L) {
                    steps = 2;
                } else if (distance < 1000L) {
                    steps = 3;
                }

                int i;
                // Waypoints split the path into steps + 1 equal parts and stop short of the
                // target; from (0, 0) to (40, 0) with 4 steps they are 8, 16, 24, 32.
                for (i = 0; i < steps; ++i) {
                    this.arrows[slot][2 * i] = fromX + (i + 1) * (toX - fromX) / (steps + 1);
                    this.arrows[slot][2 * i + 1] = fromY + (i + 1) * (toY - fromY) / (steps + 1);
                }

                // pick the arrow image by direction
                int direction = 2;
                // Quadrant first: right and up gives 0, right and down 2, left and down 4, left
                // and up 6.
                if (toX - fromX > 0) {
                    if (toY - fromY <= 0) {
                        direction = 0;
                    }
                } else if (toY - fromY > 0) {
                    direction = 4;
                } else {
                    direction = 6;
                }

                // slope is 100·|dy| / (|dx| + 1) and adds up to two frames within the quadrant; dx
                // 10, dy 5 from quadrant 2 gives 45, above 41, so frame 3.
                long slope = 100 * Math.abs(fromY - toY) / (Math.abs(fromX - toX) + 1);
                if (direction != 0 && direction != 4) {
                    if (slope > 241L) {
                        ++direction;
                    }

                    if (slope > 41L) {
                        ++direction;
                    }
                } else {
                    if (slope < 241L) {
                        ++direction;
                    }

                    if (slope < 41L) {
                        ++direction;
                    }
                }

                // Frames 7 and 8 fold back to 0, so only frames 0 to 6 are used.
                if (direction >= 7) {
                    direction = 0;
                }

                // Element 10 starts at 0 so paint shows the first waypoint and moveArrows counts
                // up from there.
                this.arrows[slot][8] = steps;
                this.arrows[slot][9] = direction;
                this.arrows[slot][10] = 0;
                return;
            }
        }

    }

    /**
     * A point is hidden when its own tile is class 7 or the tile one row below is class 5 or
     * missing; it is shown when that tile is class 7, or neither class with another row below it.
     */
    void updateSpawnPoints() {
        for (int i = 0; i < spawnPoints.length; ++i) {
            spawnPoints[i][3] = 0; // unmark spawn point
            int tile = spawnPoints[i][2];
            if (tileDefs[tiles[tile]][11] != 7) {
                int next = tile + (stripeB + stripeA);
                int steps = 0;

                for (; next < mapLength; next += stripeA + stripeB) {
                    ++steps;
                    byte type = tileDefs[tiles[next]][11];
                    if (type == 7 || steps > 1) {
                        spawnPoints[i][3] = 1;
                        break;
                    }

                    if (type == 5) {
                        spawnPoints[i][3] = 0;
                        break;
                    }
                }
            }
        }

    }

    /**
     * A sprite becomes active (bit 4) and listed when, walking down its column, a class-7 tile
     * comes before any class-5 one; such sprites also get bit 8 for the minimap, dead ones
     * included but not listed.
     */
    void refreshActors() {
        actorCount = 0;

        for (int i = 0; i < ChaserSprite.counter; ++i) {
            actors[i].flags &= -5;
            int tile = tileIndex(actors[i].x, actors[i].y);

            while (tile < mapLength - stripeA - stripeB) {
                byte type = tileDefs[tiles[tile]][11];
                if (type == 5) {
                    break;
                }

                if (type == 7) {
                    if (!hasFlag(actors[i].flags, 1)) {
                        actors[i].flags |= 4;
                        actorOrder[actorCount++] = i;
                    }

                    actors[i].flags |= 8;
                    break;
                }

                tile += stripeA + stripeB;
            }
        }

    }

    /**
     * Sprite hits when params[1] plus -10..9 exceeds dexterity; damage is params[0] plus 0..3
     * minus armor plus params[4], not below 0, e.g. params[0] 4, roll 2, armor 3, params[4] 1 deal
     * 4.
     */
    void attackPlayer(Sprite attacker) {
        if (attacker.params[1] + randomInt(20) - 10 > stats[4]) {
            takeDamage(Math.max(attacker.params[0] + randomInt(4) - stats[5] + attacker.params[4], 0));
        }

    }

    /**
     * Undoes the wall cutting once no class-7 tile lies below the player in its column.
     */
    void maybeResetTiles() {
        int tile = tileIndex(playerX, playerY);
        boolean reset = true;

        for (; tile < mapLength; tile += stripeB + stripeA) {
            if (tileDefs[tiles[tile]][11] == 7) {
                reset = false;
                break;
            }
        }

        if (reset) {
            this.resetTiles();
        }

    }

    /**
     * Swaps every class-7 tile through column 12 and clears tilesDirty; redraw and mapRefresh
     * request a fresh render.
     */
    void resetTiles() {
        for (int i = 0; i < mapLength; ++i) {
            if (tileDefs[tiles[i]][11] == 7) {
                tiles[i] = tileDefs[tiles[i]][12];
            }
        }
        this.tilesDirty = false;
        this.redraw = true;
        this.mapRefresh = true;
    }

    // follows the player with limited camera speed
    void updateCamera() {
        // While locked, the view keeps the position handleKey computed from the linked tiles.
        if (gameState != STATE_LOCKED) {
            viewX = playerX - cameraCenterX;
            viewY = playerY - cameraCenterY;

            // limit camera speed
            if (!redraw) {
                // Without a pending redraw each axis moves at most 10 pixels per call, so a target
                // 34 pixels right becomes a 10-pixel move.
                if (viewY > prevViewY) {
                    viewY = prevViewY + Math.min(10, viewY - prevViewY);
                }
                if (viewY < this.prevViewY) {
                    viewY = prevViewY + Math.max(-10, viewY - prevViewY);
                }
                if (viewX > prevViewX) {
                    viewX = prevViewX + Math.min(10, viewX - prevViewX);
                }
                if (viewX < prevViewX) {
                    viewX = prevViewX + Math.max(-10, viewX - prevViewX);
                }
            }
        }

        // On a world narrower than the view the upper clamp wins, so viewX can end negative.
        viewX = Math.max(0, viewX);
        viewY = Math.max(0, viewY);
        viewX = Math.min(viewX, worldWidth - viewWidth);
        viewY = Math.min(viewY, worldHeight - viewHeight);

        // mark the tiles in view as discovered
        int first = tileIndex(viewX, viewY);
        // Tiles are marked row by row from the top-left tile, viewWidth / 32 per row (5 for 176
        // pixels; rowLength is one less as the inner loop includes its end), alternating +stripeA
        // and +stripeB until the bottom-right tile.
        int rowLength = viewWidth / tileW - 1;
        int last = tileIndex(viewX + viewWidth, viewY + viewHeight);

        int rowStart = first;
        boolean useStripeA = false;
        if (rowStart % (stripeA + stripeB) < stripeA) {
            useStripeA = true;
        }

        while (rowStart < last && rowStart + rowLength <= mapLength) {
            for (int i = 0; i <= rowLength; ++i) {
                if (tileState[rowStart + i] == -127) {
                    tileState[rowStart + i] = -126;
                }
            }

            if (useStripeA) {
                rowStart += stripeA;
                useStripeA = !useStripeA;
            } else {
                rowStart += stripeB;
                useStripeA = !useStripeA;
            }
        }

        // game is running
        if (this.gameState == 0) {
            // Walks down the player's column: a class-5 tile before any class-7 one triggers the
            // cut.
            int tile = tileIndex(playerX, playerY);
            boolean trigger = false;

            for (; tile < mapLength; tile += stripeB + stripeA) {
                byte type = tileDefs[tiles[tile]][11];
                if (type == 7) {
                    break;
                }

                if (type == 5) {
                    trigger = true;
                    break;
                }
            }

            // Otherwise a class-7 tile one or two rows above where the walk stopped, with no
            // class-5 tile first, triggers it too.
            if (!trigger) {
                for (int i = 1; i < 3; ++i) {
                    if (tile - i * (stripeA + stripeB) >= 0) {
                        byte type = tileDefs[tiles[tile - i * (stripeA + stripeB)]][11];
                        if (type == 7) {
                            trigger = true;
                        } else if (type == 5) {
                            break;
                        }
                    }
                }
            }

            // Earlier cuts are undone first, then the tile where the walk stopped is swapped and
            // cutWalls spreads the cut along the connected wall.
            if (trigger) {
                if (this.tilesDirty) {
                    this.resetTiles();
                }

                tiles[tile] = tileDefs[tiles[tile]][12];
                this.cutWallBelow(tile);
                this.tilesDirty = true;
                this.redraw = true;
                this.cutWalls(tile);
            }

            // With cuts active and no redraw pending, maybeResetTiles undoes them once no class-7
            // tile remains below the player.
            if (this.tilesDirty) {
                if (!this.redraw) {
                    this.maybeResetTiles();
                }
            }
        }
    }
}
