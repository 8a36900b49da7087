/*
 * Keeps split filters in a DataTree, storing only values that differ from their defaults. update
 * passes each filter from a StatsClient.Splits through setParam. setParam removes the key for a
 * null or default value, stores a list as a String array and an enum as its ordinal. Each getter
 * returns the matching default when its key is absent, so removing a key and storing its default
 * read back alike. Month, weekday and single opponent are not stored. clearAll removes the Item
 * entries, and the getters backed by them then report defaults.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StoredSplits extends AbstractSplits {

    /**
     * The tree passed in is held by reference, so writes here change the caller's tree.
     */
    private DataTree data;

    private static final String COMPETITIONS = "competitions";

    private static final String CONFERENCE = "conference";

    private static final String CONF_SIZE = "confSize";

    private static final String DATE_MIN = "dateMin";

    private static final String DATE_MAX = "dateMax";

    private static final String DIVISION = "division";

    private static final String LAST_N = "lastN";

    private static final String OPPONENT_LIST = "opponentList";

    private static final String PLAYER_INCLUDE = "playerInclude";

    private static final String POINT_SPREAD_MAX = "pointSpreadMax";

    private static final String POINT_SPREAD_MIN = "pointSpreadMin";

    private static final String RESULT = "result";

    private static final String SITE = "site";

    private static final String COMPETITIONS_INCLUDE = "compInclude";

    private static final String COMPETITIONS_INCLUDE_ONLY = "compIncludeOnly";

    private static final String OPPONENTS_INCLUDE = "opponentsInclude";

    /**
     * Default for both list filters; because setParam compares with equals, any empty list counts
     * as the default.
     */
    private static final List<String> EMPTY_LIST = new ArrayList<String>();

    StoredSplits(DataTree data) {
        this.data = data;
    }

    /**
     * Each default passed through setParam only removes a key, so a fresh tree ends up holding no
     * filter keys.
     */
    StoredSplits() {
        data = new DataTree();

        setParam(COMPETITIONS, EMPTY_LIST, EMPTY_LIST);
        setParam(CONFERENCE, " - - ", " - - ");
        setParam(CONF_SIZE, " - - ", " - - ");
        setParam(DATE_MIN, null, null);
        setParam(DATE_MAX, null, null);
        setParam(DIVISION, " - - ", " - - ");
        setParam(LAST_N, 0, 0);
        setParam(OPPONENT_LIST, EMPTY_LIST, EMPTY_LIST);
        setParam(PLAYER_INCLUDE, StatsClient.PlayerInclude.CURRENT, StatsClient.PlayerInclude.CURRENT);
        setParam(POINT_SPREAD_MIN, null, null);
        setParam(POINT_SPREAD_MAX, null, null);
        setParam(RESULT, " - - ", " - - ");
        setParam(SITE, " - - ", " - - ");

        setParam(COMPETITIONS_INCLUDE, true, true);
        setParam(COMPETITIONS_INCLUDE_ONLY, true, true);
        setParam(OPPONENTS_INCLUDE, true, true);
    }

    void update(StatsClient.Splits s) {
        setParam(COMPETITIONS, s.getCompetitions(), EMPTY_LIST);
        setParam(CONFERENCE, s.getConference(), " - - ");
        setParam(CONF_SIZE, s.getConfSize(), " - - ");
        setParam(DATE_MIN, s.getDateMin(), null);
        setParam(DATE_MAX, s.getDateMax(), null);
        setParam(DIVISION, s.getDivision(), " - - ");
        setParam(LAST_N, s.getLast(), 0);
        setParam(OPPONENT_LIST, s.getOpponents(), EMPTY_LIST);
        setParam(PLAYER_INCLUDE, s.getPlayerInclude(), StatsClient.PlayerInclude.CURRENT);
        setParam(POINT_SPREAD_MIN, s.getPointSpreadMin(), null);
        setParam(POINT_SPREAD_MAX, s.getPointSpreadMax(), null);
        setParam(RESULT, s.getResult(), " - - ");
        setParam(SITE, s.getSite(), " - - ");

        setParam(COMPETITIONS_INCLUDE, s.isCompetitionsInclude(), true);
        setParam(COMPETITIONS_INCLUDE_ONLY, s.isCompetitionsIncludeOnly(), true);
        setParam(OPPONENTS_INCLUDE, s.isOpponentsInclude(), true);
    }

    private void setParam(String name, Object value, Object defaultValue) {
        // For example, lastN 0 or an empty opponent list removes the key rather than storing it.
        if (value == null || value.equals(defaultValue)) { // unset value when null or default
            if (data.get(name) != null) {
                data.remove(name);
            }
        }
        else { // set, lists and enums converted
            if (value instanceof List) {
                // Stored as a String array, so list elements must be Strings or toArray throws
                // ArrayStoreException.
                data.put(name, ((List<?>) value).toArray(new String[((List<?>) value).size()]));
            }
            else if (value instanceof Enum<?>) {
                // Enums are kept by ordinal and read back through values(), so reordering the
                // enum's constants changes what stored numbers mean.
                data.put(name, ((Enum<?>) value).ordinal());
            }
            else {
                data.put(name, value);
            }
        }
    }

    public List<String> getCompetitions() {
        String[] result = data.getStringArray(COMPETITIONS);
        // Arrays.asList returns a fixed-size list backed by the stored array.
        return result == null ? EMPTY_LIST : Arrays.asList(result);
    }

    public String getSite() {
        return data.getString(SITE, " - - ");
    }

    public int getLast() {
        return data.getInteger(LAST_N, 0);
    }

    public String getResult() {
        return data.getString(RESULT, " - - ");
    }

    /**
     * Month, weekday and opponent are never persisted: they return null, null and " - - " whatever
     * was passed to update.
     */
    public SplitsPanel.Month getMonth() {
        return null;
    }

    public String getWeekday() {
        return null;
    }

    public String getOpponent() {
        return " - - ";
    }

    public String getConfSize() {
        return data.getString(CONF_SIZE, " - - ");
    }

    public String getConference() {
        return data.getString(CONFERENCE, " - - ");
    }

    public String getDivision() {
        return data.getString(DIVISION, " - - ");
    }

    public StatsClient.PlayerInclude getPlayerInclude() {
        Integer result = data.getInteger(PLAYER_INCLUDE);
        // A stored 0 maps to the first PlayerInclude constant; an absent key gives CURRENT.
        return result == null ? StatsClient.PlayerInclude.CURRENT : StatsClient.PlayerInclude.values()[result.intValue()];
    }

    public boolean isCompetitionsInclude() {
        return data.getBoolean(COMPETITIONS_INCLUDE, true);
    }

    public boolean isCompetitionsIncludeOnly() {
        return data.getBoolean(COMPETITIONS_INCLUDE_ONLY, true);
    }

    public List<String> getOpponents() {
        String[] result = data.getStringArray(OPPONENT_LIST);
        return result == null ? EMPTY_LIST : Arrays.asList(result);
    }

    public boolean isOpponentsInclude() {
        return data.getBoolean(OPPONENTS_INCLUDE, true);
    }

    public Integer getPointSpreadMin() {
        return data.getInteger(POINT_SPREAD_MIN);
    }

    public Integer getPointSpreadMax() {
        return data.getInteger(POINT_SPREAD_MAX);
    }

    public Date getDateMin() {
        return data.getDate(DATE_MIN);
    }

    public Date getDateMax() {
        return data.getDate(DATE_MAX);
    }

    /**
     * Removes each Item by its name; entries that are not Items stay in the tree.
     */
    void clearAll() {
        for (Object item : data) {
            if (item instanceof Item) {
                data.remove(((Item) item).getName());
            }
        }
    }
}
