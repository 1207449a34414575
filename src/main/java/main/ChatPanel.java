/*
 * Keeps chat lines per channel, fills the chat form's list and draws a short overlay on the game
 * screen. addMessage files each line in its channel history and in the combined slot 7, each
 * capped at 20 lines, and pushes it onto recent (capped at 3) with its colour and arrival time. It
 * also sets the unread flag for incoming lines, rebuilds barTemplate and refreshes the list when
 * that channel is shown. update expires overlay lines and paint draws what is left. init must run
 * before addMessage, because the history vectors are null until then.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ContainerNode;
import unnamed.FormElement;
import unnamed.LineBreak;
import unnamed.MenuWidget;
import unnamed.ResourceUtil;
import unnamed.Widget;

/**
 * Chat: the history of each channel (0 private, 1 nearby, 2 team, 3 guild, 4 system, 5 trade,
 * 6 world), the chat form, the lines shown over the game screen, the unread flags and the
 * anti-spam counters that GameCanvas counts up every frame.
 */
public final class ChatPanel {
    public static FormElement uiForm;
    public static int currentChannel = 0;
    public static boolean[] channelFlags = new boolean[7];
    public static int worldCooldown = 251;
    public static int channelCooldown = 31;
    public static byte textSize = 0;
    // 0 three lines over the game screen, 1 one line, 2 none
    public static int displayMode = 0;
    public static boolean lastWasIncoming = false;
    public static String[] senderLabels = { "[Личка]", "[Рядом]", "[Команда]", "[Гильдия]", "[Система]", "[Торг]",
            "[Мир]" };
    // the last line as a chat-bar entry: tapping it answers the sender privately
    public static String barTemplate = "<a></a>";

    private static final int[] colors = { 0xff80ff, 0xffffff, 0x80ff80, 0x80c0ff, 0xffff00, 0xffc080, 0xff8040 };
    private static final int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
    /**
     * Slots 0 to 6 are the channels. Slot 7 collects every line for the all-channels view.
     */
    private static Vector[] history = new Vector[8];
    // on-screen lines: { String line, Integer colour, Long time }
    private static Vector recent = new Vector();

    private ChatPanel() {
    }

    public static void init() {
        for (int i = 0; i < history.length; i++) {
            history[i] = new Vector();
        }
        uiForm = new FormElement(GameCanvas.instance, GameCanvas.instance);
        try {
            uiForm.load(GameCanvas.instance.readEncryptedResource("/xml/chat.xml"), "form");
        } catch (Exception e) {
            System.out.println("load chat form error");
        }
    }

    public static void setMode(byte mode) {
        displayMode = mode;
    }

    public static void addMessage(byte type, long targetId, String sender, String text, boolean own) {
        // Types outside 0 to 6 are filed, labelled and coloured as system channel 4, so type 9
        // shows as "[Система]".
        int ch = type >= 0 && type < 7 ? type : 4;
        String line = senderLabels[ch] + sender + ": " + text;
        add(history[ch], line);
        add(history[7], line);
        recent.addElement(new Object[] { line, new Integer(colors[ch]), new Long(System.currentTimeMillis()) });
        if (recent.size() > 3) {
            recent.removeElementAt(0);
        }
        if (!own) {
            channelFlags[ch] = true;
        }
        lastWasIncoming = !own;
        // Sender and line are escaped, so a quote or angle bracket in a name cannot end the
        // attribute or the tag early; "a<b" becomes "a&lt;b".
        barTemplate = "<a cmd='g:pri:" + targetId + ":" + escape(sender) + "'>" + escape(line) + "</a>";
        if (ch == currentChannel) {
            selectChannel(ch);
        }
    }

    private static void add(Vector v, String line) {
        v.addElement(line);
        if (v.size() > 20) {
            v.removeElementAt(0);
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first. Replacing it later would turn the "&lt;" just produced
        // into "&amp;lt;".
        s = ResourceUtil.replace(s, "&", "&amp;");
        s = ResourceUtil.replace(s, "<", "&lt;");
        s = ResourceUtil.replace(s, ">", "&gt;");
        return ResourceUtil.replace(s, "'", "&apos;");
    }

    /** Shows the history of channel ch (all channels when ch is out of range) in the form's "list". */
    public static void selectChannel(int ch) {
        Widget w;
        if (uiForm == null || !((w = uiForm.findByName("list")) instanceof ContainerNode)) {
            return;
        }
        ContainerNode list = (ContainerNode) w;
        // Channel 7, -1 or any other out-of-range value shows the combined history.
        Vector lines = history[ch >= 0 && ch < 7 ? ch : 7];
        // The list is rebuilt from scratch on each call, one label and one line break per history
        // line.
        list.clearChildren();
        for (int i = 0; i < lines.size(); i++) {
            MenuWidget label = new MenuWidget(list);
            label.setText((String) lines.elementAt(i));
            list.addChild(label);
            list.addChild(new LineBreak(list));
        }
    }

    /** Drops the on-screen lines older than ten seconds. */
    public static void update() {
        long now = System.currentTimeMillis();
        // recent holds lines in arrival order, so the loop can stop at the first line that is
        // still fresh.
        while (recent.size() > 0 && now - ((Long) ((Object[]) recent.elementAt(0))[2]).longValue() > 10000L) {
            recent.removeElementAt(0);
        }
    }

    public static void paint(Graphics g, int mode) {
        if (mode >= 2 || recent.size() == 0) {
            return;
        }
        Font old = g.getFont();
        // A textSize outside 0 to 2 falls back to the small font.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[textSize >= 0 && textSize < 3 ? textSize : 0]);
        g.setFont(font);
        // Mode 1 draws only the newest line. Mode 0 draws all of them, at most three.
        int first = mode == 1 ? recent.size() - 1 : 0;
        // The lines end 48 pixels above the bottom of the screen: three lines of height 15 on a
        // 320-pixel screen start at 320 - 48 - 45 = 227.
        int y = GameCanvas.screenHeight - 48 - (recent.size() - first) * font.getHeight();
        for (int i = first; i < recent.size(); i++) {
            Object[] entry = (Object[]) recent.elementAt(i);
            ResourceUtil.drawText(g, (String) entry[0], 3, y, 0, ((Integer) entry[1]).intValue(), Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
        g.setFont(old);
    }

    public static void clear() {
        for (int i = 0; i < history.length; i++) {
            if (history[i] != null) {
                history[i].removeAllElements();
            }
        }
        recent.removeAllElements();
        for (int i = 0; i < channelFlags.length; i++) {
            channelFlags[i] = false;
        }
        lastWasIncoming = false;
        // The list is rebuilt for the shown channel, so the form empties at once.
        selectChannel(currentChannel);
    }
}
