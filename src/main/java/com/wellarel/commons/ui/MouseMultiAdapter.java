package com.wellarel.commons.ui;

import java.awt.event.MouseAdapter;

/**
 * One adapter for mouse, mouse motion and wheel events, so a single instance can be registered
 * as (and removed from) each kind of listener. MouseAdapter already implements all three.
 */
public class MouseMultiAdapter extends MouseAdapter
	{
	}
