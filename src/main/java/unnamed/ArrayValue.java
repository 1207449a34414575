/*
 * Holds a script array value as a tree. Each level stores the elements of one dimension. The
 * innermost level holds IntValue(0) entries, and the outer levels hold ArrayValue children built
 * recursively from the remaining sizes.
 */
package unnamed;

public final class ArrayValue extends ScriptValue {
    byte dimensions = 0 ;
    ScriptValue[] elements;

    /**
     * Builds nested arrays, e.g. {2,3} gives 2 arrays of 3 IntValue(0). sizes must be non-empty.
     */
    public ArrayValue(int[] sizes) {
        dimensions = (byte) sizes.length;
        // A first size of zero leaves this level empty.
        int elementCount = sizes[0];
        if (dimensions > 1) {
            int[] subSizes = new int[dimensions - 1];
            // Drops the first size, so {2,3,4} hands {3,4} to each of the 2 children.
            System.arraycopy(sizes, 1, subSizes, 0, dimensions - 1);
            elements = new ArrayValue[elementCount];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = new ArrayValue(subSizes);
            }
        } else {
            elements = new ScriptValue[elementCount];
            for (int i = 0; i < elementCount; i++) {
                elements[i] = new IntValue(0);
            }
        }
    }
    public final String getName() {
        String string = new StringBuffer().append("Array[").append(elements).toString();
        if (string == null) {
            return "";
        }
        return new StringBuffer()
                .append(elements.length)
                .append("]")
                .toString();
    }
}
