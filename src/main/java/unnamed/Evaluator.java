/*
 * Keeps MapScroller's 3x3 board of decoded tiles in step with incoming data: stored row by row,
 * with the centre at index 4. loadBoard decodes all nine tiles, points the frame buffer and
 * renderer at the centre and clears all four edge flags. shiftBoard slides the board by one row or
 * column, decodes only the three new tiles, adjusts tileOffset and clears one edge flag.
 * Subclasses supply evaluate for single bytes.
 */
package unnamed;

public abstract class Evaluator {

    public abstract boolean evaluate(byte value) throws java.io.IOException;

    /**
     * data needs at least nine rows, one per tile, in board order.
     */
    public static void loadBoard(byte[][] data) throws java.io.IOException {
        for (int i = 0; i < 9; ++i) {
            MapScroller.tiles[i] = MapScroller.tileStore.decode(data[i]);
        }

        MapScroller.frameBuffer = MapScroller.tiles[4];
        MapScroller.renderer.setTerrainData(MapScroller.tiles[4]);
        MapScroller.edgeFlags[0] = false;
        MapScroller.edgeFlags[1] = false;
        MapScroller.edgeFlags[2] = false;
        MapScroller.edgeFlags[3] = false;
    }

    /**
     * Needs three rows in data. Unlike loadBoard, it leaves frameBuffer and the renderer
     * untouched.
     */
    public static void shiftBoard(byte direction, byte[][] data) throws java.io.IOException {
        switch (direction) {
            case 0:
                // Copies run from index 8 downward, so each tile is moved before its slot is
                // overwritten; direction 0 then fills the first row from data[0..2].
                for (int i = 8; i >= 3; --i) {
                    MapScroller.tiles[i] = MapScroller.tiles[i - 3];
                }

                for (int i = 0; i < 3; ++i) {
                    MapScroller.tiles[i] = MapScroller.tileStore.decode(data[i]);
                }

                // A board row is three tiles of tileSize by tileSize, so with a tileSize of 16 the
                // offset grows by 768.
                MapScroller.tileOffset += MapScroller.tileSize * MapScroller.tileSize * 3;
                MapScroller.edgeFlags[0] = false;
                break;
            case 1:
                // Ascending order here, for the same reason; direction 1 fills the last row.
                for (int i = 0; i < 6; ++i) {
                    MapScroller.tiles[i] = MapScroller.tiles[i + 3];
                }

                for (int i = 6; i < 9; ++i) {
                    MapScroller.tiles[i] = MapScroller.tileStore.decode(data[i - 6]);
                }

                MapScroller.tileOffset -= MapScroller.tileSize * MapScroller.tileSize * 3;
                MapScroller.edgeFlags[1] = false;
                break;
            case 2:
                // Each row's entries take their right neighbours in left-to-right order, then the
                // last column is decoded; tileOffset moves by one tileSize.
                MapScroller.tiles[0] = MapScroller.tiles[1];
                MapScroller.tiles[3] = MapScroller.tiles[4];
                MapScroller.tiles[6] = MapScroller.tiles[7];
                MapScroller.tiles[1] = MapScroller.tiles[2];
                MapScroller.tiles[4] = MapScroller.tiles[5];
                MapScroller.tiles[7] = MapScroller.tiles[8];
                MapScroller.tiles[2] = MapScroller.tileStore.decode(data[0]);
                MapScroller.tiles[5] = MapScroller.tileStore.decode(data[1]);
                MapScroller.tiles[8] = MapScroller.tileStore.decode(data[2]);
                MapScroller.tileOffset -= MapScroller.tileSize;
                MapScroller.edgeFlags[2] = false;
                break;
            case 3:
                // Mirror of direction 2: copies run right to left and the new tiles fill the first
                // column.
                MapScroller.tiles[2] = MapScroller.tiles[1];
                MapScroller.tiles[5] = MapScroller.tiles[4];
                MapScroller.tiles[8] = MapScroller.tiles[7];
                MapScroller.tiles[1] = MapScroller.tiles[0];
                MapScroller.tiles[4] = MapScroller.tiles[3];
                MapScroller.tiles[7] = MapScroller.tiles[6];
                MapScroller.tiles[0] = MapScroller.tileStore.decode(data[0]);
                MapScroller.tiles[3] = MapScroller.tileStore.decode(data[1]);
                MapScroller.tiles[6] = MapScroller.tileStore.decode(data[2]);
                MapScroller.tileOffset += MapScroller.tileSize;
                MapScroller.edgeFlags[3] = false;
                break;
            default:
                break;
        }

    }

}
