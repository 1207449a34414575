package unnamed;

public interface EventHandler2 {

	void onEvent(Widget source, String actionName);

}
