package unnamed;

import java.util.Vector;

public abstract class BuiltinFunctions {

	public abstract String[] getNames();

	public final int indexOf(String paramString) {
		String[] arrayOfString;
		int i;
		if ((arrayOfString = this.getNames()) != null) {
			for (i = 0; i < arrayOfString.length; ++i) {
				if (paramString.equals(arrayOfString[i].toLowerCase())) {
					return i;
				}
			}
		}
		return -1;
	}

	public abstract ScriptValue call(ScriptInterpreter interpreter, Vector args, int index);
}
