package unnamed;

/**
 * A pair of coordinates: a tile in a walking path, or a pixel position in the player's trail.
 */
public final class Point {
    public int x;
    public int y;

    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
