/*
 * Lays out a table element and its child rows below the content before it. The "w" attribute gives
 * either a pixel width or a percentage of the parent's inner width, and the table is centered in
 * the parent; without "w" the table fills the parent. Up and down focus moves look for a focusable
 * widget in the same column of an earlier or later row and otherwise pass the request to the
 * parent. readAttributes stores the table's attributes and builds its children from the markup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Table extends ContainerNode {
	String lineStyle;

	private String width;

	public Table(Widget parent) {
		this.parent = parent;
	}

	public final LayoutState layout(Graphics graphics, LayoutState state) {
		if (!this.visible) {
			return state;
		}
		if (this.parent != null) {
			if (this.width != null) {
				int percentAt;
				if (((percentAt = this.width.indexOf('%')) < 0)) {
					// For w="120" in a parent with innerLeft 0 and innerWidth 200, the table is
					// 120 wide and starts at (200 - 120) / 2 = 40.
					this.innerWidth = this.boxWidth = Short.parseShort(this.width);
					this.innerLeft = this.leftEdge = (short) (this.parent.innerLeft + (this.parent.innerWidth - this.innerWidth) / 2);
				} else {
					// For w="50%" in a parent 200 wide, the table is 100 wide, starting at 50.
					this.innerWidth = this.boxWidth = (short) (this.parent.innerWidth * Integer.parseInt(this.width.substring(0, percentAt)) / 100);
					this.innerLeft = this.leftEdge = (short) (this.parent.innerLeft + (this.parent.innerWidth - this.innerWidth) / 2);
				}
			} else {
				this.innerWidth = this.boxWidth = this.parent.innerWidth;
				this.innerLeft = this.leftEdge = this.parent.innerLeft;
			}
		}
		state.x = this.parent.innerLeft;
		// The rows start below the current line, with a gap of 3.
		state.y += state.rowHeight + 3;
		state.rowHeight = 0;
		for (int index = 0; index < this.getChildCount(); index++) {
			state = this.getChild(index).layout(graphics, state);
		}
		return state;
	}

	public final Widget dispatchToParent(Widget widget, byte direction) {

		int column, rowIndex;

		ContainerNode cell;

		ContainerNode row;
		ContainerNode otherRow;
		ContainerNode otherCell;

		// A focused widget sits inside a cell, which sits inside a row; the cell's column is used
		// to look in other rows.
		cell = (ContainerNode) widget.parent;
		row = (ContainerNode) ((ContainerNode) widget.parent).parent;
		column = row.indexOfChild(cell);
		rowIndex = indexOfChild(row);
		// Direction 0 searches the rows above and 1 the rows below, taking the first cell in the
		// same column whose first child is focusable.
		if (direction == 0) {
			while (rowIndex >= 0) {
				if (rowIndex >= 0 && getChildCount() > 0) {
					rowIndex--;
					if ((otherRow = (ContainerNode) getChild(rowIndex)) != null && otherRow.getChild(column) != null) {
						if ((otherCell = (ContainerNode) otherRow.getChild(column)) != null && otherCell.getChildCount() > 0 && otherCell.getChild(0).isFocusable()) {
							return otherCell.getChild(0);
						}
					}
				}
			}
		} else if (direction == 1) {
			while (rowIndex < this.getChildCount()) {
				rowIndex++;
				if (rowIndex < this.getChildCount()) {
					if (this.getChildCount() > 0) {
						if ((otherRow = (ContainerNode) this.getChild(rowIndex)) != null && otherRow.getChild(column) != null) {
							if ((otherCell = (ContainerNode) otherRow.getChild(column)) != null && otherCell.getChildCount() > 0 && otherCell.getChild(0).isFocusable()) {
								return otherCell.getChild(0);
							}
						}
					}
				}
			}
		}

		// When no row offers a candidate, the parent decides where focus goes.
		return parent.dispatchToParent(this, direction);
	}

	public final void readAttributes(MarkupParser parser) {
		String type = null;

		this.startDepth = parser.getDepth();

		this.lineStyle = parser.getAttributeValue((String) null, "ln");
		this.width = parser.getAttributeValue((String) null, "w");
		"true".equals(parser.getAttributeValue((String) null, "lc"));

		type = parser.getAttributeValue((String) null, "ic");
		// An "ic" attribute that is present but empty disables the table.
		if (type != null && "".equals(type)) {
			enabled = false;
		}
		this.readName(parser);

		String tagName;
		// read children until the closing "tb" tag at this element's depth
		do {
			parser.next();
			tagName = parser.getName();

			// Event 2 is a start tag; each child must be followed by its own end tag (event 3).
			if (parser.getEventType() == 2) {
				this.createChildFromTag(parser);
				parser.require(3, (String) null, tagName);
			}
		} while (parser.getEventType() != 3 || !parser.getName().equals("tb") || this.startDepth != parser.getDepth());
	}
}
