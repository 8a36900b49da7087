/*
 * Declares the two ways of opening the stats viewer, from a document with a player or for
 * defaults; FastFrontOfficeModule binds StatsLauncherFFO to it.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.fastscout.documents.Document;

import javax.swing.text.JTextComponent;

/**
 * Opens the stats viewer of the running product (bound by its Guice module), writing its choice
 * into the given text component.
 */
public interface StatsLauncher {
    void showStatsViewer(JTextComponent component, Document document, String player, String mode);

    void showDefaultsViewer(JTextComponent component, boolean addPlayer, boolean allowDefer, String mode);
}
