package com.wellarel.fastscout.elements;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.Item;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.editor.RichTextEditor;
import com.wellarel.commons.ui.editor.RichTextList;
import com.wellarel.commons.ui.editor.RichTextTable;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.print.template.FastScoutTemplate;
import com.wellarel.fastscout.stats.Query;
import com.wellarel.fastscout.stats.StatsClient;
import com.wellarel.fastscout.topics.TopicChildLeaf;
import com.wellarel.fastscout.topics.TopicNode;
import com.wellarel.fastscout.ui.editor.RestoreDefaultsAction;
import com.wellarel.fastscout.ui.editor.UpdateStatsAction;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * An Element contains the logic for a topic.  For each of the core topics, the concrete subclass provides the configuration user-interface,
 * the editor user-interface, the logic to persist the data to disk, etc.
 *
 */
public abstract class Element {
	//	-------------------------------------------------------
	//	Static Fields
	//	-------------------------------------------------------

	/**
	 * Configuration Keys
	 */
	public static final String TOPIC_NAME = "configuration.name";
	/**
	 * These IDs index basicActions: 0 is Update Stats and 1 is Restore Defaults.
	 */
	public static final int UPDATE_STATS_ACTION_ID = 0;
	public static final int DEFAULTS_ACTION_ID = 1;

	protected static Action[] basicActions = {
			new AbstractAction("Update Stats") { 
				public void actionPerformed(ActionEvent e) {
					(new UpdateStatsAction()).actionPerformed(e);
				} },
			new AbstractAction("Restore Defaults") { 
				public void actionPerformed(ActionEvent e) {
					(new RestoreDefaultsAction()).actionPerformed(e);
				}
			} };

	//	-------------------------------------------------------
	//	Fields
	//	-------------------------------------------------------

	/**
	 * The Element's topic. This object is the root of the Element's data.
	 */
	private DataTree _topic;

	/**
	 * The Element's configuration information (part of topic, cached here for efficiency)
	 */
	private DataTree _config;

	/**
	 * The Element's defaults (part of topic, cached here for efficiency)
	 */
	private DataTree _defaults;


	private Document document;
	private DataTree currentData;
	private boolean dirty;

	//	-------------------------------------------------------
	//	Construction
	//	-------------------------------------------------------

	/**
	 * @param topic The Element's topic.  This object is the root of the Element's data.
	 */
	protected Element(DataTree topic) {
		// With a null topic, the configuration and defaults trees both stay null.
		_topic = topic;

		if (topic != null) {
			_config = _topic.putDataTree("configuration");
			_defaults = _topic.putDataTree("defaults");
		}
	}

	/**
	 * @return The Element's configuration information (part of topic, cached here for efficiency)
	 */
	public DataTree getConfiguration() { return _config; }

	/**
	 * @return The Element's defaults (part of topic, cached here for efficiency)
	 */
	public DataTree getDefaults() { return _defaults; }

	/**
	 * @return The Element's topic.  All Element data is (at most) children of this DataTree object.
	 */
	public DataTree getTopic() { return _topic; }

	/**
	 * Get the human readable label for this Element
	 * @return the human readable label for this Element
	 */
	public String getLabel() { return _config.getString("name", getClass().getSimpleName()); }

	/**
	 * Indicates that the user has made changes to the data in the <code>JEditorPane</code>.
	 * @return true if the user has made changes to the data in the children editors
	 */
	public boolean isDirty() { return dirty; }

	/**
	 * (internal use) Indicates that the user has made changes to the data in the <code>JEditorPane</code>
	 * @param dirty whether the user has made changes to the data in the children editors
	 */
	public void setDirty(boolean dirty) {

		// Only setting the flag to true notifies listeners; clearing it is silent.
		this.dirty = dirty;

		if (dirty) {
			fireChaneEvent();
		}
	}



	public Document getDocument() { return document; }
	protected void setDocument(Document document, DataTree editorDefaults) { this.document = document; this.currentData = editorDefaults; }

	public DataTree getCurrentData() { return currentData; }


	//	-------------------------------------------------------
	//	Creation/Initialization
	//	-------------------------------------------------------

	public static Element newInstance(String topicId) throws Exception {
		// The topic's "class" entry must name an Element subclass with a public constructor taking
		// a DataTree. Configuration is applied right after construction.
		DataTree topic = Data.data.getDataTree("topics").getDataTree(topicId);

		Element o = (Element)(Class.forName(topic.getString("class"))).getConstructor(DataTree.class).newInstance(topic);
		o.initConfiguration(o._config);

		return o;
	}


