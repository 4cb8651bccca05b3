/*
 * A grid search node. totalCost adds its depth, one step for each parent link back to the root, to
 * the Manhattan distance to MapRenderer's goal.
 */
package unnamed;

public final class PathNode {

    public int  x;
    public int  y;
    public int  totalCost;

    private int depth;
    private int heuristic;

    public PathNode parent;
    public PathNode next;

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        // The goal is read once, here; moving it later leaves totalCost stale.
        heuristic = Math.abs(MapRenderer.goalY - y) + Math.abs(MapRenderer.goalX - x);
        if (parent != null) {
            depth = parent.depth + 1;
        } else {
            depth = 0;
        }
        totalCost = depth + heuristic;
    }

    public PathNode() {
    }
}
