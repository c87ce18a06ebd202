/**
 * Runs the game's frame loop on its own thread, pacing frames to about 60 ms and driving a
 * GameCanvas through input, music, arrow movement, camera, map-buffer scrolling, actor updates and
 * repaint while its running flag stays true. The map is kept in a wrapping off-screen buffer whose
 * origin is scrollOffsetX/scrollOffsetY, so each frame normally draws only the newly exposed
 * strips unless a full redraw is requested. After painting, countdown states, a stat rollover and
 * one-shot flags are advanced. Once running turns false, the music player is shut down, the level
 * is unloaded, progress is saved on a win and the menu screen is shown.
 */
class GameLoopThread extends Thread {
    private final GameCanvas game;
    private final midlet app;

    GameLoopThread(GameCanvas game, midlet app) {
        this.game = game;
        this.app = app;
    }

    public void run() {
        // frameStart is reset right after each sleep, so the next sleep subtracts the whole time
        // spent on the frame's work.
        long frameStart = System.currentTimeMillis();

        // running is only checked here, so clearing it ends the thread after the current frame
        // finishes.
        while (this.game.running) {
            try {
                // Sleeps 60 ms minus the time elapsed since frameStart, clamped to 0..60: if the
                // frame took 25 ms it sleeps 35, and if it took 70 ms it does not sleep at all. An
                // interrupted sleep is ignored and the frame runs early.
                Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + frameStart)));
            } catch (Exception e) {
            }

            frameStart = System.currentTimeMillis();
            if (!this.game.paused) {
                // resetView also forces a handleKey call when no key is held, and it is passed
                // along as the second argument.
                if (this.game.moving || this.game.resetView) {
                    this.game.handleKey(this.game.pressedKey, this.game.resetView);
                }

                if (this.game.keyReleasedFlag) {
                    this.game.clearPause();
                }

                // While the overlay is shown, game logic and scrolling are frozen but the frame is
                // still repainted below.
                if (!this.game.showOverlay) {
                    this.game.updateMusic();
                    this.game.moveArrows();
                    this.game.updateCamera();
                    int dx;
                    int carry;
                    int dy = 0;
                    // Incremental path: only the columns and rows that entered the view since
                    // prevViewX/prevViewY are drawn into mapImage.
                    if (!this.game.redraw) {
                        // scroll the wrapping map buffer horizontally, splitting the step at the buffer edge
                        dx = this.game.viewX - this.game.prevViewX;
                        carry = 0;
                        if (dx != 0) {
                            for (boolean firstPassActive = true; firstPassActive; dx = carry) {
                                firstPassActive = false;
                                // Moving right: new columns come from the map just past the old
                                // right edge (prevViewX + viewWidth) and are written at buffer
                                // column scrollOffsetX, over the columns that left on the left.
                                if (dx > 0) {
                                    // A step past the buffer's right edge is split: with viewWidth
                                    // 176, scrollOffsetX 170 and dx 10, this pass draws 6 columns
                                    // and wraps the offset to 0, and the loop's update dx = carry
                                    // draws the remaining 4 from column 0 on the next pass.
                                    if (this.game.scrollOffsetX + dx > this.game.viewWidth) {
                                        carry = dx - (this.game.viewWidth - this.game.scrollOffsetX);
                                        dx = this.game.viewWidth - this.game.scrollOffsetX;
                                        firstPassActive = true;
                                    }

                                    // The strip is drawn in two pieces split at the vertical seam
                                    // scrollOffsetY: buffer rows above the seam take map rows
                                    // starting at prevViewY + viewHeight - scrollOffsetY, and rows
                                    // from the seam down take map rows starting at prevViewY.
                                    this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX + this.game.viewWidth, this.game.prevViewY + this.game.viewHeight - this.game.scrollOffsetY, this.game.scrollOffsetX, 0, dx, this.game.scrollOffsetY);
                                    this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX + this.game.viewWidth, this.game.prevViewY, this.game.scrollOffsetX, this.game.scrollOffsetY, dx, this.game.viewHeight - this.game.scrollOffsetY);
                                    this.game.scrollOffsetX += dx;
                                    // The offset stays in 0..viewWidth-1; reaching viewWidth
                                    // exactly means the origin wrapped to column 0.
                                    if (this.game.scrollOffsetX == this.game.viewWidth) {
                                        this.game.scrollOffsetX = 0;
                                    }
                                } else {
                                    // Moving left: the offset is lowered first and the exposed
                                    // columns (map x from prevViewX + dx, width -dx) are drawn at
                                    // the new offset. A step below column 0 is split: with offset
                                    // 3 and dx -10, the first pass moves 3 to reach 0 and carries
                                    // -7; on the second pass dx becomes 0, so the offset wraps to
                                    // viewWidth and the full -7 is used in that same pass.
                                    if (this.game.scrollOffsetX + dx < 0) {
                                        carry = dx + this.game.scrollOffsetX;
                                        dx = -this.game.scrollOffsetX;
                                        if (dx == 0) {
                                            this.game.scrollOffsetX += this.game.viewWidth;
                                            dx = carry;
                                        } else {
                                            firstPassActive = true;
                                        }
                                    }

                                    this.game.scrollOffsetX += dx;
                                    if (dx < 0) {
                                        this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX + dx, this.game.prevViewY + this.game.viewHeight - this.game.scrollOffsetY, this.game.scrollOffsetX, 0, -dx, this.game.scrollOffsetY);
                                        this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX + dx, this.game.prevViewY, this.game.scrollOffsetX, this.game.scrollOffsetY, -dx, this.game.viewHeight - this.game.scrollOffsetY);
                                    }
                                }

                                // prevViewX advances by each pass's part, so after the loop it
                                // equals viewX and the vertical pass below draws its rows at the
                                // new horizontal position.
                                this.game.prevViewX += dx;
                            }
                        }

                        // same for the vertical direction
                        dx = this.game.viewY - this.game.prevViewY;
                        // Reuses dx for the vertical delta and dy as its carry; the splitting and
                        // wrapping mirror the horizontal case using scrollOffsetY, viewHeight and
                        // rows.
                        if (dx != 0) {
                            for (boolean firstPassActive = true; firstPassActive; dx = dy) {
                                firstPassActive = false;
                                if (dx > 0) {
                                    if (this.game.scrollOffsetY + dx > this.game.viewHeight) {
                                        dy = dx - (this.game.viewHeight - this.game.scrollOffsetY);
                                        dx = this.game.viewHeight - this.game.scrollOffsetY;
                                        firstPassActive = true;
                                    }

                                    // The new rows are drawn in two pieces split at the horizontal
                                    // seam scrollOffsetX: buffer columns left of the seam take map
                                    // columns from prevViewX + viewWidth - scrollOffsetX, and the
                                    // rest take map columns from prevViewX.
                                    this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX + this.game.viewWidth - this.game.scrollOffsetX, this.game.prevViewY + this.game.viewHeight, 0, this.game.scrollOffsetY, this.game.scrollOffsetX, dx);
                                    this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX, this.game.prevViewY + this.game.viewHeight, this.game.scrollOffsetX, this.game.scrollOffsetY, this.game.viewWidth - this.game.scrollOffsetX, dx);
                                    this.game.scrollOffsetY += dx;
                                    if (this.game.scrollOffsetY == this.game.viewHeight) {
                                        this.game.scrollOffsetY = 0;
                                    }
                                } else {
                                    if (this.game.scrollOffsetY + dx < 0) {
                                        dy = dx + this.game.scrollOffsetY;
                                        dx = -this.game.scrollOffsetY;
                                        if (dx == 0) {
                                            this.game.scrollOffsetY += this.game.viewHeight;
                                            dx = dy;
                                        } else {
                                            firstPassActive = true;
                                        }
                                    }

                                    this.game.scrollOffsetY += dx;
                                    if (dx < 0) {
                                        this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX + this.game.viewWidth - this.game.scrollOffsetX, this.game.prevViewY + dx, 0, this.game.scrollOffsetY, this.game.scrollOffsetX, -dx);
                                        this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX, this.game.prevViewY + dx, this.game.scrollOffsetX, this.game.scrollOffsetY, this.game.viewWidth - this.game.scrollOffsetX, -dx);
                                    }
                                }

                                this.game.prevViewY += dx;
                            }
                        }
                    } else {
                        // Full redraw: moveView decides whether the requested view position is
                        // accepted or the view snaps back to the last drawn one; either way view
                        // and prevView end equal.
                        if (this.game.moveView) {
                            this.game.prevViewX = this.game.viewX;
                            this.game.prevViewY = this.game.viewY;
                        } else {
                            this.game.viewX = this.game.prevViewX;
                            this.game.viewY = this.game.prevViewY;
                        }

                        this.game.moveView = true;
                        // The whole view is redrawn at buffer origin 0,0, so both scroll offsets
                        // are reset to match.
                        this.game.drawMap(GameCanvas.mapImage.getGraphics(), this.game.prevViewX, this.game.prevViewY, 0, 0, this.game.viewWidth, this.game.viewHeight);
                        this.game.scrollOffsetX = 0;
                        this.game.scrollOffsetY = 0;
                        this.game.redraw = false;
                    }

                    if (this.game.gameState == 0) {
                        // mapRefresh is consumed once, before the update of the frame in which it
                        // is seen.
                        if (this.game.mapRefresh) {
                            this.game.refreshActors();
                            this.game.updateSpawnPoints();
                            this.game.mapRefresh = false;
                        }

                        this.game.update();
                    }
                }

                // serviceRepaints returns only after the pending paint completes, so the state
                // changes below do not run in the middle of a paint.
                this.game.repaint();
                this.game.serviceRepaints();
                if (!this.game.showOverlay) {
                    if (this.game.gameState == GameCanvas.STATE_LOCKED) {
                        --this.game.stateTimer;
                        // As the timer passes 17, 15, 12 and 10, the active kind 1 actor's tiles
                        // are rewritten; the values at 17 and 12 are the opposite of those at 15
                        // and 10, so the tiles alternate and end on the value chosen by the flag
                        // check with 64.
                        if (this.game.stateTimer == 10 || this.game.stateTimer == 15 || this.game.stateTimer == 17 || this.game.stateTimer == 12) {
                            if (this.game.activeActorIndex >= 0 && GameCanvas.actors[this.game.activeActorIndex].kind == 1) {
                                boolean flagged = GameCanvas.hasFlag(GameCanvas.actors[this.game.activeActorIndex].flags, 64);
                                if (this.game.stateTimer == 17 || this.game.stateTimer == 12) {
                                    flagged = !flagged;
                                }

                                // params[0] is the number of triples that follow: each holds a
                                // tile index, then the value used when flagged is false, then the
                                // value used when it is true.
                                for(int i = 0; i < GameCanvas.actors[this.game.activeActorIndex].params[0]; ++i) {
                                    GameCanvas.tiles[GameCanvas.actors[this.game.activeActorIndex].params[3 * i + 1]] = (byte)GameCanvas.actors[this.game.activeActorIndex].params[3 * i + 2 + (flagged ? 1 : 0)];
                                }
                            }

                            // The changed tiles only show after a full redraw of the map buffer,
                            // hence redraw and resetView.
                            this.game.resetView = true;
                            this.game.redraw = true;
                        }

                        // Ending the locked state also clears the active actor and asks for a full
                        // repaint.
                        if (this.game.stateTimer < 0) {
                            this.game.gameState = 0;
                            this.game.resetView = true;
                            this.game.redraw = true;
                            this.game.repaintAll = true;
                            this.game.activeActorIndex = -1;
                        }
                    }

                    if (this.game.gameState == GameCanvas.STATE_TEXT) {
                        --this.game.stateTimer;
                        if (this.game.stateTimer < 0) {
                            this.game.gameState = 0;
                            this.game.resetView = true;
                            this.game.redraw = true;
                        }
                    }

                    // A negative stats[0] is set to 125, which the next check turns into 25 while
                    // opening the menu in state 4.
                    if (GameCanvas.stats[0] < 0) {
                        GameCanvas.stats[0] = 125;
                    }

                    // Reaching 100 opens the menu in state 4, stops movement and keeps only the
                    // remainder, so 130 becomes 30.
                    if (GameCanvas.stats[0] >= 100) {
                        this.game.menuOpen = true;
                        GameCanvas.stats[0] %= 100;
                        this.game.gameState = 4;
                        this.game.moving = false;
                    }

                    if (this.game.flashTimer > 0) {
                        --this.game.flashTimer;
                    }

                    // needsInit is a one-shot flag that shows the overlay at the end of the first
                    // logic frame after it is set.
                    if (this.game.needsInit) {
                        this.game.needsInit = false;
                        this.game.showOverlay = true;
                    }
                }
            }
        }

        // The player is only touched when music was on; stop and close sit in separate try blocks
        // so close is still attempted if stop throws.
        if (midlet.musicOn != 0) {
            try {
                if (this.game.player != null) {
                    this.game.player.stop();
                }
            } catch (Exception e) {
            }

            try {
                if (this.game.player != null) {
                    this.game.player.close();
                }
            } catch (Exception e) {
            }
        }

        this.game.unloadLevel();
        midlet.skipMenu = false;
        // When showMenu is false and the level was won, lastLevel advances and the menu is skipped
        // on return; going past maxLevel instead clears savedGame and keeps the menu. Records are
        // saved only in this case.
        if (!this.game.showMenu && this.game.levelWon) {
            ++midlet.lastLevel;
            midlet.skipMenu = true;
            if (midlet.lastLevel > midlet.maxLevel) {
                midlet.savedGame = 0;
                midlet.skipMenu = false;
            }

            midlet.saveRecords();
        }

        // The menu screen is shown on every exit from the loop, won or not.
        this.app.showScreen(midlet.SCREEN_MENU);
    }
}
