package com.wellarel.commons.license;

import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.icons.Icons;
import com.wellarel.commons.license.xml.Feature;
import com.wellarel.commons.license.xml.SupportLevel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.util.SHA1;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class wraps the license manager in a singleton manner. The purpose is to hide the
 * implementation and allow it to be passed to several different modules.
 */
public class License
{

	public final static String TRIALNOTIFICATION_URL = "postTrialNotification.jsp"; //$NON-NLS-1$
	private static final String LICENSE_REFERENCE = "license3.0"; //$NON-NLS-1$
	/**
	 * When headless there is no parent frame, and dialogs get a null owner.
	 */
	private Frame parentFrame = GraphicsEnvironment.isHeadless() ? null : new HiddenJFrame();
	private Product product;
	private String productVersion;
	private Preferences prefs;
	private LicenseManager manager;
	private boolean readonly = false;

	static public String PREF_STOREDEMAIL = "ActivationDialogStoredEmail"; //$NON-NLS-1$
	static public String PREF_STOREDCPUNAME = "ActivationDialogStoredCPUName"; //$NON-NLS-1$

	private static License instance = null;

	public static String password = "<password>"; //$NON-NLS-1$

	/**
	 * This method will return the one instance of the License object.
	 * Note this object has not been initialized at this point.
	 * 
	 * @see #init(Product, Preferences, String) for relevant app initialization details
	 */
	public synchronized static License getInstance()
	{
		// Created lazily, but init must still be called before the instance is used.
		if (instance == null)
			instance = new License();
		return instance;
	}

	/**
	 * @param product the licensed product
	 * @param preferences where the license is stored
	 * @param version the product version
	 */
	public void init(Product product, Preferences preferences, String version)
	{
		this.product = product;
		productVersion = version;
		prefs = preferences;
	}

	public String getProductName()
	{
		return product.toString();
	}

	public String getProductVersion()
	{
		return productVersion;
	}

	// parentFrame is only needed if the application is not headless
	public void setParentFrame(Frame frame)
	{
		parentFrame = frame;
	}

	/**
	 * Internal methods
	 */
	private void clearLicenseFromPreferences()
	{
		try
		{
			// An empty string is the "no license" marker that loadProperties checks for.
			prefs.put(LICENSE_REFERENCE, ""); //$NON-NLS-1$
			prefs.flush();
		} catch (BackingStoreException e)
		{
			// Not demo licence to we can continue (user will have to
			// re-register)
		}

	}

	@SuppressWarnings("nls")
	private License()
	{
		manager = LicenseManager.getInstance();
	}

	public boolean testConnection()
	{
		String msg = "Failed to connect to: " + manager.getServerName();
		boolean success = true;
		try
		{
			msg = manager.testConnection();
		} catch (Exception e)
		{
			success = false;
		}
		// The dialog shows either the server reply or the failure text. Any exception counts as
		// failure.
		JOptionPane.showMessageDialog(parentFrame, msg, "Connection Test (" + manager.getServerName() + ")", JOptionPane.PLAIN_MESSAGE);
		return success;
	}

	public void verify(String product)
	{
		boolean verified = false;

		// The upgrade check runs before any license is loaded.
		UpgradeManager autoUpdateManager = new UpgradeManager(this.product, prefs, product);
		autoUpdateManager.execute();
		// The only way out of this loop is a successful check. Each failure clears the stored
		// license before retrying.
		while (!verified)
		{
			loadProperties();
			IProduct pinfo;

			// trial users skip the computer id check
			if (License.getInstance().getProductLevel() != ProductLevel.TRIAL)
			{
				if (!getUID().equals(determineUID()))
				{
					JOptionPane.showMessageDialog(parentFrame,
							"<html>Invalid Activation Code.<br><br>Please contact Fast Model Technologies for assistance.",
							this.product.getName(), JOptionPane.ERROR_MESSAGE);
					clearLicenseFromPreferences();
					continue;
				}
			}

			try
			{
				pinfo = manager.getProductInfo(this.product);
				// Product is not found if Product not available under current license
				if (pinfo == null)
				{
					JOptionPane.showMessageDialog(parentFrame,
							"<html>License not valid for this product.<br><br>Please contact Fast Model Technologies for assistance.",
							this.product.getName(), JOptionPane.ERROR_MESSAGE);
					clearLicenseFromPreferences();
					continue;
				}
				// An expired product still runs, but in read-only mode. This is the only place
				// readonly is set.
				if (pinfo.hasExpired())
					readonly = true;
			} catch (LicenseException e)
			{
				// No expected exception from this call, display exception message just in case
				JOptionPane.showMessageDialog(parentFrame, e.getCustomerMessage(), this.product.getName(), JOptionPane.ERROR_MESSAGE);
				clearLicenseFromPreferences();
				continue;
			}
			verified = true;
		}
	}

