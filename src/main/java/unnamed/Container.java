/*
 * A holder of form elements that accepts child elements and reports its own enclosing container.
 */
package unnamed;

public interface Container
{   
	void addChild(FormElement e);
	Container getParent();
}
