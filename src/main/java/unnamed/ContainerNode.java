/*
 * Keeps an ordered, growable array of child widgets with add, insert, remove, replace and lookup
 * by index, reference or name. Lookup by name and replacement by id walk nested containers
 * depth-first. The markup callbacks turn parsed text into a MenuWidget and known tags into widgets
 * that read their own attributes. collectLeaves flattens the tree into its focusable widgets.
 */
package unnamed;

import java.util.Vector;

public abstract class ContainerNode extends Widget
{

  /**
   * Appends after the last used slot, doubling capacity first when the array is full, and makes
   * this container the child's parent.
   */
  public final void addChild(Widget child)
  {
    if (children.length <= childCount)
      grow();
    children[childCount] = child;
    childCount++;
    child.parent = this;
  }

  // removes the child here or in nested containers, shifting later entries left
  public final void removeChild(Widget child)
  {
    boolean letGo = false;
    for (int i = 0; i < childCount; i++)
    {
      // Once the match is found, every later slot takes its right neighbour's reference, closing
      // the gap; nested containers are searched only among entries before the match.
      if (children[i] == child || letGo)
      {
        letGo = true;
        if (i + 1 < children.length)
          children[i] = children[i + 1];
      } else if (children[i] instanceof ContainerNode)
      {
        ((ContainerNode)children[i]).removeChild(child);
      }
    }

    // The count drops only when the child sat directly in this container; a nested removal adjusts
    // that container's own count.
    if (letGo)
      childCount -= 1;
  }

  public final void removeAt(int childIdx)
  {
    if (childIdx >= children.length)
      return;
    // Removal goes by reference, so the first slot holding that same widget is the one removed.
    removeChild(children[childIdx]);
  }

  public final void clearChildren()
  {
    childCount = 0;
    children = new Widget[4];
  }

  /**
   * Children are checked in order, each nested container searched before moving on; the new widget
   * takes the matched one's leftEdge and topEdge, and its parent becomes the container that held
   * the match.
   */
  public final boolean replaceChildById(String id, Widget component)
  {
    if (id == null)
      return false;
    for (int i = 0; i < childCount; i++)
      if (id.equals(children[i].name))
      {
        component.leftEdge = children[i].leftEdge;
        component.topEdge = children[i].topEdge;
        children[i] = component;
        component.parent = this;
        return true;
      } else if ((children[i] instanceof ContainerNode) && ((ContainerNode)children[i]).replaceChildById(id, component))
        return true;

    return false;
  }

  public final Widget getChild(int childIdx)
  {
    // Any index outside 0 to childCount - 1 gives null.
    if (childCount > childIdx && childIdx >= 0)
      return children[childIdx];

    return null;
  }

  public final int indexOfChild(Widget child)
  {
    for (int i = 0; i < childCount; i++)
      if (children[i] == child)
        return i;

    return -1;
  }

  public final void insertChild(Widget child, int index)
  {
    if (children.length <= childCount)
      grow();
    // An index equal to childCount appends; a larger one adds nothing.
    if (index > childCount)
      return;
    // Shifts from the end backwards so nothing is overwritten; with 3 children and index 1, slot 3
    // takes slot 2, slot 2 takes slot 1, the new child fills slot 1 and the count becomes 4.
    for (int i = childCount - 1; i >= index; i--)
      children[i + 1] = children[i];

    children[index] = child;
    child.parent = this;
    childCount++;
  }

  public final int getChildCount()
  {
    return childCount;
  }

  public final void addTextNode(MarkupParser tokenizer)
  {
    String text = tokenizer.getText();
    if (text == null)
    {
      return;
    } else {
      // Line breaks become spaces before trimming, so whitespace-only text adds no child.
      text = text.replace('\n', ' ');
      text = text.replace('\r', ' ');
      text = text.trim();
      if (text.length() > 0) {
	      MenuWidget o = new MenuWidget(this);
	      o.setText(text);
	      addChild(o);
      }
    }
  }

  public final void createChildFromTag(MarkupParser as)
  {
    String name = as.getName();
    // Tags map as br to LineBreak, a to MenuWidget, i to InputField, tb to Table, tr to
    // TableRow and td to TableCell. Any other tag adds nothing.
    if (name.equals("br"))
    {
      LineBreak lineBreak = new LineBreak(this);
      lineBreak.readAttributes(as);
      addChild(lineBreak);
    } else if (name.equals("a"))
    {
      MenuWidget menu = new MenuWidget(this);
      menu.readAttributes(as);
      addChild(menu);
    } else if (name.equals("i"))
    {
      InputField field = new InputField(this);
      field.readAttributes(as);
      addChild(field);
    } else if (name.equals("tb"))
    {
      Table table = new Table(this);
      table.readAttributes(as);
      addChild(table);
    } else if (name.equals("tr"))
    {
      TableRow row = new TableRow(this);
      row.readAttributes(as);
      addChild(row);
    } else if (name.equals("td"))
    {
      TableCell cell = new TableCell(this);
      cell.readAttributes(as);
      addChild(cell);
    }
  }

  private void grow()
  {
    // Doubles capacity, 4 to 8 to 16, copying only the used entries.
    Widget larger[] = new Widget[children.length << 1];
    System.arraycopy(children, 0, larger, 0, childCount);
    children = larger;
  }

  public final Widget findByName(String key)
  {
    // This node's own name is checked before any child, and the first match found depth-first is
    // returned.
    if (name != null && name.equals(key))
      return this;
    for (int i = 0; i < childCount; i++)
    {
      Widget child = getChild(i);
      Widget match = child.findByName(key);
      if (match != null)
        return match;
    }

    return null;
  }

  public static Vector collectLeaves(ContainerNode container, Vector components)
  {
    // A null vector starts a new one; the same vector is returned so recursive calls accumulate
    // into it.
    if (components == null)
      components = new Vector();
    for (int i = 0, size = container.childCount; i < size; i++)
    {
      Widget child = container.getChild(i);
      // A focusable child is collected as is, even if it is a container; only non-focusable
      // containers are descended into.
      if (child.isFocusable())
        components.addElement(child);
      else if (child instanceof ContainerNode)
        collectLeaves((ContainerNode)child, components);
    }

    return components;
  }

  private Widget children[];
  private short childCount;
  int startDepth;

  {
    children = new Widget[4];
    childCount = 0;
    startDepth = -1;
  }
}
