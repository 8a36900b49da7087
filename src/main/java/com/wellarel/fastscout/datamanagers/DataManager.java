/*
 * Wraps each child subtree of one data tree as a T through the subclass's wrapDataTree. getList
 * walks the tree's direct children, skips plain values and, under FilterBy.HIDE, hidden entries,
 * and iterator builds such a list anew on every call.
 */
package com.wellarel.fastscout.datamanagers;

import com.wellarel.commons.datatree.DataTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the managers of one subtree of the data (reports, topics, queries, ...): each entry is
 * a subtree that the manager wraps in its own type T. Iterating visits every entry, hidden ones
 * included, in the tree's order.
 */
public abstract class DataManager<T> implements Iterable<T> {

  /**
   * What getList leaves out: HIDE skips the entries flagged "hide".
   */
  public enum FilterBy {
    HIDE
  }

  /**
   * The subtree whose direct children are this manager's entries; subclasses read it directly.
   */
  protected DataTree data;

  public DataManager(DataTree data) {
    this.data = data;
  }

  /**
   * Wraps one entry; args carry what the subclass needs beyond the tree.
   */
  protected abstract T wrapDataTree(DataTree dataTree, String... args);

  public DataTree getRootTree() {
    return data;
  }

  /**
   * A new list of the wrapped entries; a null filter keeps all.
   */
  public List<T> getList(FilterBy filter) {
    List<T> list = new ArrayList<T>();
    // Iterating a DataTree also yields plain items, which the instanceof test skips, so only child
    // trees become entries.
    for (Object object : data) {
      // An entry with no hide value counts as not hidden, so HIDE keeps it.
      if (object instanceof DataTree && !(filter == FilterBy.HIDE && ((DataTree) object).getBoolean("hide", false))) {
        list.add(wrapDataTree((DataTree) object));
      }
    }
    return list;
  }

  public Iterator<T> iterator() {
    // A new list on each call makes the iterator a snapshot: changes to the tree during iteration
    // don't reach it, and removing through it leaves the tree as it was.
    return getList(null).iterator();
  }
}
