/*
 * Keeps one process-wide manager that holds the registration data and the decoded current licence,
 * and talks to the licence server through query URLs built by call. configure with an encoded
 * licence decodes it and copies its code, computer and email into the registration fields. The
 * six-argument configure only sets those fields; register then sends them and configures itself
 * from the reply. Getters for licence data go through license(), which throws until a licence is
 * configured; deRegister and postTrialNotification rely on product or version from an earlier
 * configure.
 */
package com.wellarel.commons.license;

import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.license.xml.Customer;
import com.wellarel.commons.license.xml.LicenseEncoderDecoder;
import com.wellarel.commons.license.xml.SupportLevel;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.commons.util.HTTPUtils;

import java.io.IOException;

/**
 * Client of the licence server. Only the server issues licences: register sends the activation
 * data and configures this manager from the encoded licence it answers with. A reply starting with
 * "ERROR" is a refusal: "ERROR", a tab and the message for the customer, optionally followed by a
 * tab, the account's SupportLevel name, a tab and its Salesforce id. The encoded licence is stored
 * by License (in its preferences) and handed back through configure at the next start.
 */
public class LicenseManager
{
	/** The activation code the Trial button sends: the server answers it with a trial licence. */
	public static final String TRIALCODE = "TRIAL"; //$NON-NLS-1$

	/**
	 * Created lazily by getInstance, which is synchronized so two threads cannot each create a
	 * manager.
	 */
	private static LicenseManager instance;

	private String serverName = "http://www.vendor.example/"; //$NON-NLS-1$
	private boolean isNewInstall;
	private Product product;
	private String version;
	// registration data sent by register
	private String code;
	private String computerName;
	private String computerId;
	private String email;
	// the current licence, null until configured
	private com.wellarel.commons.license.xml.License license;
	/**
	 * The exact text that was decoded into license, kept so it can be stored and handed back
	 * unchanged.
	 */
	private String encodedLicense;

	public synchronized static LicenseManager getInstance()
	{
		if (instance == null)
			instance = new LicenseManager();
		return instance;
	}

	/**
	 * @return the server's URL, ending with '/'
	 */
	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		// Adds the slash only when it is missing, so page names can always be appended directly.
		this.serverName = serverName.endsWith("/") ? serverName : serverName + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setIsNewInstall(boolean isNewInstall)
	{
		this.isNewInstall = isNewInstall;
	}

	public boolean getIsNewInstall()
	{
		return isNewInstall;
	}

	/**
	 * Takes a licence the server issued earlier (as stored by License).
	 */
	public void configure(String encodedLicense, Product product, String version) throws LicenseException
	{
		// Decodes before any field is touched, so a licence that fails to decode leaves the
		// current state as it was.
		com.wellarel.commons.license.xml.License l = new LicenseEncoderDecoder().decodeLicense(encodedLicense);
		if (l == null)
			throw new LicenseException("license could not be decrypted", "Your activation information is invalid. Please activate again."); //$NON-NLS-1$
		this.product = product;
		this.version = version;
		// The registration fields are refreshed from the licence, so a later register or
		// deRegister sends what the server issued.
		code = l.getCode();
		computerName = l.getComputerName();
		computerId = l.getComputerId();
		email = l.getEmail();
		license = l;
		this.encodedLicense = encodedLicense;
	}

	/**
	 * Sets the data the next register sends; the current licence stays until the server issues a
	 * new one.
	 */
	public void configure(String code, String computerName, String computerId, Product product, String email, String version)
			throws LicenseException
	{
		this.code = code;
		this.computerName = computerName;
		this.computerId = computerId;
		this.product = product;
		this.email = email;
		this.version = version;
	}

	/**
	 * Asks the server for a licence for the configured data.
	 */
	public void register() throws IOException, LicenseException
	{
		// The parameters become
		// register.jsp?code=..&computer=..&uid=..&email=..&product=..&version=..; product must be
		// set, because its name() is sent.
		String reply = call("register.jsp", "code", code, "computer", computerName, "uid", computerId, "email", email, //$NON-NLS-1$
				"product", product.name(), "version", version);
		// The reply must be an encoded licence; if it fails to decode, configure throws and the
		// previous licence stays.
		configure(reply, product, version);
	}

	/**
	 * Frees this computer's activation at the server and drops the licence.
	 */
	public void deRegister() throws LicenseException
	{
		try
		{
			// Takes code and uid from the current licence, so with no licence this throws "not
			// activated" before any request is made.
			call("deRegister.jsp", "code", getCode(), "uid", getComputerId(), "product", product.name()); //$NON-NLS-1$
		} catch (IOException e)
		{
			// Only network failures are converted here; a refusal comes out of call as its own
			// LicenseException.
			throw new LicenseException(e.getMessage(), "Could not reach the activation server."); //$NON-NLS-1$
		}
		// Dropped only after the server accepted; the registration fields stay set.
		license = null;
		encodedLicense = null;
	}

