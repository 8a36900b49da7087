/*
 * A modal dialog that asks for a name and copies a topic DataTree through Element.cloneTopic. The
 * static cloneTopic builds the dialog, whose constructor shows it and blocks, then returns the
 * clone, or null if cancelled. The structure-only option appears only for personnel topics. When
 * it is used, a defaults dialog opens for the clone's name.
 */
package com.wellarel.fastscout.topics;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.LeftSidePanel;
import com.wellarel.commons.ui.layout.TopPanel;
import com.wellarel.fastscout.elements.Element;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.fastscout.images.Images;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class CloneTopicDialog extends JDialog {
   private JTextField      newName;
   private JCheckBox       structureOnly = new JCheckBox("Copy Structure Only");
   /**
    * clone stays null unless OK succeeds.
    */
   DataTree                topic, clone;
   
   /**
    * Blocks because the constructor shows the modal dialog. Closing it from the title bar hides it
    * with clone still null.
    */
   public static DataTree cloneTopic(JDialog parent, DataTree topic) {
      return new CloneTopicDialog(parent, topic).getClone();
      }
   
   private CloneTopicDialog(final JDialog parent, final DataTree topic) {
      super(parent, "Clone Topic", true);
      this.topic = topic;
      // Missing values fall back to (Unknown) and Element's class name, so a topic with no class
      // never shows the checkbox.
      String topicName = topic.getString("configuration.name", "(Unknown)");
      String className = topic.getString("class", Element.class.getName());
      
      newName = new JTextField("Copy of " + topicName);
      // Exact class-name match, so the checkbox appears only when class names PersonnelElement
      // itself.
      structureOnly.setVisible(className.equals(PersonnelElement.class.getName()));
      
      LeftSidePanel editor = new LeftSidePanel(0,5, true, new Object[] {
         "Clone Name", newName,
         10,
         structureOnly
         });

      JButton okButton = new JButton(new AbstractAction("OK") {
         @Override
         public void actionPerformed(ActionEvent e) {
            // A blank name keeps the dialog open and clones nothing. A non-blank name is passed on
            // untrimmed.
            if ( CloneTopicDialog.this.newName.getText().trim().equals("") )
               return;
            clone = Element.cloneTopic(topic, newName.getText(), structureOnly.isSelected());
            CloneTopicDialog.this.setVisible(false);
            if ( structureOnly.isSelected() )
               new TopicDefaultsDialog(parent, clone.getName());
            }
         });
      JButton cancelButton = new JButton(new AbstractAction("Cancel") {
         @Override
         public void actionPerformed(ActionEvent e) {
            clone = null;
            CloneTopicDialog.this.setVisible(false);
            }
         });
      okButton.setPreferredSize( cancelButton.getPreferredSize() );

      JInsetPanel content = new BorderPanel(10, new Component[] {
         new BorderPanel(10, new Component[] {
            editor,
            null, null, new TopPanel(1, 20, new Object[] { okButton, cancelButton })
         }),
         new JLabel("<html><b>Clone:</b> You have chosen to make a copy of the topic " + topicName + ".  Neither changes made <br>"
                  + "to the original or copy will affect the other."),
         new JLabel( Images.getImageIcon("insert_document_256.png") )
      });
      content.setInsets(25,10,20,10);
      content.setBorder(BorderFactory.createTitledBorder("Clone Topic - " + topicName));
      getContentPane().add( new BorderPanel(new Component[] { content }).setInsets(5), BorderLayout.CENTER );
      pack();
      // Centres on screen, e.g. a 1920-pixel-wide screen and a 600-pixel dialog give x = 660.
      Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation((scr.width-getWidth()) / 2, (scr.height-getHeight()) / 2);
      setVisible(true);
      }

   public DataTree getClone() {
      return clone;
      }
   public DataTree getTopic() {
      return topic;
      }

}