	public void reactivate()
	{
		try
		{
			// An IOException returns quietly and leaves the stored license in place.
			manager.register();
		} catch (IOException e)
		{
			// Silently fail to allow grace period if user does not have
			// an
			// internet connection.
			return;
		} catch (LicenseException e)
		{
			clearLicenseFromPreferences();
			JOptionPane.showMessageDialog(parentFrame, //$NON-NLS-1$
					"An error has occurred: " + e.getCustomerMessage() + " Please contact support.", product.getName(),
					JOptionPane.ERROR_MESSAGE);
			// A license error during reactivation clears the stored license and ends the process.
			System.exit(0);
		}
		try
		{
			// Save new license
			prefs.put(LICENSE_REFERENCE, manager.getEncodedLicense());
			prefs.flush();
		} catch (BackingStoreException e)
		{
			// Not fatal, if not saved the registration code
			// will just be authenticated each time on startup
		} catch (LicenseException e)
		{
			// Not fatal, see above
		}
	}

	public void deactivate()
	{
		try
		{
			manager.deRegister();
		} catch (LicenseException e)
		{
			JOptionPane.showMessageDialog(parentFrame,
					"<html>Could not reach Activation server.<br><br>Please make sure your computer is connected to the internet.",
					product.getName(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		try
		{
			// Remove license
			prefs.put(LICENSE_REFERENCE, "");
			prefs.flush();
		} catch (BackingStoreException e)
		{
			// Assume successful contact with server
		}
		JOptionPane.showMessageDialog(parentFrame, "<html>Deactivation complete. Press Ok to exit.", product.getName(),
				JOptionPane.INFORMATION_MESSAGE);
		// The process ends after deactivation, whether or not the cleared preference was flushed.
		System.exit(4);
	}

	public void clearTrialLicense()
	{
		try
		{
			// Remove license
			prefs.put(LICENSE_REFERENCE, "");
			prefs.flush();
		} catch (BackingStoreException e)
		{
			// Assume successful contact with server
		}
	}

	/**
	 * methods that support SystemProperty object members
	 */
	public void loadProperties()
	{
		// Blocks until the manager holds a license. A stored license that fails to configure is
		// erased and reported. The next pass then finds the empty string and opens the activation
		// dialog.
		while (!manager.hasLicense())
		{
			String licenseString = prefs.get(LICENSE_REFERENCE, ""); //$NON-NLS-1$
			if (licenseString.length() == 0)
			{
				// No saved license; prompt until license is received
				while (!manager.hasLicense())
					new ActivationDialog(true);
				return;
			}
			try
			{
				manager.configure(licenseString, product, productVersion);
			} catch (LicenseException e)
			{
				e.printStackTrace();
				try
				{
					// Remove license
					prefs.put(LICENSE_REFERENCE, "");
					prefs.flush();
				} catch (BackingStoreException e1)
				{
					// Assume successful contact with server
				}
				JOptionPane.showMessageDialog(parentFrame, e.getCustomerMessage(), product.getName(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void updateProperties()
	{
		new ActivationDialog(false);
	}

	/**
	 * Holder for invisible parent frame so dialogs can be centered on the
	 * screen
	 */
	@SuppressWarnings("serial")
	static class HiddenJFrame extends JFrame
	{
		HiddenJFrame()
		{
			setIconImage(Icons.getImage("fmlogo2.png")); //$NON-NLS-1$
		}
	}

	class ActivationDialog extends JDialog
	{
		boolean isNewInstall = true;

		JTextField code = new JTextField(40);
		JTextField computer = new JTextField(10);
		JTextField email = new JTextField(50);

		JButton activate = new JButton("Activate");
		JButton exit = new JButton("Exit");

		JButton trial = new JButton("Trial");

		class CodeListener implements DocumentListener
		{

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * javax.swing.event.DocumentListener#changedUpdate(javax.swing.event
			 * .DocumentEvent)
			 */
			public void changedUpdate(DocumentEvent e)
			{
				disableIfEmpty(e);
			}

			public void insertUpdate(DocumentEvent e)
			{
				disableIfEmpty(e);

			}

			public void removeUpdate(DocumentEvent e)
			{
				disableIfEmpty(e);

			}

			public void disableIfEmpty(DocumentEvent e)
			{
				// Trial is enabled only while the code field is empty, and Activate only while it
				// is not.
				trial.setEnabled(e.getDocument().getLength() <= 0);
				activate.setEnabled(e.getDocument().getLength() > 0);
			}

		}

		ActivationDialog(boolean isNewInstall)
		{
			// The owner is a new hidden frame rather than parentFrame.
			super(new HiddenJFrame(), (isNewInstall ? "" : "Update ") + product.getName() + " Activation", true); //$NON-NLS-1$
			this.isNewInstall = isNewInstall;
			String notes = isNewInstall
					? "<html>Welcome to " + product.getName() + "!<br><br>Before you can use this software you must activate it using the activation code that has been emailed to you. "
							+ "Please copy and paste this code into the field below.<br><br>You may also select a unique name to identify this installation. "
							+ "This will be used to help identify which computer you are using if you contact technical support. If you install " + product.getName()
							+ " on multiple computers, be sure to use a different name for each."
							+ (product.getAllowTrial() ? "<br><br>To run as a trial version, just enter your Email and press the Trial button." : "")
					: "<html>Use this form to update your activation information.  You do not have to reenter your activation code.";

			trial.setVisible(product.getAllowTrial());

			JInsetPanel p = new LeftSidePanel(0, 2, true,
					new Object[] { notes, Integer.valueOf(40), "E-mail (required)", email, Integer.valueOf(2), "Computer Name (e.g. \"Jim's Laptop\")", computer,
							"Activation Code" + (product.getAllowTrial() ? " (leave empty for Trial)" : ""), code, Integer.valueOf(20),
							product.getAllowTrial() ? new FlowPanel(FlowLayout.CENTER, 10, 10, new Object[] { trial, Integer.valueOf(50), activate, exit })
									: new FlowPanel(FlowLayout.CENTER, 10, 10, new Object[] { activate, exit }) });
			p.setInsets(20);
			p.setPreferredSize(new Dimension(400, isNewInstall ? 525 : 350));

			if (this.isNewInstall)
			{
				// In a new install Activate stays off until a code is typed; the CodeListener then
				// turns it on.
				activate.setEnabled(false);
				String storedEmail = prefs.get(PREF_STOREDEMAIL, ""); //$NON-NLS-1$
				email.setText(storedEmail);
				String storedComputer = prefs.get(PREF_STOREDCPUNAME, ""); //$NON-NLS-1$
				if (storedComputer.length() > 0)
				{
					computer.setText(storedComputer);
				} else
				{
					if (System.getProperty("os.name").startsWith("Win"))
					{
						computer.setText(LicenseUtilities.getWindowsComputerName());
					}
					if (System.getProperty("os.name").startsWith("Mac"))
					{
						computer.setText(LicenseUtilities.getMacOSXComputerName());
					}
				}
				// This flag decides in doActivate whether the typed code or the stored code is
				// used. It also decides which confirmation message is shown.
				manager.setIsNewInstall(true);
			} else
			{
				code.setEditable(false);
				// Shows the first and last 5 characters, e.g. "ABCDEFGHIJKL" becomes
				// "ABCDE...HIJKL". This assumes the code has at least 5 characters.
				code.setText(License.getInstance().getCode().substring(0, 5) + "..." + License.getInstance().getCode().substring(License.getInstance().getCode().length() - 5)); //$NON-NLS-2$//$NON-NLS-1$
				email.setText(License.getInstance().getEmail());
				computer.setText(License.getInstance().getComputer());
				manager.setIsNewInstall(false);
				exit.setText("Cancel");
				activate.setText("Update");
				trial.setVisible(false);
			}

			// The listener is added after the fields are filled in, so the setText above does not
			// change the button states in update mode.
			code.getDocument().addDocumentListener(new CodeListener());
			activate.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					boolean activated = false;
					if (code.getText().trim().length() < 1)
					{
						JOptionPane.showMessageDialog(parentFrame, "Invalid Activation Code.", product.getName(), JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (computer.getText().trim().length() < 1)
					{
						JOptionPane.showMessageDialog(parentFrame, "Please enter a computer name.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// The only e-mail check is that the address is not blank and contains an '@'.
					if (email.getText().trim().length() < 1 || email.getText().indexOf("@") < 0)
					{
						JOptionPane.showMessageDialog(parentFrame, "Please enter a valid e-mail address.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					activated = doActivate(code.getText().trim(), computer.getText().trim(), email.getText().trim());
					if (activated)
					{
						setVisible(false);
					}

				}
			});
			trial.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					boolean activated = false;
					if (computer.getText().trim().length() < 1)
					{
						JOptionPane.showMessageDialog(parentFrame, "Please enter a computer name.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					if (email.getText().trim().length() < 1 || email.getText().indexOf("@") < 0)
					{
						JOptionPane.showMessageDialog(parentFrame, "Please enter a valid e-mail address.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// The trial path skips the code check and activates with the fixed trial code.
					activated = doActivate(LicenseManager.TRIALCODE, computer.getText().trim(), email.getText().trim());
					if (activated)
					{
						setVisible(false);
					}

				}
			});
			if (this.isNewInstall)
			{
				exit.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						// With no license there is nothing to fall back on, so Exit ends the
						// process. In update mode it only hides the dialog.
						System.exit(1);
					}
				});
			} else
			{
				exit.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						setVisible(false);
					}
				});
			}

			getContentPane().add(p);
			// The window close button does nothing. The dialog can only be left through its
			// buttons, and loadProperties reopens it until a license exists.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			pack();

			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the dialog on the primary screen.
			setLocation((s.width - getWidth()) / 2, (s.height - getHeight()) / 2);
			setVisible(true);

		}

	}

	private boolean doActivate(String code, String computer, String email)
	{
		boolean activated = false;
		try
		{
			// In update mode the code field only shows an abbreviated code, so the code already on
			// the license is used.
			String licenseString = manager.getIsNewInstall() ? code : License.getInstance().getCode();
			manager.configure(licenseString, computer, determineUID(), product, email, productVersion);
			manager.register();
			activated = true;
		} catch (IOException e)
		{
			JOptionPane.showMessageDialog(parentFrame, "Connection with the license server failed. Please contact support. \n - " + e.getMessage(), product.getName(), JOptionPane.ERROR_MESSAGE);
		} catch (LicenseException e)
		{
			// CHECKSTYLE:OFF
			// Special handling to guide new users that need to free
			// activations, but have no support account
			if (e.getCustomerMessage().equalsIgnoreCase("All available licenses have been used") && e.getSupportLevel() == SupportLevel.NONE)
			{ //$NON-NLS-1$
				if (JOptionPane.showConfirmDialog(parentFrame,
						e.getCustomerMessage() + ".  Do you want to manage/revoke the activations associated with your account now?", product.getName(),
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION)
				{
					LicenseManager.getInstance().launchLicenseManager(product.getName(), e.getSalesForceId());
				}
			} else
			{
				// CHECKSTYLE:ON
				JOptionPane.showMessageDialog(parentFrame, e.getCustomerMessage(), product.getName(), JOptionPane.ERROR_MESSAGE);
			}
		}
		try
		{
			// Save new license
			prefs.put(LICENSE_REFERENCE, manager.getEncodedLicense());
			prefs.put(PREF_STOREDEMAIL, email);
			prefs.put(PREF_STOREDCPUNAME, computer);

			prefs.flush();
			if (manager.getIsNewInstall())
			{
				// IncludeExpired is used here so that a trial license still gets the trial welcome
				// and the notification post.
				if (License.getInstance().getProductLevelIncludeExpired() == ProductLevel.TRIAL)
				{
					com.wellarel.commons.license.TrialWelcomeDialog.ShowDialog(product);
					LicenseManager.getInstance().postTrialNotification(email, License.getInstance().getProduct());
				} else
				{
					JOptionPane.showMessageDialog(parentFrame, "Software Activated.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
				}
			} else if (activated)
			{
				JOptionPane.showMessageDialog(parentFrame, "Information has been updated.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e)
		{
			// Not fatal, if not saved the registration code
			// will just be authenticated each time on startup
		}
		return activated;
	}

	/**
	 * This value must equal the computer id stored with the license, or verify() reports an
	 * invalid code and clears the license. Changing this fallback chain breaks existing
	 * activations on affected machines.
	 */
	private String determineUID()
	{
		String uID;

		if (System.getProperty("os.name").startsWith("Win"))
		{
			// CHECKSTYLE:OFF
			uID = LicenseUtilities.getWindowsHardDriveSerialNumber("C");
			if (uID == null)
				uID = LicenseUtilities.getWindowsMotherboardSerialNumber();
			if (uID == null)
				uID = LicenseUtilities.getWindowsHardDiskID();
			if (uID == null)
				uID = "WinUnknown";
			// CHECKSTYLE:ON
		} else if (System.getProperty("os.name").startsWith("Mac"))
		{
			uID = LicenseUtilities.getMacOSXHardDriveSerialNumber();
			// A Mac serial shorter than 5 characters is treated as unknown.
			if (uID == null || uID.length() < 5)
				uID = "MacUnknown";
		} else
		{
			// On other systems the id is just the OS name, so every machine on that OS gets the
			// same id.
			uID = System.getProperty("os.name");
		}
		return uID;
	}

	/**
	 * Extract Salesforce id
	 */
	public String getSalesforceID()
	{
		String value = ""; //$NON-NLS-1$
		loadProperties();
		try
		{
			value = manager.getSalesForceId();
		} catch (LicenseException e)
		{
			// Leave value as blank string
		}
		return value;
	}

	public String getSalesforceHash()
	{
		return getSalesforceHash(getSalesforceID());
	}

	public static String getSalesforceHash(String salesforceId)
	{
		try
		{
			// Add a bit of salt and hash it
			return SHA1.hash(salesforceId + License.class.getName());
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Extract registered name
	 */
	public String getName()
	{
		// Like the other getters, this calls loadProperties first and may open the activation
		// dialog. On a LicenseException it returns an empty string.
		String value = ""; //$NON-NLS-1$
		loadProperties();
		try
		{
			value = manager.getCustomer().getId();
		} catch (LicenseException e)
		{
			// Leave value as blank string
		}
		return value;
	}

	/**
	 * Extract organization the product is registered to.
	 */
	public String getOrganization()
	{
		String value = ""; //$NON-NLS-1$
		loadProperties();
		try
		{
			value = manager.getCustomer().getOrganization();
		} catch (LicenseException e)
		{

			// Leave value as blank string
		}
		return value;
	}

	/**
	 * Extract user id
	 */
	public String getUID()
	{
		String value = ""; //$NON-NLS-1$
		loadProperties();
		try
		{
			value = manager.getComputerId();
		} catch (LicenseException e)
		{
			// Leave value as blank string
		}
		return value;
	}

	@SuppressWarnings("nls")
	public String getSecret()
	{
		String value = ""; //$NON-NLS-1$
		loadProperties();
		try
		{
			value = manager.getSecret();
		} catch (LicenseException e)
		{
			// Leave value as blank string
		}
		return value;
	}

	public int getVersion()
	{
		loadProperties();
		// loadProperties is called only so that it blocks until a license exists; the version is
		// fixed at 1.
		return 1; // Version 1 for now
	}

	/**
	 * Extract computer name
	 */
	public String getComputer()
	{
		// Returns null, not an empty string, when the manager cannot supply a value.
		String value = null;
		loadProperties();
		try
		{
			value = manager.getComputerName();
		} catch (LicenseException e)
		{
			// Leave value as null string
		}
		return value;
	}

	/**
	 * Extract email address
	 */
	public String getEmail()
	{
		String value = null;
		loadProperties();
		try
		{
			value = manager.getEmail();
		} catch (LicenseException e)
		{
			// Leave value empty
		}
		return value;
	}

	/**
	 * Extract licensed product
	 */
	public Product getProduct()
	{
		loadProperties();
		return manager.getProduct();
	}

	/**
	 * Extract activation code
	 */
	public String getCode()
	{
		String value = null;
		loadProperties();
		try
		{
			value = manager.getCode();
		} catch (LicenseException e)
		{
			// Leave value as null string
		}
		return value;
	}

	/**
	 * Extract support level
	 */
	public SupportLevel getSupportLevel()
	{
		SupportLevel value = null;
		loadProperties();
		try
		{
			value = manager.getSupportLevel();
		} catch (LicenseException e)
		{
			// Leave value empty
		}
		return value;
	}

	/**
	 * Extract product level
	 */
	@SuppressWarnings("boxing")
	public ProductLevel getProductLevel()
	{
		boolean elementFound = false;

		String s = System.getProperty("product.level");

		// Levels are visited from highest to lowest, so the first match is the highest one.
		// Without the product.level property the first non-expired match is returned. With it set,
		// elementFound stays true across later levels, and the method returns only at the level
		// named by the property, provided a non-expired match was seen at that level or a higher
		// one.
		for (ProductLevel p : ProductLevel.toReverseArrayList())
		{
			try
			{
				// Find highest matching non-expired feature
				for (Feature f : ((com.wellarel.commons.license.xml.Product) manager.getProductInfo(getProduct())).getFeatures())
				{
					// Compress the feature level structure
					// advanced feature comparison will suffice on black/elite etc
					String featureName = f.getName();
					// BLACK, ELITE, PREMIERE and PRO all count as ADVANCED. A non-expired PRO
					// feature therefore matches the level named ADVANCED.
					if (featureName.equalsIgnoreCase("BLACK") || featureName.equalsIgnoreCase("ELITE") || featureName.equalsIgnoreCase("PREMIERE")
							|| featureName.equalsIgnoreCase("PRO"))
						featureName = "ADVANCED";

					if (featureName.equalsIgnoreCase(p.name()) && (!f.hasExpired()))
					{
						// we check to see if this element has not expired.
						if ((s == null))
						{
							return p;
						} else
						{
							elementFound = true;
						}

					}
					// if we find a value then return it. We know we have the highest level (we iterate from highest down.)
					if ((s != null) && (elementFound) && (s.equalsIgnoreCase(p.name())))
					{
						return p;
					}
				}
			} catch (LicenseException e)
			{
				// Continue searching (most likely to end up with ProductLevel.Trial)
			}
		}
		// Return trial for unregistered user
		return ProductLevel.TRIAL;
	}

	@SuppressWarnings("boxing")
	public ProductLevel getProductLevelIncludeExpired()
	{
		ProductLevel matchingLevel = null;

		boolean elementFound = false;

		String s = System.getProperty("product.level");

		// Same search as getProductLevel, except that expired features also count. A non-expired
		// match returns at once. Otherwise the highest expired match wins, and TRIAL is used when
		// nothing matches. With product.level set, elementFound is also set by expired features.
		for (ProductLevel p : ProductLevel.toReverseArrayList())
		{
			try
			{
				// Find highest matching feature, falling back to the highest expired one
				for (Feature f : ((com.wellarel.commons.license.xml.Product) manager.getProductInfo(getProduct())).getFeatures())
				{

					String featureName = f.getName();
					if (featureName.equalsIgnoreCase("BLACK") || featureName.equalsIgnoreCase("ELITE") || featureName.equalsIgnoreCase("PREMIERE")
							|| featureName.equalsIgnoreCase("PRO"))
						featureName = "ADVANCED";

					if (featureName.equalsIgnoreCase(p.name()))
					{
						// we check to see if this element has not expired.
						if ((s == null))
						{
							if (!f.hasExpired())
								return p;
						} else
						{
							elementFound = true;
						}
						// Remember the first expired level found
						if (f.hasExpired() && (matchingLevel == null))
						{
							// take the highest level
							matchingLevel = p;
						}
					}

					// if we find a value then return it. We know we have the highest level (we iterate from highest down.)
					if ((s != null) && elementFound && (s.equalsIgnoreCase(p.name())))
					{
						return p;
					}
				}
			} catch (LicenseException e)
			{
				// Continue searching (most likely to end up with ProductLevel.Trial)
			}

		}
		// Return trial for unregistered or expired user if we do not find an expired element of the same name at a higher level.
		if (matchingLevel == null)
			matchingLevel = ProductLevel.TRIAL;
		return matchingLevel;
	}

	/**
	 * Determine if the license level matches a level or higher.
	 */
	public boolean isAtLeastProductLevel(ProductLevel level)
	{
		boolean result = false;

		if (getProductLevel().iSEqualOrBetter(level))
			result = true;
		return result;
	}

	public boolean isAtLeastExpiredProductLevel(ProductLevel level)
	{
		boolean result = false;

		if (getProductLevelIncludeExpired().iSEqualOrBetter(level))
			result = true;
		return result;
	}

	/**
	 * Extract product level string
	 */
	public String getLevelString()
	{
		return getProductLevel().toString();
	}

	/**
	 * Extract product level string, including expired levels
	 */
	public String getLevelStringIncludeExpired()
	{
		return getProductLevelIncludeExpired().toString();
	}

	public Date getExpiration()
	{
		Date date = null;
		try
		{
			// Uses the product given to init without calling loadProperties. It returns null if
			// there is no product info or a LicenseException occurs.
			IProduct prod = manager.getProductInfo(this.product);
			if (prod != null)
			{
				date = prod.getOffsetExpires();
			}
		} catch (LicenseException e)
		{
			// Leave date as null
		}
		return date;
	}

	public String getExpirationString()
	{
		Date date = getExpiration();
		String dateString = "";
		if (date != null)
		{
			// The date is formatted in the default locale's long style. The result is an empty
			// string when there is no expiration.
			dateString = DateFormat.getDateInstance(DateFormat.LONG).format(date);
		}
		return dateString;
	}

	public Feature getFeature(String feature)
	{
		Feature feat = null;
		try
		{
			for (Feature f : ((com.wellarel.commons.license.xml.Product) manager.getProductInfo(getProduct())).getFeatures())
			{
				// Matches the raw feature name case-insensitively, without the ADVANCED grouping,
				// and returns the first match or null.
				if (f.getName().equalsIgnoreCase(feature))
				{
					feat = f;
					break;
				}
			}
		} catch (LicenseException e)
		{
			//	Product missing from license?
		}

		return feat;
	}

	public boolean isReadonly()
	{
		return isReadonly(false);
	}

	public boolean isReadonly(boolean showAlert)
	{
		if (readonly && showAlert)
			JOptionPane.showMessageDialog(parentFrame, "Sorry. This feature is disabled in read-only mode.", product.getName(), JOptionPane.INFORMATION_MESSAGE);
		return readonly;
	}

}
