/*
 * Holds a scene node, an index and a value; the constructor ignores its unit.
 */
package unnamed;

final class Slot {
    SceneNode entry;
    int index;
    Object value;

    Slot(GameUnit unit) {}
}
