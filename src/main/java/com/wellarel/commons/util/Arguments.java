package com.wellarel.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Command-line arguments of the forms "name" (a flag) and "name=value".
 */
public class Arguments {
	private final Map<String, String> args = new HashMap<String, String>();

	public Arguments(String[] argv) {
		for (String arg : argv) {
			int eq = arg.indexOf('=');
			if (eq < 0) args.put(arg, "");
			else args.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
	}

	public boolean hasArg(String name) {
		return args.containsKey(name);
	}

	/** The value after "name=", "" for a flag, or null when the argument is absent. */
	public String getArg(String name) {
		return args.get(name);
	}

	/** The constant named by the value (in any case), or defaultValue when the argument is absent. */
	public <E extends Enum<E>> E getEnum(String name, E defaultValue) {
		String value = args.get(name);
		if (value == null) return defaultValue;
		return Enum.valueOf(defaultValue.getDeclaringClass(), value.toUpperCase());
	}
}
