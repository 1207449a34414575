/*
 * Hashable X/Z grid coordinate that can carry an occupant node.
 */
package unnamed;

final class GridKey {

    private int gridX;
    private int gridZ;
    SceneNode occupant;

    public GridKey(TargetSelector ts, int x, int z) {
        this.gridX = x;
        this.gridZ = z;
    }

    public final int hashCode() {
        // Uses only gridX and gridZ, like equals, so equal keys hash alike; e.g. x=1, z=2 gives
        // 116*23+2 = 2670.
        return (115 + this.gridX) * 23 + this.gridZ;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof GridKey) {
            GridKey other;
            if ((other = (GridKey)obj).gridX == this.gridX && other.gridZ == this.gridZ) {
                return true;
            }
        }

        return false;
    }

    public final String toString() {
        return new StringBuffer()
                .append("<x = ").append(this.gridX)
                .append(" z = ").append(this.gridZ)
                .append(">")
                .toString();
    }
}
