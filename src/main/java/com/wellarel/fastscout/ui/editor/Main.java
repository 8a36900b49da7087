/*
 * Opens a standalone window with an HTML text pane for trying the shared style actions. A Style
 * menu offers Bold, Italic, Color and Font and Size. An Action menu prints the pane's HTML to
 * standard output, saves it to a fixed file, or loads that file back into the pane. Save and Load
 * use the same path, so Load shows what the last Save wrote.
 */
package com.wellarel.fastscout.ui.editor;

import com.wellarel.commons.ui.editor.BoldAction;
import com.wellarel.commons.ui.editor.ColorAction;
import com.wellarel.commons.ui.editor.FontAndSizeAction;
import com.wellarel.commons.ui.editor.ItalicAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class Main
{
    /**
     * An HTML skeleton holding one empty paragraph with zero margin, used as the pane's starting
     * text.
     */
    final public static String EMPTY_DOCUMENT = "<html><head></head>"
            + "<body><p style=\"margin:0in\"></p></body></html>";

    public Main()
    {
        JFrame frame = new JFrame();
        final JTextPane pane = new JTextPane();
        JScrollPane scroller = new JScrollPane(pane);
        pane.setContentType("text/html");
        // Makes the pane use its own font and colors wherever the HTML sets none.
        pane.putClientProperty("JEditorPane.honorDisplayProperties",
                Boolean.TRUE);
        // Sets the document's end-of-line string to a plain newline, so the HTML that getText
        // writes uses that separator.
        pane.getDocument().putProperty("__EndOfLine__", "\n");
        pane.setText(EMPTY_DOCUMENT);

        JPanel panel = new JPanel();
        JMenuBar menuBar = new JMenuBar();
        JMenu styleMenu = new JMenu();
        styleMenu.setText("Style");

        Action action = new BoldAction();
        // Action.NAME supplies the menu item's label, so each action is named after it is made and
        // before it is added.
        action.putValue(Action.NAME, "Bold");
        styleMenu.add(action);
        action = new ItalicAction();
        action.putValue(Action.NAME, "Italic");
        styleMenu.add(action);
        action = new ColorAction();
        action.putValue(Action.NAME, "Color");
        styleMenu.add(action);
        action = new FontAndSizeAction();
        action.putValue(Action.NAME, "Font and Size");
        styleMenu.add(action);

        menuBar.add(styleMenu);

        JMenu out = new JMenu("Action");
        menuBar.add(out);
        out.add(new AbstractAction("Out")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                System.out.println(pane.getText());
            }
        });
        out.add(new AbstractAction("Save")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Writes the pane's current HTML over whatever the file held.
                    FileWriter writer = new FileWriter("C:\\test.html");
                    writer.write(pane.getText());
                    writer.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        out.add(new AbstractAction("Load")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    FileReader reader = new FileReader("C:\\test.html");
                    // Load reads the whole file, up to 2000 characters per read call.
                    char[] chars = new char[2000];
                    StringBuilder text = new StringBuilder();
                    int numRead;
                    while ((numRead = reader.read(chars)) != -1)
                    {
                        // Only the numRead characters just read are appended, since a read can
                        // fill the buffer only partway: a 4500-character file reads 2000, 2000,
                        // then 500.
                        text.append(chars, 0, numRead);
                    }
                    // setText replaces the whole document with the loaded HTML.
                    pane.setText(text.toString());
                    reader.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // The menu bar sits inside a panel placed at the top of the frame, rather than being set
        // as the frame's menu bar.
        panel.add(menuBar);

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(panel, BorderLayout.NORTH);
        frame.getContentPane().add(scroller, BorderLayout.CENTER);

        frame.setSize(800, 500);
        // Closing the window ends the program.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    public static void main(String args[])
    {
        new Main();
    }
}
