package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import main.GameCanvas;

/**
 * Resources, record stores, the text table and the UI sprite table.
 *
 * The three tables are this code's own plain formats, UTF-8 text read from the jar, one entry a line
 * ('\r' is dropped; in "xfui" and "sui" empty lines and lines starting with '#' are skipped):
 *
 * "/t" (loadText): line n is text id n; '`' inside a text breaks the line where it is shown.
 *   0..2 the role attribute labels (attributeLabels), 4 the wait box, 5..12 the main-menu items in
 *   the order of GameCanvas.onMenuSelected (item 8, "more games", only when isCbfwGame), 13..18 the
 *   option rows 0..5 of the settings form, their values split by '|' (optionLabels), 22 "password
 *   changed", 23 "network error", 24 to the end the loading tips (tipIds). Other lines are spare.
 *
 * "/xfui" (loadUi): "style fill outer inner", the three colours as hex RGB, one line per drawFrame
 *   style (1 a full-screen form, 2 a dialog or the wait box).
 *
 * "/sui" (loadSprites): "id path" or "id path frameWidth frameHeight". id may be a range "a-b": with
 *   no frame size every id of it is the whole image, with one id a+k is frame k of the strip. A single
 *   id with a frame size is a strip (getSprite(id).image, e.g. a 3-frame billboard) that drawSprite
 *   draws the first frame of. An id with no line draws nothing and getSprite gives null.
 */
public class ResourceUtil {

    public static final int transMirror = Sprite.TRANS_MIRROR;
    public static final int transRot90 = Sprite.TRANS_ROT90;
    public static final int transRot180 = Sprite.TRANS_ROT180;
    public static final int transRot270 = Sprite.TRANS_ROT270;
    public static final int transMirrorRot180 = Sprite.TRANS_MIRROR_ROT180;

    // First id of the HUD icon group (markers, digits of the number pop-ups, tag icons).
    public static int spriteBase = 100;

    // ARGB of the four 21x14 tag icons (sprites spriteBase+65..68), one after another.
    public static int[] tagIconPixels = new int[4 * 294];

    public static int[] menuItems = new int[0];
    public static int[] tipIds = new int[0];
    public static int[] attributeLabels = { 0, 1, 2 };
    public static String[][] optionLabels = new String[6][0];

    private static String[] texts = new String[0];
    private static int[][] frameColors = new int[0][];
    private static Hashtable spriteLines = new Hashtable();
    private static Hashtable spriteSheets = new Hashtable();

    public ResourceUtil() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    // ---- streams and strings

    public static InputStream toStream(String s) {
        byte[] data;
        try {
            data = s.getBytes("UTF-8");
        } catch (IOException e) {
            data = s.getBytes();
        }
        return new ByteArrayInputStream(data);
    }

