/*
 * Callback for changes in a DataTree or any of its subtrees, registered with addListDataListener.
 */
package com.wellarel.commons.datatree;

import java.util.EventListener;

public interface DataTreeChangedListener extends EventListener {
	void dataTreeChanged(DataTreeChangedEvent event);
}
