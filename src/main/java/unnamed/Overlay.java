package unnamed;

/**
 * Draws over a form after the form itself has been drawn.
 */
public interface Overlay {

    void paintOverlay(FormElement form);
}
