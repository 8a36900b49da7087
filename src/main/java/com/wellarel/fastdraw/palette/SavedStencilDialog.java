/*
 * Modal dialog that saves a copy of a stencil into a chosen saved-stencil group under a typed
 * name. The group list comes from SavedStencilManager. The Add button asks for a new group name,
 * registers it and rebuilds the list with it selected. OK checks both inputs, hands the copy to
 * SavedStencilManager and hides the dialog, while Cancel only hides it. The constructor lays out
 * and shows the dialog itself and, because the dialog is modal, returns only after it is hidden.
 */
package com.wellarel.fastdraw.palette;

import com.wellarel.commons.ui.Focus;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.ui.text.TextLimitDocument;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.stencil.Stencil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SavedStencilDialog extends JDialog
{
  JButton okButton = new JButton("Ok");
  JButton cancelButton = new JButton("Cancel");

  JComboBox groups = new JComboBox(SavedStencilManager.getGroupNames());
  JButton addGroup = new JButton("Add...");
  JTextField name = new JTextField(new TextLimitDocument(20), "", 25);

  public SavedStencilDialog(final Stencil original)
  {
    super(FastDrawGUI.getUI().getFrame(), "Save Stencil", true);

    addGroup.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          String newGroup = 
          (
            (String)
            JOptionPane.showInputDialog
            (
              FastDrawGUI.getUI().getFrame(),
              "Add New Stencil Group:",
              "FastDraw",
              JOptionPane.PLAIN_MESSAGE,
              null,
              null,
              ""
            )
          );
          // Cancel or a blank entry does nothing. The name is trimmed before the duplicate check,
          // so " Plays " and "Plays" count as the same group.
          if(newGroup != null && newGroup.trim().length() > 0)
          {
            newGroup = newGroup.trim();
            if(SavedStencilManager.getGroupNames().contains(newGroup))
              JOptionPane.showMessageDialog(FastDrawGUI.getUI().getFrame(), "A group named '" + newGroup + "' already exists.", "FastDraw", JOptionPane.INFORMATION_MESSAGE);
            else
            {
              SavedStencilManager.addGroup(newGroup);
              // The combo box gets a new model built from the manager's updated names, so the new
              // group is listed before it is selected.
              groups.setModel(new DefaultComboBoxModel(SavedStencilManager.getGroupNames()));
              groups.setSelectedItem(newGroup);
            }
          }
        }
      }
    );
    
    okButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          // Only an empty name is refused. The text is not trimmed, so a name made of spaces
          // passes.
          if(name.getText().length() == 0)
          {
            JOptionPane.showMessageDialog(FastDrawGUI.getUI().getFrame(), "Please enter a name for the stencil.", "FastDraw", JOptionPane.INFORMATION_MESSAGE);
            Focus.request(name);
            return;
          }
          if(groups.getSelectedItem() == null)
          {
            JOptionPane.showMessageDialog(FastDrawGUI.getUI().getFrame(), "Please select (or add) a group fpr the stencil.", "FastDraw", JOptionPane.INFORMATION_MESSAGE);
            Focus.request(groups);
            return;
          }

          try
          {
            // original.copy() is stored rather than original, so the saved entry is a separate
            // object from the stencil on the drawing.
            SavedStencilManager.add((String)groups.getSelectedItem(), name.getText(), original.copy());
          }
          catch(IOException ex)
          {
            // A failed save goes to the general exception handler, and the dialog still closes
            // afterwards.
            new UnhandledExceptionHandler().uncaughtException(ex);
          }
          
          SavedStencilDialog.this.setVisible(false);

        }
      }
    );

    cancelButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          SavedStencilDialog.this.setVisible(false);
        }
      }
    );

    
    MatrixPanel inputs = new MatrixPanel
    (
      2,
      2,
      5,
      5,
      new Object[]
      {
        "Grouping",
        new BorderPanel(5, 5, new Component[]{groups, null, null, null, addGroup}),
        "Name",
        name
      }
    );
    
    FlowPanel buttonsPanel = new FlowPanel(1, 10, 10, new Object[]{okButton, cancelButton});
    getContentPane().setLayout(new BorderLayout(20, 20));
    getContentPane().add(inputs, "Center");
    getContentPane().add(buttonsPanel, "South");
    

    pack();
    
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the dialog on the screen: a 300x150 dialog on a 1920x1080 screen goes to (810, 465).
    this.setLocation( (screen.width - this.getWidth()) / 2, (screen.height - this.getHeight()) / 2);
    this.setResizable(false);
    // Because the dialog is modal, this call blocks until OK or Cancel hides it.
    this.setVisible(true);
    
  }
}
