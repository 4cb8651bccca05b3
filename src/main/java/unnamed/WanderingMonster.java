/*
 * Tile-based monster that wanders around a centre tile, targets the player when the player comes
 * within two tiles, and follows its path while action is 1. While moving is false it is hidden and
 * counts down, then resumes wandering around its home tile. homeX/homeY keep the placement tile,
 * while centerX/centerY move to wherever a chase ended.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class WanderingMonster extends Actor {
    private AnimationPlayer animator;
    boolean moving;
    private int idleTimer;
    private static Random random;
    private int homeX;
    private int homeY;
    private int centerX;
    private int centerY;
    private boolean chasing;

    static {
        WanderingMonster.random = new Random();
    }

    public WanderingMonster() {
        this.moving = true;
        this.idleTimer = 200;
        this.chasing = false;
        this.animator = new AnimationPlayer("E13");
        this.clipWidth = 16;
        this.clipHeight = 16;
    }

    /**
     * Home and centre both start at the tile that super.placeAt computed.
     */
    public final void placeAt(final int x, final int y) {
        super.placeAt(x, y);
        final int startX = this.tileX;
        final int startY = this.tileY;
        this.homeX = startX;
        this.homeY = startY;
        this.centerX = startX;
        this.centerY = startY;
    }

    @Override
    public final void update() {
        if (!this.moving) {
            // Counting down from 200, the timer drops below zero on the 201st hidden update, and
            // that update still returns without acting.
            --this.idleTimer;
            if (this.idleTimer < 0) {
                this.idleTimer = 200;
                this.moving = true;
                this.centerX = this.homeX;
                this.centerY = this.homeY;
                this.action = 0;
            }
            return;
        }
        switch (this.action) {
            case 0: {
                // Chase the player when within two tiles, otherwise wander around the center
                if (GameScreen.player.tileY >= this.tileY - 2 && GameScreen.player.tileY <= this.tileY + 2 && GameScreen.player.tileX >= this.tileX - 2 && GameScreen.player.tileX <= this.tileX + 2) {
                    this.setTarget(GameScreen.player.tileX, GameScreen.player.tileY);
                    this.chasing = true;
                    break;
                }
                // nextInt can be negative, so % 3 gives -2 to 2 and the target lies up to two
                // tiles from the centre on each axis; a blocked tile makes the centre itself the
                // target.
                int nextX = this.centerX + WanderingMonster.random.nextInt() % 3;
                int nextY = this.centerY + WanderingMonster.random.nextInt() % 3;
                if (GameScreen.map.isBlocked(nextX, nextY)) {
                    nextX = this.centerX;
                    nextY = this.centerY;
                }
                this.setTarget(nextX, nextY);
                break;
            }
            case 1: {
                this.followPath();
                break;
            }
        }
        this.animator.update();
    }

    public final void followPath() {
        // The step by velocity happens before the path is checked, so the movement set in the
        // previous update is applied once more.
        this.prevX = this.pixelX;
        this.prevY = this.pixelY;
        this.pixelY += this.velocityY;
        this.pixelX += this.velocityX;
        this.posX = this.pixelX;
        this.posY = this.pixelY;
        this.tileX = this.pixelX / this.tileSize;
        this.tileY = this.pixelY / this.tileSize;
        if (this.path.size() == 0 || this.path == null) {
            this.setDirection(0);
            this.action = 0;
            // After a chase, the wander centre moves to where the chase ended instead of back to
            // home.
            if (this.chasing) {
                this.centerX = this.tileX;
                this.centerY = this.tileY;
                this.chasing = false;
            }
            return;
        }
        final Point nextPoint = (Point) this.path.firstElement();
        if (this.tileX == nextPoint.x && this.tileY == nextPoint.y) {
            // Reaching a point removes it and leaves the direction unchanged for this update.
            this.path.removeElementAt(0);
            return;
        }
        // x is lined up with the next point before y; 3 is chosen for smaller x, 4 for larger x, 1
        // for smaller y and 2 for larger y.
        if (this.tileX != nextPoint.x) {
            if (nextPoint.x < this.tileX) {
                this.setDirection(3);
                return;
            }
            this.setDirection(4);
        }
        else {
            if (nextPoint.y < this.tileY) {
                this.setDirection(1);
                return;
            }
            this.setDirection(2);
        }
    }

    @Override
    public final void render(final Graphics graphics) {
        if (!this.moving) {
            return;
        }
        this.animator.draw(graphics, this.posX - GameScreen.scrollX + GameScreen.shakeX, this.posY - GameScreen.scrollY + GameScreen.shakeY);
    }

    public final void releaseAnimation() {
        // Releases the "E13" entry, the same key that every instance passes to its
        // AnimationPlayer.
        ResourceCache.release("E13");
    }
}
