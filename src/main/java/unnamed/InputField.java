package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The <i> text field of a form: <i nm="name" val="value" c="hex colour" ml="max length"
 * pw="true">shown text</i>. value is what the field holds and text what it shows (for a password
 * the value masked). Fire, the left soft key or a tap on the focused field edit it in the phone's
 * own text box; digits are added and the left key deletes in place.
 */
public final class InputField extends Widget implements CommandListener {
    private static final Command OK = new Command("ОК", Command.OK, 1);
    private static final Command CANCEL = new Command("Отмена", Command.CANCEL, 2);

    String value = null;
    boolean uppercase = false;
    int color = themeColors[themeIndex][2];
    // Holds the length limit; the text box for editing is made from it.
    TextField textField = new TextField(null, "", 32, TextField.ANY);
    private boolean password = false;
    private FormElement owner = null;

    public InputField(Widget parent) {
        this.parent = parent;
    }

    public static String mask(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = s == null ? 0 : s.length(); i > 0; --i) {
            sb.append('*');
        }
        return sb.toString();
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final boolean isInputNull() {
        return (value == null || value.length() == 0) && (text == null || text.length() == 0);
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void readAttributes(MarkupParser p) {
        readName(p);
        value = p.getAttributeValue(null, "val");
        password = "true".equals(p.getAttributeValue(null, "pw"));
        String attr;
        try {
            if ((attr = p.getAttributeValue(null, "c")) != null && attr.length() > 0) {
                color = Integer.parseInt(attr, 16);
            }
            if ((attr = p.getAttributeValue(null, "ml")) != null && attr.length() > 0) {
                textField.setMaxSize(Integer.parseInt(attr));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String body = p.nextText();
        if (body.trim().length() != 0) {
            text = body.trim();
        } else if (value != null) {
            text = password ? mask(value) : value;
        }
        waitForTag(p, "i");
    }

    public final LayoutState layout(Graphics g, LayoutState d) {
        int h = LayoutState.lineHeight + 4;
        int right = parent.innerLeft + parent.innerWidth;
        // A field needs room for four wide characters, else it starts a new row.
        if (d.x > parent.innerLeft && right - d.x < LayoutState.charWidth * 4) {
            d.x = parent.innerLeft;
            d.y += d.rowHeight + 1;
            d.rowHeight = 0;
        }
        leftEdge = d.x;
        topEdge = d.y;
        boxWidth = (short)(right - d.x - 2);
        boxHeight = (short)h;
        if (d.rowHeight < h + 1) {
            d.rowHeight = (short)(h + 1);
        }
        if (d.isInView() && visible) {
            boolean focus = getRoot().getFocused() == this;
            g.setColor(0x08344F);
            g.fillRect(leftEdge, topEdge, boxWidth, h);
            g.setColor(focus ? 0xA9FF00 : 0xFAD793);
            g.drawRect(leftEdge, topEdge, boxWidth, h);
            if (text != null) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                g.clipRect(leftEdge + 1, topEdge + 1, boxWidth - 1, h - 1);
                g.setColor(color);
                g.setFont(LayoutState.font);
                g.drawString(text, leftEdge + 3, topEdge + 2, Graphics.LEFT | Graphics.TOP);
                g.setClip(cx, cy, cw, ch);
            }
        }
        d.x += boxWidth + 2;
        return d;
    }

    /**
     * Touch hit test against the box of the last layout.
     */
    public final boolean containsPoint(int x, int y) {
        return x > leftEdge && y > topEdge && x < leftEdge + boxWidth && y < topEdge + boxHeight;
    }

    /**
     * Keys while the field has the focus.
     */
    public final void handleKeys() {
        BaseCanvas keys = getRoot().canvas;
        if (keys == null) {
            return;
        }
        if (keys.wasActionTriggered((byte)14) || keys.wasActionTriggered((byte)17)) {
            keys.clearKeys();
            setOwner(getRoot(), true);
            return;
        }
        String s = value != null ? value : (text != null ? text : "");
        int key = keys.getFirstPressedKeyBit();
        if (key >= 0 && key <= 9 && s.length() < textField.getMaxSize()) {
            s += key;
        } else if (keys.wasActionTriggered((byte)12) && s.length() > 0) {
            s = s.substring(0, s.length() - 1);
        } else {
            return;
        }
        keys.clearKeys();
        setInput(s);
    }

    /**
     * The field was activated: a tap on it while focused, or on the left soft key area.
     */
    public final void onActivate() {
        setOwner(getRoot(), true);
    }

    /**
     * Ties the field to a form; with openEditor true the phone's text box opens at once.
     */
    public final void setOwner(FormElement owner, boolean openEditor) {
        this.owner = owner;
        if (!openEditor || owner == null || owner.canvas == null) {
            return;
        }
        String s = value != null ? value : (text != null ? text : "");
        if (s.length() > textField.getMaxSize()) {
            s = s.substring(0, textField.getMaxSize());
        }
        TextBox box = new TextBox(owner.title, s, textField.getMaxSize(), password ? TextField.ANY | TextField.PASSWORD : TextField.ANY);
        box.setInitialInputMode(uppercase ? "MIDP_UPPERCASE_LATIN" : null);
        box.addCommand(OK);
        box.addCommand(CANCEL);
        box.setCommandListener(this);
        Display.getDisplay(owner.canvas.midlet).setCurrent(box);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == OK) {
            setInput(((TextBox)d).getString());
        }
        if (owner != null && owner.canvas != null) {
            owner.canvas.clearKeys();
            Display.getDisplay(owner.canvas.midlet).setCurrent(owner.canvas);
        }
    }

    private void setInput(String s) {
        value = s;
        text = password ? mask(s) : s;
    }
}
