package com.wellarel.commons.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;

/** 
 * Utility class to provide fine-grained drag and drop support.
 *
 * <p>To use the drag and drop, instantiate a new DragAndDrop and call
 * {@link #setActive(boolean) setActive(true)}.
 * The following event adapters are notified: {@link #dragAbandoned()},
 * {@link #componentDropped(JComponent,int,int,int,int) componentDropped},
 * and {@link #componentDragged(JComponent,int,int,int,int) componentDragged}.
 */
public abstract class DragAndDropAction 
	{
	private DragWindow dragWindow;
	private JComponent dragTarget;
	private List<JComponent> dropTargets;
	/**
	 * The grab point inside dragTarget. It is 0,0 when dragFromZero is set, otherwise the press
	 * position.
	 */
	private int dragX, dragY;		// location of drag in dragTarget coordinates
	private boolean dragFromZero = true; // start drag from the top-left
	private boolean showOkToDrop = false; // show drop-prohibited sign
	private boolean notifyDropTargetDuringDrag = false; // notify drop target while window is dragged over it
	private int lastButtonPressed = -1;
	private boolean active = true;
	private boolean dragOnMousePress = true;	// start dragging on mousePressed

	/** Constructor. */
	public DragAndDropAction(JComponent dragTarget, JComponent dropTarget)
		{
		// Wraps a single drop target in a fixed-size list.
		this(dragTarget,Arrays.asList(dropTarget));
		}
		
	/** Constructor. */
	public DragAndDropAction(JComponent dragTarget, List<JComponent> dropTargets)
		{
      this.dragTarget = dragTarget;
      setDropTargets(dropTargets);
		// The same adapter instance is registered for both listener kinds, so dispose() can remove
		// both.
		dragTarget.addMouseListener(getMouseMultiAdapter());
		dragTarget.addMouseMotionListener(getMouseMultiAdapter());
		}
	
	/**
	 * Constructor.
	 * This constructor allows the drag to be simulated.  If startButton is 
	 * {@link MouseEvent#BUTTON1}, then event should be the current MouseEvent 
	 * which MouseListeners are processing.  The drag will be started as if the 
	 * event was a mousePress, and will end when event is a mouseRelease.
	 * @param startButton BUTTON1 is only value currently supported
	 * @param event generally use the current mouseEvent
	 */
	public DragAndDropAction(final JComponent dragTarget, final JComponent dropTarget, int startButton, MouseEvent event)
		{
		this(dragTarget,dropTarget);
		simulateButtonPress(startButton,event);
		}

	/**
	 * Constructor.
	 * This constructor allows the drag to be simulated.  If startButton is 
	 * {@link MouseEvent#BUTTON1}, then event should be the current MouseEvent 
	 * which MouseListeners are processing.  The drag will be started as if the 
	 * event was a mousePress, and will end when event is a mouseRelease.
	 * @param startButton BUTTON1 is only value currently supported
	 * @param event generally use the current mouseEvent
	 */
	public DragAndDropAction(JComponent dragTarget, List<JComponent> dropTargets, int startButton, MouseEvent event)
		{
		this(dragTarget,dropTargets);
		simulateButtonPress(startButton,event);
		}

	private void simulateButtonPress(int startButton, MouseEvent event)
		{
		if (startButton != MouseEvent.BUTTON1)
			throw new IllegalStateException("simulateButtonPress != MouseEvent.BUTTON1");
		lastButtonPressed = MouseEvent.BUTTON1;
		// lastButtonPressed must be set first, because mouseDragged ignores events unless BUTTON1
		// is recorded. dragX and dragY keep their current values, since mousePressed is not run
		// here.
		getMouseMultiAdapter().mouseDragged(event);
		}
		
	/** Is this action active? (defaults to true). */
	public boolean isActive()
		{
		return active;
		}

	/** Set whether this action is active. */
	public void setActive(boolean active) 
		{
		this.active = active;
		}

	/** Should the drag be started on mousePress? (defaults to true). */
	public boolean isDragOnMousePress() 
		{
		return dragOnMousePress;
		}

	/** Set whether the drag should be started on mousePress (defaults to true). */
	public void setDragOnMousePress(boolean dragOnMousePress) 
		{
		this.dragOnMousePress = dragOnMousePress;
		}

	/** Returns true if the drag window will be drawn starting from top left (0,0).
	  * Otherwise, the drag window will be drawn wherever the mouse was clicked.  */
	public boolean isDragFromZero()
		{
		return dragFromZero;
		}

	/** Sets whether the drag window should start from top left (0,0);
	 * false will mean that the drag window will start where the mouse was
	 * clicked relative to the drag target.  Defaults to true. */
	public void setDragFromZero(boolean dragFromZero)
		{
		this.dragFromZero = dragFromZero;
		}

	/** If true, dropTarget.componentDragged() will be called when the window is
	 * dragged over the target.  Defaults to false. */
	public boolean isNotifyDropTargetDuringDrag() 
		{
		return notifyDropTargetDuringDrag;
		}

	/** Sets whether dropTarget.componentDragged() will be called whenever the
	 * dragged window is over the target. */
	public void setNotifyDropTargetDuringDrag(boolean notifyDropTargetDuringDrag) 
		{
		this.notifyDropTargetDuringDrag = notifyDropTargetDuringDrag;
		}

	/** Returns true if icon should change to show that drop is valid. */
	public boolean isShowOkToDrop()
		{
		return showOkToDrop;
		}

	/** Sets whether icon should change to showed "okToDrop" state.  Defaults to false. */
	public void setShowOkToDrop(boolean showOkToDrop)
		{
		this.showOkToDrop = showOkToDrop;
		}

	/** 
	 * Returns true if dragging has been initiated. 
	 * <p>Specifically, returns true if the dragWindow is visible.
	 */
	public boolean isDragging()
		{
		return dragWindow != null && dragWindow.isVisible();
		}

	/** Returns the drag target. */
	public JComponent getDragTarget() 
		{
		return dragTarget;
		}

   protected DragWindow getDragWindow()
		{
		// Created lazily on the first drag update. The owner is dragTarget's root pane container
		// at that moment.
		if (dragWindow == null)
			{
			RootPaneContainer owner = GraphicsUtil.getRootPaneContainer(dragTarget);
			dragWindow = new DragWindow(owner);
			}
		return dragWindow;
		}
		
	/** Returns the drop targets. */
	public List<JComponent> getDropTargets() 
		{
		return dropTargets;
		}

	/** Set the drop targets. */
	public void setDropTargets(List<JComponent> dropTargets) 
		{
		this.dropTargets = dropTargets;
		}

	/** Returns the last button pressed while over the drag target, or -1. */
	protected int getLastButtonPressed()
		{
		return lastButtonPressed;
		}

	/** Cancels a drag-and-drop in progress.
	 * Internal cleanup is performed.  If a drag is in progress,
	 * {@link #dragAbandoned()} will be called.
	 */
	public void cancel()
		{
		// Checked before cleanup(), because cleanup() hides the window and isDragging() would then
		// be false.
		if (isDragging())
			dragAbandoned();
		cleanup();
		}
		
	private MouseMultiAdapter mouseMultiAdapter = new MouseMultiAdapter()
		{
		public void mousePressed(MouseEvent e)
			{
			if (!isActive())
				return;
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			lastButtonPressed = MouseEvent.BUTTON1;
			
			if (dragFromZero)
				{
				dragX = 0;
				dragY = 0;
				}
			else
				{
				dragX = e.getX();
				dragY = e.getY();
				}

			// With drag-on-press, the drag window appears on the press itself, before any motion.
			if (isDragOnMousePress())
				mouseDragged(e);
			dragTarget.requestFocus();
			}
		
		public void mouseReleased(MouseEvent e)
			{
			if (!isActive())
				return;
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			// Cleared before the visibility check, so a release with no visible drag still resets
			// the button state.
			lastButtonPressed = -1;
	      if (dragWindow == null || !dragWindow.isVisible())
	      	return;
			JComponent component = getComponentRelativeTo(e.getX(),e.getY());
			if (component != null)
				{
				Point sourceLocation = dragTarget.getLocationOnScreen();
				Point targetLocation = component.getLocationOnScreen();
				// Converts the release point from dragTarget coordinates to drop-target
				// coordinates. Example: source at screen (100,50), event (10,5), target at (80,40)
				// gives (30,15).
				int endX = sourceLocation.x + e.getX() - targetLocation.x;
				int endY = sourceLocation.y + e.getY() - targetLocation.y;
				componentDropped(component,dragX,dragY,endX,endY);
				}
			else
				{
				dragAbandoned();
				}
			cleanup();
			}
		
		public void mouseDragged(MouseEvent e)
			{
			if (!isActive())
				return;
			if (lastButtonPressed != MouseEvent.BUTTON1)
				return;
			updateDragStatus(e);
			}
	};

	/**
	 * Gets called whenever the window is dragged
	 * @param e
	 */
	protected final void updateDragStatus(MouseEvent e)
		{
		JComponent component = null;
		// The hit test only runs when its result is used.
		if (showOkToDrop || notifyDropTargetDuringDrag)
			component = getComponentRelativeTo(e.getX(),e.getY());

		// getDragWindow() creates the window here if needed. The later use of dragWindow depends
		// on this.
		RootPaneContainer owner = getDragWindow().owner; 
		try
			{
			Point sourceLocation = dragTarget.getLocationOnScreen();
			Point ownerLocation = ((Container) owner).getLocationOnScreen();
			Insets ownerInsets = ((Container) owner).getInsets();
			if (notifyDropTargetDuringDrag)
				{
				if (component != null)
					{
					Point targetLocation = component.getLocationOnScreen();
					int endX = sourceLocation.x + e.getX() - targetLocation.x;
					int endY = sourceLocation.y + e.getY() - targetLocation.y;
					componentDragged(component,dragX,dragY,endX,endY);
					}
				else
					{
					componentDraggedOffTarget();
					}
				}
			// The window shows "ok" when showOkToDrop is off, or when the pointer is over a drop
			// target.
			dragWindow.showDragTarget(dragTarget,dragX,dragY,(!showOkToDrop || component != null));
			// The cursor's screen position is made relative to the owner's content area by
			// subtracting the owner's screen location and insets. DragWindow.setLocation then
			// centers the window on that point.
			dragWindow.setLocation(sourceLocation.x + e.getX() - ownerLocation.x - ownerInsets.left,
				sourceLocation.y + e.getY() - ownerLocation.y - ownerInsets.top);
         dragWindow.repaint();
			}
		catch (IllegalComponentStateException ex)
			{
			// components not on screen; skip this update
			}
		}

	/**	Cleanup after a drag is complete. */
	protected void cleanup()
		{
		dragWindow.cleanup();
		}
	protected MouseMultiAdapter getMouseMultiAdapter()
		{
		return mouseMultiAdapter;
		}

	/** Call this when the component using the DragAndDropAction is no longer needed. */
	public void dispose()
		{
		dragTarget.removeMouseListener(getMouseMultiAdapter());
		dragTarget.removeMouseMotionListener(getMouseMultiAdapter());
		}

   private static final BasicStroke defaultStroke = new BasicStroke(0.25f, 
      BasicStroke.JOIN_ROUND, BasicStroke.CAP_BUTT);
	private static final Color noDropColor = new Color(255,0,0,128);
	private static final BasicStroke noDropStroke = new BasicStroke(3f,
												BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER);
	/**
	 * Drawn around the origin: a circle of diameter 20 crossed by a diagonal. paintComponent moves
	 * the origin to the grab point first.
	 */
	private static final Shape[] noDropShapes = {
		new Ellipse2D.Double(-10,-10,20,20),
		new Line2D.Double(-7,7,7,-7)
		};
	/**
	 * A client property on the owner's layered pane. It records which action currently owns the
	 * visible drag window.
	 */
	private static final String DRAG_AND_DROP_INSTANCE = "DragAndDropAction.CurrentInstance";

	protected class DragWindow extends JInternalWindow 
		{
		RootPaneContainer owner;
		JComponent target;
		int relX, relY;
		boolean okToDrop;
		int locX, locY;
		Composite windowComposite = null;
		DragAndDropAction saveInstance = null;

		DragWindow(RootPaneContainer owner)
			{
			// Placed on the popup layer so the drag image paints above ordinary content.
			super(owner,false,JLayeredPane.POPUP_LAYER.intValue());
			this.owner = owner;
         setOpaque(false);
			}

		public void showDragTarget(JComponent target, int relX, int relY, boolean okToDrop)
			{
			// The target must not change while the window is visible.
			assert !isVisible() || this.target == target;
			this.target = target;
			this.relX = relX;
			this.relY = relY;
			this.okToDrop = okToDrop;
			if (target instanceof DragAndDropPaintable)
				{
				Dimension d = ((DragAndDropPaintable)target).getDragImageSize();
				// The window is twice the image size. The grab point is drawn at the window's
				// center, so this leaves room for the image whatever the grab point. Example: a
				// 100x40 image with relX 0 starts at (100,40) in a 200x80 window.
				super.setBounds(getX(),getY(),d.width*2,d.height*2);
				
				}
			else
				{
				// The size is fixed only when the drag starts. Later updates keep it.
				if (!isVisible())
					super.setBounds(0,0,target.getWidth()*2,target.getHeight()*2);
				}
			
			if (isVisible())
				return;
			// A drag of another action in the same layered pane is paused: it is deactivated and
			// its window hidden. cleanup() restores it.
			Object obj = owner.getLayeredPane().getClientProperty(DRAG_AND_DROP_INSTANCE);
			if (obj != null && obj instanceof DragAndDropAction && obj != DragAndDropAction.this)
				{
				saveInstance = (DragAndDropAction) obj;
				saveInstance.setActive(false);
				saveInstance.getDragWindow().setVisible(false);
				}
			owner.getLayeredPane().putClientProperty(DRAG_AND_DROP_INSTANCE,DragAndDropAction.this);
			setVisible(true);
			}

		public void paintComponent(Graphics g)
			{
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHints(Rendering.normalRenderingHints);
         // Puts the grab point (relX, relY) at the window's center, which setLocation keeps under
         // the cursor.
         g2d.translate((getWidth()/2)-relX,(getHeight()/2)-relY);
         g2d.setStroke(defaultStroke);
			if (windowComposite != null)
				g2d.setComposite(windowComposite);
			if (target instanceof DragAndDropPaintable)
				((DragAndDropPaintable)target).paintDragImage(g2d);
			else
				target.paint(g2d);
			if (!okToDrop)
				{
				// Moves the origin to the grab point, so the no-drop sign is centered on the
				// cursor.
				g2d.translate(relX,relY);
				g2d.setColor(noDropColor);
				g2d.setStroke(noDropStroke);
				for (Shape shape : noDropShapes)
					g2d.draw(shape);
				}
			}
		
		public Dimension getPreferredSize()
			{
			return Toolkit.getDefaultToolkit().getScreenSize();
			}

		public void setLocation(int x, int y)
			{
			locX = x;
			locY = y;
			// locX and locY keep the requested center point. The window's top-left corner is
			// offset by half its size.
			super.setLocation(x-(getWidth()/2),y-(getHeight()/2));	
			}
		
		public void update(Graphics g)
			{
			paint(g);
			}

		public Composite getWindowComposite()
			{
			return windowComposite;
			}

		/** To set the composite without having to create new translucent
		 * graphics, the composite can be set here.  If this is not null,
		 * it will be set when the component is rendered by the dragWindow.
		 */
		public void setWindowComposite(Composite windowComposite)
			{
			this.windowComposite = windowComposite;
			}

		public DragAndDropAction getSaveInstance()
			{
			return saveInstance;
			}

		public void setSaveInstance(DragAndDropAction saveInstance)
			{
			this.saveInstance = saveInstance;
			}

		public JComponent getTarget()
			{
			return target;
			}

		public void cleanup()
			{
			setVisible(false);
			if (saveInstance != null)
				{
				saveInstance.setActive(true);
				saveInstance.getDragWindow().setVisible(true);
				}
			// Restores the previous owner of the property. If there was none this is null, which
			// clears the property.
			owner.getLayeredPane().putClientProperty(DRAG_AND_DROP_INSTANCE,saveInstance);
			}
		}

	/** Returns the component at the location relative to the drag target, or null. */
	protected JComponent getComponentRelativeTo(int x, int y)
		{
		Point sourceLocation = dragTarget.getLocationOnScreen();
		sourceLocation.x += x;
		sourceLocation.y += y;

		// The first showing target that contains the point wins, so list order sets precedence.
		// Hidden targets are skipped.
		for (JComponent dropTarget : dropTargets)
			{
			if (dropTarget.isShowing())
				{
				Point targetLocation = dropTarget.getLocationOnScreen();
				targetLocation.x = sourceLocation.x - targetLocation.x;
				targetLocation.y = sourceLocation.y - targetLocation.y;
				// Only the visible part counts. Areas scrolled or clipped out of view do not
				// accept a drop.
				Rectangle bounds = dropTarget.getVisibleRect();
				if (bounds.contains(targetLocation))
					return dropTarget;
				}
			}
		
		return null;
		}
		
	/** Called when the component is dropped over the drop target. */
	protected abstract void componentDropped(JComponent target, int sourceX, int sourceY, int targetX, int targetY);

	/** Called when the window is dragged over the drop target. */
	protected void componentDragged(JComponent target, int sourceX, int sourceY, int targetX, int targetY) 
		{}

	/** Called when the window is dragged off the drop target. */
	protected void componentDraggedOffTarget()
		{}

	/** Called when a drag is stopped without being dropped over the drop target. */
	protected void dragAbandoned() 
		{}
	}
