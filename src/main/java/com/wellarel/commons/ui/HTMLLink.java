/*
 * Shows HTML text in a read-only, transparent pane and opens clicked links in the system browser.
 * The constructor layers custom font rules over the editor kit's default style sheet, installs
 * them through a new HTMLDocument, and registers a listener that hands activated link URLs to
 * BrowserLauncher.
 */
package com.wellarel.commons.ui;

import com.wellarel.commons.util.BrowserLauncher;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * A HTMLLink is a just like JEditorPane except that launches the
 * native web browser when clicked on
 */
public class HTMLLink extends JEditorPane
   {
    public HTMLLink(String text)
   {
      // Constructor

      HTMLEditorKit htmlKit = new HTMLEditorKit();
      StyleSheet styleSheet = htmlKit.getStyleSheet();
      StyleSheet wellarelStyleSheet = new StyleSheet();
      // Including the kit's default sheet keeps its standard HTML rules, with the added body and p
      // rules layered on top.
      wellarelStyleSheet.addStyleSheet(styleSheet);
      wellarelStyleSheet.addRule("body {font-family:arial;font-size:12pt}");
      wellarelStyleSheet.addRule("p {font-family:arial;margin:2}");

      this.setOpaque(false);
      this.setEditorKit(htmlKit);
      // The document is set before setText, which reads the text into the current document, so the
      // custom rules apply to it.
      this.setDocument(new HTMLDocument(wellarelStyleSheet));
      this.setText(text);
      this.setEditable(false);
      
      addHyperlinkListener(new HyperlinkListener()
         {
         public void hyperlinkUpdate(HyperlinkEvent e)
            {
            URL url = e.getURL();
            // Hover events (ENTERED, EXITED) also arrive here; only a click opens the browser.
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
               BrowserLauncher.openURL(url.toString());  
            }
         });

   }
   }
