package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Table extends ContainerNode {
	String lineBreak;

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
				int maxWidth;
				if (((maxWidth = this.width.indexOf('%')) < 0)) {
					this.innerWidth = this.boxWidth = Short.parseShort(this.width);
					this.innerLeft = this.leftEdge = (short) (this.parent.innerLeft + (this.parent.innerWidth - this.innerWidth) / 2);
				} else {
					this.innerWidth = this.boxWidth = (short) (this.parent.innerWidth * Integer.parseInt(this.width.substring(0, maxWidth)) / 100);
					this.innerLeft = this.leftEdge = (short) (this.parent.innerLeft + (this.parent.innerWidth - this.innerWidth) / 2);
				}
			} else {
				this.innerWidth = this.boxWidth = this.parent.innerWidth;
				this.innerLeft = this.leftEdge = this.parent.innerLeft;
			}
		}
		state.x = this.parent.innerLeft;
		state.y += state.rowHeight + 3;
		state.rowHeight = 0;
		for (int index = 0; index < this.getChildCount(); index++) {
			state = this.getChild(index).layout(graphics, state);
		}
		return state;
	}

	public final Widget dispatchToParent(Widget widget, byte direction) {

		int offset3, offset4;

		ContainerNode child;

		ContainerNode grandParent;
		ContainerNode childSibling;
		ContainerNode grandChild;

		child = (ContainerNode) widget.parent;
		grandParent = (ContainerNode) ((ContainerNode) widget.parent).parent;
		offset3 = grandParent.indexOfChild(child);
		offset4 = indexOfChild(grandParent);
		if (direction == 0) {
			while (offset4 >= 0) {
				if (offset4 >= 0 && getChildCount() > 0) {
					offset4--;
					if ((childSibling = (ContainerNode) getChild(offset4)) != null && childSibling.getChild(offset3) != null) {
						if ((grandChild = (ContainerNode) childSibling.getChild(offset3)) != null && grandChild.getChildCount() > 0 && grandChild.getChild(0).isFocusable()) {
							return grandChild.getChild(0);
						}
					}
				}
			}
		} else if (direction == 1) {
			while (offset4 < this.getChildCount()) {
				offset4++;
				if (offset4 < this.getChildCount()) {
					if (this.getChildCount() > 0) {
						if ((childSibling = (ContainerNode) this.getChild(offset4)) != null && childSibling.getChild(offset3) != null) {
							if ((grandChild = (ContainerNode) childSibling.getChild(offset3)) != null && grandChild.getChildCount() > 0 && grandChild.getChild(0).isFocusable()) {
								return grandChild.getChild(0);
							}
						}
					}
				}
			}
		}

		return parent.dispatchToParent(this, direction);
	}

	public final void readAttributes(MarkupParser parser) {
		String type = null;

		this.startDepth = parser.getDepth();

		this.lineBreak = parser.getAttributeValue((String) null, "ln");
		this.width = parser.getAttributeValue((String) null, "w");
		"true".equals(parser.getAttributeValue((String) null, "lc"));

		type = parser.getAttributeValue((String) null, "ic");
		if (type != null && "".equals(type)) {
			enabled = false;
		}
		this.readName(parser);

		String tagName;
		// read children until the closing "tb" tag at this element's depth
		do {
			parser.next();
			tagName = parser.getName();

			if (parser.getEventType() == 2) {
				this.createChildFromTag(parser);
				parser.require(3, (String) null, tagName);
			}
		} while (parser.getEventType() != 3 || !parser.getName().equals("tb") || this.startDepth != parser.getDepth());
	}
}