    public static String replace(String s, String token, String with) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(token, from)) >= 0) {
            sb.append(s.substring(from, at)).append(with);
            from = at + token.length();
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String substringFrom(String s, int from) {
        return s.substring(from);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String[] readLines(String path) {
        try {
            InputStream in = ResourceUtil.class.getResourceAsStream(path);
            if (in == null) {
                return new String[0];
            }
            String text = new String(readAll(in), "UTF-8");
            String[] lines = split(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text, '\n');
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            return lines;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** A form template from /xml, stored in the layout that GameCanvas.readEncryptedResource reads. */
    public static String readTextFile(String path) {
        try {
            return new String(readAll(GameCanvas.instance.readEncryptedResource(path)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- resources

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * A name with a '.' is a jar resource (a model file such as "r0.m3g"); any other name is a
     * record store written by writeBytes. Null when there is none.
     */
    public static byte[] readBytes(String name) {
        if (name.indexOf('.') >= 0) {
            try {
                InputStream in = ResourceUtil.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
                return in == null ? null : readAll(in);
            } catch (IOException e) {
                return null;
            }
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    // ---- record stores: writeBytes keeps one record, writeStrings one record (UTF-8) per string

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static RecordStore recreate(String store) throws Exception {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
        return RecordStore.openRecordStore(store, true);
    }

    public static void writeBytes(byte[] data, String store) {
        RecordStore rs = null;
        try {
            rs = recreate(store);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    public static void writeStrings(String[] data, String store) {
        RecordStore rs = null;
        try {
            rs = recreate(store);
            for (int i = 0; i < data.length; i++) {
                byte[] b = (data[i] == null ? "" : data[i]).getBytes("UTF-8");
                rs.addRecord(b, 0, b.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** The first count strings of the store, or null when the store is absent or holds fewer. */
    public static String[] readStringArray(String store, int count) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            if (rs.getNumRecords() < count) {
                return null;
            }
            String[] result = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] b = rs.getRecord(i + 1);
                result[i] = b == null ? "" : new String(b, "UTF-8");
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Script getField: string idx of the store, "" when absent. */
    public static String readString(String store, int idx) {
        String[] all = readStringArray(store, idx + 1);
        return all == null ? "" : all[idx];
    }

    /** Script setField: stores value as string idx of the store (keeping the others) and returns it. */
    public static String writeString(String store, int idx, String value) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            while (rs.getNumRecords() <= idx) {
                rs.addRecord(new byte[0], 0, 0);
            }
            byte[] b = value.getBytes("UTF-8");
            rs.setRecord(idx + 1, b, 0, b.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        return value;
    }

    // ---- the text table

    public static void loadText(String name) {
        texts = readLines("/" + name);
        menuItems = GameCanvas.isCbfwGame ? new int[] { 5, 6, 7, 8, 9, 10, 11, 12 }
                : new int[] { 5, 6, 7, 9, 10, 11, 12 };
        for (int k = 0; k < optionLabels.length; k++) {
            optionLabels[k] = split(getText(13 + k), '|');
        }
        tipIds = new int[texts.length > 24 ? texts.length - 24 : 0];
        for (int i = 0; i < tipIds.length; i++) {
            tipIds[i] = 24 + i;
        }
    }

    public static String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    public static String[] translateAll(int[] ids) {
        String[] result = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = getText(ids[i]);
        }
        return result;
    }

    // ---- the UI frames and the sprite table

    public static void loadUi(String name) {
        String[] lines = readLines("/" + name);
        frameColors = new int[8][];
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            String[] f = split(lines[i].trim(), ' ');
            int style = Integer.parseInt(f[0]);
            if (style >= 0 && style < frameColors.length && f.length > 3) {
                frameColors[style] = new int[] { Integer.parseInt(f[1], 16), Integer.parseInt(f[2], 16),
                        Integer.parseInt(f[3], 16) };
            }
        }
    }

    public static void loadSprites(String name) {
        String[] lines = readLines("/" + name);
        spriteLines.clear();
        spriteSheets.clear();
        for (int i = 0; i < lines.length; i++) {
            String[] f = split(lines[i].trim(), ' ');
            if (f.length < 2 || f[0].length() == 0 || f[0].charAt(0) == '#') {
                continue;
            }
            int dash = f[0].indexOf('-', 1);
            int first = Integer.parseInt(dash < 0 ? f[0] : f[0].substring(0, dash));
            int last = dash < 0 ? first : Integer.parseInt(f[0].substring(dash + 1));
            String sheet = f.length > 3 ? f[1] + " " + f[2] + " " + f[3] : f[1];
            for (int id = first; id <= last; id++) {
                // a range with a frame size steps through the frames
                spriteLines.put(new Integer(id), new Object[] { sheet, new Integer(f.length > 3 ? id - first : 0) });
            }
        }
    }

    /** Fills tagIconPixels with the four tag icons once the sprite table is loaded. */
    public static void prepare() {
        for (int k = 0; k < 4; k++) {
            SpriteSheet s = GameCanvas.sprites.getSprite(spriteBase + 65 + k);
            if (s != null && s.image != null) {
                // frame n of a one-row strip starts n frame widths in
                int x = ((Integer) ((Object[]) spriteLines.get(new Integer(spriteBase + 65 + k)))[1]).intValue() * s.frameWidth;
                if (x + 21 <= s.image.getWidth() && s.image.getHeight() >= 14) {
                    s.image.getRGB(tagIconPixels, 294 * k, 21, x, 0, 21, 14);
                }
            }
        }
    }

    public final SpriteSheet getSprite(int id) {
        Object[] entry = (Object[]) spriteLines.get(new Integer(id));
        if (entry == null) {
            return null;
        }
        SpriteSheet sheet = (SpriteSheet) spriteSheets.get(entry[0]);
        if (sheet == null) {
            try {
                String[] f = split((String) entry[0], ' ');
                sheet = f.length > 2 ? new SpriteSheet(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]))
                        : new SpriteSheet(f[0], true);
                spriteSheets.put(entry[0], sheet);
            } catch (Exception e) {
                spriteLines.remove(new Integer(id));
                return null;
            }
        }
        return sheet;
    }

    public final void drawSprite(Graphics g, int id, int x, int y, int transform) {
        SpriteSheet sheet = getSprite(id);
        if (sheet != null) {
            sheet.draw(g, x, y, ((Integer) ((Object[]) spriteLines.get(new Integer(id)))[1]).intValue(), transform);
        }
    }

    public final void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        if (style < 0 || style >= frameColors.length || frameColors[style] == null) {
            return;
        }
        int[] c = frameColors[style];
        g.setColor(c[0]);
        g.fillRect(x, y, w, h);
        g.setColor(c[1]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(c[2]);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Digits 0..9 are sprites spriteBase+70..79, 5 pixels apart, the first one at x. */
    public final void drawNumber(Graphics g, int value, int x, int y) {
        String s = Integer.toString(value);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                drawSprite(g, spriteBase + 70 + c - '0', x + i * 5, y, 0);
            }
        }
    }

    /** "a,b" in the current colour, its top left at x, y. */
    public final void drawCoords(Graphics g, int a, int b, int x, int y) {
        g.drawString(a + "," + b, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The player's tile under the minimap, centred on x, in the current colour. */
    public final void drawMiniMap(Graphics g, int tileX, int tileY, int x, int y) {
        g.drawString(tileX + "," + tileY, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** The page arrows of the skill bar: up above and down below x, y. */
    public final void drawDirection(Graphics g, int x, int y, int size) {
        int half = size >> 2;
        g.setColor(0xffda7b);
        g.fillTriangle(x - half, y - 2, x + half, y - 2, x, y - 2 - half);
        g.fillTriangle(x - half, y + 2, x + half, y + 2, x, y + 2 + half);
    }

    public final void drawBadge(Graphics g, int n, int x, int y) {
        g.drawString(Integer.toString(n), x + 1, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int cellWidth(SceneMath cell) {
        if (cell.preview != null) {
            return cell.preview.getBuffer().getWidth();
        }
        SpriteSheet s = getSprite(cell.iconId);
        return s == null ? 0 : s.frameWidth;
    }

    public final int cellHeight(SceneMath cell) {
        if (cell.preview != null) {
            return cell.preview.getBuffer().getHeight();
        }
        SpriteSheet s = getSprite(cell.iconId);
        return s == null ? 0 : s.frameHeight;
    }

    /** A cell shows its model preview, else its icon sprite. */
    public final void drawCell(Graphics g, SceneMath cell, int x, int y, int w, int h, int transform) {
        if (cell.preview != null) {
            g.drawImage(cell.preview.getBuffer(), x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawSprite(g, cell.iconId, x, y, transform);
        }
    }

    /** Text with a one-pixel outline: outline colour around, fill colour on top. */
    public static void drawText(Graphics g, String s, int x, int y, int outline, int fill, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }
}
