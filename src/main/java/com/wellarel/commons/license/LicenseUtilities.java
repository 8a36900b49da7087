/*
 * Reads the machine's identity (computer name, disk and board serial numbers) either from the
 * environment or by running operating-system commands. Every command goes through run, which
 * collects the trimmed, non-blank output lines and returns an empty list on any failure. The
 * getters then pick a value from those lines, either by position (wmicValue, the macOS name) or
 * after a text marker (valueAfter). An empty list therefore always ends as null, so callers check
 * for null rather than catch exceptions.
 */
package com.wellarel.commons.license;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the computer's name and hardware serial numbers from the operating system. Each getter
 * returns null when the value cannot be read.
 */
public class LicenseUtilities
{
	public static String getWindowsComputerName()
	{
		// Null when the variable is not set, which is the usual case outside Windows.
		return System.getenv("COMPUTERNAME"); //$NON-NLS-1$
	}

	public static String getMacOSXComputerName()
	{
		List<String> lines = run("scutil", "--get", "ComputerName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The first non-blank output line is taken as the name; a failed or missing command gives
		// an empty list and so null.
		return lines.isEmpty() ? null : lines.get(0);
	}

	/**
	 * @param drive the drive letter, e.g. "C"
	 * @return the volume serial number, e.g. "1A2B-3C4D"
	 */
	public static String getWindowsHardDriveSerialNumber(String drive)
	{
		// The line holding the marker yields the trimmed text after it, so "... Serial Number is
		// 1A2B-3C4D" gives "1A2B-3C4D".
		return valueAfter(run("cmd", "/c", "vol", drive + ":"), "Serial Number is "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	public static String getWindowsMotherboardSerialNumber()
	{
		return wmicValue("baseboard"); //$NON-NLS-1$
	}

	public static String getWindowsHardDiskID()
	{
		return wmicValue("diskdrive"); //$NON-NLS-1$
	}

	public static String getMacOSXHardDriveSerialNumber()
	{
		// Both data types are requested in one call so SATA and NVMe drives are covered; only the
		// first "Serial Number:" line found is returned, whichever drive it belongs to.
		return valueAfter(run("system_profiler", "SPSerialATADataType", "SPNVMeDataType"), "Serial Number:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** wmic prints a header line, then the value */
	private static String wmicValue(String alias)
	{
		List<String> lines = run("wmic", alias, "get", "serialnumber"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return lines.size() > 1 ? lines.get(1) : null;
	}

	private static String valueAfter(List<String> lines, String marker)
	{
		// Lines are scanned in order and the first line containing the marker wins, e.g. "Serial
		// Number: ABC " with marker "Serial Number:" gives "ABC".
		for (String line : lines)
			if (line.contains(marker))
				return line.substring(line.indexOf(marker) + marker.length()).trim();
		return null;
	}

	/**
	 * @return the command's non-blank output lines, trimmed; none when it cannot be run
	 */
	private static List<String> run(String... command)
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			// Standard error is merged into the output, so error text lands in the lines too; it
			// is dropped only when the exit code is non-zero.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Closing the child's input tells it no input will come, so a command that reads
			// standard input does not wait for it.
			p.getOutputStream().close();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = in.readLine()) != null;)
				if (line.trim().length() > 0)
					lines.add(line.trim());
			in.close();
			// A non-zero exit empties the list, so partial output or error messages are never
			// parsed as a value.
			if (p.waitFor() != 0)
				lines.clear();
		} catch (Exception e)
		{
			// Any failure, such as a missing command, an I/O error or an interrupt, likewise gives
			// an empty list instead of an exception.
			lines.clear();
		}
		return lines;
	}
}
