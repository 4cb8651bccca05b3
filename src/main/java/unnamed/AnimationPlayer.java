package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the sequences of one cached animation (see ResourceCache for the file). A sequence shows
 * one frame per update; the update after its last frame marks it finished, and the next update
 * starts it again, so sequences loop unless finish() stops them.
 */
public final class AnimationPlayer {
    public SpriteData sprite;
    private int sequence;
    private int start;
    private int length;
    private int index;
    private boolean finished;
    private boolean done;
    private boolean stopped;

    public AnimationPlayer(final String id) {
        this.sprite = ResourceCache.get(id);
        this.setAnimation(0);
    }

    public final void setAnimation(final int sequence) {
        final short[] table = this.sprite.offsets;
        this.sequence = sequence;
        this.start = table[sequence];
        this.length = table[sequence + 1] - this.start;
        this.reset();
    }

    public final void reset() {
        this.index = 0;
        this.finished = false;
        this.done = false;
        this.stopped = false;
    }

    public final void update() {
        if (this.stopped) {
            return;
        }
        this.done = false;
        if (this.finished) {
            this.index = 0;
            this.finished = false;
        } else if (this.index < this.length - 1) {
            ++this.index;
            if (this.index == this.length - 1) {
                this.done = true;
            }
        } else {
            this.finished = true;
        }
    }

    /**
     * Holds the last frame and stops updating until the next setAnimation or reset.
     */
    public final void finish() {
        this.index = Math.max(this.length - 1, 0);
        this.finished = true;
        this.done = false;
        this.stopped = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final boolean isLast() {
        return this.length > 0 && this.index == this.length - 1;
    }

    /**
     * True on the last frame of sequence 0, the first phase of a two-phase effect; a follow-up
     * started with sequence 1 never ends a phase.
     */
    public final boolean isPhaseEnd() {
        return this.sequence == 0 && this.isLast();
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        if (this.index < this.length) {
            this.sprite.frames[this.sprite.offsets[this.start + this.index]].draw(graphics, x, y);
        }
    }
}
