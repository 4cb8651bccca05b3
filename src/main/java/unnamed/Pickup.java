package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A treasure on the map at pixel (posX, posY); itemIndex names its GameScreen.treasures entry. Its
 * animation "M19" shows sequence animState: 0 while closed, 1 once collected.
 */
public final class Pickup {
    public boolean visible;
    public boolean collected;
    public int posX;
    public int posY;
    public int itemIndex;
    public int animState;
    private AnimationPlayer animator;
    private int shownState;

    public Pickup(final int itemIndex, final int posX, final int posY) {
        this.itemIndex = itemIndex;
        this.posX = posX;
        this.posY = posY;
        this.visible = true;
        this.animator = new AnimationPlayer("M19");
    }

    public final void update() {
        if (this.animState != this.shownState) {
            this.shownState = this.animState;
            this.animator.setAnimation(this.animState);
        }
        this.animator.update();
    }

    public final void paint(final Graphics graphics) {
        if (this.visible) {
            this.animator.draw(graphics, this.posX - GameScreen.scrollX + GameScreen.shakeX, this.posY - GameScreen.scrollY + GameScreen.shakeY);
        }
    }
}
