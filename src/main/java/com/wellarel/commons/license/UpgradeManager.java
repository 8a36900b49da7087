/*
 * Keeps a per-product record of the last program version that started, so execute does its work
 * only when that version changes. The work copies the old licence entry to the new key unless the
 * new key already holds one, drops the old key, and records the version. All reads and writes go
 * to the Preferences node passed in, and flush makes them last.
 */
package com.wellarel.commons.license;

import com.wellarel.commons.dictionary.Product;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Runs once for each new program version, before License loads the stored licence: a licence that
 * an earlier release stored under its older key is moved to the key License reads, so an upgrade
 * keeps the activation. The moved licence is then decoded and verified like any other.
 */
public class UpgradeManager
{
	private static final String OLD_LICENSE_REFERENCE = "license2.0"; //$NON-NLS-1$
	private static final String LICENSE_REFERENCE = "license3.0"; //$NON-NLS-1$

	private final Preferences prefs;
	private final String versionKey;
	private final String version;

	public UpgradeManager(Product product, Preferences prefs, String version)
	{
		this.prefs = prefs;
		// One key per product constant, so products sharing the same preferences node are upgraded
		// independently.
		this.versionKey = product.name() + ".lastVersion"; //$NON-NLS-1$
		this.version = version;
	}

	public void execute()
	{
		// A missing key reads as null and never equals the version, so the very first start always
		// runs the migration.
		if (version.equals(prefs.get(versionKey, null)))
			return;
		String old = prefs.get(OLD_LICENSE_REFERENCE, ""); //$NON-NLS-1$
		// A licence already stored under the new key is never overwritten by the older one.
		if (old.length() > 0 && prefs.get(LICENSE_REFERENCE, "").length() == 0) //$NON-NLS-1$
			prefs.put(LICENSE_REFERENCE, old);
		// The old key is removed even when it was not copied, so it cannot be migrated again
		// later.
		prefs.remove(OLD_LICENSE_REFERENCE);
		prefs.put(versionKey, version);
		try
		{
			prefs.flush();
		} catch (BackingStoreException e)
		{
			// Not fatal: the upgrade runs again at the next start
		}
	}
}
