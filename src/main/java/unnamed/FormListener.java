package unnamed;

/**
 * Told by a form when the widget that has its focus changes.
 */
public interface FormListener {

    void onFormChanged(FormElement form);
}
