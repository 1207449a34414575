/*
 * Keeps a square window of tileSize by tileSize pixels, 4 bytes each, cut from a 3 by 3 grid of
 * tile blocks, and slides it one grid pixel at a time as the view scrolls. setCenter rebuilds the
 * window and the renderer offset from a position. The four scroll methods turn a float distance
 * into whole steps. Each step calls shiftBuffer, moves the renderer by step and hands it the new
 * buffer. Most state is static and shared: tileOffset locates the window's top-left pixel in the
 * grid, tileX counts rows and tileY counts columns, and shiftBuffer reports to the listener, once
 * per edge, when the window nears the grid border.
 */
package unnamed;

import java.io.IOException;
import main.GameBoard;
import main.GameCanvas;

public final class MapScroller {
    public static int tileSize=32;//可以改
    private static int step=10;//步长
    private float scrollX;//横向未满一步的滚动量
    private float scrollY;//纵向未满一步的滚动量
    private static int bufferOffset=0;//帧缓冲的字节偏移
    public static int tileOffset;//偏移值tileX*row+tileY
    public static int tileX;
    public static int tileY;
    private static int renderX;
    private static int renderY;
    /**
     * fetchTile picks one of the nine blocks by block row * 3 + block column and reads it in
     * 4-byte pixels.
     */
    public static byte[][] tiles=new byte[9][];//存放数据的字节数组
    static PackBitsDecoder tileStore = new PackBitsDecoder();
    public static byte[] frameBuffer;//帧缓冲
    private static Evaluator edgeListener;//地图边界条件
    static TerrainRenderer renderer;
    /**
     * Index 0 is set near the low rows, 1 near the high rows, 2 near the high columns and 3 near
     * the low columns; once a flag is set, that edge is not reported again.
     */
    public static boolean[] edgeFlags = new boolean[4];//标记数组
    //窗口移动的偏移量，四个方向
    private static final int[] directionDeltas={-tileSize*3, tileSize*3, 1, -1};
    /**
     * Generate a Scroller which can scroll over tiles without split edge.
     * @param listener listening the coordinator, when accessing map edge will call the listener;
     * @param terrainRenderer receives the terrain data and the scroll offsets
     */
    public MapScroller(Evaluator listener, TerrainRenderer terrainRenderer) {
        edgeListener = listener;
        renderer = terrainRenderer;
        // Starts at the top-left pixel of the centre block; with tileSize 32, tileIndex(4, 0) is
        // 96 * 32 + 32 = 3104.
        tileOffset =tileIndex(4 ,0);
    }

    /**
     * Rebuilds the window around (posX, posY) and resets scroll state. frameBuffer must already be
     * non-null because its length is read below.
     */
    public final void setCenter(int posX, int posY) {
        bufferOffset=0;
        scrollX=0.0F;
        scrollY=0.0F;
        renderX=0;
        renderY=0;
        tileX = posX;
        tileY = posY;
        renderer.flushOffset();
        TerrainRenderer.routeCells=null;
        // GameBoard takes the position in whole blocks: posX 100 with tileSize 32 gives 3.
        GameBoard.getInstance().posX=tileX/tileSize;
        GameBoard.getInstance().posY=tileY/tileSize;
        int cellX=posX%tileSize;
        int cellY=posY%tileSize;
        // The window origin is half a block before the position. With tileSize 32, posX 100 gives
        // startX 84 and localX 100 % 32 - 16 = -12.
        int startX = posX-(tileSize>>1);
        int startY = posY-(tileSize>>1);
        int localX = cellX-(tileSize>>1);
        int localY = cellY-(tileSize>>1);
        // These offsets were just cleared, so they are rebuilt from scratch: posX sets rows
        // (tileSize*4 bytes each) and the vertical render offset, and posY sets columns (4 bytes
        // each) and the horizontal render offset.
        bufferOffset -= (tileSize << 2) * startX + startY * 4;
        renderX += startY * step;
        renderY += startX * step;
        renderer.scrollBy(renderX, -renderY);
        // The signs of the local offsets pick the block that holds the window's top-left: both
        // non-negative stays in block 4, both negative uses block 0, a negative column alone uses
        // block 3 and a negative row alone uses block 1. With tileSize 32, localX -12 and localY
        // -8 give tileIndex(0, 20 * 32 + 24) = 96 * 20 + 24 = 1944.
        tileOffset = localX >= 0 && localY >= 0 ? tileIndex(4, localX * tileSize + localY)
                : localX < 0 && localY < 0 ? tileIndex(0, (tileSize + localX) * tileSize + tileSize + localY)
                : localX >= 0 && localY < 0 ? tileIndex(3, localX * tileSize + tileSize + localY)
                : localX < 0 && localY >= 0 ? tileIndex(1, (tileSize + localX) * tileSize + localY) : tileIndex(4, 0);
        // Both branches yield a buffer of tileSize*tileSize*4 bytes, which replaces frameBuffer
        // instead of being written into it.
        byte[] buffer;
        if (frameBuffer.length == tileSize * tileSize << 2) {
            buffer = new byte[frameBuffer.length];
        } else {
            buffer = new byte[tileSize * tileSize << 2];
        }
        // Rows in the grid are 3*tileSize pixels apart, while rows in the buffer are tileSize
        // pixels apart.
        for (int i = 0; i < tileSize; ++i) {
            for (int j = 0; j < tileSize; ++j) {
                System.arraycopy(fetchTile(tileOffset + i * tileSize * 3 + j), 0, buffer, i * tileSize + j << 2, 4);
            }
        }
        frameBuffer = buffer;
        renderer.setTerrainData(buffer);
    }//end setCenter

