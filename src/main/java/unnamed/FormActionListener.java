/*
 * Callback that receives the widget raising an event and the event's action name.
 */
package unnamed;

public interface FormActionListener {

	void onEvent(Widget source, String actionName);

}
