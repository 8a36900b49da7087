package com.wellarel.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File copying and unpacking of zip archives.
 */
public class FileUtil {
	/** Copies a file, or a folder with everything in it, replacing what is already at to. */
	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		}
		else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Unpacks the zip archive into the folder deployTo. A file the archive replaces is first
	 * copied to the same relative place under the folder backupTo.
	 */
	public static void unpack(String archive, String deployTo, String backupTo) throws IOException {
		ZipFile zip = new ZipFile(archive);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(deployTo, entry.getName());
				if (!target.toPath().normalize().startsWith(new File(deployTo).toPath().normalize()))
					throw new IOException("Entry is outside the deploy folder: " + entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				if (target.isFile()) {
					File backup = new File(backupTo, entry.getName());
					backup.getParentFile().mkdirs();
					copy(target, backup);
				}
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				finally {
					in.close();
				}
			}
		}
		finally {
			zip.close();
		}
	}
}
