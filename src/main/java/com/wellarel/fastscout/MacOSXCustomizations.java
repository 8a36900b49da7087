/*
 * Sets Mac OS X system properties and hooks the application menu when the injector builds this
 * object, which is its only job. The constructor takes the app name and version as named injected
 * values. It registers one listener: About shows the splash screen and Quit runs the program's
 * close path. The remaining handlers do nothing, so those events are ignored.
 */
package com.wellarel.fastscout;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.name.Named;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class MacOSXCustomizations {
        @Inject public MacOSXCustomizations(final Injector injector, @Named("AppName") String appName, @Named("AppVersion") String appVersion) {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", appName);
                System.setProperty("com.apple.mrj.application.apple.menu.about.version", appVersion);

                Application application = Application.getApplication();

                application.addApplicationListener(new ApplicationListener() {
                        public void handleAbout(ApplicationEvent event) {
				// Each About request asks the injector for the splash screen again; a mouse press
				// on it hides it.
				final SplashScreen ss = injector.getInstance(SplashScreen.class);

				ss.addMouseListener(new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						ss.setVisible(false);
					}
				});

				ss.setVisible(true);
                        }

                        public void handleOpenApplication(ApplicationEvent event) { }
                        public void handleOpenFile(ApplicationEvent event) { }
                        public void handlePreferences(ApplicationEvent event) { }
                        public void handlePrintFile(ApplicationEvent event) { }

                        public void handleQuit(ApplicationEvent event) {
                                try {
                                        // The frame exits only when closeAction returns true, so a
                                        // close the user declines keeps the program running. Any
                                        // exception during the close check exits anyway.
                                        if (Data.closeAction(ApplicationFrame.getInstance())) ApplicationFrame.getInstance().exit();
                                }
                                catch (Exception e) {
                                        ApplicationFrame.getInstance().exit();
                                }
                        }

                        public void handleReOpenApplication(ApplicationEvent event) { }
                });

                application.addAboutMenuItem();
        }
}