	/**
	 * @return the server's answer to a connection test
	 */
	public String testConnection() throws IOException
	{
		// Bypasses call, so an ERROR reply is returned as text rather than thrown.
		return HTTPUtils.fetchContent(serverName + "testConnection.jsp").trim(); //$NON-NLS-1$
	}

	public void postTrialNotification(String email, Product product) throws IOException, LicenseException
	{
		// The version comes from the last configure; only the product is taken from the argument.
		call(License.TRIALNOTIFICATION_URL, "email", email, "product", product.name(), "version", version); //$NON-NLS-1$
	}

	/**
	 * Opens the server's account portal, where the activations of the account can be managed.
	 */
	public void launchLicenseManager(String productName, String salesForceId)
	{
		// Every value is URL-encoded; the hash comes from License.getSalesforceHash for the same
		// account id.
		BrowserLauncher.openURL(serverName + "portal/login.jsp?acctId=" + HTTPUtils.urlEncode(salesForceId) + "&hash=" //$NON-NLS-1$ //$NON-NLS-2$
				+ HTTPUtils.urlEncode(License.getSalesforceHash(salesForceId)) + "&product=" + HTTPUtils.urlEncode(productName)); //$NON-NLS-1$
	}

	/**
	 * Sends the name/value pairs to a page of the server and returns its reply; throws a
	 * LicenseException when the server refuses.
	 */
	private String call(String page, String... params) throws IOException, LicenseException
	{
		StringBuilder url = new StringBuilder(serverName).append(page);
		// params alternate name and value: the first pair opens the query with '?', later pairs
		// join with '&', and only values are encoded. For example, ("a", "1", "b", "x y") gives
		// page?a=1&b= followed by the encoded "x y".
		for (int i = 0; i < params.length; i += 2)
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(HTTPUtils.urlEncode(params[i + 1]));
		String reply = HTTPUtils.fetchContent(url.toString()).trim();
		// Trimmed first, so whitespace around the page output neither hides the marker nor ends up
		// in the licence text.
		if (reply.startsWith("ERROR")) //$NON-NLS-1$
		{
			String[] f = reply.split("\t"); //$NON-NLS-1$
			// For ERROR, a tab and "Expired", the customer sees "Expired" with no level and an
			// empty id. A bare "ERROR" shows the whole reply. The exception message is always the
			// raw reply.
			throw new LicenseException(reply, f.length > 1 ? f[1] : reply, f.length > 2 ? SupportLevel.valueOf(f[2]) : null, f.length > 3 ? f[3] : "");
		}
		return reply;
	}

	public boolean hasLicense()
	{
		// True after a successful configure with an encoded licence or a register, and false again
		// after deRegister.
		return license != null;
	}

	private com.wellarel.commons.license.xml.License license() throws LicenseException
	{
		if (license == null)
			throw new LicenseException("no license", "This computer has not been activated."); //$NON-NLS-1$
		return license;
	}

	public String getEncodedLicense() throws LicenseException
	{
		// Called only for its check, so this throws rather than returning null when there is no
		// licence.
		license();
		return encodedLicense;
	}

	/**
	 * @return the licence's entry for the product
	 * @throws LicenseException when there is no licence or the product is not in it
	 */
	public IProduct getProductInfo(Product product) throws LicenseException
	{
		// Matches the enum constant's name, not its display name, ignoring case; the first
		// matching entry wins.
		for (com.wellarel.commons.license.xml.Product p : license().getProducts())
			if (p.getName().equalsIgnoreCase(product.name()))
				return p;
		throw new LicenseException("product not licensed: " + product, "Your license is not valid for " + product.getName() + "."); //$NON-NLS-1$
	}

	public Product getProduct()
	{
		return product;
	}

	public String getSalesForceId() throws LicenseException
	{
		return license().getSalesForceId();
	}

	public String getComputerId() throws LicenseException
	{
		return license().getComputerId();
	}

	public String getSecret() throws LicenseException
	{
		return license().getSecret();
	}

	public String getComputerName() throws LicenseException
	{
		return license().getComputerName();
	}

	public String getEmail() throws LicenseException
	{
		return license().getEmail();
	}

	public String getCode() throws LicenseException
	{
		return license().getCode();
	}

	public SupportLevel getSupportLevel() throws LicenseException
	{
		return license().getSupportLevel();
	}

	public Customer getCustomer() throws LicenseException
	{
		return license().getCustomer();
	}
}
