/**
 * Drives an enemy that walks toward a moving goal point, one axis step per tick, and reports which
 * sprite cell to draw. Each onTick compares the squared distance to the player with params[6]; a
 * change of that in-range state, or a random roll, makes pickMode and chooseTarget set a new goal.
 * While out of range the goal is the spawn point or a fixed far point, and in range it is a spot
 * beside the player. A blocked step is undone and the goal jittered. The heading and flag 0x2
 * computed at the end of onTick feed getCell.
 */
public class ChaserSprite extends Sprite {
    public static int counter = 0;
    /**
     * Facing used by getCell: 0 up, 1 right, 2 down, 3 left, set from the last tick's actual
     * movement or, when standing, toward the player.
     */
    byte heading;
    byte previousHeading;
    boolean outOfSight;
    int targetX;
    int targetY;
    /**
     * Selects which side of the player chooseTarget aims for (0 left, 1 right, 2 above, 3 the
     * player's own point); onTick sets 4 after a blocked step, and chooseTarget has no case for 4,
     * so the goal stays where the jitter left it.
     */
    private byte mode;
    int animFrame;
    /**
     * Direction index (0 to 8) from the previous tick; a different index this tick re-rolls the
     * movement axis.
     */
    int lastTurn;
    int startX;
    int farX;
    int lastX;
    /**
     * Whether this tick's step changes x (true) or y (false), so the sprite never moves diagonally
     * in one tick.
     */
    boolean movingHorizontally;
    /**
     * Ticks left before the axis is re-rolled even without a direction change; set to 15 and
     * counted down to -1.
     */
    byte turnTimer;
    int startY;
    int farY;
    int lastY;
    // Step offsets per direction index; index 8 means no movement
    static final byte[] stepX = {-2, 0, 2, 2, 2, 0, -2, -2, 0};
    static final byte[] stepY = {-1, -1, -1, 0, 1, 1, 1, 0, 0};
    /**
     * Per-type stats shared by every instance: index 2 is starting health, 5 the squared distance
     * below which a facing sprite sets flag 0x2, and 6 the squared sight range; melee sets 0x2
     * within 20 units (400), archers within about 91 (8400), and both notice the player within
     * about 114 (13000).
     */
    public static int[] meleeStats = {3, 3, 13, 2, 0, 400, 13000};
    public static int[] archerStats = {3, 3, 13, 2, 0, 8400, 13000};

    public ChaserSprite(final int x, final int y, final boolean archer) {
        this.mode = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.animFrame = 0;
        this.lastTurn = 0;
        this.heading = 3;
        this.previousHeading = 3;
        this.outOfSight = true;
        this.flags |= 0x20;
        this.x = x;
        this.y = y;
        this.startX = this.x;
        this.startY = this.y;
        // Second patrol point, 50 right and 140 down from the spawn point; out of range the goal
        // flips between these two at random.
        this.farX = this.startX + 50;
        this.farY = this.startY + 140;
        if (archer) {
            this.kind = 12;
            this.params = archerStats;
        } else {
            this.kind = 13;
            this.params = meleeStats;
        }
        this.health = this.params[2];
        // The starting side is random here; later choices come from pickMode.
        this.mode = (byte) GameCanvas.randomInt(4);
    }

    @Override
    public boolean activate() {
        return false;
    }

