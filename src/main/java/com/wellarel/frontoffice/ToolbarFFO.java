/*
 * Extends the application toolbar with a Select Players button in the edit-mode group, which opens
 * the player selection dialog for the current document.
 */
package com.wellarel.frontoffice;

import com.wellarel.commons.ui.HoverButton;
import com.wellarel.commons.ui.layout.BottomPanel;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Toolbar;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.images.Images;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ToolbarFFO extends Toolbar
{
    protected HoverButton selectPlayersButton;

    @Inject
    public ToolbarFFO(Injector injector)
    {
        super(injector);
    }

    /**
     * Builds the edit-mode group with the new button second, after the new scout button; the other
     * buttons come from the base toolbar.
     */
    protected BottomPanel createEditModePanel()
    {
        selectPlayersButton = new HoverButton("Select Players", Images.getImageIcon("report_64.png"), null, true);
        selectPlayersButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // With no open document the click does nothing; otherwise the dialog's constructor
                // shows it modally and returns only after it closes.
                Document doc = ApplicationFrame.currentDocument();
                if (doc != null)
                    new PlayerSelectionDialog(ApplicationFrame.getInstance(), doc);
            }
        });

        return createGroup(newScoutButton, selectPlayersButton, topicLibraryButton, statsButton, updateAllStatsButton);
    }
}
