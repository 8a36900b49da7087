package com.wellarel.commons.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A small window showing the Java heap in use, refreshed every second until it is closed.
 */
public class JVMHeapMonitor extends JDialog {
	private final JLabel label = new JLabel();
	private final Timer timer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			update();
		}
	});

	public JVMHeapMonitor(JFrame owner) {
		super(owner, "JVM Heap Monitor", false);
		label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(label);
		update();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				timer.stop();
			}
		});
		pack();
		setLocationRelativeTo(owner);
		timer.start();
		setVisible(true);
	}

	private void update() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		label.setText("<html>Used: " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB<br>Allocated: " +
			rt.totalMemory() / mb + " MB<br>Maximum: " + rt.maxMemory() / mb + " MB");
	}
}
