/*
 * Wraps one DataTree stored under the topics tree of the global data, with the uuid taken from or
 * given as its name. Category, element class and a yes/no visibility flag are kept at the top
 * level, while the display name lives in a configuration subtree next to a defaults subtree.
 * Constructors either look a topic up by id, add one with a type, or wrap a tree the caller
 * already has. Static helpers walk all stored topics, optionally skipping invisible ones, through
 * a visitor or a lazy iterator.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.datamanagers.TopicsManager;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class Topic {
	private String		uuid;
	private DataTree	data;

	public Topic(String topicID) {
		this(topicID, getTopicsRoot());
	}

	public Topic(String topicID, TopicsManager topicsManager) {
		this(topicID, topicsManager.getData());
	}

	private Topic(String topicID, DataTree topicsRoot) {
		this.uuid = topicID;
		// getDataTree returns null for an unknown id; the fresh tree made below is named by the id
		// but not attached to topicsRoot here.
		data = topicsRoot.getDataTree(topicID);
		if (data == null) {
			data = new DataTree();
			data.setName(topicID);
		}
	}

	public Topic(String uuid, String type) {
		this.uuid = uuid;
		data = getTopicsRoot().putDataTree(uuid);
		setElementClass(type);
	}

	public Topic(DataTree topicNode) {
		data = topicNode;
		// The uuid is the tree's name, so the two stay in step only until setUuid is called.
		this.uuid = data.getName();
	}

	public Topic(DataTree topicNode, String type) {
		this(topicNode);
		setElementClass(type);
	}

	private static DataTree getTopicsRoot() {
		return Data.data.putDataTree("topics");
	}

	public String getCategory() {
		// Falls back to an empty string, whereas getElementClass has no default and may return
		// null.
		return data.getString("category", "");
	}

	public void setCategory(String category) {
		data.put("category", category);
	}

	public DataTree getConfiguration() {
		return data.putDataTree("configuration");
	}

	public DataTree getDefaults() {
		return data.putDataTree("defaults");
	}

	public String getElementClass() {
		return data.getString("class");
	}

	private void setElementClass(String elementClass) {
		data.put("class", elementClass);
	}

	public String getName() {
		// The name is read from the configuration subtree, not from the topic tree itself.
		return getConfiguration().getString("name", "");
	}

	public void setName(String name) {
		getConfiguration().put("name", name);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isVisible() {
		// Only the exact string "yes" counts; a missing flag defaults to "no", so topics are
		// invisible unless set.
		return data.getString("visible", "no").equals("yes");
	}

	public void setVisible(boolean visible) {
		data.put("visible", visible ? "yes" : "no");
	}

	public DataTree getData() {
		return data;
	}

	/**
	 * Visits each DataTree child of topics in stored order, wrapping each in a new Topic; children
	 * of other types are skipped.
	 */
	public static void visitTopics(Visitor visitor, boolean includeInvisible) {
		DataTree topics = Data.data.putDataTree("topics");
		Iterator<Object> i = topics.iterator();
		while (i.hasNext()) {
			Object object = i.next();
			if (object instanceof DataTree) {
				Topic topic = new Topic((DataTree)object);
				if (includeInvisible || topic.isVisible())
					visitor.visit(topic);
			}
		}
	}

	/**
	 * hasNext advances past non-tree and, unless includeInvisible, invisible entries and caches
	 * the next match, so repeated hasNext calls do not skip topics. For children [A visible, a
	 * string, B hidden, C visible] with includeInvisible false, it yields A then C.
	 */
	public static Iterator<Topic> allTopicsIterator(final boolean includeInvisible) {
		return new Iterator<Topic>() {
			Iterator<Object>	iData	= getTopicsRoot().iterator();
			Topic				next	= null;

			@Override
			public boolean hasNext() {
				while (next == null) {
					if (!iData.hasNext())
						return false;
					Object o = iData.next();
					if (!(o instanceof DataTree))
						continue;

					next = new Topic((DataTree)o);
					if (!includeInvisible && !next.isVisible())
						next = null;
				}
				return true;
			}

			@Override
			public Topic next() {
				if (hasNext()) {
					Topic topic = next;
					next = null;
					return topic;
				}
				// Reached only when no qualifying topic remains.
				throw new NoSuchElementException(); 
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove");
			}
		};
	}

	public static interface Visitor {
		void visit(Topic topic);
	}
}
