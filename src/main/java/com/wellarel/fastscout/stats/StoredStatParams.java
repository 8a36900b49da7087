/*
 * Saves a StatsClient's query settings under a GUID in a DataTree and reads them back as a
 * StatsClient. Each instance owns a subtree named "$" plus the guid, holding a name, a
 * description, a params subtree and a splits subtree managed by StoredSplits. store and load share
 * two static maps, guid to instance and client to guid, so a client already stored returns its
 * existing instance, as does a guid already loaded. Only non-default settings are written, and the
 * getters return the same defaults when a key is absent.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.datamanagers.QueryManager;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StoredStatParams extends AbstractStatsClient {

    private DataTree data;

    private String guid;

    private StoredSplits splits;

    private static final String PARAMS = "params";

    private static final String SPLITS = "splits";

    private static final String NAME = "name";

    private static final String STAT_TYPE = "statType";

    private static final String PHASE = "phase";

    private static final String LEAGUE = "league";

    private static final String TEAM = "team";

    private static final String SEASON = "season";

    private static final String PLAYER = "player";

    private static final String SCOUT = "scout";

    private static final String SCOPE = "scope";

    private static final String PLAYER_GROUP = "playerGroup";

    private static final String SORT_COLUMN = "sortColumn";

    private static final String SORT_ORDER = "sortOrder";

    /**
     * Shared by every instance; nothing in this class ever removes entries.
     */
    private static Map<String, StoredStatParams> cache = new HashMap<String, StoredStatParams>();

    /**
     * Looks clients up by their own equals and hashCode, so a client equal to an earlier one gets
     * the earlier instance.
     */
    private static Map<StatsClient, String> hashCache = new HashMap<StatsClient, String>();

    private StoredStatParams(String guid) {
        // store and load place their subtrees under the "query" tree of Data.data.
        this(guid, Data.data.putDataTree("query"));
    }

    public StoredStatParams(String guid, QueryManager queryManager) {
        this(guid, queryManager.getRootTree());
    }

    private StoredStatParams(String guid, DataTree queries) {
        this.guid = guid;
        data = queries.putDataTree("$" + guid);
        splits = new StoredSplits(data.putDataTree(SPLITS));
    }

    private static void cacheInstance(StoredStatParams s) {
        cache.put(s.getGuid(), s);
        hashCache.put(s, s.getGuid());
    }

    /**
     * A client seen before gets its cached instance back without being re-read. Otherwise a fresh
     * random GUID instance copies the client, records a competition description and is entered in
     * both maps.
     */
    public static StoredStatParams store(StatsClient s) {
        String guid = hashCache.get(s);
        if (guid != null) {
            return cache.get(guid);
        }
        else {
            StoredStatParams p = new StoredStatParams(UUID.randomUUID().toString());
            p.updateInternal(s);
            p.data.put("description", StatsBlock.composeCompetitionDescription(s));
            cacheInstance(p);
            return p;
        }
    }

    /**
     * For an unknown guid, the new instance reads whatever the query tree already holds under that
     * guid; no settings are copied into it.
     */
    public static StoredStatParams load(String guid) {
        StoredStatParams s = cache.get(guid);
        if (s != null) {
            return s;
        }
        else {
            s = new StoredStatParams(guid);
            cacheInstance(s);
            return s;
        }
    }

    public void update(StatsClient s) {
        // This assert checks that a name is already set; with assertions disabled the update runs
        // anyway.
        assert getName() != null;
        updateInternal(s);
    }

    private void updateInternal(StatsClient s) {
        // Persistent
        setParam(STAT_TYPE, s.getStatType().ordinal(), StatsClient.StatType.TOTAL.ordinal());
        setParam(LEAGUE, s.getLeague(), "CURRENT LEAGUE");
        setParam(TEAM, s.getTeam(), "CURRENT TEAM");
        setParam(SCOUT, s.getScout(), "Scout");
        setParam(SEASON, s.getSeason(), "CURRENT SEASON");
        setParam(PLAYER, s.getPlayer(), null);
        setParam(PHASE, s.getPhase(), "All");
        setParam(SCOPE, s.getScope().ordinal(), StatsClient.Scope.LEAGUE.ordinal());
        setParam(SORT_COLUMN, s.getSortColumn(), null);
        // Stored only when the sort is descending; ascending removes the key.
        setParam(SORT_ORDER, s.isSortDescending(), Boolean.FALSE);

        // Splits
        if (s.getSplits() != null) {
            assert splits != null;
            splits.update(s.getSplits());
        }
        else if (splits != null) {
            splits.clearAll();
        }
    }

    private void setParam(String name, Object value, Object defaultValue) {
        // Same removal rule as StoredSplits.setParam but without list or enum conversion, which is
        // why updateInternal converts enums to ordinals first.
        if (value == null || value.equals(defaultValue)) {
            if (getParams().get(name) != null) {
                getParams().remove(name);
            }
        }
        else {
            getParams().put(name, value);
        }
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return data.getString(NAME);
    }

    public String getDescription() {
        return data.getString("description");
    }

    public void setDescription(String description) {
        data.put("description", description);
    }

    public boolean canDeffer() {
        return false;
    }

    public String getMode() {
        // Unsupported here: fails the assert when assertions are on, otherwise returns null.
        assert false : "StoredStatParams.getMode not supported";
        return null;
    }

    private DataTree getParams() {
        // Fetched through putDataTree on every call rather than held in a field.
        return data.putDataTree(PARAMS);
    }

    public StatsClient.StatType getStatType() {
        Integer result = getParams().getInteger(STAT_TYPE);
        // The ordinal maps back through values(); e.g. a stored 0 gives the first StatType
        // constant.
        return result != null ? StatsClient.StatType.values()[result] : StatsClient.StatType.TOTAL;
    }

    public StatsClient.Scope getScope() {
        Integer result = getParams().getInteger(SCOPE);
        return result != null ? StatsClient.Scope.values()[result] : StatsClient.Scope.LEAGUE;
    }

    public String getView() {
        assert false : "StoredStatParams.getView not supported";
        return null;
    }

    public String getSortColumn() {
        return getParams().getString(SORT_COLUMN);
    }

    public boolean isSortDescending() {
        return getParams().getBoolean(SORT_ORDER, false);
    }

    public String getLeague() {
        return getParams().getString(LEAGUE, "CURRENT LEAGUE");
    }

    public String getLeagueResolved() {
        // Unlike getLeague, the fallback is Data's league rather than the "CURRENT LEAGUE"
        // literal.
        return getParams().getString(LEAGUE, Data.getLeague());
    }

    public String getTeam() {
        return getParams().getString(TEAM, "CURRENT TEAM");
    }

    public List<Integer> getPlayerGroup() {
        return null;
    }

    public String getSeason() {
        return getParams().getString(SEASON, "CURRENT SEASON");
    }

    public String getPhase() {
        return getParams().getString(PHASE, "All");
    }

    public boolean isTemplate() {
        return false;
    }

    public boolean forcePlainHeaderText() {
        return false;
    }

    public StatsClient.Splits getSplits() {
        return splits;
    }

    public String getPlayer() {
        return getParams().getString(PLAYER, null);
    }

    public String getScout() {
        return getParams().getString(SCOUT, "Scout");
    }

    public void statClicked(StatsBlock block, MouseEvent e) {
    }
}
