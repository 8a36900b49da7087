/*
 * Hands out StoredStatParams objects identified by GUIDs and wraps named child trees of the
 * "query" subtree as Query objects. Two in-memory maps, one from GUID to params and one from
 * params to GUID, let an equal StatsClient or a known GUID resolve to the same instance instead of
 * a new one. An optional "extern" tree holds one child tree per GUID. When no extern tree is
 * given, the extern methods return null.
 */
package com.wellarel.fastscout.datamanagers;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.StatsBlock;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.stats.StoredStatParams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QueryManager extends DataManager<Query> {

  /**
   * Holds GUID to params for instances created in this manager; it exists only in this object.
   */
  private Map<String, StoredStatParams> cache = new HashMap<String, StoredStatParams>();
  /**
   * Reverse index used by storeParameters, keyed by the params object itself as a StatsClient, so
   * lookups depend on StatsClient equality and hashing.
   */
  private Map<StatsClient, String> hashCache = new HashMap<StatsClient, String>();
  protected DataTree externDataTree;

  public QueryManager(DataTree data, DataTree extern) {
    super(data);
    assert SubTreeType.QUERY.toString().equals(data.getName());
    if (extern != null) {
      this.externDataTree = extern;
      assert SubTreeType.EXTERN.toString().equals(externDataTree.getName());
    }
  }

  /**
   * Both maps are always updated together, so any GUID in cache has its params in hashCache.
   */
  private void cacheInstance(StoredStatParams inst) {
    cache.put(inst.getGuid(), inst);
    hashCache.put(inst, inst.getGuid());
  }

  public StoredStatParams storeParameters(StatsClient client) {
    // A client equal to an already cached params object reuses that object and its GUID instead of
    // getting a new one.
    String existingId = hashCache.get(client);
    if (existingId != null) {
      return cache.get(existingId);
    }

    // New params get a random UUID. They are registered in the maps only after the client's
    // settings and the competition description have been copied in.
    StoredStatParams result = new StoredStatParams(UUID.randomUUID().toString(), this);
    result.update(client);
    result.setDescription(StatsBlock.composeCompetitionDescription(client));
    cacheInstance(result);
    return result;
  }

  /**
   * Never returns null: an unknown GUID produces an empty params object bound to that GUID, and it
   * is cached so later calls return the same instance.
   */
  public StoredStatParams getParameters(String guid) {
    StoredStatParams result = cache.get(guid);
    if (result != null) {
      return result;
    }

    result = new StoredStatParams(guid, this);
    cacheInstance(result);
    return result;
  }

  public Query getQuery(String name) {
    DataTree dataTree = data.getDataTree(name);
    return dataTree != null ? wrapDataTree(dataTree) : null; 
  }

  public Query addQuery(String name) {
    return wrapDataTree(data.putDataTree(name));
  }

  /**
   * Unlike addQuery, the child tree is returned raw rather than wrapped as a Query.
   */
  public DataTree addOverrides(String name) {
    return data.putDataTree(name);    
  }

  public void copyFrom(QueryManager source) {
    // Copies only the query tree; the extern tree and both caches are left unchanged.
    data.copyFrom(source.getRootTree());
  }

  public DataTree addExternGuid(String guid) {
    return externDataTree != null ? externDataTree.putDataTree(guid) : null; 
  }

  public DataTree getExternGuid(String guid) {
    return externDataTree != null ? externDataTree.getDataTree(guid) : null; 
  }

  @Override
  protected Query wrapDataTree(DataTree dataTree, String... args) {
    // Any extra arguments are ignored.
    return new Query(dataTree);
  }

  public DataTree getExternDataTree() {
    return externDataTree;
  }

  public DataTree getQueryDataTree() {
    return data;
  }
}
