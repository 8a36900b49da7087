package com.wellarel.frontoffice.stats;

import com.wellarel.commons.ui.LinkChoice;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.fastscout.stats.StatsViewer;
import com.wellarel.frontoffice.PlayerSet;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Override configuration dialog for front office packaging
 */
public class StatsViewerFFO extends StatsViewer
{
  /** Frame panel for switching between team or group selections objects. */
  private LinkChoice subjectChoice;
  /** Title label for set choices */
  private JLabel playerLabel;
  /** Selection of players */
  private JComboBox playerChoice;
  /** Card layout to select between team selection or current mode */
  private CardLayout subjectCard;
  /** Players that are available to create groups from right now */
  private PlayerSet players;
  /** Optional base league, regardless of settings with player card */
  private String baseLeague;
  
  /** Flag stating that we will use the players of the current project */
  private static final String CURRENT_PROJECT = "Current Project";
  /** Flag forcing manual league and player selection */
  private static final String SPECIFIC_TEAM = "Specific Team";
  /** Choices available from this view statement */
  private static final String[] GROUP_CHOICES = new String[]
  { CURRENT_PROJECT, SPECIFIC_TEAM };
  
  /** Flag stating that group is current player and nothing else */
  private static final String CURRENT_PLAYER = "Current Player";
  /** Choices available from this view statement */
  private static final String[] SINGLE_CHOICES = new String[]
  { CURRENT_PLAYER, SPECIFIC_TEAM };
  /** Panel that contains one of the two different switchable viewers */
  private JInsetPanel cardPane;
  
  /**
   * Construct a viewing context for given stats result.
   * 
   * @param parent
   *          Window owning that dialog
   * @param destination
   *          Destination component we will paste into
   * @param league
   *          League to load stats with in this component
   * @param season
   *          Season to load stats with in this component
   * @param players
   *          Roster that we want playing stats for, or null if unknown
   * @param player
   *          Player to use stats from if single entity targeted
   * @param addPlayerItem
   *          Add a current player entry at the top of the player selection
   * @param allowDefer
   *          Allow the system to detect current data and defer it (defaults or display)
   * @throws HeadlessException
   *           Not getting called in headless setup
   */
  public StatsViewerFFO(Frame parent, JTextComponent destination, String league, String season, PlayerSet players, String player, boolean addPlayerItem, boolean allowDefer) throws HeadlessException
  {
    // Team and the last setting are passed as null; the player group comes from getPlayerGroup
    // instead.
    super(parent, destination, league, season, null, player, addPlayerItem, allowDefer, null);
    // Kept so getLeague can return this league unless a specific team is chosen.
    this.baseLeague = league;
    // Set that will appear as default
    this.players = players;
    // With no player set the list starts empty. With addPlayerItem it then holds only "Current
    // Player".
    List<String> names = players != null ? players.getPlayerNames() : new ArrayList<String>();
    if (addPlayerItem)
    {
      names.add(0, CURRENT_PLAYER);
    }
    // playerChoice is assigned only in createSubjectPanel, so that method must have run by this
    // point.
    playerChoice.setModel(new DefaultComboBoxModel(names.toArray()));
    // The cards and enabled states are set before the first load, so loadStats sees the final
    // selection.
    updateSubjectPanel();
    loadStats();
  }

