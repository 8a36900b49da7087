/*
 * A modal dialog that shows and edits program-wide settings on a set of tabs: team, general,
 * backup, an optional stats tab, FastShare, date format and proxy. The constructor builds the tabs
 * and wires the listeners. It then calls loadSettings, which fills the controls from three stores:
 * the "myteam" data tree, the user Preferences node and the proxy configuration. Because the
 * dialog is modal, the final setVisible(true) blocks until Ok or Cancel hides it. Ok validates a
 * custom date pattern, then saveSettings writes every control back to the same stores and pushes
 * the new date format to the rest of the application.
 */
package com.wellarel.fastscout;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.print.ImageManager;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.ui.DefaultMultiLevelComboModel;
import com.wellarel.commons.ui.Focus;
import com.wellarel.commons.ui.MultiLevelComboPopup;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.MatrixLayout;
import com.wellarel.commons.ui.text.IntegerDocument;
import com.wellarel.fastscout.flexfields.FlexEditor;
import com.wellarel.fastscout.proxy.IProxyInfo;
import com.wellarel.fastscout.proxy.ProxyConfig;
import com.wellarel.fastscout.stats.StatsManager;
import com.wellarel.fastscout.stats.TeamInfo;
import com.wellarel.fastscout.stats.editor.BasketballEditor;
import com.wellarel.fastscout.stats.editor.CreateBasketballLeagueDialog;
import com.l2fprod.common.swing.JDirectoryChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxUI;

public class ProgramSettingsDialog extends JDialog {
  /**
   * Preference keys in the user node for this class's package; loadSettings and saveSettings use
   * the same keys, so renaming one makes a stored value unreachable.
   */
  public static final String BACKUP_LOCATION = "backup.location";
  public static final String BACKUP_DISCARD_DAYS = "backup.discardDays";
  public static final String BACKUP_DISCARD_QTY = "backup.discardQty";
  public static final String BACKUP_PERIOD = "backup.period";
  public static final String FASTSHARE_UPLOAD = "fastshare.upload";
  public static final String FASTSHARE_DOWNLOAD = "fastshare.download";
  public static final String FASTSHARE_MULTISHARE = "fastshare.multishare";
  public static final String FASTSHARE_FASTSHAREONSTARTUP = "fastshare.fastshareonstartup";
  public static final String FASTSHARE_FASTSHAREONSHUTDOWN = "fastshare.fastshareonshutdown";
  public static final String ALLOW_MULTIPROJECTS = "allow.multiprojects";
  public static final String PDF_TEXT_AS_GRAPHICS = "print.pdfTextAsGraphics";
  public static final String DOWNLOAD_NBA = "download.nba";
  public static final String DOWNLOAD_NBADEV = "download.nbadev";
  public static final String DOWNLOAD_NCAAB = "download.ncaab";
  public static final String DOWNLOAD_WNCAAB = "download.wncaab";
  /**
   * Unlike the other keys, this one is stored in the "myteam" data tree, not in Preferences.
   */
  public static final String DATEFORMAT = "dateformat";
  JTabbedPane tabbedPane = new JTabbedPane();
  JTextField backupLocationTextField = new JTextField(50);
  /**
   * The backup fields must keep an IntegerDocument, because saveSettings casts each field's
   * document to read its number.
   */
  JTextField backupPeriodTextField = new JTextField(new IntegerDocument(), "", 3);
  JTextField backupDiscardQtyTextField = new JTextField(new IntegerDocument(), "", 3);
  JTextField backupDiscardDaysTextField = new JTextField(new IntegerDocument(), "", 3);
  JCheckBox upload = new JCheckBox("Upload changes from this computer to FastShare");
  JCheckBox download = new JCheckBox("Download changes made by others from FastShare");
  JCheckBox multishare = new JCheckBox("Allow multiple files to be uploaded to FastShare");
  JCheckBox fastshareonstartup = new JCheckBox("Ask to FastShare on startup");
  JCheckBox fastshareonshutdown = new JCheckBox("Ask to FastShare on shutdown");
  JCheckBox multiProjects = new JCheckBox("Allow creation of multiple FastScout files");
  JCheckBox useGraphicsForPdf = new JCheckBox("Use graphics for text when generating PDF Files");
  /**
   * The NBA and NBADEV checkboxes are shown or hidden by license organization in the constructor;
   * hidden boxes still load and save their values.
   */
  JCheckBox downloadNbaCheckbox = new JCheckBox("NBA");
  JCheckBox downloadNbaDevCheckbox = new JCheckBox("NBADEV");
  JCheckBox downloadNcaabCheckbox = new JCheckBox("NCAAB");
  JCheckBox downloadWNcaabCheckbox = new JCheckBox("WNCAAB");
  /**
   * Each preset radio's label is itself the SimpleDateFormat pattern: loadSettings matches stored
   * patterns against getText and saveSettings stores getText, so editing a label changes the
   * stored format.
   */
  JRadioButton dateformat1 = new JRadioButton("M/d/yy");
  JRadioButton dateformat2 = new JRadioButton("MM/dd/yyyy");
  JRadioButton dateformat3 = new JRadioButton("d-MMM-yyyy");
  JRadioButton dateformat4 = new JRadioButton("MMM d, yyyy");
  /**
   * Radio with an empty label for a user-typed pattern held in dateformatOtherPattern.
   */
  JRadioButton dateformatOtherRadio = new JRadioButton("");
  JTextField dateformatOtherPattern = new JTextField("", 20);
  /**
   * Kept as a field so the Ok handler can switch back to this tab when the custom pattern is
   * rejected.
   */
  LeftSidePanel dateformatPanel;
  /**
   * Holds the current logo path; updateTeamLogo writes it, and the preview callbacks and
   * saveSettings read it.
   */
  JTextField logoTextField = new JTextField(30);
  JButton browseLogo = new JButton("Browse");
  JButton useDefaultLogo = new JButton("Use Default");
  JLabel teamLogo = new JLabel();
  private static final int LOGO_PREVIEW_SIZE = 200;
  /**
   * The league list is loaded once here and rebuilt by the Add League button.
   */
  JComboBox leaguesChoice = new JComboBox(StatsManager.getLeagues());
  /**
   * Items in this combo are TeamInfo objects; getTeamName casts the selection to that type.
   */
  JComboBox teamsChoice = new JComboBox();
  JButton addLeague = new JButton("Add League");
  JButton addTeam = new JButton("Add Team");
  JButton clearImages = new JButton("Clear Team Logo and Player Image Cache");
  JTextField proxyHostTextField = new JTextField(50);
  JTextField proxyPortTextField = new JTextField(50);
  JTextField proxyUsernameTextField = new JTextField(50);
  JTextField proxyPasswordTextField = new JTextField(50);

