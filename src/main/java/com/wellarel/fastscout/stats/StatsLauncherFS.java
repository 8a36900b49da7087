/*
 * Opens a StatsViewer over the application frame in one of two ways. The first takes the league,
 * season and team from a document, and the player and view type under the cursor. The second takes
 * the league and team from Data and passes fixed season and player strings. Each call builds a new
 * viewer and shows it at once.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.Commons;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.Document;

import javax.swing.text.JTextComponent;

public class StatsLauncherFS implements StatsLauncher {
    public void showStatsViewer(JTextComponent component, Document document, String playerFromCursor,
            String viewTypeFromCursor) {
        StatsViewer statsViewer = new StatsViewer(Commons.getAppFrame(), component, document.getLeague(),
            document.getSeason(), document.getTeam(), playerFromCursor, false, false, viewTypeFromCursor);
        statsViewer.setVisible(true);
    }

    public void showDefaultsViewer(JTextComponent component, boolean addPlayer, boolean isCampus, String viewTypeFromCursor) {
        // "CURRENT SEASON" is the same literal that StoredStatParams treats as its unstored season
        // default. The player is null unless addPlayer is set. The two flags passed are true and
        // isCampus, where showStatsViewer passes false and false.
        StatsViewer statsViewer = new StatsViewer(Commons.getAppFrame(), component, Data.getLeague(), "CURRENT SEASON",
            Data.getTeam(), addPlayer ? "CURRENT PLAYER" : null, true, isCampus, viewTypeFromCursor);
        statsViewer.setVisible(true);
    }

}
