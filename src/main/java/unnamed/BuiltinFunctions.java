/*
 * Abstract table of named builtins that subclasses fill and dispatch by position; indexOf turns a
 * name into that position.
 */
package unnamed;

import java.util.Vector;

public abstract class BuiltinFunctions {

	public abstract String[] getNames();

	public final int indexOf(String name) {
		String[] names;
		int i;
		if ((names = this.getNames()) != null) {
			for (i = 0; i < names.length; ++i) {
				// Only the listed names are lowercased, so "Len" never matches while "len" can; no
				// match gives -1.
				if (name.equals(names[i].toLowerCase())) {
					return i;
				}
			}
		}
		return -1;
	}

	public abstract ScriptValue call(ScriptInterpreter interpreter, Vector args, int index);
}
