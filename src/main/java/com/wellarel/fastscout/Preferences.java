/*
 * Static front for the Java user preferences node of this package, so settings are shared across
 * the application and across runs without each caller having to locate the node. Each get returns
 * its def argument when the key is absent. In the put methods, def is the value that gets stored.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.util.prefs.BackingStoreException;

public class Preferences
{
	private static java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);

	public static void put(String key, String def)
	{
		prefs.put(key, def);
	}

	public static String get(String key, String def)
	{
		return prefs.get(key, def);
	}
	
	public static void putInt(String key, int def)
	{
		prefs.putInt(key, def);
	}

	public static int getInt(String key, int def)
	{
		return prefs.getInt(key, def);
	}
	
	public static void putLong(String key, long def)
	{
		prefs.putLong(key, def);
	}

	public static long getLong(String key, long def)
	{
		return prefs.getLong(key, def);
	}

	public static void putBoolean(String key, boolean def)
	{
		prefs.putBoolean(key, def);
	}

	public static boolean getBoolean(String key, boolean def)
	{
		return prefs.getBoolean(key, def);
	}
	
	public static void putFloat(String key, float def)
	{
		prefs.putFloat(key, def);
	}

	public static float getFloat(String key, float def)
	{
		return prefs.getFloat(key, def);
	}

	public static void putDouble(String key, double def)
	{
		prefs.putDouble(key, def);
	}

	public static double getDouble(String key, double def)
	{
		return prefs.getDouble(key, def);
	}
	
	public static void putByteArray(String key, byte[] def)
	{
		prefs.putByteArray(key, def);
	}

	public static byte[] getByteArray(String key, byte[] def)
	{
		return prefs.getByteArray(key, def);
	}

	/**
	 * Writes pending changes to the backing store now. A BackingStoreException is passed to
	 * UnhandledExceptionHandler instead of being thrown.
	 */
	public static void flush()
	{
		try
		{
			prefs.flush();
		}
		catch (BackingStoreException bse)
		{
			new UnhandledExceptionHandler().uncaughtException(bse);
		}
	}
	
	/**
	 * Gives callers the raw node for operations this class does not wrap.
	 */
	public static java.util.prefs.Preferences getNode()
	{
		return prefs;
	}
}