	public DataTree createNewTopic(String name, String category) {
		// A random UUID gives each new topic its own key under "topics".
		String topicID = UUID.randomUUID().toString();

		DataTree topic = Data.data.putDataTree("topics").putDataTree(topicID);
		topic.put("class", getClass().getName());
		topic.put(Element.TOPIC_NAME, name);
		topic.put("category", category);
		topic.put("visible", "yes");

		return topic;
	}

	/**
	 * Copies the whole topic under a new UUID and name. With omitDefaults, an empty tree named
	 * "defaults" is stored in the copy's defaults place.
	 */
	public static DataTree cloneTopic(DataTree topic, String name, boolean omitDefaults) {
		String topicID = UUID.randomUUID().toString();

		DataTree newTopic = Data.data.putDataTree("topics").putDataTree(topicID);
		newTopic.copyFrom(topic);
		newTopic.put(Element.TOPIC_NAME, name);

		if (omitDefaults) {
			DataTree defaults = new DataTree();
			defaults.setName("defaults");

			newTopic.putDataTree(defaults);
		}

		return newTopic;
	}

	public void initializeInstance(DataTree topic, Document document, ProgressWindow.Status status) {
		// The topic is first seeded from the defaults. Then template expansion, data filling and
		// row pruning run in that order inside one performUITask.
		topic.copyFrom(getDefaults());

		ProgressWindow.performUITask(new Runnable() {
			public void run() {
				preprocessDefaults(topic);
				updateDataItems(topic, document);
				postprocessDefaults(topic);
			}
		});
	}

	public void restoreDefaults(DataTree topic, Document document, ProgressWindow.Status status) {
		// Emptied first, since seeding only lays the defaults over what is there.
		for (Object o : topic) topic.remove(o instanceof Item ? ((Item) o).getName() : ((DataTree) o).getName());
		initializeInstance(topic, document, status);
	}


	public void documentChanged(DataTree topic, Document document, ProgressWindow.Status status) {
		updateStats(topic, document, status);
	}

	public void updateStats(DataTree topic, Document document, ProgressWindow.Status status) {
		updateDataItems(topic, document);
	}

	protected abstract void preprocessDefaults(DataTree defaults);

	protected void postprocessDefaults(DataTree defaults) {}

	//	-------------------------------------------------------
	//	Action support
	//	-------------------------------------------------------

	public Action[] getActions() { return basicActions; }

	/**
	 * actionId is used directly as an array index, so only 0 and 1 are valid here.
	 */
	public Action getAction(int actionId) {
		return basicActions[actionId];
	}

	//	-------------------------------------------------------
	//	User Interface
	//	-------------------------------------------------------

	/**
	 * @return A {@link JPanel} that presents the Element's configuration UI.
	 */
	public abstract JPanel getConfigurationPanel();

	/**
	 * @return A {@link JPanel} that presents the Element's defaults UI.
	 */
	public JPanel getDefaultsPanel() { return getEditorPanel(); }

	/**
	 * @return A {@link JPanel} that presents the Element's editable UI.
	 */
	public abstract JPanel getEditorPanel();

	/**
	 * @return The Element's table, if it has one; otherwise, null
	 */
	public RichTextTable getRichTextTable() { return null; }

	/**
	 * @return The Element's list, if it has one; otherwise, null
	 */
	public RichTextList getRichTextList() { return null; }

	/**
	 * @return The Element's editor, if it has one; otherwise, null
	 */
	public RichTextEditor getRichTextEditor() { return null; }

	//	-------------------------------------------------------
	//	Serialization
	//	-------------------------------------------------------

	/**
	 * Called on startup to (re)initialize the Element's user-interface
	 * based on the Element's configuration found in the topic DataTree.
	 * @param topic The Element's topic.
	 */
	public abstract void initConfiguration(DataTree topic);

	/**
	 * Called to store the Element's user-interface's configuration to the
	 * topic DataTree.
	 * @param topic The Element's topic.
	 */
	public abstract void storeConfiguration(DataTree topic);

	/**
	 * Called on startup to (re)initialize the Element's user-interface
	 * based on the Element's default values found in the topic DataTree.
	 * @param defaults The Element's defaults DataTree.
	 */
	public void initDefaults(DataTree defaults) {
		// A null document marks editing of defaults rather than a document's data.
		initEditor(null, defaults);
	}

	/**
	 * Called to store the Element's user-interface's defaults to the
	 * topic DataTree.
	 * @param defaults The Element's defaults DataTree.
	 */
	public void storeDefaults(DataTree defaults) {
		storeEditor(defaults);
	}

	/**
	 * (Re)initializes the Element's editor user-interface from the given data.
	 * @param document The document being edited, or null when editing defaults.
	 * @param editorDefaults The data to show in the editor.
	 */
	public void initEditor(Document document, DataTree editorDefaults) {
		setDocument(document, editorDefaults);
	}

