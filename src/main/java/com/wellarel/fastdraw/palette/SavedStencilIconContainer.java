package com.wellarel.fastdraw.palette;

import com.wellarel.commons.datatree.DataTree;

import java.awt.Component;
import java.awt.LayoutManager;
import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <p>Creates a drill-in panel that will filter based on the label</p> 
 */
public class SavedStencilIconContainer extends StencilIconContainer
{
	JTextField filterTextField = new JTextField();	// Text field used to narrow search to stencils that match a filter
	DataTree groupNode;  // Data node of this group

	/**
	 * Constructor that creates the container
	 * 
	 * @param groupNode    The group node
	 * @param groupName	   The name of the group
	 * @param layout       The type of layout to be used
	 */
  public SavedStencilIconContainer(DataTree groupNode, String groupName, LayoutManager layout)
  {
    // The filter field is added right after construction, so it is the first child and icons added
    // later follow it.
    super (groupName, layout);
    this.groupNode = groupNode;
  	// Add the text field
  	add(filterTextField);
  	
  	// Add listener so we can catch each change as it is made
  	filterTextField.getDocument().addDocumentListener(new DocumentListener() {
	      // Every kind of document change refilters the group immediately.
	      public void changedUpdate(DocumentEvent ev) {
	      	FilterContents();
	      }
	      public void removeUpdate(DocumentEvent ev) {
	      	FilterContents();
	      }
	      public void insertUpdate(DocumentEvent ev) {
	      	FilterContents();
	      }
	          
	      public void FilterContents()
	      {
	        // The container is found through the field's parent when the event fires.
	        SavedStencilIconContainer parent = (SavedStencilIconContainer)filterTextField.getParent();
	        parent.ApplyFilter(filterTextField.getText());
	      }	      
  	});
  }
  
  // Removes all the components other than the text box (need to do a copy to get all at level and...
  // then remove) anything new that gets added will be after the filter with the only thing expanding from this
  // point is the panel itself	 
  public void Initialize()
  {
  	// Every child except the JTextField is removed, so the filter box stays in place while the
  	// icons are repopulated.
  	ArrayList<Component> removeItems = new ArrayList<Component>();
  	// Loop through all the components, skipping the filter box
  	for (Component component : this.getComponents())
  	{
  		// Skip through all the filtered items (and collect the individual icons so
  		// we can copy the list and remove all the times from the original list
  		if (!(component instanceof JTextField))
  			removeItems.add(component);
  	}
  	
  	// Go through and remove the items that we collected
  	for (Component removeitem : removeItems)
    	remove(removeitem);    	
  }
  
  public DataTree getGroupNode()
  {
  	return groupNode;
  }
  
  public void setGroupNode(DataTree groupNode)
  {
  	this.groupNode = groupNode;
  	this.ApplyFilter(null); // Set using no filter (note only applies to stencils in this group)
  }
  
  // Applies the filter to all of the stencils in this group only 
  public void ApplyFilter(String filter)
  {
  	// Apply the filter using the SavedStencilManager class
  	SavedStencilManager.popuplateStencils(
  		this,													// This container
  		this.groupNode,								// Group node that was set
  		filter == null || filter.length() <= 0 ? null : filter);	// Filter string
  }
}