    @Override
    public void onTick() {
        // Steps along x are only 0 or ±2, so the goal's x must share the sprite's parity or x
        // could never equal it; e.g. x 10 with goal 15 becomes 14.
        if (this.x % 2 == 0) {
            if (this.targetX % 2 == 1) {
                --this.targetX;
            }
        } else if (this.targetX % 2 == 0) {
            --this.targetX;
        }
        this.previousHeading = this.heading;
        int moved = 1;
        ++this.animFrame;
        // Archers cycle animFrame 0 to 8, melee sprites 0 to 7.
        if (this.kind == 12) {
            if (this.animFrame > 8) {
                this.animFrame = 0;
            }
        } else if (this.animFrame > 7) {
            this.animFrame = 0;
        }
        final int oldX = this.x;
        final int oldY = this.y;
        // Remembered so the goal is recomputed on the tick the player enters or leaves sight
        // range.
        final boolean wasOutOfSight = this.outOfSight;
        if ((GameCanvas.playerX - this.x) * (GameCanvas.playerX - this.x) + (GameCanvas.playerY - this.y) * (GameCanvas.playerY - this.y) > this.params[6]) {
            this.outOfSight = true;
        } else {
            this.outOfSight = false;
        }
        // A change of sight state, or a random roll below 1, picks a new side and goal.
        if (wasOutOfSight != this.outOfSight || GameCanvas.randomInt(30) < 1) {
            this.pickMode();
            this.chooseTarget();
        }
        // Arriving at the goal picks a new one at once, so a patrolling sprite keeps shuttling
        // between its two points.
        if (this.x == this.targetX && this.y == this.targetY) {
            this.chooseTarget();
        }
        // Maps the signs of the x and y offsets to a direction index matching stepX/stepY; e.g. a
        // goal to the left and below gives 6 (-2, +1), and standing on the goal gives 8, which
        // skips movement.
        int dir = 0;
        if (this.x > this.targetX) {
            if (this.y > this.targetY) {
                dir = 0;
            } else if (this.y == this.targetY) {
                dir = 7;
            } else {
                dir = 6;
            }
        } else if (this.x == this.targetX) {
            if (this.y > this.targetY) {
                dir = 1;
            } else if (this.y == this.targetY) {
                dir = 8;
            } else {
                dir = 5;
            }
        } else if (this.y > this.targetY) {
            dir = 2;
        } else if (this.y == this.targetY) {
            dir = 3;
        } else {
            dir = 4;
        }
        if (dir != 8) {
            // Re-rolls the axis when flag 16 is set, the direction changed, or the timer ran out;
            // otherwise the sprite keeps the same axis, which gives staircase paths.
            if (GameCanvas.hasFlag(this.flags, 16) || dir != this.lastTurn || this.turnTimer < 0) {
                if (GameCanvas.randomInt(2) == 0) {
                    this.movingHorizontally = true;
                } else {
                    this.movingHorizontally = false;
                }
                this.turnTimer = 15;
            }
            if (this.turnTimer >= 0) {
                --this.turnTimer;
            }
            // Forces the axis that has a nonzero step, so a straight direction such as 1 (up)
            // always moves along y.
            if (ChaserSprite.stepX[dir] == 0 && this.movingHorizontally) {
                this.movingHorizontally = false;
            } else if (ChaserSprite.stepY[dir] == 0 && !this.movingHorizontally) {
                this.movingHorizontally = true;
            }
            if (this.movingHorizontally) {
                this.x += ChaserSprite.stepX[dir];
            } else {
                this.y += ChaserSprite.stepY[dir];
            }
            // Rejects the step if the box from x to x+width and y-height to y leaves the world,
            // touches a blocked tile, or flag 16 is set; the old position is restored afterwards.
            if (this.x < 0 || this.x + Sprite.sizeTable[0][this.kind] > GameCanvas.worldWidth || this.y - Sprite.sizeTable[1][this.kind] < 0 || this.y > GameCanvas.worldHeight || !this.isWalkable() || GameCanvas.hasFlag(this.flags, 16)) {
                // Already on the goal, only a sprite in mode 4 jitters its goal again; otherwise
                // the sprite enters mode 4 and the goal is shifted by a random offset of about ±25
                // per axis to steer around the obstacle.
                if (this.x == this.targetX && this.y == this.targetY) {
                    if (this.mode == 4) {
                        this.targetX += GameCanvas.randomInt(50) - 25;
                        this.targetY += GameCanvas.randomInt(50) - 25;
                    }
                } else {
                    this.mode = 4;
                    this.targetX += GameCanvas.randomInt(50) - 25;
                    this.targetY += GameCanvas.randomInt(50) - 25;
                }
                this.x = oldX;
                this.y = oldY;
            }
        }
        this.lastTurn = dir;
        // Heading comes from net movement since the last tick, with x taking precedence, so a
        // rejected step counts as standing.
        if (this.x > this.lastX) {
            this.heading = 1;
        } else if (this.x < this.lastX) {
            this.heading = 3;
        } else if (this.y < this.lastY) {
            this.heading = 0;
        } else if (this.y > this.lastY) {
            this.heading = 2;
        } else {
            // Standing still: face the player along the axis with the larger distance.
            moved = 0;
            if (Math.abs(this.x - GameCanvas.playerX) < Math.abs(this.y - GameCanvas.playerY)) {
                if (this.y - GameCanvas.playerY > 0) {
                    this.heading = 0;
                } else {
                    this.heading = 2;
                }
            } else if (this.x - GameCanvas.playerX > 0) {
                this.heading = 3;
            } else {
                this.heading = 1;
            }
        }
        this.lastX = this.x;
        this.lastY = this.y;
        // Flag 0x2 is cleared and recomputed every tick.
        this.flags &= 0xFFFFFFFD;
        final int dx = GameCanvas.playerX - this.x;
        final int dy = GameCanvas.playerY - this.y;
        boolean facing = false;
        // Facing counts when the player lies on the heading's side along the dominant axis; e.g.
        // dx 5, dy -30 with heading 0 is facing.
        if (Math.abs(dy) >= Math.abs(dx)) {
            if ((this.heading == 0 && dy <= 0) || (this.heading == 2 && dy >= 0)) {
                facing = true;
            }
        } else if ((this.heading == 3 && dx <= 0) || (this.heading == 1 && dx >= 0)) {
            facing = true;
        }
        if (facing && dx * dx + dy * dy < this.params[5]) {
            this.flags |= 0x2;
        }
        // A standing sprite without flag 0x2 shows animFrame 4.
        if (!GameCanvas.hasFlag(this.flags, 2) && moved == 0) {
            this.animFrame = 4;
        }
    }

