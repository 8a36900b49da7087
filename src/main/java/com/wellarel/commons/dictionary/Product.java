/*
 * Lists the licensable products. LicenseManager sends name() to the server and matches licence
 * entries against it ignoring case, while getName is the text shown to users.
 */
package com.wellarel.commons.dictionary;

/**
 * The products a licence can name, with the name shown to the user and whether a trial may be
 * started without an activation code.
 */
public enum Product {
	FASTSCOUT("FastScout", true),
	JDBC_BASKETBALL_EDITOR("Basketball Database Editor", false);

	private final String name;
	private final boolean allowTrial;

	Product(String name, boolean allowTrial) {
		this.name = name;
		this.allowTrial = allowTrial;
	}

	public String getName() {
		return name;
	}

	public boolean getAllowTrial() {
		return allowTrial;
	}
}
