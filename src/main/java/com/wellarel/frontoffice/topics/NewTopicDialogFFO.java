/*
 * Customizes the topic creation dialog's element choices. The box score and recent games choices
 * return null. The personnel choice creates PersonnelElementFFO elements, which build player photo
 * paths from the project document's team lookup.
 */
package com.wellarel.frontoffice.topics;

import com.wellarel.fastscout.images.Images;
import com.wellarel.fastscout.topics.NewTopicDialog;
import com.wellarel.frontoffice.elements.PersonnelElementFFO;
import com.google.inject.Inject;

import javax.swing.JDialog;

/**
 * Topic creation dialog specialized for FFO topic creation.
 */
public class NewTopicDialogFFO extends NewTopicDialog
{
  /**
   * Create management dialog
   * 
   * @param parent
   *          Parent window
   */
  @Inject
  public NewTopicDialogFFO(JDialog parent)
  {
    super(parent);
  }
  
  @Override
  protected ElementRadioButton createBoxScoreChoice()
  {
    return null;
  }
  
  @Override
  protected ElementRadioButton createPersonnelChoice()
  {
    // Personnel topics use PersonnelElementFFO, whose photo lookup casts its document to
    // ProjectDocument.
    return new ElementRadioButton(PersonnelElementFFO.class, "Personnel", "<html>Data for each player on a team.", Images.getImageIcon("user_group_256.png"));
  }
  
  @Override
  protected ElementRadioButton createRecentGamesChoice()
  {
    return null;
  }
}
