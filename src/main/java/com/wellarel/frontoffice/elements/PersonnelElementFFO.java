package com.wellarel.frontoffice.elements;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.fastscout.elements.PersonnelElement;
import com.wellarel.frontoffice.documents.ProjectDocument;

/**
 * Personnel element for FFO documents.
 * It will resolve the proper photo path for team players for advanced and greater level of licensing.
 */
public class PersonnelElementFFO extends PersonnelElement
{
  /**
   * Construction for this element from an existing data tree.
   * 
   * @param data
   *          Data tree for this personnel element in a document.
   */
  public PersonnelElementFFO(DataTree data)
  {
    super(data);
  }
  
  @Override
  protected String defaultPlayerPhoto(String name)
  {
    // Assumes the owning document is a ProjectDocument. Any other document type fails the cast.
    ProjectDocument doc = (ProjectDocument) getDocument(lastData);
    String team = doc.getPlayerTeam(name);
    // Below the ADVANCED product level no photo path is given, only an empty string. Otherwise the
    // path has the form players/<league>/<team>/<name>.jpg.
    return License.getInstance().isAtLeastProductLevel(ProductLevel.ADVANCED) ? "players/" + doc.getLeague() + "/" + team + "/" + name + ".jpg" : "";
  }
}
