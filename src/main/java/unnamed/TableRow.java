/*
 * Lays out and draws one table row: it divides the parent's width among TableCell children and
 * lays each cell out side by side on the shared LayoutState. The tallest cell, or the "h"
 * attribute, sets the row height, and when lines are enabled, separators and a rounded frame are
 * drawn. readAttributes builds the children from markup up to the row's closing tr tag. Afterwards
 * the state sits at the parent's left edge just below the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableRow extends ContainerNode {

    /**
     * Raw value of the "h" attribute; layout parses it as a minimum row height.
     */
    private String heightAttribute;

    public TableRow(Widget parent) {
        this.parent = parent;
    }

    public final LayoutState layout(Graphics graphics, LayoutState state) {
        // An invisible row takes no space and returns the state unchanged.
        if (!this.visible) {
            return state;
        } else {
            this.boxWidth = this.parent.innerWidth;
            // innerWidth is the width the cells share. For example, with a parent innerWidth of 201
            // it is 200, and a 25% cell gets 200*25/100 = 50.
            this.innerWidth = (short)(this.boxWidth - 1);
            this.innerLeft = this.leftEdge = this.parent.innerLeft;
            short top = state.y;
            int rowHeight = 0;
            int count = this.getChildCount();
            if (count > 0) {
                int[] widths = new int[count];
                int fixedTotal = 0;
                int fixedCount = 0;

                // Percentage (1) and absolute (2) widths first
                for (int i = 0; i < count; ++i) {
                    TableCell cell;
                    if ((cell = (TableCell)this.getChild(i)).widthUnit == 1) {
                        widths[i] = this.innerWidth * cell.width / 100;
                        fixedTotal += widths[i];
                        ++fixedCount;
                    } else if (cell.widthUnit == 2) {
                        widths[i] = cell.width;
                        fixedTotal += widths[i];
                        ++fixedCount;
                    }
                }

                // The rest of the row is shared among cells without a width
                if (count - fixedCount > 0) {
                    // Example: innerWidth 200 with a 25% cell (50) and a 60-unit cell leaves 90,
                    // so two cells without a width get 45 each. Integer division drops any
                    // remainder, and a fixed cell whose width came out as 0 also receives the
                    // share.
                    int share = (this.innerWidth - fixedTotal) / (count - fixedCount);

                    for (int i = 0; i < count; ++i) {
                        if (widths[i] == 0) {
                            widths[i] = share;
                        }
                    }
                }

                int minHeight = 0;
                if (this.heightAttribute != null) {
                    try {
                        // A malformed value is ignored and leaves the minimum at 0.
                        minHeight = Integer.parseInt(this.heightAttribute);
                    } catch (NumberFormatException e) {
                    }
                }

                int cellX = this.leftEdge;

                for (int i = 0; i < count; ++i) {
                    Widget child;
                    (child = this.getChild(i)).leftEdge = (short)cellX;
                    child.topEdge = top;
                    child.innerLeft = (short)(child.leftEdge + 1);
                    child.innerTop = (short)(child.topEdge + 1);
                    // cellX accumulates the cells' widths.
                    child.boxWidth = (short)widths[i];
                    // Cell content is inset one unit at the left and top and loses two units of
                    // width.
                    child.innerWidth = (short)(child.boxWidth - 2);
                    cellX += child.boxWidth;
                    state.x = child.innerLeft;
                    state.y = child.innerTop;
                    state.rowHeight = 0;
                    int used;
                    // A cell's used height runs from the row top to the state's y plus rowHeight
                    // after its layout, and is at least 1.
                    if ((used = (state = child.layout(graphics, state)).y + state.rowHeight - top) <= 0) {
                        used = 1;
                    }

                    if (rowHeight < used) {
                        rowHeight = used;
                    }

                    if (rowHeight < minHeight) {
                        rowHeight = minHeight;
                    }

                    // Set from the running maximum, so earlier cells may get a smaller value; the
                    // in-view pass below gives all of them the final height.
                    child.innerHeight = (short)rowHeight;
                }

                state.y = top;
                state.rowHeight = (short)rowHeight;
                int lineX = this.leftEdge;
                // Off-screen rows skip this pass, so their cells keep the partial heights set
                // above.
                if (state.isInView()) {
                    for (int i = 0; i < count; ++i) {
                        ((TableCell)this.getChild(i)).innerHeight = (short)rowHeight;
                        // The parent must be a Table. Lines are drawn only when its lineStyle
                        // is null or "h", with a separator before every cell but the first.
                        if (((Table)this.parent).lineStyle == null || ((Table)this.parent).lineStyle.equals("h")) {
                            if (i > 0) {
                                graphics.setColor(16439187);
                                graphics.drawLine(lineX, top, lineX, top + rowHeight);
                            }

                            // lineX advances only when lines are drawn, so the frame spans the sum
                            // of all cell widths.
                            lineX += widths[i];
                        }
                    }

                    if (((Table)this.parent).lineStyle == null || ((Table)this.parent).lineStyle.equals("h")) {
                        graphics.setColor(11031041);
                        graphics.drawRoundRect(this.leftEdge, state.y, lineX - this.leftEdge, rowHeight, 8, 8);
                    }
                }
            }

            // The next content starts at the parent's inner left, directly below the row.
            state.x = this.parent.innerLeft;
            state.y = (short)(top + rowHeight);
            state.rowHeight = 0;
            return state;
        }
    }

    public final void readAttributes(MarkupParser parser) {
        // The start depth lets the loop stop at this row's own closing tag rather than at a nested
        // one named tr.
        this.startDepth = parser.getDepth();
        this.readName(parser);
        this.heightAttribute = parser.getAttributeValue((String)null, "h");

        do {
            parser.next();
            String tag = parser.getName();
            // A type-2 event creates a child from the tag; createChildFromTag must leave the
            // parser on the matching type-3 event for that tag, which require checks.
            if (parser.getEventType() == 2) {
                this.createChildFromTag(parser);
                parser.require(3, null, tag);
            }
        } while (parser.getEventType() != 3 || !parser.getName().equals("tr") || this.startDepth != parser.getDepth());

    }
}
