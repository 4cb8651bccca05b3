package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animation a script (op 59) shows over the map at a screen position. GameScreen.updateTasks
 * runs it: playsLeft counts the plays left, and at 0 the task is done and its resource is released.
 */
public final class Task extends Sprite {
    public AnimationPlayer runner;
    public int status;
    public int playsLeft;
    public boolean done;
    public String resource;

    /**
     * Plays sequence seq of the animation animId once.
     */
    public Task(final String animId, final int seq) {
        this.resource = animId;
        this.runner = new AnimationPlayer(animId);
        this.runner.setAnimation(seq);
        this.playsLeft = 1;
    }

    public final void paint(final Graphics graphics) {
        if (!this.done) {
            this.runner.draw(graphics, this.posX, this.posY);
        }
    }
}
