/*
 * Keeps two fixed sets of rendering hints and a stack of saved hints per Graphics. push copies the
 * current hints onto that Graphics' stack before adding the new ones, and pop restores the latest
 * copy, so calls must pair up in last-in-first-out order on the same Graphics object.
 */
package com.wellarel.commons.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Rendering hints for the screen and for printing. push sets hints on a Graphics and keeps its
 * former ones, which the matching pop puts back.
 */
public class Rendering
	{
	public static final Map<RenderingHints.Key,Object> normalRenderingHints = new HashMap<RenderingHints.Key,Object>();
	public static final Map<RenderingHints.Key,Object> printingRenderingHints = new HashMap<RenderingHints.Key,Object>();
	static
		{
		normalRenderingHints.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		normalRenderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		normalRenderingHints.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
		// Printing starts from the screen hints, then switches rendering to quality and adds
		// fractional metrics and pure strokes.
		printingRenderingHints.putAll(normalRenderingHints);
		printingRenderingHints.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		printingRenderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		printingRenderingHints.put(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
		}

	/**
	 * The map is weak-keyed so a Graphics no longer referenced elsewhere does not stay in it, and
	 * synchronized for callers on different threads.
	 */
	private static final Map<Graphics,Deque<RenderingHints>> saved = Collections.synchronizedMap(new WeakHashMap<Graphics,Deque<RenderingHints>>());

	public static void push(Graphics g, Map<?,?> hints)
		{
		Graphics2D g2d = (Graphics2D) g;
		saved.computeIfAbsent(g,k -> new ArrayDeque<RenderingHints>()).push((RenderingHints) g2d.getRenderingHints().clone());
		g2d.addRenderingHints(hints);
		}

	public static void pop(Graphics g)
		{
		Deque<RenderingHints> stack = saved.get(g);
		((Graphics2D) g).setRenderingHints(stack.pop());
		if (stack.isEmpty())
			saved.remove(g);
		}
	}
