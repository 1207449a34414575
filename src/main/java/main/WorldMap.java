/*
 * Renders a full-screen world map and handles its input, holding all data in static fields. load
 * reads a row-major grid of tile bytes, a parallel grid of object shorts and a label list, then
 * starts the selection on the player's tile and precomputes one minimap colour per tile. paint is
 * called each frame to draw visible tiles, city or state labels, the blinking player dot, the
 * minimap, the selection marker and a footer. It also reads keys to move the selection, open the
 * goto form, toggle label mode or leave, and leaving calls unload. onPointer gives the same
 * actions for touches, and updateScroll keeps the selected 16-pixel tile centred within the map
 * bounds.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseCanvas;
import unnamed.LayoutState;
import unnamed.PlayerUnit;
import unnamed.ResourceUtil;

public final class WorldMap {

    /**
     * Actions 10 to 13 map to DIRECTIONS indices 0 to 3 (up, down, left, right) by subtracting 10.
     */
    private static final byte[] keyCodes = new byte[]{10, 11, 12, 13};
    /**
     * Holds one byte per cell, indexed as row * mapWidth + col.
     */
    private static byte[] tiles;
    /**
     * Holds the player's tile at load time, used as the minimap marker offset at one pixel per
     * tile. It is not updated by later selection moves.
     */
    private static short cursorDx = 0;
    private static short cursorDy = 0;
    /**
     * Gives the pixel position of the map origin on screen and is set only by updateScroll. X is
     * at most 0, while Y can be lineHeight + 2 when the map fits vertically.
     */
    private static short scrollX;
    private static short scrollY;
    private static short selectedX;
    private static short selectedY;
    /**
     * Holds one short per cell: -1 means no object. Otherwise bits 3 to 15 index labels and bits 0
     * to 2 give the kind used to pick the colour pair.
     */
    private static short[] objects;
    private static String[] labels;
    /**
     * Holds ARGB minimap colours indexed by tile type minus 1; type 0 and types beyond the table
     * get 0, which is fully transparent when drawn.
     */
    private static final int[] tileColors = new int[]{-443316221, -447887119, -443316221, -443316221, -447887119, -447887119, -447887119, -447887119, -447887119, -443316221, -443316221, -443316221, -443316221, -443316221, -443316221, -443316221, -450615549, -450615549, -450615549, -450615549, -441617920};
    /**
     * Both colour arrays are indexed by object kind; the shadow colour is drawn first, one pixel
     * up and left.
     */
    private static int[] labelColors = new int[]{0, 16777215, 16339683, 524032, 4044797};
    private static int[] labelShadowColors = new int[]{4506879, 10092801, 0, 0, 0};
    /**
     * Alternates with blinkFrame % 2, so the player dot and minimap marker blink every frame.
     */
    private static final int[] cursorColors = new int[]{16711680, 0};
    /**
     * Counts frames from 0 to 126 and then wraps to 0.
     */
    private static byte blinkFrame = 0;
    private static int[] mapPixels;
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Selects the grid-cell size per tile: 32 cells when set, otherwise 5.
     */
    public static boolean useShift = true;
    /**
     * When true, only kind-0 labels are drawn and the footer reads as city names; when false,
     * every other kind is drawn.
     */
    private static boolean showNames = true;
    /**
     * Stores {dx, dy} pairs in the order up, down, left, right.
     */
    private static final byte[][] DIRECTIONS = new byte[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /**
     * Draws one frame and, when no form layer is open, consumes at most one map action, with
     * direction keys first. Tiles are drawn in a first pass, then labels and the player dot in a
     * second, so labels always sit on top of tiles.
     */
    public static final void paint(Graphics g) {
        if (++blinkFrame > 126) {
            blinkFrame = 0;
        }

        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // The first visible column is -scrollX / 16; with scrollX -40 it is column 2. Rows start
        // no lower than 0 and end no later than row 49.
        int startX = -scrollX / 16;
        int startY = -scrollY / 16;
        if (startY < 0) {
            startY = 0;
        }

        int endX = (GameCanvas.screenWidth - scrollX - 1) / 16;
        int endY = (GameCanvas.screenHeight - LayoutState.lineHeight - scrollY - 1) / 16;
        if (endY >= 50) {
            endY = 49;
        }

        // The first column's pixel x is scrollX % 16 when scrolled: -40 % 16 = -8, which is
        // exactly 2 * 16 - 40. A non-negative offset is used as is, with drawing starting at tile
        // 0.
        int dx = scrollX;
        if (scrollX < 0) {
            dx = scrollX % 16;
        }

        int dy = scrollY;
        if (scrollY < 0) {
            dy = scrollY % 16;
        }

        // Any exception, such as an index beyond the arrays, silently ends this pass for the
        // current frame.
        try {
            for (int row = startY; row <= endY; ++row) {
                int x = dx;
                for (int col = startX; col <= endX; x += 16) {
                    // старшие 5 бит — тип тайла, младшие 3 — способ отрисовки
                    int type = (tiles[row * mapWidth + col] >>> 3 & 31) + 9;
                    int transform;
                    // Codes 0 to 5 map to the ResourceUtil transforms; codes 6 and 7 keep their
                    // raw value.
                    switch (transform = tiles[row * mapWidth + col] & 7) {
                        case 0:
                            transform = 0;
                            break;
                        case 1:
                            transform = ResourceUtil.transMirror;
                            break;
                        case 2:
                            transform = ResourceUtil.transRot90;
                            break;
                        case 3:
                            transform = ResourceUtil.transRot180;
                            break;
                        case 4:
                            transform = ResourceUtil.transRot270;
                            break;
                        case 5:
                            transform = ResourceUtil.transMirrorRot180;
                            break;
                        default:
                            break;
                    }

                    GameCanvas.sprites.drawSprite(g, type, x, dy, transform);
                    ++col;
                }

                dy += 16;
            }
        } catch (Exception ignored) {
        }

        // The second pass recomputes the same visible range and pixel origin, because the first
        // pass advanced dy.
        startX = -scrollX / 16;
        startY = -scrollY / 16;
        if (startY < 0) {
            startY = 0;
        }

        endX = (GameCanvas.screenWidth - scrollX - 1) / 16;
        endY = (GameCanvas.screenHeight - LayoutState.lineHeight - scrollY - 1) / 16;
        if (endY >= 50) {
            endY = 49;
        }

        dx = scrollX;
        if (scrollX < 0) {
            dx = scrollX % 16;
        }

        dy = scrollY;
        if (scrollY < 0) {
            dy = scrollY % 16;
        }

        try {
            for (int row = startY; row <= endY; ++row) {
                int x = dx;
                for (int col = startX; col <= endX; x += 16) {
                    if (objects[row * mapWidth + col] != -1) {
                        int nameIndex = objects[row * mapWidth + col] >> 3 & 8191;
                        int type = objects[row * mapWidth + col] & 7;
                        // Kind-0 labels show only in name mode and every other kind only in the
                        // other mode, so exactly one group is drawn at a time.
                        if (showNames && type == 0 || !showNames && type != 0) {
                            g.setColor(labelShadowColors[type]);
                            g.drawString(labels[nameIndex], x - 1, dy - 1, 0);
                            g.setColor(labelColors[type]);
                            g.drawString(labels[nameIndex], x, dy, 0);
                        }
                    }

                    // Player grid cell to tile: 32 cells per tile with useShift, else 5. The dot
                    // sits at cell % 32 / 2 (or / 6) inside the tile. For example, cell (100, 70)
                    // with useShift gives tile (3, 2) and dot offset (2, 3).
                    if ((useShift ? PlayerUnit.getInstance().tile[0] >> 5 : PlayerUnit.getInstance().tile[0] / 5) == col && (useShift ? PlayerUnit.getInstance().tile[1] >> 5 : PlayerUnit.getInstance().tile[1] / 5) == row) {
                        // Draws a 3x3 dot whose colour alternates between the two cursorColors
                        // each frame.
                        g.setColor(cursorColors[blinkFrame % 2]);
                        g.fillRect(x + PlayerUnit.getInstance().tile[0] % 32 / (useShift ? 2 : 6), dy + PlayerUnit.getInstance().tile[1] % 32 / (useShift ? 2 : 6), 3, 3);
                    }

                    ++col;
                }

                dy += 16;
            }
        } catch (Exception ignored) {
        }

        // Draws a framed minimap near the right edge, with the frame two pixels larger than the
        // map. drawRGB processes alpha, so tiles with colour 0 leave the background visible.
        g.setColor(16775577);
        g.drawRect(GameCanvas.screenWidth - 66, LayoutState.lineHeight + 14, mapWidth + 2, mapHeight + 2);
        g.drawRGB(mapPixels, 0, mapWidth, GameCanvas.screenWidth - 65, LayoutState.lineHeight + 15, mapWidth, mapHeight, true);
        g.setColor(cursorColors[blinkFrame % 2]);
        // The marker is placed from the tile offsets saved at load, relative to the minimap image.
        g.fillRect(BaseCanvas.screenWidth - 64 + cursorDx, LayoutState.lineHeight + 15 + cursorDy, 2, 2);
        // Sprite 267 is centred on the selected tile: tile * 16 + scroll + 8.
        GameCanvas.sprites.drawSprite(g, 267, (selectedX << 4) + scrollX + 8, (selectedY << 4) + scrollY + 8, 0);
        g.setColor(0);
        // The footer is a 23-pixel black band with the label-mode caption, sprite 286 and the
        // selected tile's coordinates.
        g.fillRect(0, GameCanvas.screenHeight + 0 - 23, GameCanvas.screenWidth, 23);
        g.setColor(16772608);
        g.drawString(showNames ? "Название города" : "Имя государства", 2, GameCanvas.screenHeight + 0 - 21, 0);
        GameCanvas.sprites.drawSprite(g, 286, BaseCanvas.screenWidth - 17, BaseCanvas.screenHeight - 15, 0);
        g.setColor(16777215);
        // Shows the selected tile in grid cells, the inverse of the conversion above.
        GameCanvas.sprites.drawCoords(g, useShift ? selectedX << 5 : selectedX * 5, useShift ? selectedY << 5 : selectedY * 5, BaseCanvas.screenWidth - 55, GameCanvas.screenHeight - LayoutState.lineHeight + 3);
        // Keys are handled only when no form layer is open, so a form opened with action 14 takes
        // input until it closes.
        if (GameCanvas.instance.getCurrentLayer() == null) {
            byte[] keyArray = keyCodes;

            // Scans keyCodes in order and keeps the first triggered direction as an index into
            // DIRECTIONS, or -1 if none.
            int idx = 0;
            int count = keyArray.length;
            byte found;
            while (true) {
                if (idx >= count) {
                    found = -1;
                    break;
                }

                if (GameCanvas.instance.wasActionTriggered(keyArray[idx])) {
                    found = (byte) (keyArray[idx] - 10);
                    break;
                }

                ++idx;
            }

            // Both axes are clamped to the map: moving left from column 0 stays at 0, and moving
            // right from mapWidth - 1 stays there.
            if (found != -1) {
                selectedY += DIRECTIONS[found][1];
                if ((selectedX += DIRECTIONS[found][0]) < 0) {
                    selectedX = 0;
                } else if (selectedX > mapWidth - 1) {
                    selectedX = (byte) (mapWidth - 1);
                }

                if (selectedY < 0) {
                    selectedY = 0;
                } else if (selectedY > mapHeight - 1) {
                    selectedY = (byte) (mapHeight - 1);
                }

                updateScroll(selectedX, selectedY);
            } else if (GameCanvas.instance.wasActionTriggered((byte) 18)) {
                GameCanvas.screenState = 4;
                GameCanvas.instance.clearKeys();
                unload();
            } else if (GameCanvas.instance.wasActionTriggered((byte) 14)) {
                String form;
                form = ResourceUtil.readTextFile("/xml/worldgoto.xml");
                // The goto form is prefilled with the selected tile in grid cells.
                form = ResourceUtil.replace(form, "$c", new StringBuffer().append(useShift ? selectedX << 5 : selectedX * 5).append("").toString());
                form = ResourceUtil.replace(form, "$r", new StringBuffer().append(useShift ? selectedY << 5 : selectedY * 5).append("").toString());
                GameCanvas.instance.showFormFromStream(ResourceUtil.toStream(form));
                GameCanvas.instance.clearKeys();
            } else if (GameCanvas.instance.wasActionTriggered((byte) 17)) {
                showNames = !showNames;
                GameCanvas.instance.clearKeys();
            }
        }
    }

    /**
     * Reads a width byte, a height byte, width * height tile bytes, the same count of object
     * shorts, an int label count and that many UTF labels. An IOException is printed and the rest
     * of the method still runs, so a rejected size leaves count at 0 and every minimap pixel at 0.
     */
    public static final void load(DataInputStream dataInput, boolean reset) {
        int count = 0;

        try {
            byte width = dataInput.readByte();
            byte height = dataInput.readByte();
            if (width < 0 || height < 0) {
                throw new IOException("Invalid map size");
            }

            mapWidth = width;
            mapHeight = height;
            count = mapWidth * mapHeight;
            tiles = new byte[count];
            objects = new short[count];

            for (int i = 0; i < count; ++i) {
                tiles[i] = dataInput.readByte();
            }

            for (int i = 0; i < count; ++i) {
                objects[i] = dataInput.readShort();
            }

            int labelCount = dataInput.readInt();
            if (labelCount < 0) {
                throw new IOException("Invalid label count");
            }

            // индекс подписи в объектах занимает 13 бит
            labels = new String[Math.min(labelCount, 8191 + 1)];

            for (int i = 0; i < labelCount; ++i) {
                String label = dataInput.readUTF();
                if (i < labels.length) {
                    labels[i] = label;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The minimap marker, the selection and the first scroll all start at the player's current
        // tile.
        cursorDx = (short) (useShift ? PlayerUnit.getInstance().tile[0] >> 5 : PlayerUnit.getInstance().tile[0] / 5);
        cursorDy = (short) (useShift ? PlayerUnit.getInstance().tile[1] >> 5 : PlayerUnit.getInstance().tile[1] / 5);
        selectedX = cursorDx;
        selectedY = cursorDy;
        mapPixels = new int[mapWidth * mapHeight];

        // The minimap colour is tileColors[type - 1]; type 0 gives index -1 and so colour 0.
        for (int i = 0; i < count; ++i) {
            int colorIndex = (tiles[i] >>> 3 & 31) - 1;
            mapPixels[i] = colorIndex >= 0 && colorIndex < tileColors.length ? tileColors[colorIndex] : 0;
        }

        updateScroll(cursorDx, cursorDy);
    }

    /**
     * Drops every map array so they can be collected; after this, painting needs a new load.
     */
    public static void unload() {
        mapPixels = null;
        tiles = null;
        objects = null;
        labels = null;
    }

    /**
     * Converts a tap into an action. The exit zone in the bottom-right corner sets the screen
     * state without unloading, a tap on the footer's left 42 pixels toggles labels, and any other
     * tap in the map area moves the selection.
     */
    public static void onPointer(int x, int y) {
        // The tap's distance from the selected tile's top-left corner is taken in whole tiles; the
        // arithmetic shift rounds down. A tap 30 pixels left gives -30 >> 4 = -2.
        int offsetX = x - ((selectedX << 4) + scrollX) >> 4;
        int offsetY = y - ((selectedY << 4) + scrollY) >> 4;
        if (x > GameCanvas.screenWidth - 36 && x < GameCanvas.screenWidth - 6 && y > GameCanvas.screenHeight - LayoutState.lineHeight - 2 && y < GameCanvas.screenHeight - 2) {
            GameCanvas.screenState = 4;
        } else if (x > 0 && x < 42 && y > BaseCanvas.screenHeight - GameCanvas.instance.font.getHeight() - 2 && y < BaseCanvas.screenHeight - 2) {
            GameCanvas.instance.clearKeys();
            showNames = !showNames;
        } else if (x > 0 && x < GameCanvas.screenWidth && y > 0 && y < GameCanvas.screenHeight - LayoutState.lineHeight - 2) {
            // The selection moves by that tile offset and is clamped to the map.
            selectedX = (short) Math.max(0, Math.min(mapWidth - 1, selectedX + offsetX));
            selectedY = (short) Math.max(0, Math.min(mapHeight - 1, selectedY + offsetY));
            updateScroll(selectedX, selectedY);
        }

    }

    /**
     * Scrolls so that the centre of the given tile sits in the middle of the map area, then
     * clamps. With screenWidth 240 and tileX 3, px is 56 and x is 120 - 56 = 64; that is positive,
     * so it becomes 0. x never passes screenWidth - mapWidth * 16 on the other side.
     */
    private static void updateScroll(int tileX, int tileY) {
        int px = (tileX << 4) + 8;
        int py = (tileY << 4) + 8;
        int x = (GameCanvas.screenWidth >> 1) - px;
        if (x > 0) {
            x = 0;
        } else if (x < GameCanvas.screenWidth - (mapWidth << 4)) {
            x = GameCanvas.screenWidth - (mapWidth << 4);
        }

        scrollX = (short) x;
        // Vertical centring uses the height above the footer. A positive offset snaps to
        // lineHeight + 2 rather than 0, so a short map starts just below the top bar. The lower
        // clamp keeps the last row above the footer.
        int y = (GameCanvas.screenHeight - LayoutState.lineHeight + 2 >> 1) - py;
        if (y > 0) {
            y = LayoutState.lineHeight + 2;
        } else if (y < GameCanvas.screenHeight - LayoutState.lineHeight - (mapHeight << 4)) {
            y = GameCanvas.screenHeight - LayoutState.lineHeight - (mapHeight << 4);
        }

        scrollY = (short) y;
    }
}
