/*
 * Modal dialog that fills in a document's flex fields to create, copy or edit it. The constructor
 * takes the library's selected document as the source of defaults, builds one FlexEditor per
 * configured flex field, and lays out team, league, season and preparedBy specially, with a
 * conference filter, add buttons and a logo preview beside them. Item listeners keep conference,
 * team, season and logo in step with the chosen league and team. On Ok the target tree is chosen
 * by mode, every nested FlexEditor is written under its field label, the logo path in
 * logoTextField is stored, and the library is refreshed to show the result.
 */
package com.wellarel.fastscout.documents;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.OpponentLogoDialog;
import com.wellarel.fastscout.flexfields.FlexContainer;
import com.wellarel.fastscout.flexfields.FlexEditor;
import com.wellarel.fastscout.flexfields.FlexField;
import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.TeamInfo;
import com.wellarel.fastscout.stats.editor.BasketballEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A dialog window that presents the user with available flex fields
 * for entry.  Used for creating and editing scouting doucments.
 */
public class NewScoutDialog extends JDialog implements FlexContainer
{

  /**
   * Chooses the title, the defaults and the tree Ok writes to: Edit writes back into the selected
   * document, Copy into a new document first cloned from it, New into a fresh document.
   */
  public enum DialogMode
  {
    New,
    Copy,
    Edit
  };

  //Fields for creating a new report.
  private JInsetPanel flexFieldPanel = new LeftSidePanel(0, 10, true);
  private JLabel label;
  /**
   * Selected document data when the dialog opened; null when nothing is selected.
   */
  private DataTree previousDoc;
  /**
   * The selected document's league, or the application default; it seeds the league editor and
   * answers getLeague before leagueList is set.
   */
  private String previousDocLeague;
  private DialogMode myMode = DialogMode.New;
  /**
   * Not one of the configured flex fields; its editor is made only when a team field exists.
   */
  private static final FlexField conference = new FlexField("conference", 1, "conferences", true);

  JButton okButton = new JButton("Ok");
  JButton cancelButton = new JButton("Cancel");
  JButton addTeamButton = new JButton("Add Teams...");
  JButton addPreparedByButton = new JButton("Add Prepared By...");
  JButton chooseLogo = new JButton("Change...");
  FlexEditor leagueList = null;
  FlexEditor teamList = null;
  FlexEditor conferenceList = null;
  FlexEditor seasonList = null;
  FlexEditor preparedByList = null;
  FlowPanel buttonBar = new FlowPanel(1, 10, 0, okButton, cancelButton);
  /**
   * Also replaces the scout field's label.
   */
  String documentType = Commons.getConfigValue("Document"); //User defined document type for dialog titles and buttons.

  /**
   * Holds the logo path of the current document.
   */
  JTextField logoTextField = new JTextField(10);
  /**
   * Preview of the path held in logoTextField, which is the value saved on Ok.
   */
  JLabel teamLogo = new JLabel();
  private static final int LOGO_PREVIEW_SIZE = 50;

  /**
   * Static because it must run inside the super call, before any instance member can be used.
   */
  private static String getDialogTitle(DialogMode mode)
  {
    String dialogTitle;
    switch (mode)
    {
      case Edit:
        dialogTitle = "Edit " + Commons.getConfigValue("Document");
        break;
      case Copy:
        dialogTitle = "Copy " + Commons.getConfigValue("Document");
        break;
      case New:
      default:
        dialogTitle = "Create New " + Commons.getConfigValue("Document");
        break;
    }
    return dialogTitle;
  }
  
