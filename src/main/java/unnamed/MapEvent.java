package unnamed;

/**
 * A script bound to the map. Type 0 runs once each time the map is entered; type 1 runs when the
 * player steps into its tile region (regionX, regionY, regionWidth x regionHeight), again only
 * after leaving it; type 2 runs when the player talks to its actor (GameScreen starts it on the
 * fire key) and never fires from trigger. The script name starts with "/" and is loaded as
 * name + ".sc"; actor is the script's owner, or null.
 */
public final class MapEvent {
    public int type;
    public Actor actor;
    public String script;
    public int regionX;
    public int regionY;
    public int regionWidth;
    public int regionHeight;
    private boolean fired;
    private boolean inside;

    public MapEvent(final int type, final Actor actor, final String script) {
        this.type = type;
        this.actor = actor;
        this.script = script;
    }

    /**
     * Remembers whether the player already stands in the region, so that arriving on it does not
     * fire the event.
     */
    public final void place(final Actor player) {
        this.inside = this.contains(player.tileX, player.tileY);
    }

    /**
     * Starts the script when the event's condition holds and returns whether it did.
     */
    public final boolean trigger() {
        boolean fire = false;
        if (this.type == 0) {
            fire = !this.fired;
            this.fired = true;
        } else if (this.type == 1) {
            final boolean now = this.contains(GameScreen.player.tileX, GameScreen.player.tileY);
            fire = now && !this.inside;
            this.inside = now;
        }
        if (fire) {
            final Script started = ScInterpreter.loadScript(this.script, this.actor, false);
            ScInterpreter.startScript(started);
        }
        return fire;
    }

    private boolean contains(final int tx, final int ty) {
        return tx >= this.regionX && tx < this.regionX + this.regionWidth && ty >= this.regionY && ty < this.regionY + this.regionHeight;
    }
}
