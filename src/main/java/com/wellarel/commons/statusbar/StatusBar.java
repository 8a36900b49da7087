/*
 * Two timers drive the label: rotation steps through the campaign's messages, and the one-shot
 * messageTimer covers them with a program message until it fires. showCampaign always records the
 * index but writes the label only when no program message is up. So rotation keeps advancing
 * underneath, and clearMessage shows whichever message is current by then.
 */
package com.wellarel.commons.statusbar;

import com.wellarel.commons.util.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A line at the bottom of the window. It shows the campaign's messages in turn, a new one every 15
 * seconds; a click on one with a link opens it in the browser. showMessage puts a message of the
 * program in front of them for a while.
 */
public class StatusBar extends JPanel {
	private static final int ROTATION = 15000;

	private final JLabel label = new JLabel(" ");
	private List<XMLStandardCampaignProvider.Message> messages = new ArrayList<XMLStandardCampaignProvider.Message>();
	/**
	 * -1 when the campaign has no messages.
	 */
	private int current = -1;
	private final Timer messageTimer = new Timer(0, e -> clearMessage());
	/**
	 * Started only with two or more messages, so the modulo never divides by zero; with three it
	 * shows 0, 1, 2, 0.
	 */
	private final Timer rotation = new Timer(ROTATION, e -> showCampaign((current + 1) % messages.size()));

	public StatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(label);
		messageTimer.setRepeats(false);
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Clicks do nothing while a program message covers the campaign.
				if (!messageTimer.isRunning() && current >= 0 && messages.get(current).url != null) {
					BrowserLauncher.openURL(messages.get(current).url);
				}
			}
		});
	}

	/** Shows text for the given milliseconds, then the campaign again. */
	public void showMessage(String text, int millis) {
		label.setText(text);
		label.setCursor(Cursor.getDefaultCursor());
		messageTimer.setInitialDelay(millis);
		messageTimer.restart();
	}

	/** Ends a message of the program at once. */
	public void clearMessage() {
		// Stopped first, since showCampaign does nothing while it runs.
		messageTimer.stop();
		showCampaign(current);
	}

	public void setCampaign(XMLStandardCampaignProvider campaign) {
		messages = campaign.getMessages();
		current = messages.isEmpty() ? -1 : 0;
		rotation.stop();
		if (messages.size() > 1) rotation.start();
		// A program message on show stays; the new campaign appears when it ends.
		if (!messageTimer.isRunning()) showCampaign(current);
	}

	public int getMessageCount() {
		return messages.size();
	}

	private void showCampaign(int index) {
		current = index;
		if (messageTimer.isRunning()) return;
		XMLStandardCampaignProvider.Message message = index >= 0 ? messages.get(index) : null;
		label.setText(message != null ? message.text : " ");
		label.setCursor(Cursor.getPredefinedCursor(message != null && message.url != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}
}
