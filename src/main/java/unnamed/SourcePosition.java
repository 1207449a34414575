package unnamed;

/**
 * Something that can say where in its source it stands, for error messages (PositionedException).
 */
public interface SourcePosition {

    String getPositionDescription();
}
