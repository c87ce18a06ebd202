/**
 * Represents a world item whose activate call changes its flag bits and whose getCell maps its
 * kind, plus flag 0x40 for kinds 0 and 1, to a sprite cell.
 */
public class ItemSprite extends Sprite {
    /**
     * Shared by every item, so one activation blocks all items for 700 ms.
     */
    public static long lastActionTime = 0L;

    public ItemSprite(final int x, final int y, final byte kind) {
        // Clears 0x20 and sets 0x40, so kinds 0 and 1 start on cells 2 and 4.
        this.flags &= 0xFFFFFFDF;
        this.flags |= 0x40;
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    @Override
    public boolean activate() {
        // Throttled calls return false and change nothing; otherwise true is returned for every
        // kind, even kinds with no case.
        if (System.currentTimeMillis() - ItemSprite.lastActionTime < 700L) {
            return false;
        }
        ItemSprite.lastActionTime = System.currentTimeMillis();
        switch (this.kind) {
            case 0: {
                this.flags &= 0xFFFFFFBF;
                break;
            }
            case 1: {
                // Kind 1 toggles 0x40, switching its cell between 4 and 5.
                if (GameCanvas.hasFlag(this.flags, 64)) {
                    this.flags &= 0xFFFFFFBF;
                    break;
                }
                this.flags |= 0x40;
                break;
            }
            case 3:
            case 10: {
                // Kinds 3 and 10 drop flag 0x4 and set 0x1.
                this.flags &= 0xFFFFFFFB;
                this.flags |= 0x1;
                break;
            }
        }
        return true;
    }

    @Override
    public int getCell() {
        switch (this.kind) {
            case 0: {
                if (GameCanvas.hasFlag(this.flags, 64)) {
                    return 2;
                }
                return 3;
            }
            case 1: {
                if (GameCanvas.hasFlag(this.flags, 64)) {
                    return 4;
                }
                return 5;
            }
            case 2: {
                return 6;
            }
            case 3: {
                return 7;
            }
            case 4: {
                return 20;
            }
            case 5: {
                return 21;
            }
            case 6: {
                return 22;
            }
            case 7: {
                return 23;
            }
            case 8: {
                return 24;
            }
            case 9: {
                return 25;
            }
            case 10: {
                return 40;
            }
            case 11: {
                return 41;
            }
            // Kinds without a cell give -1.
            default: {
                return -1;
            }
        }
    }
}
