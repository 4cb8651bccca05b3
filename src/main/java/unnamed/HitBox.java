package unnamed;

/**
 * One box of a composed animation frame, relative to the draw point, as SpriteFrame reads it.
 */
public final class HitBox {
    public int x;
    public int y;
    public int width;
    public int height;
    public int type;
}
