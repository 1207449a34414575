/*
 * Holds a text layout cursor and visible window per instance, while font metrics are shared
 * statics; each new instance resets them to the small plain system font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class LayoutState {
    public short x = 0;
    public short y = 0;
    public short rowHeight = 0;
    public short viewTop = 0;
    public short viewHeight = 0;
    public int offset = 0;
    public int column = 0;
    public static Font font;
    public static byte charWidth = 12;
    public static byte lineHeight = 12;
    ResourceUtil renderer = null;

    public LayoutState() {
        LayoutState.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public final boolean isInView() {
        // Here y/rowHeight and viewTop/viewHeight form two intervals. With y 0, rowHeight 10,
        // viewTop 10 and viewHeight 5 this is true.
        if (this.viewTop <= this.y + this.rowHeight && this.y < this.viewTop + this.viewHeight) {
            return true;
        }
        return false;
    }

    public static void setFont(Font font) {
        LayoutState.font = font;
        // Width is measured on a full-width CJK character; both metrics are cast to byte, so
        // values above 127 wrap negative.
        LayoutState.charWidth = (byte)font.charWidth('\u4e2d');
        LayoutState.lineHeight = (byte)font.getHeight();
    }
}
