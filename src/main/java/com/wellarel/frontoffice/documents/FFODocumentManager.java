/*
 * Makes the manager produce ProjectDocument instances for every way a document is obtained:
 * newDocument passes fresh data from createDocumentData to the DataTree overload, and loading by
 * name returns null when the document is missing.
 */
package com.wellarel.frontoffice.documents;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.documents.Document;
import com.wellarel.fastscout.documents.DocumentManager;
import com.wellarel.fastscout.exceptions.MissingDocumentException;
import com.google.inject.Singleton;

/**
 * Document factory overrides to support Front Office packaging
 */
@Singleton
public class FFODocumentManager extends DocumentManager
{
  @Override
  public Document newDocument()
  {
    return getDocument(createDocumentData());
  }
  
  @Override
  public Document getDocument(String name)
  {
    try
    {
      return new ProjectDocument(name);
    }
    catch (MissingDocumentException e)
    {
      // Callers must check for null rather than catch MissingDocumentException.
      return null;
    }
  }
  
  @Override
  public Document getDocument(DataTree data)
  {
    return new ProjectDocument(data);
  }
}
