/*
 * Represents a table cell in the markup tree. readAttributes parses the optional width attribute,
 * then consumes markup events and turns text and child tags into children until the closing td tag
 * at its starting depth. layout lays out the children in order and then advances the column; an
 * invisible cell returns the state unchanged.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableCell extends ContainerNode {
    /**
     * -32768 means no width; only parsed values below 100 are stored.
     */
    short width = -32768;
    /**
     * 0 means none or invalid, 1 percent, 2 a plain number.
     */
    byte widthUnit = 0;

    public TableCell(Widget widget) {
        this.parent = widget;
    }
    
    public final LayoutState layout(Graphics g, LayoutState layoutstate) {
        if (!visible) {
            return layoutstate;
        }
        for (int i = 0; i < getChildCount(); i++) {
            layoutstate = getChild(i).layout(g, layoutstate);
        }
         layoutstate.column++;
        return layoutstate;
    }
    
    public final void readAttributes(MarkupParser markupparser) {
        startDepth = markupparser.getDepth();
        readName(markupparser);

        String s = markupparser.getAttributeValue(null, "w");
        if (s != null) {
            s = s.trim();
            if (s.length() != 0) {
                try {
                    // The last character is stripped when a '%' appears anywhere, so "50%" gives
                    // 50, while "5%0" fails to parse and resets widthUnit to 0.
                    if (s.indexOf('%') >= 0) {
                        s = s.substring(0, s.length() - 1);
                        widthUnit = 1;
                    } else {
                        widthUnit = 2;
                    }
                    int w = Integer.parseInt(s);
                    if (w < 100) {
                        width = (short) w;
                    }
                } catch (Exception e) {
                    widthUnit = 0;
                }
            }
        }
        // Each pass advances one event and adds any text. For a start tag (event type 2) it builds
        // a child and requires the end tag (type 3) of the same name.
        do {
            for (markupparser.next(); ;) {
                String tagName = markupparser.getName();
                addTextNode(markupparser);
                if (markupparser.getEventType() == 2) {
                    createChildFromTag(markupparser);
                    markupparser.require(3, null, tagName);
                }
                break;
            }
        } while (markupparser.getEventType() != 3 || !markupparser.getName().equals("td") || startDepth != markupparser.getDepth());
    }

}