  public NewScoutDialog(JFrame frame, final DialogMode dialogMode)
  {
    super(frame, getDialogTitle(dialogMode), true);
    this.myMode = dialogMode;
    DataTree tempDoc = ApplicationFrame.getDocumentLibrary().getSelectedDocumentData();
    previousDoc = tempDoc;
    // The league of the selected document, or the application default when nothing is selected.
    previousDocLeague = (previousDoc != null) ? previousDoc.getString("league") : Data.getLeague();
    // Copy and Edit switch to a different picture only when a source document exists.
    label = new JLabel(Images.getImageIcon("blank_page_256.png"));
    switch (myMode)
    {
      case Copy:
      case Edit:
        if (previousDoc != null)
        {
          label.setIcon(Images.getImageIcon("insert_document_256.png"));
        }
        break;
      case New:
      default:
    }

    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        //create the scouting document.
        NewScoutDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        DataTree dt = null;
        switch (myMode)
        {
          case Edit:
            // Edit with no selected document closes without saving anything.
            dt = previousDoc;
            if (dt == null)
            {
              NewScoutDialog.this.dispose();
              return;
            }
            break;
          case Copy:
            // Copied values are overwritten next by the dialog's own fields, so only keys without
            // an editor keep the source's values.
            Document d = Commons.getInstance(DocumentManager.class).newDocument();
            dt = d.getData();
            if (previousDoc != null)
              dt.copyFrom(previousDoc);
            break;
          case New:
          default:
            dt = Commons.getInstance(DocumentManager.class).newDocument().getData();
            break;
        }
        // Walks every component of the field panel, including editors nested in the team and
        // preparedBy rows.
        saveFlexFields(flexFieldPanel.getComponents(), dt);
        // The logo path is registered and saved even when it is empty.
        ImageManager.register(logoTextField.getText());
        dt.put("logo", logoTextField.getText());

        //Ensure document displays.
        ApplicationFrame.getDocumentLibrary().updateStructure();
        ApplicationFrame.getDocumentLibrary().setFilterAndDocument(dt);

        NewScoutDialog.this.dispose();
      }
    });

    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        NewScoutDialog.this.dispose();
      }
    });

    addTeamButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The stats caches are invalidated before the team list is refreshed, so the refresh
        // rereads teams for the chosen league.
        final String league = (String) leagueList.getValue();
        BasketballEditor tw = new BasketballEditor(ApplicationFrame.getInstance(), league, 2);
        StatsManager.invalidateAllCaches();
        teamList.refreshField();
      }
    });

    addPreparedByButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        String newName = (String) JOptionPane.showInputDialog(
          ApplicationFrame.getInstance(),
          "Please enter the new Prepared By name:",
          "Add Prepared By",
          JOptionPane.PLAIN_MESSAGE,
          null,
          null,
          "");
        // A cancelled prompt returns null, and blank input is ignored; the trimmed name is added,
        // then selected once the list has been reloaded.
        if (newName != null && newName.trim().length() > 0)
        {
          StatsManager.addPreparedBy(newName.trim());
          ApplicationFrame.getDocumentLibrary().updateView();   //Tell the document library that the list of prepared by's has been changed.
          preparedByList.refreshField();
          preparedByList.setValue(newName.trim());              //Select the name just added.
        }
      }
    });

    chooseLogo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        changeLogo();
      }
    });

    for (FlexField f : Data.getFlexFields())
    {
      // Fields listing teams are forced to type 3 before their editor is built.
      if (f.getList().equals("teams"))
      {
        //Force team to be a combo box.
        f.setType(3);
      }
      FlexEditor fe = new FlexEditor(f, this);
      // Any item event on the team combo resets the preview to the default logo path, replacing a
      // custom logo.
      if ("team".equals(f.getLabel()))
      {
        teamList = fe;
        ((JComboBox)teamList.getEditor()).addItemListener(new ItemListener()
        {
          public void itemStateChanged(ItemEvent e)
          {
            updateTeamLogo(defaultLogo());
          }
        });
        // The initial conference follows the selected document's team, or the default team when
        // nothing is selected.
        String storedConference = StatsManager.getConference(
          previousDocLeague,
          (previousDoc == null) ?
            Data.getTeam() :                            //Default conference will be controlled by the default team.
            previousDoc.getString("team"));             //Default conference will be controlled by the current document team.
        // Added to the panel before the team row, so it appears above it.
        conferenceList = new FlexEditor(conference, this);
        conferenceList.setValue(storedConference);
        flexFieldPanel.add(conferenceList);

        teamList.setPreferredSize(new Dimension(220, 42));
        teamLogo.setPreferredSize(new Dimension(LOGO_PREVIEW_SIZE, LOGO_PREVIEW_SIZE));
        flexFieldPanel.add(new BottomPanel(0, 5, false, teamList, addTeamButton, teamLogo, chooseLogo));
      }
      else if ("league".equals(f.getLabel()))
      {
        //There might be a better way to do this, by creating custom classes that are specific to a JList
        //for a specific list of entries.  For now here's a super-special case for the report specific flex fields.
        flexFieldPanel.add(fe);
        leagueList = fe;
      }
      else if ("season".equals(f.getLabel()))
      {
        flexFieldPanel.add(fe);
        seasonList = fe;
      }
      else if ("preparedBy".equals(f.getLabel()))
      {
        preparedByList = fe;
        preparedByList.setPreferredSize(new Dimension(220, 42));
        flexFieldPanel.add(new BottomPanel(0, 5, false, preparedByList, addPreparedByButton));
      }
      else
      {
        flexFieldPanel.add(fe);
      }

       //Set the default values.
      if ("league".equals(f.getLabel()))
      {
        // Every mode starts with the source document's league.
        fe.setValue(previousDocLeague);
      }
      else if ("date".equals(f.getLabel()))
      {
        switch (myMode)
        {
          case Edit:
            // Only Edit keeps the stored date; New and Copy start from the current date.
            fe.setValue(previousDoc != null ? previousDoc.getDate("date") : new Date());
            break;
          default:
            fe.setValue(new Date());
        }
      }
      else if ("scout".equals(f.getLabel()))
      {
        switch (myMode)
        {
          case Edit:
            fe.setValue(previousDoc != null ? previousDoc.getString("scout") : "");
            break;
          case Copy:
            // A source named Lakers gives Copy of Lakers; a missing name gives Copy of with
            // nothing after it.
            fe.setValue(previousDoc != null ? "Copy of " + previousDoc.getString("scout", "") : "");
            break;
          case New:
          default:
            fe.setValue("");
        }
        fe.setLabel(documentType);
      }
      else if ("team".equals(f.getLabel()))
      {
        // New leaves the team at whatever the editor shows first.
        switch (myMode)
        {
          case Copy:
          case Edit:
            if (previousDoc != null)
              teamList.setValue(new TeamInfo(previousDoc.getString("team")));
        }
      }
      else
      {
        // Other fields take the selected document's value in every mode; a null source or missing
        // item throws inside the try and leaves the editor's default.
        try
        {
          Item i = (Item) previousDoc.get(f.getLabel());
          fe.setValue(i.getData());
        }
        catch (Exception ignore)
        {
        }
      }
      // Hidden fields still have editors in the panel, so saveFlexFields stores their values too.
      fe.setVisible(f.isVisible());
    }

    //Add help text
    JLabel help = new JLabel(Commons.getConfigValue("NewDocumentHelp"));
    help.setFont(ApplicationFrame.getInstance().getFont().deriveFont(Font.PLAIN));

    //Hook the league list to the team list and season list.
    ((JComboBox)leagueList.getEditor()).addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // Only SELECTED events are handled, so one league change runs this once, not again for the
        // deselected item.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
          //Validate team against new league.
          String league = (String)leagueList.getValue();
          if (teamList != null)
          {
            // The conference filter is shown only for leagues with more than 50 teams; with 40
            // teams it is hidden and getConference returns null.
            conferenceList.setVisible(StatsManager.getTeams(league).size() > 50);
            if (conferenceList.isVisible())
              conferenceList.refreshField();
            teamList.refreshField();
          }
          seasonList.refreshField();  //This just calls for the list to be refreshed.
          updateTeamLogo(defaultLogo());
          // Adding teams is allowed only when the league's stats connection is not
          // isWellaRelLeague.
          addTeamButton.setEnabled(!StatsManager.getStatsConnection(league).isWellaRelLeague());
        }
      }
    });

    // conferenceList exists only when a team field was found, so its listener and the deferred
    // refresh are skipped otherwise.
    if (teamList != null)
    {
      ((JComboBox)conferenceList.getEditor()).addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          if (e.getStateChange() == ItemEvent.SELECTED)
          {
            teamList.refreshField();
            updateTeamLogo(defaultLogo());
          }
        }
      });

      //Have to do an initial refresh of the list for this language to work.
      SwingUtilities.invokeLater(new Runnable()
      {
        // Runs on the event thread once the modal dialog is showing, after every editor has been
        // built and seeded.
        public void run()
        {
          //The league might not actually be set.
          String league = (String)leagueList.getValue();
          addTeamButton.setEnabled(!StatsManager.getStatsConnection(league).isWellaRelLeague());
          // Visibility here is judged from the source document's league rather than the league
          // editor's value.
          conferenceList.setVisible(StatsManager.getTeams(previousDocLeague).size() > 50);
          teamList.refreshField();

          // Copy and Edit show the stored logo; New shows the default logo only when a team is
          // selected.
          switch (myMode)
          {
            case Edit:
              if (previousDoc != null)
                updateTeamLogo(previousDoc.getString("logo"));
              break;
            case Copy:
              if (previousDoc != null)
                updateTeamLogo(previousDoc.getString("logo"));
              break;
            case New:
            default:
              if (teamList.getValue() != null)
                updateTeamLogo(defaultLogo());
          }
        }
      });
    }

    //Create the layout
    JTitledPanel reportPanel = new JTitledPanel(getTitle(), new BorderLayout(10, 10));
    reportPanel.setInset(10);
    reportPanel.add(help, BorderLayout.NORTH);
    reportPanel.add(this.label, BorderLayout.WEST);
    reportPanel.add(flexFieldPanel, BorderLayout.EAST);
    reportPanel.add(buttonBar, BorderLayout.SOUTH);

    BorderPanel mainPanel = new BorderPanel(reportPanel);
    mainPanel.setBackground(Color.white);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    getContentPane().setBackground(Color.white);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Closing the window disposes the dialog without saving, as Cancel does.
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    pack();

    Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();

    // Centers the dialog on the screen; e.g. a 600-wide dialog on a 1920-wide screen sits at x
    // 660.
    setLocation((desktopSize.width - getWidth()) / 2, (desktopSize.height - getHeight()) / 2);
    // Because the dialog is modal, this call blocks until it is closed, so the constructor returns
    // only after Ok or Cancel.
    setVisible(true);
  }

  /**
   * Moves the flex fields from the dialog to a document.
   * @param components
   * @param dataTree
   */
  private void saveFlexFields(Component[] components, DataTree dataTree)
  {
    // Recurses into containers so editors inside rows are found; if two editors share a label, the
    // later one's value wins.
    for (Component c : components)
    {
      if (c instanceof FlexEditor)
      {
        FlexEditor fe = (FlexEditor) c;
        dataTree.put(fe.getField().getLabel(), fe.getValue());
      }
      else if (c instanceof Container)
      {
        saveFlexFields(((Container)c).getComponents(), dataTree);
      }
    }
  }

  public String getLeague()
  {
    // Falls back to the source league until the league editor has been built.
    if (leagueList != null)
    {
      return (String) leagueList.getValue();
    }
    else
    {
      return previousDocLeague;
    }
  }

  public String getConference()
  {
    // The < All > choice, or a hidden filter, means no conference restriction and returns null.
    if (conferenceList != null && conferenceList.isVisible() && !(conferenceList.getValue().equals("< All >")))
    {
      return (String) conferenceList.getValue();
    }

    return null;
  }
  
  

  public void changeLogo()
  {
    // A throwaway tree carries the current logo, league and team to OpponentLogoDialog, and its
    // logo key is read back once that dialog returns.
    DataTree proxyDoc = new DataTree();
    proxyDoc.put("logo", logoTextField.getText());
    proxyDoc.put("league", leagueList.getValue());
    proxyDoc.put("team", teamList.getValue());
    new OpponentLogoDialog(ApplicationFrame.getInstance(), proxyDoc);
    updateTeamLogo(proxyDoc.getString("logo"));
  }

  private String defaultLogo()
  {
    // For league NBA and team Lakers this gives logos/NBA/Lakers.png; below the ADVANCED product
    // level it gives an empty path.
    if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED))
      return "logos/" + leagueList.getValue() + "/" + teamList.getValue() + ".png";
    else
      return "";
  }

  private void updateTeamLogo(String imageName)
  {
    // The text field is set first because both callbacks read it to decide what to show.
    logoTextField.setText(imageName);
    teamLogo.setIcon(null);
    boolean preLoaded = ImageManager.prepImage(new ImageManager.ImageTask(imageName)
    {
      @Override
      public void imageReady(boolean wasGenerated)
      {
        ImageIcon image = ImageManager.getImageIcon(logoTextField.getText(), LOGO_PREVIEW_SIZE);
        if (image != null)
        {
          teamLogo.setIcon(image);
          teamLogo.setText("");
        }
        else
        {
          imageUnavailable();
        }
      }

      @Override
      public void imageUnavailable()
      {
        // samePath is checked against the current text, so a late answer for a logo that was since
        // replaced does not overwrite the preview.
        if (samePath(logoTextField.getText()))
        {
          teamLogo.setIcon(null);
          teamLogo.setText("(Logo Not Found)");
        }
      }
    });
    // When prepImage returns false the image is still being fetched, and the callback later
    // replaces this text.
    if (!preLoaded)
    {
      teamLogo.setText("(Loading Logo...)");
    }
  }

}
