package unnamed;

/**
 * Abstract base whose subclasses supply a package-private name.
 */
public abstract class ScriptValue {

    /**
     * Returns the name identifier for this instance.
     *
     * @return the name string
     */
    abstract String getName();
}
