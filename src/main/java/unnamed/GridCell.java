/*
 * Grid cell record chained through next; it keeps its index, its left and top values with their
 * sum, and a direction that only toString shows.
 */
package unnamed;

public final class GridCell {

    public int left;
    int top;
    int sum;
    public int index;
    private int direction;
    public GridCell next;

    public GridCell(int index, int left, int top, int direction) {
        this.index = index;
        this.direction = direction;
        this.left = left;
        this.top = top;
        this.sum = this.left + this.top;
    }

    public final String toString() {
        // With rowStride 10, index 23 prints row = 3 col = 2.
        int row = this.index % TerrainRenderer.rowStride;
        int col = this.index / TerrainRenderer.rowStride;
        return new StringBuffer()
                .append("row = ").append(row)
                .append(" col = ").append(col)
                .append(" dir = ").append(this.direction)
                .toString();
    }
}
