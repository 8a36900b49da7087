/*
 * Manages topics stored as child trees of the "topics" subtree, keyed by UUID, plus a string entry
 * under "tree" naming the topics tree. wrapDataTree chooses the Topic constructor according to
 * whether an element class was passed. deleteDeletedCategory walks every topic, collects the UUIDs
 * that match its rules, and only after the loop removes them permanently.
 */
package com.wellarel.fastscout.datamanagers;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.topics.Topic;

import java.util.ArrayList;

public class TopicsManager extends DataManager<Topic> {

  private static final String TOPICS_TREE = "tree";
  
  public TopicsManager(DataTree data) {
    super(data);
    assert SubTreeType.TOPICS.toString().equals(data.getName());
  }

  public Topic getTopic(String name) {
    DataTree dataTree = data.getDataTree(name);
    return dataTree != null ? wrapDataTree(dataTree) : null; 
  }
  
  public Topic addTopic(String topicUuid) {
    return wrapDataTree(data.putDataTree(topicUuid));    
  }
  
  public Topic addTopic(String topicUuid, String elementClass) {
    return wrapDataTree(data.putDataTree(topicUuid), elementClass);    
  }
  
  public void deleteTopic(String name) {
    data.remove(name);    
  }
  
  public void copyFrom(TopicsManager source) {
    data.copyFrom(source.getRootTree());
  }
  
  public void removePermanently(String name) {
    data.removePermanently(name);
  }

  @Override
  protected Topic wrapDataTree(DataTree dataTree, String...args) {
    // With no arguments a plain Topic is built; otherwise args[0] is used as the element class and
    // any further arguments are ignored.
    return args.length == 0 ? new Topic(dataTree) : new Topic(dataTree, args[0]);
  }
  
  public TopicsManager setTopicsTree(String name) {
    data.put(TOPICS_TREE, name);
    return this;
  }
  
  public String getTopicsTree() {
    return data.getString(TOPICS_TREE);
  }

  public Topic newTopic(String name) {
    // Builds a topic from a name and this manager rather than from an existing child tree.
    return new Topic(name, this);
  }

  public void deleteDeletedCategory() {
    // UUIDs are collected first so that removal happens only after iteration over this manager has
    // finished.
    ArrayList<String> toDelete = new ArrayList<String>();
    for (Topic topic : this) {
      // The category must be non-null, since it is tested with startsWith and contains.
      String cname = topic.getCategory();
      if (cname.startsWith("X) Delete")) {
        toDelete.add(topic.getUuid());
      }
      if (cname.contains(" sql=\"")) {
        toDelete.add(topic.getUuid());
      }

      // Only a hidden topic named "Personnel" in the "Personnel" category matches this rule.
      if ("Personnel".equals(cname) && !topic.isVisible() && "Personnel".equals(topic.getName())) {
        toDelete.add(topic.getUuid());
      }
    }
    for (String s : toDelete) {
      removePermanently(s);
    }
  }

  public DataTree getData() {
    return data;
  }
}
