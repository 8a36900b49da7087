/*
 * Fetches and parses the file once, in the constructor, so creating one waits on the network;
 * connecting and each read give up after five seconds. StatusBar.setCampaign takes the list
 * afterwards.
 */
package com.wellarel.commons.statusbar;

import com.wellarel.commons.license.LicenseManager;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The status-bar messages of the current campaign, read from campaign.xml on the server that
 * LicenseManager names:
 * {@code <campaign><message url="http://...">text</message>...</campaign>} (url is optional).
 * An unreachable server or a bad file leaves the campaign without messages.
 */
public class XMLStandardCampaignProvider {
	private static final int TIMEOUT = 5000;

	static class Message {
		final String text, url;

		Message(String text, String url) {
			this.text = text;
			this.url = url;
		}
	}

	private final List<Message> messages = new ArrayList<Message>();

	public XMLStandardCampaignProvider() {
		try {
			URLConnection connection = new URL(LicenseManager.getInstance().getServerName() + "campaign.xml").openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			InputStream in = connection.getInputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// A document with a DOCTYPE declaration is refused, which ends in the catch and an
				// empty campaign.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				NodeList nodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("message");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element message = (Element) nodes.item(i);
					// url is null only when the attribute is absent; getAttribute alone would give
					// an empty string.
					messages.add(new Message(message.getTextContent().trim(), message.hasAttribute("url") ? message.getAttribute("url") : null));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure leaves no messages rather than some.
			messages.clear();
		}
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	List<Message> getMessages() {
		return messages;
	}
}
