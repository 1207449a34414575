package main;

import unnamed.ContainerNode;
import unnamed.FormElement;
import unnamed.Widget;

/** Works the forms of issue 13 as a user does: links run by focus and fire, forms closed by the right soft key. */
final class Forms {
    private Forms() {
    }

    /** Closes every open form. */
    static void closeAll() throws InterruptedException {
        if (GameCanvas.instance.getCurrentLayer() == null) {
            return;
        }
        Phone.settle(); // a form takes keys once it has been laid out
        for (int i = 0; i < 6 && GameCanvas.instance.getCurrentLayer() != null; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.settle(); // the last key press is seen by the next frame
    }

    /** Focuses the link of the top form whose command is cmd and presses fire. */
    static void run(String cmd) throws InterruptedException {
        FormElement top = GameCanvas.instance.getTopLayer();
        Widget link = find(top, cmd);
        if (link == null) {
            throw new AssertionError("no link " + cmd + " in form " + Phone.topForm());
        }
        top.setFocused(link);
        Phone.settle();
        Phone.press(Phone.FIRE);
    }

    private static Widget find(ContainerNode node, String cmd) {
        for (int i = 0; i < node.getChildCount(); i++) {
            Widget w = node.getChild(i);
            if (cmd.equals(w.getCommand())) {
                return w;
            }
            if (w instanceof ContainerNode && (w = find((ContainerNode) w, cmd)) != null) {
                return w;
            }
        }
        return null;
    }

    /** The texts of the top form, one after another. */
    static String texts() {
        StringBuffer s = new StringBuffer();
        texts(GameCanvas.instance.getTopLayer(), s);
        return s.toString();
    }

    private static void texts(ContainerNode node, StringBuffer s) {
        for (int i = 0; i < node.getChildCount(); i++) {
            Widget w = node.getChild(i);
            if (w instanceof ContainerNode) {
                texts((ContainerNode) w, s);
            } else if (w.getText() != null) {
                s.append(w.getText());
            }
        }
    }
}
