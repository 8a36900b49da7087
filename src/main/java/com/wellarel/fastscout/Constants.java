/*
 * Holds string constants shared across the program: the download server location, the product name
 * and version, and the keys for XML elements, attributes and table properties. As interface fields
 * they are implicitly public static final and are reached by naming or implementing the interface.
 */
package com.wellarel.fastscout;

/**
 * XML field names and other shared constants.
 */
public interface Constants {
  String FASTSCOUT = "FastScout";
  
  /**
   * Read once when the interface is initialised, so the wellarel.download.server system property
   * must be set before first use to override the default. ApplicationFrame appends FSimages/
   * directly, so the value needs a trailing slash.
   */
  String DOWNLOAD_SERVER = System.getProperty("wellarel.download.server", "http://download.vendor.example/");

  String FASTSCOUT_VERSION = "4.2.1";

  // XML Elements and attributes.
  String OTHER = "Other";
  String SCOUT = "scout";
  String DATE = "date";
  String PREPAREDBY = "preparedBy";
  String TEAM = "team";
  String CONFERENCE = "conference";
  String SEASON = "season";
  String LEAGUE = "league";
  String SPORT = "sport";
  String LOGO = "logo";
  String STATSLASTUPDATED = "statsLastUpdated";
  String CUSTOMTEMPLATES = "customTemplates";
  String TEAMS = "teams";
  String CONFERENCES = "conferences";
  String SEASONS = "seasons";
  String LEAGUES = "leagues";
  /**
   * Unlike its neighbours, this value contains spaces and angle brackets, so it cannot serve as an
   * XML element name.
   */
  String _ALL_ = "< All >";
  String HIDE = "hide";
  String NAME = "name";
  String TEXT = "text";
  String LIST = "list";
  String ITEM_LEVELS = "itemLevels";
  String NUMBER_FORMAT = "numberFormat";
  String TABLE = "table";
  String NUMBERED = "numbered";
  String BULLETED = "bulleted";
  String NCOLS = "numberOfColumns";
  String NROWS = "numberOfRows";
  String NEWLINE = "newline";
  String FILE = "file";
  String CHOICEA = "choiceA";
  String CHOICEB = "choiceB";
  String ORIENTATION_ABH = "orientationABh";
  String ORIENTATION_BAH = "orientationBAh";
  String ORIENTATION_ABV = "orientationABv";
  String ORIENTATION_BAV = "orientationBAv";
  String CONFIGURATION = "configuration";
  String DEFAULTS = "defaults";
  String VISIBLE = "visible";
  String CHECKED = "checked";
  String YES = "yes";
  String NO = "no";
  String CLASS = "class";
  String TOPICS = "topics";
  /**
   * Derived keys join a base key and a suffix with a dot, giving topics.tree. ApplicationFrame
   * builds myteam.logo the same way from MYTEAM and LOGO.
   */
  String TOPICS_TREE = TOPICS + ".tree";
  String MYTEAM = "myteam";
  String DOCUMENTS = "documents";
  String QUERY = "query";
  String QUERY_VERSION = "queryVersion";
  String SQL = "sql";
  String DESCRIPTION = "description";
  String TYPE = "type";
  String CATEGORY = "category";
  String DOCUMENTS_LASTEDITED = DOCUMENTS + ".lastEdited";
  String LISTS = "lists";
  String REPORTS = "reports";
  String CELLS = "cells";
  String TEMPLATE = "template";
  String STYLE = "style";
  String defaultTemplate = "Seattle";
  String defaultStyle = "Green"; 
  String FILE_FLEXFIELDS = "file.flexFields";
  String FILE_UUID = "file.uuid";
  String FILE_VERSION = "file.version";
  String DATA_VERSION = "file.dataversion";
  
  // Properties for TableNode 
  String INCLUDEROWHEADER = "includeRowHeader";
  String INCLUDECOLHEADER = "includeColHeader";
  String ROWCOUNT = "rowCount";
  String COLCOUNT = "colCount";
  String COLWIDTHS = "colWidths";
  String SORTCOLUMN = "sortColumn";
  String SORTDESCENDING = "sortDescending";
  String GROUPHEADERS = "groupHeaders";
  String GROUPHEADERSPANS = "groupHeaderSpans";
}
