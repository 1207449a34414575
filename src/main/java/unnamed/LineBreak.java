/*
 * A layout widget that ends the current row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineBreak extends Widget 
{
  public LineBreak(Widget parent)
  {
    this.parent = parent;
  }

  /**
   * x returns to the parent's inner left edge, and y drops by the row height plus one; for
   * example, y 20 with rowHeight 12 gives 33. rowHeight is then reset so the next row is measured
   * from zero.
   */
  public final LayoutState layout(Graphics g, LayoutState layoutState)
  {
    layoutState.x = parent.innerLeft;
    layoutState.y += layoutState.rowHeight + 1;
    layoutState.rowHeight = 0;

    return layoutState;
  }

  /**
   * Consumes markup up to the "br" tag.
   */
  public final void readAttributes(MarkupParser mp)
  {
    waitForTag(mp, "br");
  }
}