	/**
	 * Called to store the data in the Element's editor user-interface
	 * to the given DataTree.
	 * @param defaults The DataTree to store the data to.
	 */
	public abstract void storeEditor(DataTree defaults);


	/**
	 * Empty means null, with no entries, or equal to the defaults.
	 */
	public boolean isEmpty(DataTree topic, DataTree defaults) {
		return	topic == null ||
		topic.isEmpty() ||
		(defaults != null && topic.equals(defaults));
	}


	//	-------------------------------------------------------
	//	Runtime Functions
	//	-------------------------------------------------------


	public void notifySelected() {}

	/**
	 * Called prior to rendering the data for this element to the document
	 *
	 * @param data a copy of the data that is about to be rendered
	 * @return the data tree that should be rendered for this element
	 */
	public DataTree preRenderData(DataTree data) {
		return data;
	}

	public abstract PrimitiveSet getPrimitiveSet(FastScoutTemplate template, String topicName);
	public abstract Class<? extends Primitive> getPrimitiveClass();
	public abstract String getPrintTopicType();
	public abstract List<JEditorPane> getEditorPanes();


	public int getChildCount() { return 0; }
	public String getChildLabel(int n) { return null; }
	public JPanel getChildEditor(int n) { return null; }
	public ImageIcon getChildIcon(int n, int state) { return null; }
	public boolean isChildEmpty(int n) { return false; }
	public void notifyChildrenReordered(TopicNode parent) { return; }
	public void importChildNode(TopicChildLeaf child, TopicNode parent) { return; }
	public boolean hasTable() { return false; }
	public boolean hasList() { return false; }
	public boolean hasText() { return false; }


	protected void updateDataItems(DataTree data, Document document) {
		// Without a document, the data is left unchanged.
		if (document == null) {
			return;
		}

		StatsClient sc = document.getStatsClient();

		// Only direct items are updated: strings (type 1) and string arrays (type 13). Nested
		// trees and other types are not visited.
		for (Object o : data) {
			if (o instanceof Item) {
				Item item = (Item) o;

				switch (item.getType()) {
				case 1: // string
					String val = (String) item.getData();
					val = Query.updateDataInHtml(val, "", sc);
					data.put(item.getName(), val);
					break;

				case 13: // string array
					String[] data1 = (String[]) item.getData();
					String[] data2 = new String[data1.length];

					for (int i = 0; i < data1.length; i++) {
						data2[i] = Query.updateDataInHtml(data1[i], "", sc);
					}

					data.put(item.getName(), data2);
					break;
				}
			}
		}
	}

	/**
	 * Unlike updateDataItems, this recurses into nested trees so every query in the element is
	 * collected.
	 */
	private void cacheDataItemsWorker(DataTree data, Document document) {
		StatsClient sc = document.getStatsClient();

		for (Object o : data) {
			if (o instanceof Item) {
				Item item = (Item) o;

				switch (item.getType()) {
				case 1: // string
					String val = (String) item.getData();
					Query.cacheDataForHTML(val, sc);
					break;

				case 13: // string array
					for (String value : ((String[]) item.getData())) {
						Query.cacheDataForHTML(value, sc);
					}

					break;
				}
			}

			if (o instanceof DataTree) {
				cacheDataItemsWorker((DataTree) o, document);
			}
		}
	}

	/**
	 * The cache is set up, filled from every string in the element, then loaded in one go. On any
	 * failure the error is reported and the cache cleared so no half-filled cache remains.
	 */
	protected void cacheDataItems(DataTree element, Document document) {
		try {
			Query.initQueryCache(element);
			cacheDataItemsWorker(element, document);
			Query.loadCachedData(document.getStatsClient());
		} catch (Exception e) {
			(new UnhandledExceptionHandler()).uncaughtException(e);
			Query.clearQueryCache();
		}
	}


	/**
	 * Walks up to the ancestor whose parent is named "documents"; that node identifies the
	 * document.
	 */
	public static Document getDocument(DataTree topic) {
		DataTree root = topic.getParent();

		while (root != null && !root.getParent().getName().equals("documents")) {
			root = root.getParent();
		}

		return Commons.getInstance(DocumentManager.class).getDocument(root);
	}

	private EventListenerList listeners  = new EventListenerList();

	public void addChangeListener(ChangeListener l) {
		listeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(ChangeListener.class, l);
	}

	protected void fireChaneEvent() {
		Object[] ll = listeners.getListenerList();

		// EventListenerList stores class and listener pairs side by side, hence the step of 2.
		for (int i = 0; i < ll.length; i += 2) {
			if (ll[i].equals(ChangeListener.class)) {
				((ChangeListener) ll[i + 1]).stateChanged(new ChangeEvent(this));
			}
		}
	}
}
