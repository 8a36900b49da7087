/*
 * Checks the license singleton from three sides: without a license it refuses product info,
 * registration against a local web server fails with a customer message and leaves no license, and
 * the XML license encoder decodes exactly what it encoded, feature expiry included. Before
 * register, the manager needs setServerName and configure. Each failed registration also leaves
 * the shared instance without a license, so tests that run later still start license-free.
 */
package com.wellarel.commons.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellarel.commons.dictionary.Product;
import com.wellarel.commons.license.xml.Feature;
import com.wellarel.commons.license.xml.LicenseEncoderDecoder;
import com.wellarel.stubs.WebServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class LicenseManagerTest
{
	private final LicenseManager manager = LicenseManager.getInstance();

	@Test
	public void withoutLicenseProductInfoIsRefused()
	{
		assertFalse(manager.hasLicense());
		try
		{
			manager.getProductInfo(Product.FASTSCOUT);
			fail();
		} catch (LicenseException e)
		{
			// License.getProductLevel falls back to TRIAL on this refusal
		}
	}

	@Test
	public void activationAndTrialAreRefusedByTheStandIn() throws Exception
	{
		// Port 0 asks for any free port, so the address is taken from the server's own getUrl
		// rather than fixed.
		WebServer server = new WebServer(0, new File("."));
		try
		{
			manager.setServerName(server.getUrl());
			// A regular activation code and the trial code take the same path and must be refused
			// in the same way.
			for (String code : new String[] { "ABCDE-12345-FGHIJ", LicenseManager.TRIALCODE })
			{
				manager.configure(code, "Test PC", "uid", Product.FASTSCOUT, "coach@example.org", "1.0");
				try
				{
					manager.register();
					fail();
				} catch (LicenseException e)
				{
					assertEquals("This server does not issue licenses.", e.getCustomerMessage());
				}
				// A failed registration must not leave a license behind.
				assertFalse(manager.hasLicense());
				try
				{
					// License stores only what this returns
					manager.getEncodedLicense();
					fail();
				} catch (LicenseException e)
				{
				}
			}
		} finally
		{
			// Stopped in finally so a failing assertion does not leave the server running.
			server.stop();
		}
	}

	@Test
	public void encoderReadsBackWhatItWrote() throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");
		// Two days before now, in the pattern the expires attribute is read with. The first
		// feature has therefore expired, while the second's offset of 5 moves its end five days
		// on, about three days into the future.
		String twoDaysAgo = f.format(new Date(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
		String xml = "<license code='C1' computerId='ID1' computerName='PC' email='a@b.org' supportLevel='STANDARD'>"
				+ "<customer id='Coach' organization='Club'/><product name='FASTSCOUT'>"
				+ "<feature name='BASIC' expires='" + twoDaysAgo + "'/><feature name='Support' expires='" + twoDaysAgo + "' offset='5'/>"
				+ "<feature name='ADVANCED'/></product></license>";
		// Persister builds a real license object from the XML, which gives the encoder something
		// to encode.
		com.wellarel.commons.license.xml.License written = new Persister().read(com.wellarel.commons.license.xml.License.class, xml);
		LicenseEncoderDecoder coder = new LicenseEncoderDecoder();
		// Round trip: whatever encodeLicense produces must decode back to the same fields.
		com.wellarel.commons.license.xml.License read = coder.decodeLicense(coder.encodeLicense(written));

		assertEquals("ID1", read.getComputerId());
		assertEquals("Club", read.getCustomer().getOrganization());
		assertEquals("STANDARD", read.getSupportLevel().name());
		assertEquals("FASTSCOUT", read.getProducts().get(0).getName());
		List<Feature> features = read.getProducts().get(0).getFeatures();
		assertEquals(3, features.size());
		assertTrue(features.get(0).hasExpired());
		assertFalse(features.get(1).hasExpired()); // still within its grace days
		assertFalse(features.get(2).hasExpired());
		// A feature with neither expires nor offset has no offset expiry and does not expire.
		assertNull(features.get(2).getOffsetExpires());
	}
}
