package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The portrait of a speaker in the text box. speaker is a GameScreen.characters index
 * and names[speaker] its portrait animation, "" when it has none. The pose picks the sequence and
 * the side: up to 4 on the left, above on the right. stop() marks the speaker idle once the page
 * is shown.
 */
public final class Panel {
    public static String[] names;
    public int speaker;
    public AnimationPlayer animation;
    public boolean idle;
    private int pose;

    public Panel(final int speaker, final int pose) {
        this.speaker = speaker;
        this.pose = pose;
        if (!names[speaker].equals("")) {
            this.animation = new AnimationPlayer(names[speaker]);
            this.animation.setAnimation(pose);
        }
    }

    /**
     * The portrait stands on the text box, which takes the bottom 70 pixels of the screen.
     */
    public final void paint(final Graphics graphics) {
        if (this.animation != null) {
            final int x = this.pose <= 4 ? 45 : GameScreen.screenWidth - 45;
            this.animation.draw(graphics, x, GameScreen.screenHeight - 70);
        }
    }

    public final void stop() {
        this.idle = true;
    }

    public final void release() {
        if (this.animation != null) {
            ResourceCache.release(names[this.speaker]);
            this.animation = null;
        }
    }

    /**
     * Gives speaker i the portrait "P" + two-digit i when "/P<i>.ani" exists.
     */
    public static void loadPortraits() {
        names = new String[GameScreen.characters.length];
        for (int i = 0; i < names.length; ++i) {
            final String id = "P" + (i < 10 ? "0" : "") + i;
            final InputStream in = id.getClass().getResourceAsStream("/" + id + ".ani");
            if (in != null) {
                names[i] = id;
                try {
                    in.close();
                }
                catch (Exception ex) {
                }
            } else {
                names[i] = "";
            }
        }
    }
}
