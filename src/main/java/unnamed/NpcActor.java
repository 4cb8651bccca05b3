/*
 * Moves an NPC by velocity in moveMode 1, or along its path while action is 1, and keeps tile and
 * cell positions derived from its pixel position. It picks an animation sequence from action,
 * facing and commandIndex. Each update compares the computed sequence with the one playing,
 * restarts the animator only when they differ, then advances it. The sequence chosen by command 10
 * returns the actor to idle once its animation finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Here posX and posY hold the pixel position, and prevX/prevY hold the position before the
 * last step.
 */
public final class NpcActor extends Actor {
    private AnimationPlayer animator;
    private int idleFrames;
    /**
     * The sequence last given to the animator; update compares against it so an animation already
     * playing is not restarted.
     */
    private int currentSequence;
    private String actorId;
    Point[] trail;

    public NpcActor() {
        this.idleFrames = 0;
        this.currentSequence = 0;
        // Fifteen past positions, newest first. placeAt fills them.
        this.trail = new Point[15];
        this.id = 0;
        this.clipWidth = 16;
        this.clipHeight = 16;
        this.actorId = "N00";
        this.animator = new AnimationPlayer(this.actorId);
        this.action = 0;
        this.moveMode = 1;
        this.facing = 3;
    }

    /**
     * Call after a change to action, facing or commandIndex that must show before the next update;
     * setFacing already does this.
     */
    public final void refreshSequence() {
        this.currentSequence = this.computeSequence();
        this.animator.setAnimation(this.currentSequence);
    }

    public final void setCommand(final int command) {
        // Commands 11, 12 and 10 map to commandIndex 0, 1 and 2, which computeSequence turns back
        // into frames 11, 12 and 10. Any other command returns to idle.
        if (command == 11) {
            this.action = 2;
            this.commandIndex = 0;
        } else if (command == 12) {
            this.action = 2;
            this.commandIndex = 1;
        } else if (command == 10) {
            this.action = 2;
            this.commandIndex = 2;
        } else {
            this.action = 0;
        }
    }

    /**
     * Under action 2, a commandIndex outside 0 to 2 gives frame 0, and so does any action above 2.
     */
    public final int computeSequence() {
        int frame = 0;
        if (this.action == 0) {
            // The frame depends on facing. If facingFrames[facing] is 2, idle uses frame 1 and action
            // 1 uses frame 5.
            frame = facingFrames[this.facing] - 1;
        } else if (this.action == 1) {
            frame = 4 + facingFrames[this.facing] - 1;
        } else if (this.action == 2) {
            if (this.commandIndex == 0) {
                frame = 11;
            } else if (this.commandIndex == 1) {
                frame = 12;
            } else if (this.commandIndex == 2) {
                frame = 10;
            }
        }
        return frame;
    }

    /**
     * Restores the position saved before the last step and recomputes tile and cell from it; a
     * second call goes back no further, because prevX and prevY stay unchanged.
     */
    public final void revertStep() {
        this.posX = this.prevX;
        this.posY = this.prevY;
        this.tileX = this.posX / this.tileSize;
        this.tileY = this.posY / this.tileSize;
        this.syncTile();
    }

    private void syncTile() {
        this.cellX = this.tileX;
        this.cellY = this.tileY;
    }

    public final void placeAt(final int x, final int y) {
        super.placeAt(x, y);
        for (int i = 0; i < this.trail.length; ++i) {
            this.trail[i] = new Point(this.posX, this.posY);
        }
    }

    @Override
    public final void update() {
        if (this.currentSequence != this.computeSequence()) {
            this.refreshSequence();
        }
        if (this.moveMode == 1) {
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            this.pixelX = this.posX;
            this.pixelY = this.posY;
            if (this.velocityX == 0 && this.velocityY == 0) {
                this.syncTile();
            } else if (this.posX / this.tileSize != this.tileX || this.posY / this.tileSize != this.tileY) {
                this.syncTile();
                this.tileX = this.posX / this.tileSize;
                this.tileY = this.posY / this.tileSize;
            }
        } else {
            // Outside moveMode 1, only action 1 moves the actor; every other action leaves it in
            // place.
            switch (this.action) {
                case 1: {
                    this.followPath();
                    break;
                }
            }
        }
        this.animator.update();
        // Resetting action lets the next update switch to the idle sequence.
        if (this.currentSequence == 10 && this.animator.isFinished()) {
            this.action = 0;
        }
    }

    final void recordTrail() {
        // The trail shifts only if the actor moved since the last step, so standing still keeps
        // older points; the oldest point falls off the end.
        if (this.posX != this.prevX || this.posY != this.prevY) {
            for (int i = this.trail.length - 1; i > 0; --i) {
                this.trail[i] = this.trail[i - 1];
            }
            this.trail[0] = new Point(this.posX, this.posY);
        }
    }

    public final void render(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.animator.draw(graphics, this.posX - GameScreen.scrollX + GameScreen.shakeX, this.posY - GameScreen.scrollY + GameScreen.shakeY);
    }

    public final void setFacing(final int facing) {
        this.facing = facing;
        this.refreshSequence();
    }

    public final void stopMoving() {
        // Action goes back to idle only if the actor was moving, so stopping an actor already at
        // rest keeps its command action.
        if (this.velocityX != 0 || this.velocityY != 0) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.action = 0;
        }
    }

    public final void shiftTrail(final int axis, final int delta) {
        // axis 0 shifts x and any other value shifts y. Must run after placeAt has filled the
        // trail.
        for (int i = this.trail.length - 1; i >= 0; --i) {
            if (axis == 0) {
                final Point point = this.trail[i];
                point.x += delta;
            } else {
                final Point point = this.trail[i];
                point.y += delta;
            }
        }
    }

    public final void releaseAnimation() {
        // Releases the ResourceCache entry keyed by actorId, the same key given to the
        // AnimationPlayer.
        ResourceCache.release(this.actorId);
    }
}
