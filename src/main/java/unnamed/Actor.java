package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A figure on the map. Sprite.id is its id (0 is the player), posX/posY its pixel position
 * (the centre of its tile when it stands still) and tileX/tileY its tile. new Actor(id) is a map
 * figure drawn with the animation "N" + two-digit id (N15 for id 15); NpcActor and WanderingMonster
 * bring their own animation.
 *
 * The animation sequences follow the facing (1 up, 2 down, 3 left, 4 right): standing
 * shows facingFrames[facing] - 1, walking 4 + facingFrames[facing] - 1, and a command (action 2) plays
 * its sequence once and returns to standing.
 */
public class Actor extends Sprite {
    public static int[] facingFrames = { 1, 1, 2, 3, 4 };

    public int action;
    public int facing;
    public int commandIndex;
    public int velocityX;
    public int velocityY;
    public int moveMode;
    public int speed;
    public int tileSize;
    public Vector path;
    public int followTarget;
    public int group;
    public int index;
    public boolean solid;

    private AnimationPlayer animator;
    private String animationId;
    private int sequence;
    private int resumeMode;
    private int goalX;
    private int goalY;
    private boolean planPending;

    public Actor() {
        this.facing = 2;
        this.speed = 4;
        this.tileSize = 16;
        this.path = new Vector();
        this.followTarget = -1;
        this.clipWidth = 16;
        this.clipHeight = 16;
    }

    public Actor(final int id) {
        this();
        this.id = id;
        this.animationId = "N" + (id < 10 ? "0" : "") + id;
        this.animator = new AnimationPlayer(this.animationId);
        this.sequence = facingFrames[this.facing] - 1;
        this.animator.setAnimation(this.sequence);
    }

    /**
     * Places the actor at a pixel position; the position before the next step starts there too.
     */
    public void placeAt(final int x, final int y) {
        this.setPosition(x, y);
        this.prevX = x;
        this.prevY = y;
    }

    public void update() {
        if (this.action == 1 && this.followTarget == -1) {
            this.followPath();
        }
        int next = this.sequence;
        if (this.action == 0) {
            next = facingFrames[this.facing] - 1;
        } else if (this.action == 1) {
            next = 4 + facingFrames[this.facing] - 1;
        } else if (this.action == 2) {
            next = this.commandIndex;
        }
        if (next != this.sequence) {
            this.sequence = next;
            this.animator.setAnimation(next);
        }
        this.animator.update();
        if (this.action == 2 && this.animator.isFinished()) {
            this.action = 0;
        }
    }

    public void render(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.animator.draw(graphics, this.posX - GameScreen.scrollX + GameScreen.shakeX, this.posY - GameScreen.scrollY + GameScreen.shakeY);
    }

    /**
     * Plays the command's sequence once.
     */
    public void setCommand(final int command) {
        this.action = 2;
        this.commandIndex = command;
    }

    /**
     * 0 stops; 1 up, 2 down, 3 left and 4 right set the facing and a velocity of speed pixels per
     * step along that axis.
     */
    public void setDirection(final int direction) {
        this.velocityX = 0;
        this.velocityY = 0;
        if (direction == 1) {
            this.velocityY = -this.speed;
        } else if (direction == 2) {
            this.velocityY = this.speed;
        } else if (direction == 3) {
            this.velocityX = -this.speed;
        } else if (direction == 4) {
            this.velocityX = this.speed;
        }
        if (direction != 0) {
            this.facing = direction;
        }
    }

