package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
    public static byte themeIndex;
    public static final int[][] themeColors;
    short leftEdge;
    short topEdge;
    short boxWidth;
    short boxHeight;
    short innerLeft;
    short innerTop;
    short innerWidth;
    short innerHeight;
    boolean visible;
    String name;
    Widget parent;
    String text;
    String link;
    boolean focused;
    short[][] layoutMatrix;
    public boolean enabled;
    public int tag;
    
    static {
        Widget.themeIndex = 0;
        // One row per theme: 0 to 3 are chosen by the "chaUI" command and the saved settings, and
        // row 4 holds the player's own colours ("adduic", record SetUi). Rows 1 to 3 are row 0
        // with red and blue swapped, with the channels rotated, and in grey (its green channel);
        // row 4 starts as row 0.
        themeColors = new int[][] { { 14333035, 10315041, 16766371, 15504158, 5846820, 2424832, 16747520, 2053447, 15983104, 10637312 },
                                { 0x6BB4DA, 0x21659D, 0xA3D5FF, 0x1E92EC, 0x243759, 0x000025, 0x008CFF, 0x47551F, 0x00E3F3, 0x004FA2 },
                                { 0x6BDAB4, 0x219D65, 0xA3FFD5, 0x1EEC92, 0x245937, 0x002500, 0x00FF8C, 0x471F55, 0x00F3E3, 0x00A24F },
                                { 0xB4B4B4, 0x656565, 0xD5D5D5, 0x929292, 0x373737, 0x000000, 0x8C8C8C, 0x555555, 0xE3E3E3, 0x4F4F4F },
                                { 14333035, 10315041, 16766371, 15504158, 5846820, 2424832, 16747520, 2053447, 15983104, 10637312 } };
    }
    
    public Widget() {
        this.leftEdge = Short.MIN_VALUE;
        this.topEdge = Short.MIN_VALUE;
        this.boxWidth = Short.MIN_VALUE;
        this.boxHeight = Short.MIN_VALUE;
        this.innerLeft = Short.MIN_VALUE;
        this.innerTop = Short.MIN_VALUE;
        this.innerWidth = Short.MIN_VALUE;
        this.innerHeight = Short.MIN_VALUE;
        this.visible = true;
        this.name = null;
        this.parent = null;
        this.text = null;
        this.link = null;
        this.focused = false;
        this.enabled = true;
    }
    
    public abstract LayoutState layout(final Graphics graphics, final LayoutState context);
    
    public void handleKeys() {
    }
    
    public void onActivate() {
    }
    
    public void handlePointerUp(final int x, final int y) {
    }
    
    public void handlePointerDrag(final int x, final int y) {
    }
    
    public boolean containsPoint(final int x, final int y) {
        return false;
    }
    
    public void readAttributes(final MarkupParser attributes) {
    }
    
    public boolean isFocusable() {
        return false;
    }
    
    protected static void waitForTag(final MarkupParser attributes, final String s) {
        while (!s.equals(attributes.getName()) || attributes.getEventType() != 3) {
            attributes.next();
        }
    }
    
    public final FormElement getRoot() {
        Widget parent;
        for (parent = this; parent.parent != null; parent = parent.parent) {}
        return (FormElement)parent;
    }
    
    public final void setText(final String text) {
        this.text = text;
    }
    
    public final String getText() {
        return this.text;
    }
    
    public void setPicture(final String s) {
    }
    
    public int getPicture() {
        return -1;
    }
    
    public String getCommand() {
        return null;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public Widget findByName(final String s) {
        if (this.name != null && this.name.equals(s)) {
            return this;
        }
        return null;
    }
    
    public Widget dispatchToParent(final Widget widget, final byte b) {
        if (this.parent != null) {
            return this.parent.dispatchToParent(widget, b);
        }
        return null;
    }
    
    final void readName(final MarkupParser attributes) {
        this.name = attributes.getAttributeValue(null, "nm");
    }
    
    public final void load(final InputStream inputStream, final String s) throws IOException, PositionedException {
        final MarkupParser parser;
        (parser = new MarkupParser()).setInput(inputStream, "UTF-8");
        parser.next();
        parser.require(2, null, s);
        this.readAttributes(parser);
        parser.require(3, null, s);
        parser.next();
        parser.require(1, null, null);
        inputStream.close();
    }
    
    public static String[] wrapText(final String s, final int n, final Font font) {
        if (s != null && !"".equals(s)) {
            final Vector vector = new Vector();
            int i = 0;
            final int length = s.length();
            String trim = null;
            int n5;
            do {
                n5 = i;
                // a backtick forces a line break
                final int indexOf = s.indexOf('\u0060', n5);
                do {
                    final int n4 = n5;
                    final String s2 = trim;
                    n5 = findLineBreak(s, n5);
                    if (indexOf >= 0 && indexOf < n5) {
                        n5 = indexOf;
                    }
                    trim = s.substring(i, n5).trim();
                    if (font.stringWidth(trim) > n) {
                        if (n4 == i) {
                            // a single word is too wide: cut it to fit
                            for (int n6 = trim.length() - 1; n6 > 0; --n6) {
                                final String substring = trim.substring(0, n6);
                                if (font.stringWidth(substring) < n) {
                                    n5 = n4 + n6;
                                    trim = substring;
                                    break;
                                }
                            }
                            break;
                        }
                        n5 = n4;
                        trim = s2;
                        break;
                    }
                    if (n5 == indexOf) {
                        ++n5;
                        break;
                    }
                } while (n5 < length);
                vector.addElement(trim);
                i = n5;
            } while (n5 < length);
            final String[] array2 = new String[vector.size()];
            vector.copyInto(array2);
            return array2;
        }
        final String[] array;
        return array = new String[] { "" };
    }
    
    public static String[] wrapTextByHeight(final String s, final int n, final Font font, final boolean b) {
        final Vector vector = new Vector();
        int i = 0;
        final int length = s.length();
        String trim = null;
        int n3;
        do {
            n3 = i;
            final int indexOf = s.indexOf('\u0060', n3);
            do {
                final int n5 = n3;
                final String s2 = trim;
                n3 = findLineBreak(s, n3);
                if (indexOf >= 0 && indexOf < n3) {
                    n3 = indexOf;
                }
                if ((trim = s.substring(i, n3).trim()).length() * font.getHeight() > n) {
                    if (n5 == i) {
                        for (int n6 = trim.length() - 1; n6 > 0; --n6) {
                            final String substring;
                            if ((substring = trim.substring(0, n6)).length() * font.getHeight() < n) {
                                n3 = n5 + n6;
                                trim = substring;
                                break;
                            }
                        }
                        break;
                    }
                    n3 = n5;
                    trim = s2;
                    break;
                }
                if (n3 == indexOf) {
                    ++n3;
                    break;
                }
            } while (n3 < length);
            vector.addElement(trim);
            i = n3;
        } while (n3 < length);
        final String[] array;
        vector.copyInto(array = new String[vector.size()]);
        return array;
    }
    
    private static int findLineBreak(final String s, int n) {
        if (isWideChar(s.charAt(n))) {
            return n + 1;
        }
        int indexOf;
        for (; (indexOf = s.indexOf(32, n)) == 0; ++n) {}
        int n2 = indexOf;
        if (indexOf == -1) {
            n2 = s.length();
        }
        else {
            ++n2;
        }
        for (int n4 = n + 1; n4 < n2; ++n4) {
            if (isWideChar(s.charAt(n4))) {
                return n4;
            }
        }
        return n2;
    }
    
    public static final void drawBubble(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4, final byte b) {
        final int n5 = n3 + 80;
        final int n6 = n4 + (n2 >> 1) - 1;
        final int n7 = n6 + 7;
        final int n8 = n5 + 7;
        graphics.setColor(16765031);
        graphics.fillRoundRect(n3, n4, 80, n2, 8, 8);
        graphics.setColor(0);
        graphics.drawRoundRect(n3, n4, 80, n2, 10, 10);
        graphics.fillTriangle(n5, n6, n5, n7, n8, n6);
        graphics.setColor(16765031);
        graphics.fillTriangle(n5 - 1, n6 + 1, n5 - 1, n7 - 1, n8 - 2, n6 + 1);
        graphics.setColor(349796);
        for (int length = array.length, i = 0; i < length; ++i) {
            graphics.drawString(array[i], n3 + 2, n4 + 2 + i * LayoutState.lineHeight, 20);
        }
    }
    
    private static boolean isWideChar(final int n) {
        if ((n >= 11904 && n < 44032) || (n >= 63744 && n < 64256) || (n >= 65280 && n < 65504)) {
            return true;
        }
        return false;
    }
    
    public static final int blendColor(final int n, final int n2, final int i, final int n3) {
        if (i == 0) {
            return n;
        }
        if (i == n3) {
            return n2;
        }
        final int n4 = n >> 16 & 0xFF;
        final int n5 = n >> 8 & 0xFF;
        final int n6 = n & 0xFF;
        final int n7 = n2 >> 16 & 0xFF;
        final int n8 = n2 >> 8 & 0xFF;
        final int n9 = n2 & 0xFF;
        int n10;
        if ((n10 = (n7 - n4) * i / n3 + n4) > 255) {
            n10 = 255;
        }
        else if (n10 < 0) {
            n10 = 0;
        }
        int n11;
        if ((n11 = (n8 - n5) * i / n3 + n5) > 255) {
            n11 = 255;
        }
        else if (n11 < 0) {
            n11 = 0;
        }
        int n12;
        if ((n12 = (n9 - n6) * i / n3 + n6) > 255) {
            n12 = 255;
        }
        else if (n12 < 0) {
            n12 = 0;
        }
        return n10 << 16 | n11 << 8 | n12;
    }
    
    public static final int drawLabel(final Graphics graphics, final String s, final int n, final int n2, final boolean b, final int maxWidth) {
        final String[] wrapText = wrapText(s, (maxWidth == -1) ? BaseCanvas.screenWidth : maxWidth, LayoutState.font);
        int n3 = 0;
        for (int k = 0; k < wrapText.length; ++k) {
            n3 = Math.max(n3, measureText(wrapText[k]) + 5);
        }
        final int n4 = LayoutState.lineHeight * wrapText.length + 2;
        graphics.setColor(16439187);
        graphics.drawRoundRect(n, n2, n3, n4, 6, 6);
        for (int i = 0; i < n4 - 3; ++i) {
            graphics.setColor(blendColor(b ? 13258500 : 5616824, b ? 16757760 : 537679, i, n4 - 5));
            graphics.fillRect(n + 2, n2 + 2 + i, n3 - 3, 1);
        }
        graphics.setColor(b ? 0 : 16382455);
        for (int j = 0; j < wrapText.length; ++j) {
            graphics.drawString(wrapText[j], n + 3, n2 + j * LayoutState.lineHeight + 2, 0);
        }
        return wrapText.length;
    }
    
    public static int measureText(final String s) {
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            char char1;
            if ((char1 = s.charAt(i)) < '\u00ff') {
                n += LayoutState.font.charWidth(char1);
            }
            else {
                n += LayoutState.charWidth;
            }
        }
        return n;
    }
    
    public static final Widget parseForm(final InputStream inputStream, final BaseCanvas baseCanvas, final FormActionListener actionListener) {
        Widget widget = null;
        try {
            final MarkupParser a;
            (a = new MarkupParser()).setInput(inputStream, "UTF-8");
            a.next();
            final String c;
            if ("form".equals(c = a.getName())) {
                widget = new FormElement(baseCanvas, actionListener);
            }
            else if ("tb".equals(c)) {
                widget = new Table(null);
            }
            else if ("tr".equals(c)) {
                widget = new TableRow(null);
            }
            else if ("td".equals(c)) {
                widget = new TableCell(null);
            }
            else if ("a".equals(c)) {
                widget = new MenuWidget(null);
            }
            else if ("i".equals(c)) {
                widget = new InputField(null);
            }
            else if ("br".equals(c)) {
                widget = new LineBreak(null);
            }
            widget.readAttributes(a);
            a.next();
            a.require(1, null, null);
            inputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return widget;
    }
    
    public static final Widget parseWidget(final InputStream inputStream) {
        Widget widget = null;
        try {
            final MarkupParser a;
            (a = new MarkupParser()).setInput(inputStream, "UTF-8");
            a.next();
            final String c;
            if ("tb".equals(c = a.getName())) {
                widget = new Table(null);
            }
            else if ("tr".equals(c)) {
                widget = new TableRow(null);
            }
            else if ("td".equals(c)) {
                widget = new TableCell(null);
            }
            else if ("a".equals(c)) {
                widget = new MenuWidget(null);
            }
            else if ("i".equals(c)) {
                widget = new InputField(null);
            }
            else if ("br".equals(c)) {
                widget = new LineBreak(null);
            }
            widget.readAttributes(a);
            a.next();
            a.require(1, null, null);
            inputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return widget;
    }
}