    /**
     * Returns a new buffer moved one pixel (direction 0 right, 1 left, 2 down, 3 up) and updates
     * tileOffset, tileX or tileY, and bufferOffset to match; the input buffer is only read.
     */
    private static byte[] shiftBuffer(byte[] buffer, byte direction) {
        try {
            // The edge tests use the offset from before this move. With tileSize 32 they fire for
            // rows below 16, rows above 48 (offset over 4608), columns above 48 or columns below
            // 16.
            if (tileOffset < tileSize * 3 * (tileSize >> 1) && !edgeFlags[0]) {
                edgeListener.evaluate((byte)0);
                edgeFlags[0] = true;
            }
            if (tileOffset > tileSize * 3 * 3 * (tileSize >> 1) && !edgeFlags[1]) {
                edgeListener.evaluate((byte)1);
                edgeFlags[1] = true;
            }
            if (tileOffset % (3 * tileSize) > 3 * (tileSize >> 1) && !edgeFlags[2]) {
                edgeListener.evaluate((byte)2);
                edgeFlags[2] = true;
            }
            if (tileOffset % (3 * tileSize) < tileSize >> 1 && !edgeFlags[3]) {
                edgeListener.evaluate((byte)3);
                edgeFlags[3] = true;
            }
        } catch (IOException ex) {
            GameCanvas.errorCount++;
            ex.printStackTrace();
        }
        byte[] newFrameBuffer = new byte[buffer.length];
        switch (direction) {
            case 0:
                ++tileOffset;
                ++tileY;//窗口向右移, 总像素存储缓冲对应后移4字节数
                // Shifting the flat buffer by 4 bytes pushes each row's first pixel into the
                // previous row's last slot. The loop below overwrites every last slot with the new
                // right-hand grid column at offset + tileSize - 1.
                System.arraycopy(buffer, 4, newFrameBuffer, 0, buffer.length - 4);
                int offset = tileOffset;
                byte[] edge = new byte[4 * tileSize];
                for (int i = 0; i < tileSize; ++i) {
                    System.arraycopy(fetchTile(offset + i * tileSize * 3 + tileSize - 1), 0, edge, i << 2, 4);
                }
                byte[] edgeCopy = edge;
                for (int i = 0; i < tileSize; ++i) {//右边框有更新
                    System.arraycopy(edgeCopy, i << 2, newFrameBuffer, (i << 2) * tileSize + (tileSize << 2) - 4, 4);
                }
                bufferOffset += 4;
                break;
            case 1:
                --tileOffset;
                --tileY;
                // This mirrors case 0: after the shift, each row's first slot holds the last pixel
                // of the row above, and the loop replaces it from grid column tileOffset.
                System.arraycopy(buffer, 0, newFrameBuffer, 4, buffer.length - 4);
                offset = tileOffset;
                edge = new byte[4 * tileSize];
                for (int i = 0; i < tileSize; ++i) {
                    System.arraycopy(fetchTile(offset + i * 3 * tileSize), 0, edge, i << 2, 4);
                }
                edgeCopy = edge;
                for (int i = 0; i < tileSize; ++i) {//左边框有更新
                    System.arraycopy(edgeCopy, i << 2, newFrameBuffer, i * tileSize << 2, 4);
                }
                bufferOffset -= 4;
                break;
            case 2:
                ++tileX;
                tileOffset += tileSize * 3;
                // A whole row is tileSize*4 bytes, so dropping the first row and appending the
                // grid row at tileOffset + (tileSize - 1) * 3 * tileSize needs no per-row repair.
                System.arraycopy(buffer, tileSize << 2, newFrameBuffer, 0, buffer.length - (tileSize << 2));
                offset = tileOffset;
                edge = new byte[tileSize << 2];
                for (int i = 0; i < tileSize; ++i) {
                    System.arraycopy(fetchTile(offset + i + (tileSize - 1) * 3 * tileSize), 0, edge, i << 2, 4);
                }
                System.arraycopy(edge, 0, newFrameBuffer, newFrameBuffer.length - (tileSize << 2), tileSize << 2);//下边框有更新
                bufferOffset += tileSize << 2;
                break;
            case 3:
                --tileX;
                tileOffset -= tileSize * 3;
                // Shifting down one row frees the first tileSize*4 bytes, which are filled from
                // the grid row at the new tileOffset.
                System.arraycopy(buffer, 0, newFrameBuffer, tileSize << 2, buffer.length - (tileSize << 2));
                offset = tileOffset;
                edge = new byte[4 * tileSize];
                for (int i = 0; i < tileSize; ++i) {
                    System.arraycopy(fetchTile(offset + i), 0, edge, i << 2, 4);
                }
                System.arraycopy(edge, 0, newFrameBuffer, 0, tileSize << 2);//上边框有更新
                bufferOffset -= tileSize << 2;
        }
        return newFrameBuffer;
    }