  /**
   * jframe is the owner of this modal dialog and the parent of the backup folder chooser. The
   * constructor does not return until the dialog is hidden.
   */
  public ProgramSettingsDialog(final JFrame jframe) {
    super(jframe, "Program Settings", true);
    setResizable(false);
    // Replaces the popup so the teams combo can show the multi-level model that updateTeamsCombo
    // installs.
    teamsChoice.setUI(new MetalComboBoxUI() {
      protected ComboPopup createPopup() {
        return new MultiLevelComboPopup(teamsChoice, true);
      }
    });
    LeftSidePanel myTeamSidePanel = new LeftSidePanel(new Object[] {
        "My Team Settings",
        Integer.valueOf(20),
        "League",
        new FlowPanel(new Object[] {leaguesChoice, Integer.valueOf(5), addLeague}),
        Integer.valueOf(20),
        "Team Name",
        new FlowPanel(new Object[] {teamsChoice, Integer.valueOf(5), addTeam}),
        Integer.valueOf(20),
        "Team Logo",
        logoTextField,
        new FlowPanel(new Object[] {browseLogo, Integer.valueOf(5), useDefaultLogo}),
        Integer.valueOf(40),
        clearImages
    });
    // Read-only, so the path changes only through updateTeamLogo: Browse, Use Default, a league or
    // team change, or a cache clear.
    logoTextField.setEditable(false);
    browseLogo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The current path is passed as the chooser's starting point, and the result goes straight
        // to updateTeamLogo for display.
        updateTeamLogo(ImageManager.browseImage("Select your Team's Logo Image...", logoTextField.getText()));
      }
    });
    useDefaultLogo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateTeamLogo(defaultLogo());
      }
    });
    clearImages.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // After the cache is cleared, updateTeamLogo is re-run on the same path so the preview is
        // reloaded rather than served from the old cache. ApplicationFrame.updateUI refreshes the
        // other views.
        ImageManager.clearCache();
        updateTeamLogo(logoTextField.getText());
        ApplicationFrame.updateUI();
      }
    });
    leaguesChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // The team name is captured before the teams model is rebuilt, so updateTeamsCombo can try
        // to reselect the same team in the new league.
        String teamName = getTeamName();
        updateTeamsCombo(teamName);
        // Default logos live in a location based on the league & team name,
        // so a logo under "logos/" is switched to the default of the new league.
        if (logoTextField.getText().startsWith("logos/")) {
          // For example, league "L" with team "T" gives logos/L/T.png. A custom path outside
          // logos/ is left alone. Below ADVANCED level defaultLogo returns "", which clears the
          // field.
          updateTeamLogo(defaultLogo());
        }
      }
    });
    teamsChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Default logos live in a location based on the league & team name,
        // so a logo under "logos/" is switched to the default of the new team.
        if (logoTextField.getText().startsWith("logos/")) {
          updateTeamLogo(defaultLogo());
        }
      }
    });
    addLeague.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new CreateBasketballLeagueDialog(ApplicationFrame.getInstance());
        // After the create dialog call returns, the league list is reloaded, so a new league
        // appears, and the previous selection is restored.
        Object league = leaguesChoice.getSelectedItem();
        leaguesChoice.setModel(new DefaultComboBoxModel(StatsManager.getLeagues()));
        leaguesChoice.setSelectedItem(league);
      }
    });
    addTeam.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Assumes league items are Strings, as the other casts in this class do.
        String league = (String)leaguesChoice.getSelectedItem();
        // Leagues reporting isWellaRelLeague cannot take new teams, so nothing is opened for
        // them.
        if (StatsManager.getStatsConnection(league).isWellaRelLeague()) {
          JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
              "The database for League " + league + " cannot be modified. Please select or create a new League before adding a team.",
              "Add Team",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        new BasketballEditor(ApplicationFrame.getInstance(), league, 2);
        // Caches are invalidated after the editor call so getTeams reads the team list again and
        // includes any team just added.
        StatsManager.invalidateAllCaches();
        // This installs a plain DefaultComboBoxModel, which selects the first team of a non-empty
        // list.
        teamsChoice.setModel(new DefaultComboBoxModel(StatsManager.getTeams(league)));
      }
    });
    // The team settings column is added first and the logo preview second, filling the two cells
    // of the layout in that order.
    JInsetPanel myTeamPanel = new JInsetPanel(new MatrixLayout(1, 2));
    myTeamPanel.add(myTeamSidePanel);
    myTeamPanel.add(teamLogo);
    myTeamPanel.setInsets(20);
    tabbedPane.add(myTeamPanel, "My Team");
    LeftSidePanel generalPanel = new LeftSidePanel(new Object[] {
        "General Program Settings",
        Integer.valueOf(20),
        multiProjects,
        Integer.valueOf(20),
        useGraphicsForPdf,
        "Note: Use this option if your PDFs do not look sufficiently like the Scout Preview."
    });
    generalPanel.setInsets(20);
    tabbedPane.add(generalPanel, "General");
    JButton browseBackup = new JButton("Browse");
    browseBackup.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The chooser opens at the current text. Only an approved choice replaces the field, so
        // cancelling keeps the old location.
        JDirectoryChooser chooser = new JDirectoryChooser(backupLocationTextField.getText());
        chooser.setDialogTitle("Select Backup Folder");
        if (chooser.showOpenDialog(jframe) == JDirectoryChooser.APPROVE_OPTION) {
          backupLocationTextField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
      }
    });
    LeftSidePanel backupSidePanel = new LeftSidePanel(new Object[] {
        "<html>" + "<b>Backup Location</b>" + "<br><br>" +
          "<span style=\"font-weight:normal;\">" + "Please specify a location to store backup copies of all of your files." + "<br><br>" +
          "For safety, it is best to select a folder on a different hard drive" + "<br>" +
          "from the one where you store your working files. The best option" + "<br>" +
          "is to choose a folder on a shared network drive.",
        Integer.valueOf(5),
        new BorderPanel(new Component[] {
          backupLocationTextField, null, null, null, browseBackup
        }),
        Integer.valueOf(20),
        "<html>" + "<b>Backup Options</b>",
        Integer.valueOf(5),
        new FlowPanel(new Object[] {
          "<html>" + "<span style=\"font-weight:normal;\">" + "Create a new backup file every ", backupPeriodTextField, "<html>" + "<span style=\"font-weight:normal;\">" + " minutes (when data has changed)."
        }),
        new FlowPanel(new Object[] {
          "<html>" + "<span style=\"font-weight:normal;\">" + "Discard backup files after ", backupDiscardDaysTextField, "<html>" + "<span style=\"font-weight:normal;\">" + " days, but keep at least ", backupDiscardQtyTextField, "<html>" + "<span style=\"font-weight:normal;\">" + " backups."
        }),
        Integer.valueOf(5),
        "NOTE: Some changes will take effect the next time you start " + Commons.getAppName() + "."
    });
    backupSidePanel.setInsets(20);
    tabbedPane.add(backupSidePanel, "Backup Location");
    // The Stats tab is added only at ADVANCED level or above, but its checkboxes are still loaded
    // and saved at every level.
    if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
      LeftSidePanel statsSidePanel = new LeftSidePanel(new Object[] {
          "<html>Please select the databases that should be downloaded automatically<br>whenever " + Commons.getAppName() + " is started:",
          Integer.valueOf(20),
          downloadNbaCheckbox,
          downloadNbaDevCheckbox,
          downloadNcaabCheckbox,
          downloadWNcaabCheckbox
      });
      statsSidePanel.setInsets(20);
      tabbedPane.add(statsSidePanel, "Stats");
    }
    // The NBA box is shown only for organization "NBA", and the NBADEV box for "NBA" or "NBDL".
    // NCAAB and WNCAAB are always visible.
    downloadNbaCheckbox.setVisible(License.getInstance().getOrganization().equals("NBA"));
    downloadNbaDevCheckbox.setVisible(License.getInstance().getOrganization().equals("NBA") ||
        License.getInstance().getOrganization().equals("NBDL"));
    LeftSidePanel fastshareSidePanel = new LeftSidePanel(new Object[] {
        "FastShare Settings:",
        Integer.valueOf(20),
        upload,
        download,
        multishare,
        fastshareonstartup,
        fastshareonshutdown
    });
    fastshareSidePanel.setInsets(20);
    tabbedPane.add(fastshareSidePanel, "FastShare");
    dateformatPanel = new LeftSidePanel(new Object[] {
        "Select a date format:",
        Integer.valueOf(20),
        dateformat1,
        dateformat2,
        dateformat3,
        dateformat4,
        new FlowPanel(new Object[] { dateformatOtherRadio, dateformatOtherPattern })
    });
    // The group makes the five date radios mutually exclusive, and loadSettings always selects
    // one, so exactly one is selected when Ok is pressed.
    ButtonGroup bg = new ButtonGroup();
    bg.add(dateformat1);
    bg.add(dateformat2);
    bg.add(dateformat3);
    bg.add(dateformat4);
    bg.add(dateformatOtherRadio);
    // Selecting or deselecting Other fires this listener, but it never fires if Other is never
    // selected, so loadSettings also sets the enabled state directly.
    dateformatOtherRadio.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // The pattern textfield isn't enabled unless the Other (pattern) radio is selected.
        dateformatOtherPattern.setEnabled(dateformatOtherRadio.isSelected());
      }
    });
    dateformatPanel.setInsets(20);
    tabbedPane.add(dateformatPanel, "Date Format");
    LeftSidePanel proxySettingsPanel = new LeftSidePanel(new Object[] {
        "Proxy Server Settings (leave blank unless your network requires a proxy)",
        Integer.valueOf(20),
        "Proxy Host",
        proxyHostTextField,
        "Proxy Port",
        proxyPortTextField,
        "Proxy Username",
        proxyUsernameTextField,
        "Proxy Password",
        proxyPasswordTextField,
        "NOTE: Changes will take effect the next time you start " + Commons.getAppName() + "."
    });
    proxySettingsPanel.setInsets(20);
    tabbedPane.add(proxySettingsPanel, "Proxy Settings");
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
    final JButton saveButton = new JButton("Ok");
    JButton cancelButton = new JButton("Cancel");
    buttonPanel.add(saveButton);
    buttonPanel.add(cancelButton);
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the custom pattern is checked; presets are known to be valid. The constructor
        // throws on an illegal letter, so "d-q-yyyy" is rejected, while "yyyy-MM-dd" passes.
        if (dateformatOtherRadio.isSelected()) {
          try {
            @SuppressWarnings("unused")
            SimpleDateFormat df = new SimpleDateFormat(dateformatOtherPattern.getText());
          } catch (Exception dfe) {
            JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
                "Date format is not valid.",
                Commons.getAppName(),
                JOptionPane.ERROR_MESSAGE);
            // On a bad pattern the dialog stays open on the Date Format tab with focus in the
            // pattern field, and nothing is saved.
            tabbedPane.setSelectedComponent(dateformatPanel);
            Focus.request(dateformatOtherPattern);
            return;
          }
        }
        // Settings are saved before hiding; hiding ends the modal wait in the constructor.
        saveSettings();
        setVisible(false);
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cancel discards control edits. Leagues or teams already added and a cleared image cache
        // stay in effect.
        setVisible(false);
      }
    });
    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Must run after every component and listener exists. Its league selection fires the league
    // listener, and it then sets the team and logo itself.
    loadSettings();
    pack();
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres on the screen; for example, a 1920x1080 screen and a 600x400 dialog give location
    // (660, 340).
    setLocation((scr.width - getWidth()) / 2, (scr.height - getHeight()) / 2);
    setVisible(true);
  }

  /**
   * Returns the selected team's internal name, or "" when nothing is selected. This name is what
   * gets saved and what defaultLogo builds paths from.
   */
  private String getTeamName() {
    TeamInfo t = (TeamInfo)teamsChoice.getSelectedItem();
    return (t != null) ? t.getInternalName() : "";
  }

  /**
   * @return Path of default logo for the current league + team name, or empty string if none.
   * <br>Path has a slash "/" separator regardless of platform.
   * <br>The path has no "./" before the "logos/" portion, and the file extension is ".png".
   */
  private String defaultLogo() {
    // For example, league "L" and team internal name "T" give "logos/L/T.png"; the league is
    // concatenated through its string form.
    if (License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED)) {
      return "logos/" + leaguesChoice.getSelectedItem() + "/" + getTeamName() + ".png";
    } else {
      return "";
    }
  }

  private void loadSettings() {
    // The same subtree saveSettings writes to.
    DataTree settings = Data.data.putDataTree("myteam");
    // The league is selected first because updateTeamsCombo builds the team list from the selected
    // league.
    leaguesChoice.setSelectedItem(settings.getString("league", ""));
    String name = settings.getString("name", "");
    updateTeamsCombo(name);

    // The default logo is computed only after league and team are set, so a missing "logo" entry
    // falls back to the loaded team's default.
    updateTeamLogo(settings.getString("logo", defaultLogo()));
    // The fallback is the pattern of FlexEditor.oldDateFormat. A stored pattern that matches no
    // preset label, such as "dd.MM.yyyy", selects Other with that text.
    String dateformat = settings.getString(DATEFORMAT, FlexEditor.oldDateFormat.toPattern());
    if (dateformat.equals(dateformat1.getText())) {
      dateformat1.setSelected(true);
    } else if (dateformat.equals(dateformat2.getText())) {
      dateformat2.setSelected(true);
    } else if (dateformat.equals(dateformat3.getText())) {
      dateformat3.setSelected(true);
    } else if (dateformat.equals(dateformat4.getText())) {
      dateformat4.setSelected(true);
    } else {
      dateformatOtherRadio.setSelected(true);
      dateformatOtherPattern.setText(dateformat);
    }
    // Needed because the Other listener does not fire when a preset is chosen here.
    dateformatOtherPattern.setEnabled(dateformatOtherRadio.isSelected());
    Preferences prefs = Preferences.userNodeForPackage(getClass());
    backupLocationTextField.setText(prefs.get(BACKUP_LOCATION, ""));
    // Defaults when a key is absent: a 5-minute backup period, discarding after 30 days and
    // keeping at least 30 backups. FastShare upload and download are on, the other options off,
    // and every stats download box is on.
    backupPeriodTextField.setText(String.valueOf(prefs.getInt(BACKUP_PERIOD, 5)));
    backupDiscardDaysTextField.setText(String.valueOf(prefs.getInt(BACKUP_DISCARD_DAYS, 30)));
    backupDiscardQtyTextField.setText(String.valueOf(prefs.getInt(BACKUP_DISCARD_QTY, 30)));
    upload.setSelected(prefs.getBoolean(FASTSHARE_UPLOAD, true));
    download.setSelected(prefs.getBoolean(FASTSHARE_DOWNLOAD, true));
    multishare.setSelected(prefs.getBoolean(FASTSHARE_MULTISHARE, false));
    fastshareonstartup.setSelected(prefs.getBoolean(FASTSHARE_FASTSHAREONSTARTUP, false));
    fastshareonshutdown.setSelected(prefs.getBoolean(FASTSHARE_FASTSHAREONSHUTDOWN, false));
    multiProjects.setSelected(prefs.getBoolean(ALLOW_MULTIPROJECTS, false));
    useGraphicsForPdf.setSelected(prefs.getBoolean(PDF_TEXT_AS_GRAPHICS, false));
    downloadNbaCheckbox.setSelected(prefs.getBoolean(DOWNLOAD_NBA, true));
    downloadNbaDevCheckbox.setSelected(prefs.getBoolean(DOWNLOAD_NBADEV, true));
    downloadNcaabCheckbox.setSelected(prefs.getBoolean(DOWNLOAD_NCAAB, true));
    downloadWNcaabCheckbox.setSelected(prefs.getBoolean(DOWNLOAD_WNCAAB, true));
    IProxyInfo proxyInfo = ProxyConfig.getProxyInfo();
    proxyHostTextField.setText(proxyInfo.getProxyHost());
    proxyPortTextField.setText(proxyInfo.getProxyPort());
    proxyUsernameTextField.setText(proxyInfo.getProxyUser());
    proxyPasswordTextField.setText(proxyInfo.getProxyPassword());
  }

  private void updateTeamsCombo(String teamName) {
    // The team list is rebuilt as a multi-level model for the currently selected league.
    teamsChoice.setModel(new DefaultMultiLevelComboModel(StatsManager.getTeams2((String)leaguesChoice.getSelectedItem(), false)));
    // A new TeamInfo built from the name is used as the selection key, so matching depends on how
    // TeamInfo compares to the model's entries.
    teamsChoice.setSelectedItem(new TeamInfo(teamName));
  }

  private void saveSettings() {
    IProxyInfo proxyInfo = ProxyConfig.getProxyInfo();
    // A host that is blank after trimming deletes the whole proxy entry and ignores port, user and
    // password. Otherwise all four trimmed values are set and applied at once. Both paths then
    // save.
    if (proxyHostTextField.getText().trim().length() == 0) {
      proxyInfo.delete();
    } else {
      proxyInfo.setProxyHost(proxyHostTextField.getText().trim());
      proxyInfo.setProxyPort(proxyPortTextField.getText().trim());
      proxyInfo.setProxyUser(proxyUsernameTextField.getText().trim());
      proxyInfo.setProxyPassword(proxyPasswordTextField.getText().trim());
      proxyInfo.applyProxySettings();
    }
    proxyInfo.save();
    DataTree settings = Data.data.putDataTree("myteam");
    // The name and league writes each have their own empty catch, so a failure in one does not
    // stop the rest of the save.
    try {
      settings.put("name", getTeamName());
    } catch (Exception e) {
    }
    try {
      settings.put("league", leaguesChoice.getSelectedItem());
    } catch (Exception e) {
    }
    String logoPath = logoTextField.getText().trim();
    // Only a path equal to the current default, such as logos/L/T.png, is registered with
    // ImageManager; a user-chosen image is not. Below ADVANCED level the default is "", so an
    // empty path matches.
    if (logoPath.equals(defaultLogo())) {
      ImageManager.register(logoPath);
    }
    settings.put("logo", logoPath);
    // The stored value is the preset label or the custom text the Ok handler already checked.
    if (dateformat1.isSelected()) {
      settings.put(DATEFORMAT, dateformat1.getText());
    } else if (dateformat2.isSelected()) {
      settings.put(DATEFORMAT, dateformat2.getText());
    } else if (dateformat3.isSelected()) {
      settings.put(DATEFORMAT, dateformat3.getText());
    } else if (dateformat4.isSelected()) {
      settings.put(DATEFORMAT, dateformat4.getText());
    } else if (dateformatOtherRadio.isSelected()) {
      settings.put(DATEFORMAT, dateformatOtherPattern.getText());
    }
    // The format is rebuilt from the value just stored and handed to Resolver and the document
    // library. Refreshing the library and repainting make dates re-render at once.
    FlexEditor.currentDateFormat = new SimpleDateFormat(settings.getString(DATEFORMAT, FlexEditor.oldDateFormat.toPattern()));
    Resolver.setDateformat(FlexEditor.currentDateFormat);
    ApplicationFrame.getDocumentLibrary().setDateFormat(FlexEditor.currentDateFormat);
    ApplicationFrame.getDocumentLibrary().updateStructure();
    ApplicationFrame.getInstance().repaint();
    Preferences prefs = Preferences.userNodeForPackage(getClass());
    prefs.putBoolean(ALLOW_MULTIPROJECTS, multiProjects.isSelected());
    prefs.putBoolean(PDF_TEXT_AS_GRAPHICS, useGraphicsForPdf.isSelected());
    prefs.put(BACKUP_LOCATION, backupLocationTextField.getText());
    // Backup numbers are read through IntegerDocument.getValue rather than by parsing the field
    // text.
    prefs.putInt(BACKUP_PERIOD, ((IntegerDocument)backupPeriodTextField.getDocument()).getValue());
    prefs.putInt(BACKUP_DISCARD_DAYS, ((IntegerDocument)backupDiscardDaysTextField.getDocument()).getValue());
    prefs.putInt(BACKUP_DISCARD_QTY, ((IntegerDocument)backupDiscardQtyTextField.getDocument()).getValue());
    prefs.putBoolean(FASTSHARE_UPLOAD, upload.isSelected());
    prefs.putBoolean(FASTSHARE_DOWNLOAD, download.isSelected());
    prefs.putBoolean(FASTSHARE_MULTISHARE, multishare.isSelected());
    prefs.putBoolean(FASTSHARE_FASTSHAREONSTARTUP, fastshareonstartup.isSelected());
    prefs.putBoolean(FASTSHARE_FASTSHAREONSHUTDOWN, fastshareonshutdown.isSelected());
    prefs.putBoolean(DOWNLOAD_NBA, downloadNbaCheckbox.isSelected());
    prefs.putBoolean(DOWNLOAD_NBADEV, downloadNbaDevCheckbox.isSelected());
    prefs.putBoolean(DOWNLOAD_NCAAB, downloadNcaabCheckbox.isSelected());
    prefs.putBoolean(DOWNLOAD_WNCAAB, downloadWNcaabCheckbox.isSelected());
    // Runs after ALLOW_MULTIPROJECTS is written above.
    updateMenuBar();
    try {
      // A backing-store failure on flush is swallowed, so the dialog closes normally even if the
      // write fails.
      prefs.flush();
    } catch (Exception e) {
    }
  }

  /**
   * @param path Path of logo to load, and if successful, show to the user
   */
  private void updateTeamLogo(String path) {
    // The field is set first because the asynchronous callbacks read the latest path from it. The
    // icon is cleared so the previous logo is not shown while the new one loads.
    logoTextField.setText(path);
    teamLogo.setIcon(null);
    // When prepImage returns false the label shows loading text until the callback replaces it
    // with the icon or a not-found message.
    if (!ImageManager.prepImage(new ImageManager.ImageTask(path) {
      public void imageReady(boolean blankImage) {
        // NOTE: blankImage is irrelevant here, because if ever we get the ImageIcon, we will always want to show it.
        ImageIcon icon = ImageManager.getImageIcon(logoTextField.getText(), 200);
        if (icon != null) {
          teamLogo.setIcon(icon);
          teamLogo.setText("");
        } else {
          imageUnavailable();
        }
      }
      public void imageUnavailable() {
        // The not-found text is shown only if the field still matches this task's path, so a late
        // failure for an older path cannot overwrite a newer preview.
        if (samePath(logoTextField.getText())) {
          teamLogo.setIcon(null);
          teamLogo.setText("(Logo Not Found)");
        }
      }
    })) {
      teamLogo.setText("(Loading Logo...)");
    }
  }

  /**
   * Called at the end of saveSettings, with whether a file is currently open.
   */
  private void updateMenuBar() {
    // The multiple-files setting affects the menu bar items.
    ApplicationFrame.getMenubar().updateMultiProjectMenuItems(Data.isFileOpen());
  }
}
