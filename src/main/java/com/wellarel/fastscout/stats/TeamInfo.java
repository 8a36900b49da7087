/*
 * Holds a team's naming and grouping strings, with every null argument replaced by an empty string
 * so no getter returns null. Identity rests on the internal name alone: equals and hashCode use
 * it, while getName and toString return the display name.
 */
package com.wellarel.fastscout.stats;

public class TeamInfo {

  private String name;
  private String displayName;
  private String nickName;
  private String conference;
  private String league;

  public TeamInfo(String n, String d, String m, String c, String l) {
    name = n != null ? n : "";
    displayName = d != null ? d : "";
    nickName = m != null ? m : "";
    conference = c != null ? c : "";
    league = l != null ? l : "";
    }

  /**
   * Copies the single name into name, display name, nick name and conference, and leaves league
   * empty.
   */
  public TeamInfo(String n) {
    name = n != null ? n : "";
    displayName = n != null ? n : "";
    nickName = n != null ? n : "";
    conference = n != null ? n : "";
    league = "";
    }

  /**
   * Uses n for all three names and c for both conference and league.
   */
  public TeamInfo(String n, String c) {
    name = n != null ? n : "";
    displayName = n != null ? n : "";
    nickName = n != null ? n : "";
    conference = c != null ? c : "";
    league = c != null ? c : "";
    }

  public String getInternalName() {
    return name;
    }

  public String getName() {
    return displayName;
    }

  public String getDisplayName() {
    return displayName;
    }

  public String getNickName() {
    return nickName;
    }

  public String getConference() {
    return conference;
    }

  /**
   * Two teams with the same internal name are equal even when their other fields differ, and
   * hashCode matches this.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    TeamInfo teamInfo = (TeamInfo)o;
    return name.equals(teamInfo.name);
    }

  @Override
  public int hashCode() {
    return name.hashCode();
    }

  @Override
  public String toString() {
    return displayName;
    }

  }
