/*
 * Shows a blocking information message that welcomes a trial user, uses the product's name as the
 * title and, when the licence has an expiry, states when the trial ends.
 */
package com.wellarel.commons.license;

import com.wellarel.commons.dictionary.Product;

import javax.swing.JOptionPane;

/**
 * Greets a user who has just been given a trial licence.
 */
public class TrialWelcomeDialog
{
	public static void ShowDialog(Product product)
	{
		String expires = License.getInstance().getExpirationString();
		// The html prefix makes the br tags break lines; an empty expiration string leaves out the
		// whole trial-end sentence.
		JOptionPane.showMessageDialog(null, "<html>Welcome to the " + product.getName() + " trial!<br><br>" //$NON-NLS-1$
				+ (expires.length() > 0 ? "Your trial runs until " + expires + ".<br><br>" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "Some features are limited in the trial version. To buy a license, please contact sales.", product.getName(),
				JOptionPane.INFORMATION_MESSAGE);
	}
}
