package unnamed;

import javax.microedition.lcdui.Font;

public final class LayoutState {
    public short left = 0;
    public short top = 0;
    public short width = 0;
    public short otherLeft = 0;
    public short height = 0;
    public static Font font;
    public static byte charWidth = 12;
    public static byte fontHeight = 12;
    ResourceUtil style = null;

    public LayoutState() {
        // Each new instance resets the shared static font to system, plain, small.
        LayoutState.setFont(Font.getFont(0, 0, 8));
    }

    public final boolean intersects() {
        // Here top/width and otherLeft/height form two intervals. With top 0, width 10, otherLeft
        // 10 and height 5 this is true.
        if (this.otherLeft <= this.top + this.width && this.top < this.otherLeft + this.height) {
            return true;
        }
        return false;
    }

    public static void setFont(Font font2) {
        LayoutState.font = font2;
        // The width is measured on a CJK ideograph and cast to byte, so widths above 127 wrap.
        LayoutState.charWidth = (byte)font2.charWidth('\u4e2d');
        LayoutState.fontHeight = (byte)font2.getHeight();
    }
}