    boolean isWalkable() {
        // Probes the four corners of the box (x,y), (x+width,y), (x,y-height) and
        // (x+width,y-height); any tile whose definition column 14 is 0 blocks the move.
        if (GameCanvas.tileDefs[GameCanvas.tiles[GameCanvas.tileIndex(this.x, this.y)]][14] == 0) {
            return false;
        }
        if (GameCanvas.tileDefs[GameCanvas.tiles[GameCanvas.tileIndex(this.x + Sprite.sizeTable[0][this.kind], this.y)]][14] == 0) {
            return false;
        }
        if (GameCanvas.tileDefs[GameCanvas.tiles[GameCanvas.tileIndex(this.x, this.y - Sprite.sizeTable[1][this.kind])]][14] == 0) {
            return false;
        }
        if (GameCanvas.tileDefs[GameCanvas.tiles[GameCanvas.tileIndex(this.x + Sprite.sizeTable[0][this.kind], this.y - Sprite.sizeTable[1][this.kind])]][14] == 0) {
            return false;
        }
        return true;
    }

    @Override
    public int getCell() {
        // Melee cells start at 8 and archer cells at 26, three per heading; e.g. an archer with
        // heading 1 at animFrame 7 gives 26+3+1+1 = 31, plus one more with flag 0x2.
        int base = 8;
        if (this.kind == 12) {
            base = 26;
        }
        int frame = base + this.heading * 3;
        if (this.kind == 12) {
            // Archer headings 2 and 3 start one cell further in.
            if (this.heading == 2 || this.heading == 3) {
                ++frame;
            }
            if (this.heading == 0 || this.heading == 2) {
                if (this.animFrame > 4) {
                    ++frame;
                }
            } else {
                if (this.animFrame > 3) {
                    ++frame;
                }
                if (this.animFrame > 6) {
                    ++frame;
                }
            }
        } else {
            // Late melee frames add one, except frames 4 and 5 while flag 0x2 is set, where the
            // flag's own +1 below takes over; e.g. heading 2, frame 5 with the flag gives
            // 8+6+1-1+1 = 14.
            if (this.animFrame > 3) {
                ++frame;
                if (this.animFrame < 6 && GameCanvas.hasFlag(this.flags, 2)) {
                    --frame;
                }
            }
        }
        if (GameCanvas.hasFlag(this.flags, 2)) {
            ++frame;
        }
        return frame;
    }

    private void chooseTarget() {
        // Out of sight range, the goal is the spawn or far point at random.
        if (this.outOfSight) {
            if (GameCanvas.randomInt(2) == 0) {
                this.targetX = this.startX;
                this.targetY = this.startY;
            } else {
                this.targetX = this.farX;
                this.targetY = this.farY;
            }
        } else {
            switch (this.mode) {
                case 0: {
                    this.targetY = GameCanvas.playerY;
                    // Stands left of the player by the sprite's own width; archers keep 40 further
                    // away.
                    this.targetX = GameCanvas.playerX - Sprite.sizeTable[0][this.kind];
                    if (this.kind == 12) {
                        this.targetX -= 40;
                        break;
                    }
                    break;
                }
                case 1: {
                    this.targetY = GameCanvas.playerY;
                    // Stands just past the player's right edge; archers keep 40 further away.
                    this.targetX = GameCanvas.playerX + GameCanvas.playerWidth;
                    if (this.kind == 12) {
                        this.targetX += 40;
                        break;
                    }
                    break;
                }
                case 2: {
                    // Stands above the player by its height; archers 20 higher still.
                    this.targetY = GameCanvas.playerY - GameCanvas.playerHeight;
                    this.targetX = GameCanvas.playerX;
                    if (this.kind == 12) {
                        this.targetY -= 20;
                        break;
                    }
                    break;
                }
                case 3: {
                    this.targetY = GameCanvas.playerY;
                    this.targetX = GameCanvas.playerX;
                    if (this.kind == 12) {
                        this.targetY += 20;
                        break;
                    }
                    break;
                }
            }
        }
        // Same parity fix as in onTick, so the new goal is reachable in steps of 2.
        if (this.x % 2 == 0) {
            if (this.targetX % 2 == 1) {
                --this.targetX;
            }
        } else if (this.targetX % 2 == 0) {
            --this.targetX;
        }
    }

    private void pickMode() {
        // Re-rolls the side used by chooseTarget while in range; this also takes the sprite out of
        // mode 4.
        this.mode = (byte) GameCanvas.randomInt(3);
    }
}
