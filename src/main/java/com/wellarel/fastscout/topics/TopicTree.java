/*
 * Shows a document's topics grouped by category in a custom tree, with a combo box that can narrow
 * the view to the topics of one report. The category order, topic order and open or closed state
 * are saved as text lines in Data.data under "topics.tree": buildAllTopicsTree reads them and
 * storeTree writes them, and every open or close toggle writes them again. rebuild clears the
 * unfiltered document root and fills it from the saved text and from Topic.visitTopics. It then
 * builds a filtered root if a report is chosen and restores the earlier selection by label or
 * uuid. Topic nodes queued with initializeTopic are initialized under a progress window when
 * setDocument switches to a different document.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.datatree.DataTreeViewer;
import com.wellarel.commons.ui.ProgressWindow;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.commons.ui.tree.Node;
import com.wellarel.commons.ui.tree.Tree;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;
import com.wellarel.fastscout.Preferences;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.print.Report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class TopicTree extends JTitledPanel {

	/**
	 * Line prefixes in the saved "topics.tree" text; a '-' right after the prefix marks a closed
	 * node, e.g. "CATEGORY -Misc" is a closed category named Misc.
	 */
	public static final String TOPIC_ = "TOPIC ";
	public static final String CATEGORY_ = "CATEGORY ";

	/**
	 * Used as the tree line height and, minus 7, as the text ascent (17).
	 */
	public static final int ICON_SIZE = 24;
	public static final int ICON_POPUP_SIZE = 80;

	// The Preview tree itself
	private Tree tree = new Tree() {
		// Every open or close change is persisted at once, so the saved text always matches the
		// visible open state.
		@Override
		public void toggleOpen(Node node) {
			super.toggleOpen(node);
			storeTree();
		}
	};

	private JScrollPane scroll = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

	/**
	 * documentNode is the unfiltered root, created lazily; activeRoot is the root currently shown,
	 * either documentNode or a root from buildFilteredTree whose topic nodes are looked up in
	 * documentNode.
	 */
	private DocumentNode documentNode;
	private DocumentNode activeRoot;

	// Filter for the tree (filters by Report)
	private JComboBox reportFilter = new JComboBox();
	/**
	 * True when the last rebuild applied a report filter.
	 */
	private boolean filtered = false;
	/**
	 * Sorted reports followed by one trailing "(All Topics - Categorized)" string; selecting that
	 * last index means no filter.
	 */
	private Vector<Comparable> reportList;

	// Queue of topic initializations to perform, and the flag that guards its processing
	private final Queue<Node> initQueue = new LinkedList<Node>();
	/**
	 * Read and written only while holding the initQueue lock; it stops a second processing run
	 * from starting while one is active.
	 */
	private boolean processingInitializations = false;

	/*****************************************************************************
	 * Preview Tree.
	 ****************************************************************************/
	public TopicTree() {
		super("Topics", new BorderLayout(5, 5), false);
		setInset(10);
		tree.setBackground(Color.white);
		tree.setLineheight(ICON_SIZE);
		tree.setIndent(8);
		tree.setTextGap(4);
		tree.setTextAscent(ICON_SIZE - 7);
		tree.setDrawLines(true);
		tree.setRootVisible(false);

		add(scroll, BorderLayout.CENTER);
		add(new BorderPanel(5, 5, new Component[] { reportFilter, null, new JLabel("Report:") }), BorderLayout.NORTH);
		reportFilter.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Only report indices are saved to preferences; choosing the trailing "all
					// topics" entry leaves the saved value unchanged.
					if (reportFilter.getSelectedIndex() != reportFilter.getItemCount() - 1)
						Preferences.putInt("preview.report", reportFilter.getSelectedIndex());
					// Any new selection rebuilds the whole tree, which also applies or drops the
					// filter.
					rebuild();
					repaint();
				}
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+D opens a data viewer, Ctrl+Alt+T marks the selection archived and stamped
				// now, and Ctrl+Alt+N clears both flags.
				if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 && e.getID() == KeyEvent.KEY_PRESSED) {
					Node root = tree.getSelectedNode();
					if (e.getKeyCode() == KeyEvent.VK_D) {
						if (root instanceof TopicNode) {
							Topic t = ((TopicNode) root).getTopic();
							DataTree topicData = ((TopicNode) root).getData();
							new DataTreeViewer(ApplicationFrame.getInstance(), "Topic Data", t.getData(), topicData);
						} else if (root instanceof TopicChildLeaf) {
							Topic t = ((TopicChildLeaf) root).getParent().getTopic();
							// A child leaf has no data of its own; its data is the sub-tree of the
							// parent topic's data named by the leaf label.
							DataTree childData = ((TopicChildLeaf) root).getParent().getData().getDataTree(root.getLabel());
							new DataTreeViewer(ApplicationFrame.getInstance(), "Topic Data", t.getData(), childData);
						}
					}
					if ((e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
						if (e.getKeyCode() == KeyEvent.VK_T) {
							// showConfirmDialog returns 0 (YES_OPTION) only when the user presses
							// Yes.
							if (0 == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "<html>Are you sure you want to set archive=true, timestamp=now on the selected topic(s)?<br><br>If you don't know what this means, press No.", Commons.getAppName(), JOptionPane.YES_NO_OPTION)) {
								if (root instanceof TopicNode) {
									DataTree tree = ((TopicNode) root).getData();
									tree.markAllToArchive(true);
									tree.markAllToTimestamp(System.currentTimeMillis());
								} else if (root instanceof CategoryNode) {
									// For a category only its direct TopicNode children are
									// marked; other child node types are skipped.
									for (Node n : root) {
										if (n instanceof TopicNode) {
											DataTree tree = ((TopicNode) n).getData();
											tree.markAllToArchive(true);
											tree.markAllToTimestamp(System.currentTimeMillis());
										}
									}
								}
							}
						} else if (e.getKeyCode() == KeyEvent.VK_N) {
							if (0 == JOptionPane.showConfirmDialog(Commons.getAppFrame(), "<html>Are you sure you want to set archive=false, timestamp=0 on the selected topic(s)?<br><br>If you don't know what this means, press No.", Commons.getAppName(), JOptionPane.YES_NO_OPTION)) {
								if (root instanceof TopicNode) {
									DataTree tree = ((TopicNode) root).getData();
									tree.markAllToArchive(false);
									tree.markAllToTimestamp(0L);
								} else if (root instanceof CategoryNode) {
									for (Node n : root) {
										if (n instanceof TopicNode) {
											DataTree tree = ((TopicNode) n).getData();
											tree.markAllToArchive(false);
											tree.markAllToTimestamp(0L);
										}
									}
								}
							}
						}
					}
				}
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click on a tree node gives the tree the focus, so key events reach it
				if (e.getClickCount() == 2)
					tree.requestFocusInWindow();
			}
		});
	}

	/**
	 * Falls back to selecting the document root when nothing is selected, then calls
	 * notifySelected so listeners can refresh; any exception is ignored.
	 */
	public void updateToolbar() {
		try {
			if (tree.getSelectedNode() == null)
				tree.setSelectedNode(documentNode);
			tree.getSelectedNode().notifySelected();
		} catch (Exception e) {
		}
	}

	public Node getSelectedNode() {
		return tree.getSelectedNode();
	}

	public void setSelectedNode(Node node) {
		tree.setSelectedNode(node);
	}

	/*
	 * Get the document node for the entire document (without filters)
	 */
	public DocumentNode getDocumentNode() {
		// Creating the root also makes it the displayed root, so the first caller sees it in the
		// tree.
		if (this.documentNode == null) {
			this.documentNode = new DocumentNode();
			setActiveRoot(this.documentNode);
		}
		return this.documentNode;
	}

	/*
	 * Get the document node for the filtered tree (applies current filters)
	 */
	public DocumentNode getActiveRoot() {
		if (activeRoot == null)
			activeRoot = getDocumentNode();
		return activeRoot;
	}

	/*
	 * Set the document node for the filtered tree
	 */
	private void setActiveRoot(DocumentNode node) {
		activeRoot = node;
		tree.setRoot(node);
	}

	public void setDocument(Document doc) {
		// rebuild is false only when the same non-null document is already set; a first call, or a
		// call with another document, gives true.
		boolean rebuild = !(getDocumentNode().getDocument() != null && doc == getDocumentNode().getDocument());
		getDocumentNode().setDocument(doc);
		// Queued topic initializations run only when the document actually changed.
		if (rebuild)
			processInitializations();
		// Setting the same leaf again re-runs the tree's selection handling after a document
		// change; otherwise listeners are just notified.
		if (rebuild && tree.getSelectedNode() instanceof TopicChildLeaf)
			tree.setSelectedNode(tree.getSelectedNode());
		else if (tree.getSelectedNode() != null)
			tree.getSelectedNode().notifySelected();
	}

	/**
	 * Flushes the topic that owns the selection, whether a topic node or one of its child leaves
	 * is selected.
	 */
	public void flushDocument() {
		Node node = getSelectedNode();
		if (node != null) {
			if (node instanceof TopicNode)
				((TopicNode) node).flushTopic();
			else if (node instanceof TopicChildLeaf)
				((TopicChildLeaf) node).getParent().flushTopic();
			this.repaint();
		}
	}

	/***
	 * Add a category to the tree, adding it to the list(s) and rebuilding...
	 */
	public void addCategory(String category) {
		// bring the tree up to date with the selected document
		ApplicationFrame.getTopicTree().setDocument(ApplicationFrame.getDocumentLibrary().getSelectedDocument());
		// add text
		String value = Data.data.getString("topics.tree");
		// With no saved text yet, the new category line becomes the first line.
		if (value == null)
			value = "";
		// The category line persists until the next storeTree, which drops categories that hold no
		// visible topic.
		Data.data.put("topics.tree", value + CATEGORY_ + category + "\n");
		rebuild();
	}

	/***
	 * Save the tree structure back to the file data
	 */
	public void storeTree() {
		// nothing to store when no file is open
		if (!Data.isFileOpen())
			return;
		// Writes one CATEGORY line per category followed by its visible topics, e.g. "CATEGORY
		// -Misc\nTOPIC <uuid>\n" for a closed category holding one open topic.
		StringBuilder sb = new StringBuilder();
		for (Node node : getDocumentNode()) {
			if (node instanceof CategoryNode) {
				// The category header's start position is remembered so the header can be cut off
				// again if no visible topic follows it.
				int pos = sb.length();
				boolean empty = true;
				sb.append(CATEGORY_).append(node.isOpen() ? "" : "-").append(node.getLabel()).append("\n");
				for (Node topic : node) {
					if (topic instanceof TopicNode) {
						TopicNode tn = (TopicNode) topic;
						// Topics whose "visible" value is anything but "yes" are not saved; a
						// missing value counts as "yes".
						if (!"yes".equals(tn.getElement().getTopic().getString("visible", "yes")))
							continue;
						sb.append(TOPIC_).append(tn.isOpen() ? "" : "-").append(tn.getUuid()).append("\n");
						empty = false;
					}
				}
				if (empty)
					sb.setLength(pos);
			}
		}
		Data.data.put("topics.tree", sb.toString());
	}

	/**
	 * Searches only the unfiltered root, category by category, and returns null when no topic
	 * matches; uuid must not be null.
	 */
	public Element getElement(String uuid) {
		for (Node category : getDocumentNode()) {
			if (category instanceof CategoryNode) {
				for (Node topic : category) {
					if (topic instanceof TopicNode && uuid.equals(((TopicNode) topic).getUuid()))
						return ((TopicNode) topic).getElement();
				}
			}
		}
		return null;
	}

	/**
	 * Same search as getElement but returns the node itself; rebuild uses it to find topics in the
	 * newly built tree.
	 */
	public TopicNode getTopicNode(String uuid) {
		for (Node category : getDocumentNode()) {
			if (category instanceof CategoryNode) {
				for (Node topic : category) {
					if (topic instanceof TopicNode && uuid.equals(((TopicNode) topic).getUuid()))
						return (TopicNode) topic;
				}
			}
		}
		return null;
	}

	public void rebuild() {
		// Nodes are recreated below, so the old selection is kept only to find its replacement by
		// label or uuid.
		Node oldSelected = tree.getSelectedNode();

		// The unfiltered root is shown and emptied first; a filter, if any, is applied again after
		// the root is refilled.
		setActiveRoot(getDocumentNode());
		getDocumentNode().clear();

		// With no file open the tree and the report list are left empty.
		if (!Data.isFileOpen()) {
			tree.setSelectedNode(null);
			tree.repaint();
			reportFilter.setModel(new DefaultComboBoxModel());
			return;
		}

		ApplicationFrame.getEditorPanel().removeAll();

		// reportUuid is null when there is no list yet or the last ("all topics") entry is
		// selected; otherwise it is the selected report's uuid.
		String reportUuid = (reportList == null || reportFilter.getSelectedIndex() == reportList.size() - 1) ? null : reportFilter.getSelectedItem() == null ? null : ((Report) reportFilter.getSelectedItem()).getUuid();
		Vector v = new Vector<Report>(Report.getReports());
		Collections.sort(v);
		v.add("(All Topics - Categorized)");
		// The combo model is replaced only when the set of reports changed or the combo is empty,
		// so an unchanged list keeps its selection.
		if (reportList == null || !reportList.equals(v) || reportFilter.getItemCount() == 0) {
			// On the very first build the first report, if any, becomes the filter instead of "all
			// topics".
			if (reportList == null && v.get(0) instanceof Report)
				reportUuid = ((Report) v.get(0)).getUuid();
			reportList = v;
			reportFilter.setModel(new DefaultComboBoxModel(v));
		}
		// The unfiltered tree must exist before buildFilteredTree, which looks topic nodes up in
		// it.
		buildAllTopicsTree();
		if (reportUuid == null) {
			filtered = false;
			reportFilter.setSelectedIndex(reportList.size() - 1);
		} else {
			filtered = true;
			setActiveRoot(buildFilteredTree(reportUuid));
		}
		ApplicationFrame.getEditorPanel().clear();

		try {
			// May run queued topic initializations; failures here are ignored so the rebuild still
			// finishes.
			setDocument(ApplicationFrame.getDocumentLibrary().getSelectedDocument());
		} catch (Exception e) {
		}

		// Categories are matched by label, topics by uuid, and child leaves by parent uuid plus
		// leaf label; a match is looked up in the unfiltered root.
		if (oldSelected != null) {
			if (oldSelected instanceof CategoryNode) {
				CategoryNode old = (CategoryNode) oldSelected;
				tree.setSelectedNode(getDocumentNode().getCategoryNode(old.getLabel()));
			} else if (oldSelected instanceof TopicNode) {
				tree.setSelectedNode(getTopicNode(((TopicNode) oldSelected).getUuid()));
			} else if (oldSelected instanceof TopicChildLeaf) {
				TopicChildLeaf leaf = (TopicChildLeaf) oldSelected;
				TopicNode newNode = getTopicNode(leaf.getParent().getUuid());
				if (newNode != null) {
					for (Node lf : newNode) {
						if (lf.getLabel().equals(leaf.getLabel())) {
							tree.setSelectedNode(lf);
							break;
						}
					}
				}
			}
		}

		// Forces a new layout because the tree contents changed size.
		scroll.invalidate();
		revalidate();
		repaint();
	}

	/**
	 * Adds entries to that tree
	 */
	private void buildAllTopicsTree() {
		// Read the pre-set categories and those that have nodes within them
		CategoryNode currentCat = null;
		// First pass: saved order and open state from the text; categories are created even if
		// they later hold no topic.
		String tree = Data.data.getString("topics.tree");
		if (tree != null) {
			for (String line : tree.split("\n")) {
				// TOPIC lines that come before any CATEGORY line are ignored.
				if (line.startsWith(TOPIC_) && currentCat != null) {
					String uuid = line.substring(TOPIC_.length());
					boolean open = true;
					if (uuid.charAt(0) == '-') {
						open = false;
						uuid = uuid.substring(1);
					}
					try {
						// A topic that fails to load is reported and skipped, and the rest of the
						// text is still read.
						Topic topic = new Topic(uuid);
						// only visible topics get a node
						if (topic.isVisible())
							currentCat.add(new TopicNode(topic, open));
					} catch (Exception ex) {
						new UnhandledExceptionHandler().uncaughtException(ex);
					}
				} else if (line.startsWith(CATEGORY_)) {
					String category = line.substring(CATEGORY_.length());
					boolean open = true;
					if (category.length() > 0 && category.charAt(0) == '-') {
						open = false;
						category = category.substring(1);
					}
					// Repeated CATEGORY lines with the same label merge into one node.
					currentCat = getDocumentNode().getCategoryNode(category);
					if (currentCat == null) {
						currentCat = new CategoryNode(category, open);
						getDocumentNode().add(currentCat);
					}
				}
			}
		}

		// Now walk the tree, and refresh all of the topics. Add nodes and categories as needed.
		Topic.visitTopics(new Topic.Visitor() {
			@Override
			public void visit(Topic topic) {
				String category = topic.getCategory();
				CategoryNode parent = getDocumentNode().getCategoryNode(category);
				if (parent == null) {
					parent = new CategoryNode(category, true);
					getDocumentNode().add(parent);
				}
				// A topic saved under a different category is moved rather than duplicated, so
				// each uuid appears at most once.
				if (!parent.containsTopic(topic.getUuid())) {
					for (Node nd : getDocumentNode()) {
						if (nd instanceof CategoryNode) {
							for (Node nd2 : (CategoryNode) nd) {
								if (nd2 instanceof TopicNode && ((TopicNode) nd2).getUuid().equals(topic.getUuid())) {
									((CategoryNode) nd).remove(nd2);
									parent.add(nd2);
									return;
								}
							}
						}
					}
					try {
						parent.add(new TopicNode(topic, true));
					} catch (Exception ex) {
						new UnhandledExceptionHandler().uncaughtException(ex);
					}
				}
			}
		}, false);
	}

	/**
	 * Generate the filtered tree from the current (unfiltered) tree.
	 * Note that this builds a new root, but does not actually trigger the "setActiveRoot()" call!
	 * Hold onto the result of this call by returning it, then call setActiveRoot();
	 **/
	private DocumentNode buildFilteredTree(String uuid) {
		Report report = Report.getReport(uuid);
		// When the combo does not already show this report, selecting it fires the listener; if
		// that produced a non-empty tree, the root it set is returned instead.
		if (!reportFilter.getSelectedItem().equals(report)) {
			reportFilter.setSelectedItem(report);
			// selecting the report already triggered a rebuild
			if (getDocumentNode().size() > 0)
				return activeRoot;
		}
		DocumentNode root = new DocumentNode();
		// The filtered view has a single category with an empty label.
		CategoryNode categoryNode = new CategoryNode("", true, true);
		root.add(categoryNode);
		// Topics follow the report's order; those missing from the unfiltered tree are left out.
		for (Topic topic : report.getTopics()) {
			try {
				TopicNode topicNode = getTopicNode(topic.getUuid());
				if (topicNode != null)
					categoryNode.add(topicNode);
			} catch (Exception e) {
				new UnhandledExceptionHandler().uncaughtException(e);
			}
		}
		return root;
	}

	/**
	 * Returns an iterator of tree nodes that are TopicNode instances
	 */
	public Iterator<TopicNode> topicsIterator() {
		// Flattens the two-level tree into its topic nodes, skipping anything that is not a
		// category or topic; hasNext looks ahead and caches the next node.
		return new Iterator<TopicNode>() {
			Iterator<Node> iCategory = getDocumentNode().iterator();
			CategoryNode category = null;
			Iterator<Node> iTopic = null;
			TopicNode next = null;
			TopicNode last = null;

			@Override
			public boolean hasNext() {
				search: while (next == null) {
					while (iTopic != null && iTopic.hasNext()) {
						Node n = iTopic.next();
						if (n instanceof TopicNode) {
							next = (TopicNode) n;
							return true;
						}
					}
					while (iCategory.hasNext()) {
						Node n = iCategory.next();
						if (n instanceof CategoryNode) {
							category = (CategoryNode) n;
							iTopic = n.iterator();
							// Restarts the outer loop so the new category's topics are drained
							// before the next category is read.
							continue search;
						}
					}
					return false;
				}
				return true;
			}

			@Override
			public TopicNode next() {
				if (hasNext()) {
					last = next;
					next = null;
					return last;
				}
				throw new NoSuchElementException("next");
			}

			@Override
			public void remove() {
				// remove works only right after next and before hasNext, because hasNext can move
				// iTopic into another category and leave the wrong element to remove.
				if (last != null && next == null) {
					iTopic.remove();
					last = null;
				} else {
					throw new IllegalStateException();
				}
			}
		};
	}

	public boolean isFiltered() {
		return filtered;
	}

	public void clearFilter() {
		// rebuild is also called directly, so the tree refreshes even when the last entry was
		// already selected and no event fires.
		reportFilter.setSelectedIndex(reportFilter.getItemCount() - 1);
		rebuild();
	}

	public void updateChildren(Element element) {
		for (Node nd : getDocumentNode()) {
			if (nd instanceof CategoryNode) {
				for (Node nd2 : (CategoryNode) nd) {
					// Elements are compared by identity, and every topic node holding this element
					// is refreshed.
					if (nd2 instanceof TopicNode && ((TopicNode) nd2).getElement() == element) {
						((TopicNode) nd2).updateChildren();
						tree.invalidate();
						tree.getParent().validate();
						tree.repaint();
					}
				}
			}
		}
	}

	/**
	 * A node already waiting is not queued twice; queued nodes wait until processInitializations
	 * runs.
	 */
	public void initializeTopic(TopicNode topicNode) {
		synchronized (initQueue) {
			if (!initQueue.contains(topicNode))
				initQueue.add(topicNode);
		}
	}

	/**
	 * Process the initialization queue, if not already in progress
	 */
	private void processInitializations() {
		synchronized (initQueue) {
			// Returns at once when nothing is queued or a run is already active.
			if (initQueue.isEmpty() || processingInitializations)
				return;
			processingInitializations = true;
		}
		try {
			new ProgressWindow("Initializing " + Commons.getConfigValue("Document") + "; please wait...", false, new ProgressWindow.Task() {
				@Override
				public void run(ProgressWindow.Status status) throws Exception {
					int remaining = 0;
					int max = 0;
					// The document is read once, so every node in this run is initialized against
					// the same document.
					Document document = documentNode.getDocument();
					do {
						Node initNode;
						synchronized (initQueue) {
							initNode = initQueue.poll();
							// remaining is the count left after this poll; the loop ends once it
							// reaches 0, so nodes queued during the last initialization wait for
							// the next run.
							remaining = initQueue.size();
						}
						if (initNode == null)
							return;
						try {
							if (initNode instanceof TopicNode) {
								// The progress maximum grows with the queue: with 2 done and 3
								// still queued it becomes 5, and advance then moves the count to
								// 3.
								status.setMax(status.getCurrent() + remaining);
								status.setMessage("Initializing " + ((TopicNode) initNode).getLabel());
								((TopicNode) initNode).initialize(status, document);
								status.advance();
							}
						} catch (Exception e) {
							new UnhandledExceptionHandler().uncaughtException(e);
						}
					} while (remaining > 0);
				}
			});
		} finally {
			// Cleared in finally, so a failing run does not block later ones.
			synchronized (initQueue) {
				processingInitializations = false;
			}
		}
	}

	/***
	 * Get the report filter currently selected in the preview tab
	 */
	public Report getReportFilter() {
		// Returns null while the trailing "all topics" string is selected.
		Object o = reportFilter.getSelectedItem();
		if (o instanceof Report)
			return (Report) o;
		return null;
	}

	/***
	 * Set the report filter (and rebuild) in the preview tab; null to filter per the "all topics" option
	 */
	public void setReportFilter(Report report) {
		// A change of selection fires the item listener, which stores the choice and rebuilds;
		// null selects the trailing "all topics" entry.
		if (report != null)
			reportFilter.setSelectedItem(report);
		else
			reportFilter.setSelectedIndex(reportFilter.getItemCount() - 1);
	}

}
