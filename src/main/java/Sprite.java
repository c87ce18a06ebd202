/**
 * Base for game actors with a kind, position, health, flags and params; kind indexes the shared
 * sizeTable, whose row 0 gives widths and row 1 heights, which the box tests use to check overlap
 * between two sprites or against the player.
 */
public abstract class Sprite {
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_13 = 13;
    public static final byte KIND_0 = 0;
    public static byte[][] sizeTable = null;
    public static int[][] cellMap = null;
    public int[] params;
    public int health;
    public byte kind;
    public int x;
    public int y;
    int flags = 0;

    public abstract int getCell();

    public void onTick() {
    }

    public abstract boolean activate();

    /**
     * Treats x as the left edge and y as the bottom edge of each box. Boxes overlap when, on each
     * axis, the span covering both is no longer than the two sizes added; touching counts, so
     * widths 10 at x 0 and x 10 give span 20, which is not more than 20.
     */
    public static boolean overlaps(Sprite a, Sprite b) {
        int spanX = Math.max(a.x + sizeTable[0][a.kind], b.x + sizeTable[0][b.kind]) - Math.min(a.x, b.x);
        if (spanX <= sizeTable[0][a.kind] + sizeTable[0][b.kind]) {
            int spanY = Math.max(a.y, b.y) - Math.min(a.y - sizeTable[1][a.kind], b.y - sizeTable[1][b.kind]);
            if (spanY <= sizeTable[1][a.kind] + sizeTable[1][b.kind]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Here x and playerX are horizontal centres while y and playerY stay bottom edges; halving
     * uses integer division, so an odd width is rounded down on each side.
     */
    public boolean collidesWithBox() {
        int spanX = Math.max(this.x + sizeTable[0][this.kind] / 2, GameCanvas.playerX + GameCanvas.playerWidth / 2) - Math.min(this.x - sizeTable[0][this.kind] / 2, GameCanvas.playerX - GameCanvas.playerWidth / 2);
        if (spanX <= sizeTable[0][this.kind] + GameCanvas.playerWidth) {
            int spanY = Math.max(this.y, GameCanvas.playerY) - Math.min(this.y - sizeTable[1][this.kind], GameCanvas.playerY - GameCanvas.playerHeight);
            if (spanY <= sizeTable[1][this.kind] + GameCanvas.playerHeight) {
                return true;
            }
            return false;
        }
        return false;
    }
}