  protected ItemListener createSubjectChoiceHandler()
  {
    return new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        // Trigger label display
        if (event.getStateChange() != ItemEvent.DESELECTED)
        {
          updateSubjectPanel();
        }
      }
    };
  }

  @Override
  protected JTitledPanel createSubjectPanel()
  {
    // Base components
    JTitledPanel result = super.createSubjectPanel();

    // Replace subject component
    Component oldTeamCard = result.getComponent(0);
    // Component 0 is the base team selector. It is not thrown away but reused below as the "Team"
    // card.
    result.remove(oldTeamCard);

    // Create card switcher
    subjectChoice = new LinkChoice("", GROUP_CHOICES);
    playerLabel = new JLabel("Player");
    playerChoice = new JComboBox();
    subjectCard = new CardLayout();
    LeftSidePanel currentGroup = new LeftSidePanel(true, new Object[]
    { new MatrixPanel(1, 2, 4, 4, new Object[]
    { playerLabel, playerChoice }) });
    cardPane = new JInsetPanel(subjectCard);
    // These card names must match those used in activatePlayerCard and activateTeamCard.
    cardPane.add(currentGroup, "Current");
    cardPane.add(oldTeamCard, "Team");
    LeftSidePanel combo = new LeftSidePanel(0, 4, true, new Object[]
    { subjectChoice, cardPane });
    // Both selectors feed configListener, so changing either one refreshes the configuration.
    subjectChoice.addItemListener(configListener);
    playerChoice.addItemListener(configListener);
    
    // Add back
    result.add(combo);
    
    return result;
  }
  
  /**
   * Update the panel displayed on the right based on the selected subject
   */
  private void updateSubjectPanel()
  {
    // Index 0 is the first link ("Current Project" or "Current Player") and index 1 is "Specific
    // Team". Both choice arrays keep that order.
    switch (subjectChoice.getSelectedIndex())
    {
      case 0:
        activatePlayerCard();
        break;
      case 1:
        activateTeamCard();
        break;
    }
    // With a targeted player the first link reads "Current Player" instead of "Current Project".
    subjectChoice.setLinks(super.getPlayer() == null ? GROUP_CHOICES : SINGLE_CHOICES);
  }
  
  /**
   * Display team card
   */
  private void activateTeamCard()
  {
    subjectCard.show(cardPane, "Team");
  }
  
  /**
   * Display player card
   */
  private void activatePlayerCard()
  {
    subjectCard.show(cardPane, "Current");
    boolean isTeam = super.getPlayer() == null;
    // Hide the player selection when a single player is targeted
    playerLabel.setVisible(isTeam);
    playerChoice.setVisible(isTeam);
    // Enable or disable where appropriate in team stats
    if (isTeam)
    {
      // Player selection is only enabled for team or competition stats. getMode() must not be null
      // here.
      boolean isTeamAgg = getMode().equals("Team Stats") || getMode().equals("Competition Stats");
      playerLabel.setEnabled(isTeamAgg);
      playerChoice.setEnabled(isTeamAgg);
      if (isTeamAgg)
      {
        // A default player is chosen when selection becomes enabled with nothing selected.
        if (playerChoice.getSelectedIndex() == -1 && playerChoice.getItemCount() > 0)
        {
          playerChoice.setSelectedIndex(0);
        }
      }
      else
      {
        // -1 clears the selection while the selector is disabled.
        playerChoice.setSelectedIndex(-1);
      }
    }
  }
  
  public void updateChoices()
  {
    super.updateChoices();
    updateSubjectPanel();
  }
  
  /**
   * @return Selected team, or null if all players selected instead
   */
  public String getTeam()
  {
    // The team is used only for a "Specific Team" choice; otherwise null means all players.
    return subjectChoice.getSelectedItem().equals(SPECIFIC_TEAM) ? super.getTeam() : null;
  }
  
  /**
   * @return Selected league if source is presented or player selection (if known team)
   */
  public String getLeague()
  {
    // Unless a specific team is chosen, the base league wins. Templates get the token "CURRENT
    // LEAGUE" so the league is filled in later.
    return baseLeague != null && !subjectChoice.getSelectedItem().equals(SPECIFIC_TEAM) ? (isTemplate() ? "CURRENT LEAGUE" : baseLeague) : super.getLeague();
  }
  
  /**
   * @return Selected league if source is presented or player selection (if known team)
   */
  public String getLeagueResolved()
  {
    // Unlike getLeague, this never returns the template token. Templates fall back to the base
    // resolution.
    return baseLeague != null && !isTemplate() && !subjectChoice.getSelectedItem().equals(SPECIFIC_TEAM) ? baseLeague : super.getLeagueResolved();
  }

  @Override
  public List<Integer> getPlayerGroup()
  {
    // Null means no fixed group, so the team selection decides the players.
    return !subjectChoice.getSelectedItem().equals(SPECIFIC_TEAM) && players != null ? players.getPlayerPSIds() : null;
  }
  
  /**
   * Give player name instead if specified so
   */
  public String getPlayer()
  {
    // The chosen name is used only with "Current Project" selected and the player list enabled,
    // outside templates. "Current Player" always falls through to the base player.
    return !isTemplate() && subjectChoice.getSelectedItem().equals(CURRENT_PROJECT) && playerChoice.isEnabled() ? (String) playerChoice.getSelectedItem() : super.getPlayer();
  }
}