    /**
     * Fills path with the tiles from the current tile to (tx, ty), the start left out, by an A*
     * search over the map's free tiles, and starts walking (action 1). The path stays empty when
     * the goal cannot be reached.
     */
    public void setTarget(final int tx, final int ty) {
        this.path.removeAllElements();
        this.action = 1;
        final TileMap map = GameScreen.map;
        if (map.isBlocked(tx, ty)) {
            return;
        }
        MapRenderer.goalX = tx;
        MapRenderer.goalY = ty;
        final boolean[] seen = new boolean[TileMap.columns * TileMap.rows];
        PathNode open = new PathNode(this.tileX, this.tileY, null);
        if (!map.isBlocked(this.tileX, this.tileY)) {
            seen[this.tileY * TileMap.columns + this.tileX] = true;
        }
        while (open != null) {
            final PathNode node = open;
            open = open.next;
            if (node.x == tx && node.y == ty) {
                for (PathNode step = node; step.parent != null; step = step.parent) {
                    this.path.insertElementAt(new Point(step.x, step.y), 0);
                }
                return;
            }
            for (int d = 0; d < 4; ++d) {
                final int nx = node.x + (d == 2 ? -1 : (d == 3 ? 1 : 0));
                final int ny = node.y + (d == 0 ? -1 : (d == 1 ? 1 : 0));
                if (map.isBlocked(nx, ny) || seen[ny * TileMap.columns + nx]) {
                    continue;
                }
                seen[ny * TileMap.columns + nx] = true;
                final PathNode child = new PathNode(nx, ny, node);
                // The open list stays sorted by total cost.
                if (open == null || child.totalCost < open.totalCost) {
                    child.next = open;
                    open = child;
                } else {
                    PathNode before = open;
                    while (before.next != null && before.next.totalCost <= child.totalCost) {
                        before = before.next;
                    }
                    child.next = before.next;
                    before.next = child;
                }
            }
        }
    }

    /**
     * A scripted walk to the centre of tile (tx, ty). The actor is in move mode 12 until it
     * arrives, which holds the scripts back. The route is planned on the first step: around walls
     * when solid is set by then, otherwise straight, first along x and then along y.
     */
    public void walkTo(final int tx, final int ty) {
        if (this.moveMode != 12) {
            this.resumeMode = this.moveMode;
        }
        this.moveMode = 12;
        this.goalX = tx;
        this.goalY = ty;
        this.planPending = true;
        this.path.removeAllElements();
        this.action = 1;
    }

    /**
     * One step of speed pixels towards the centre of the first tile in path; a reached tile is
     * dropped. When the path is empty the actor stops, and a scripted walk ends.
     */
    public void followPath() {
        if (this.planPending) {
            this.planPending = false;
            if (this.solid) {
                this.setTarget(this.goalX, this.goalY);
            } else {
                this.path.removeAllElements();
                this.path.addElement(new Point(this.goalX, this.tileY));
                this.path.addElement(new Point(this.goalX, this.goalY));
            }
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.velocityX = 0;
        this.velocityY = 0;
        while (this.path.size() > 0) {
            final Point next = (Point) this.path.firstElement();
            final int dx = next.x * this.tileSize + this.tileSize / 2 - this.posX;
            final int dy = next.y * this.tileSize + this.tileSize / 2 - this.posY;
            if (dx == 0 && dy == 0) {
                this.path.removeElementAt(0);
                continue;
            }
            if (dx != 0) {
                this.velocityX = dx < 0 ? Math.max(dx, -this.speed) : Math.min(dx, this.speed);
                this.facing = dx < 0 ? 3 : 4;
            } else {
                this.velocityY = dy < 0 ? Math.max(dy, -this.speed) : Math.min(dy, this.speed);
                this.facing = dy < 0 ? 1 : 2;
            }
            this.posX += this.velocityX;
            this.posY += this.velocityY;
            this.pixelX = this.posX;
            this.pixelY = this.posY;
            this.tileX = this.posX / this.tileSize;
            this.tileY = this.posY / this.tileSize;
            this.cellX = this.tileX;
            this.cellY = this.tileY;
            return;
        }
        this.action = 0;
        if (this.moveMode == 12) {
            this.moveMode = this.resumeMode;
        }
    }

    /**
     * A party follower takes the leader's position from trailIndex updates ago, facing the way it
     * moved.
     */
    public void follow(final NpcActor leader, final int trailIndex) {
        final Point target = leader.trail[trailIndex];
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.velocityX = target.x - this.posX;
        this.velocityY = target.y - this.posY;
        if (this.velocityX < 0) {
            this.facing = 3;
        } else if (this.velocityX > 0) {
            this.facing = 4;
        } else if (this.velocityY < 0) {
            this.facing = 1;
        } else if (this.velocityY > 0) {
            this.facing = 2;
        }
        this.setPosition(target.x, target.y);
    }

    /**
     * Gives its animation back to the ResourceCache.
     */
    public void releaseAnimation() {
        ResourceCache.release(this.animationId);
    }
}
