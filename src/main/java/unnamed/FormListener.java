package unnamed;

/**
 * Told by a form when the widget that has its focus changes.
 */
public interface FormListener {

    void onFocusChanged(FormElement form);
}
