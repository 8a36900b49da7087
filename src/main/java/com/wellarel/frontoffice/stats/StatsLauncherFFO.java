package com.wellarel.frontoffice.stats;

import com.wellarel.commons.Commons;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.stats.StatsLauncher;
import com.wellarel.frontoffice.PlayerSet;

import javax.swing.text.JTextComponent;

/**
 * Our custom display action which expands the standard one to sync season, league and roster set from the current document.
 */
public class StatsLauncherFFO implements StatsLauncher
{
  public void showStatsViewer(JTextComponent destination, Document document, String player, String mode)
  {
    // The player set is built from the document, so the viewer offers that document's players. No
    // current-player entry is added and deferring is off.
    new StatsViewerFFO(Commons.getAppFrame(), destination, document.getLeague(), document.getSeason(), new PlayerSet(document), player, false, false).setVisible(true);
  }
  
  public void showDefaultsViewer(JTextComponent destination, boolean standardEnabled, boolean allowDefer, String mode)
  {
    // Defaults use the placeholder tokens "CURRENT LEAGUE" and "CURRENT SEASON". "CURRENT PLAYER"
    // is passed only when standard stats are enabled, and an empty set leaves the player list
    // empty.
    new StatsViewerFFO(Commons.getAppFrame(), destination, "CURRENT LEAGUE", "CURRENT SEASON", new PlayerSet(), standardEnabled ? "CURRENT PLAYER" : null, true, allowDefer).setVisible(true);
  }
}
