/*
 * Keeps the user's own team settings (logo, name, league, date format and sport) as string entries
 * in the "myteam" data tree. Each getter reads one key, and the overloads with an argument return
 * that argument when the key is absent. Each setter writes one key and returns this manager, so
 * calls can be chained. The sport is stored as text and parsed into a Sport constant only when it
 * is read.
 */
package com.wellarel.fastscout.datamanagers;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.flexfields.FlexEditor;

public class MyTeamManager extends DataManager {

  public MyTeamManager(DataTree data) {
    super(data);
    // Only checked when assertions are enabled; it ensures the manager was handed the subtree
    // whose name is "myteam".
    assert SubTreeType.MYTEAM.toString().equals(data.getName());
  }

  @Override
  protected Object wrapDataTree(DataTree dataTree, String... args) {
    // Always returns null, so this manager never wraps child trees into element objects.
    return null;
  }
  
  public String getLogo() {
    return data.getString("logo");
  }
  public String getLogo(String defName) {
    return data.getString("logo", defName);
  }
  public MyTeamManager setLogo(String teamLogo) {
    data.put("logo", teamLogo);
    return this;
  }
  
  public String getTeamName() {
    return data.getString("name");
  }
  public String getTeamName(String defName) {
    return data.getString("name", defName);
  }
  public MyTeamManager setTeamName(String teamName) {
    data.put("name", teamName);
    return this;
  }
  
  public String getLeague() {
    return data.getString("league");
  }
  
  public String getLeague(String defName) {
    return data.getString("league", defName);
  }

  public MyTeamManager setLeague(String league) {
    data.put("league", league);
    return this;
  }

  public String getDateFormat() {
    // When no format has been stored, the pattern of FlexEditor.oldDateFormat is returned instead.
    return data.getString("dateformat", FlexEditor.oldDateFormat.toPattern());
  }

  public MyTeamManager setDateFormat(String dateFormat) {
    data.put("dateformat", dateFormat);
    return this;
  }

  public Sport getSport() {
    String sport = data.getString("sport", Sport.BASKETBALL.toString());
    try {
      // Uppercasing lets a lowercase stored value match the constant name, e.g. "basketball"
      // becomes "BASKETBALL" and yields Sport.BASKETBALL.
      return Sport.valueOf(sport.toUpperCase());
    } catch(Exception e){
      // An unrecognised sport string is reported through the handler rather than thrown, and the
      // sport falls back to BASKETBALL.
      new UnhandledExceptionHandler().uncaughtException(e);
      return Sport.BASKETBALL; 
    }
  }

  public MyTeamManager setSport(String sport) {
    data.put("sport", sport);
    return this;
  }

  public MyTeamManager copyFrom(MyTeamManager other) {
    data.copyFrom(other.data);
    return this;
  }
}
