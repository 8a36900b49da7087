/*
 * Lets the user pick one playbook from a playbook library in a modal dialog and leaves the choice
 * in selectedPlaybook. The constructor builds the library, wires the two buttons, sizes and
 * centers the window and shows it, so a caller reads selectedPlaybook once construction returns.
 * The project argument is only stored in the public field.
 */
package com.wellarel.fastscout.fastdraw;

import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JTitledPanel;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.playbook.Playbook;
import com.wellarel.fastdraw.playbook.PlaybookLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class PlaybookSelectorDialog extends JDialog
   {
      JButton okButton = new JButton("Insert Selected Playbook Into Document");

      JButton cancelButton = new JButton("Cancel");

      public Project project;

      /**
       * Stays null after Cancel or a window close; after Insert it holds whatever the library
       * reports, which is not checked here.
       */
      public Playbook selectedPlaybook = null;

      PlaybookLibrary library = new PlaybookLibrary(false);

      public PlaybookSelectorDialog(Frame f, Project project) throws Exception
         {
            super(f, "Select FastDraw Playbook", true);

            this.project = project;

            library.rebuild();

            okButton.addActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent ev)
                     {
                        selectedPlaybook = library.getSelectedPlaybook();
                        dispose();
                     }
               });

            cancelButton.addActionListener(new ActionListener()
               {
                  @Override
                  public void actionPerformed(ActionEvent ev)
                     {
                        dispose();
                     }
               });

            FlowPanel buttonPanel = new FlowPanel(1, 20, 0, new Object[] { okButton,
                  cancelButton });

            getContentPane().setBackground(Color.white);
            getContentPane().setLayout(new BorderLayout(0, 0));
           
            getContentPane().add(new JTitledPanel("Playbook Library", library), BorderLayout.CENTER);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            // Closing the window therefore acts like Cancel: it disposes without touching
            // selectedPlaybook.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            setSize(500, 500);

            // center the dialog on the screen
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            // On a 1920 by 1080 screen this puts the 500 by 500 dialog at (710, 290).
            setLocation((size.width - getWidth()) / 2, (size.height - getHeight()) / 2);

            // The dialog is modal, so this call blocks until it is disposed, and the constructor
            // returns only after that.
            setVisible(true);
         }
   }