    /**
     * Maps a block (0 to 8, row-major) and a cell (row * tileSize + column inside the block) to a
     * grid index with row stride 3*tileSize. With tileSize 32, block 5 and cell 33 give 96 * (32 +
     * 1) + 1 + 64 = 3233.
     */
    private static int tileIndex(int block, int cell) {
        return 3 * tileSize * (block / 3 * tileSize + cell / tileSize) + cell % tileSize + block % 3 * tileSize;
    }
    //返回图片对应的像素点，输入是九宫格图片上的坐标
    private static byte[] fetchTile(int index) {
        // Four zero bytes come back when the block number or the pixel index falls outside the
        // arrays.
        byte[] pixel = new byte[4];
        int pixelIndex = index % (tileSize * tileSize) % (3 * tileSize) % tileSize + index / (3 * tileSize) % tileSize * tileSize << 2;
        int tileNumber;
        // The block number is grid row / tileSize * 3 + grid column / tileSize.
        if ((tileNumber = index / (tileSize * tileSize * 3) * 3 + index % (tileSize * 3) / tileSize) < tiles.length && tileNumber >= 0) {
            if (pixelIndex < tiles[tileNumber].length && pixelIndex >= 0) {
                System.arraycopy(tiles[tileNumber], pixelIndex, pixel, 0, 4);
            }
        }
        return pixel;
    }

    /**
     * Checks the offset after one step; directionDeltas holds one step up, down, right and left
     * for scrollNorth, scrollSouth, scrollEast and scrollWest.
     */
    private static boolean canMove(int direction) {//判断是否可以移动
        boolean movable = true;
        // With tileSize 32 the new offset must exceed 95, stay under 6049, and keep its column
        // between 4 and 64, so that the window's right column stays inside the grid.
        if (tileOffset + directionDeltas[direction] <= tileSize * 3 - 1) {
            movable = false;
        } else if (tileOffset + directionDeltas[direction] >= tileSize * 3 * (tileSize << 1) - (tileSize * 3 - 1)) {
            movable = false;
        } else if ((tileOffset + directionDeltas[direction]) % (tileSize * 3) > tileSize * 2) {
            movable = false;
        } else if ((tileOffset + directionDeltas[direction]) % (tileSize * 3) <= 3) {
            movable = false;
        }
        return movable;
    }

    public final boolean scrollNorth(float distance) {
        if (canMove(0)) {
            // Each pass handles one step boundary crossed by the distance, and the remainder stays
            // in scrollY. With step 10, scrollY 0 and distance 25, the loop runs twice (-2 against
            // 0, then against -1) and scrollY ends at -25.
            while ((int)(scrollY - distance) / step < (int)scrollY / step) {
                frameBuffer=shiftBuffer(frameBuffer, (byte)3);
                renderer.scrollBy(0, step);
                renderer.setTerrainData(frameBuffer);
                distance -= step;
                scrollY -= step;
            }
            scrollY -= distance;
            return true;
        }else{
            return false;
        }
    }

    public final boolean scrollSouth(float distance) {
        if (canMove(1)) {
            // This works like scrollNorth with scrollY rising: each crossed step moves the window
            // one pixel down and scrolls the renderer by -step vertically.
            while ((int)(scrollY + distance) / step > (int)scrollY / step) {
                frameBuffer=shiftBuffer(frameBuffer, (byte)2);
                renderer.scrollBy(0, -step);
                renderer.setTerrainData(frameBuffer);
                distance -= step;
                scrollY += step;
            }
            scrollY += distance;
            return true;
        }else{
            return false;
        }
    }

    public final boolean scrollEast(float distance) {
        if (canMove(2)) {
            // scrollX holds the horizontal remainder; east lowers it, and each crossed step shifts
            // the window one pixel right.
            while ((int)(scrollX - distance) / step < (int)scrollX / step) {
                frameBuffer=shiftBuffer(frameBuffer, (byte)0);
                renderer.scrollBy(step, 0);
                renderer.setTerrainData(frameBuffer);
                distance -= step;
                scrollX -= step;
            }
            scrollX -= distance;
            return true;
        }else{
            return false;
        }
    }

    public final boolean scrollWest(float distance) {
        if (canMove(3)) {
            // West mirrors east: scrollX rises, and each step shifts the window left and scrolls
            // the renderer by -step horizontally.
            while ((int)(scrollX + distance) / step > (int)scrollX / step) {
                frameBuffer=shiftBuffer(frameBuffer, (byte)1);
                renderer.scrollBy(-step, 0);
                renderer.setTerrainData(frameBuffer);
                distance -= step;
                scrollX += step;
            }
            scrollX += distance;
            return true;
        }else{
            return false;
        }
    }
}
