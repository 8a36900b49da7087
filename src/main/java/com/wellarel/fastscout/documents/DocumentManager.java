package com.wellarel.fastscout.documents;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastscout.Data;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

public abstract class DocumentManager implements Iterable<Document>
{
  public static final String CREATED = "created";
  
  /**
   * Gets a Document view of the document specified by the given uid.
   * @param uid
   */
  public abstract Document getDocument(String uid);
  
  /**
   * Gets a Document view of the given document data.
   * @param documentData
   */
  public abstract Document getDocument(DataTree documentData);
  
  /**
   * Creates a fresh new document.
   */
  public abstract Document newDocument();
  
  /**
   * Gets the data tree root for the entire document library.
   */
  DataTree getDocumentsRoot()
  {
    return Data.getDocuments();
  }
  
  
  public int size()
  {
    DataTree root = getDocumentsRoot();
    int count = 0;
    for (Object o : root)
    {
      if (o instanceof DataTree) {
        DataTree docData = (DataTree)o;
        
        // Hidden documents are skipped, so this count matches what iterator() yields. Non-tree
        // entries are ignored.
        if (!docData.getBoolean("hide", false))
          count++;
      }
    }
    return count;  
  }
  
  public Iterator<Document> iterator()
  {
    return new Iterator<Document>()
    {
      Iterator<Object> dataIter = getDocumentsRoot().iterator();
      DataTree docData = null;
      
      @Override
      public boolean hasNext()
      {
        // Each call consumes entries and leaves the next visible tree in docData. next() returns
        // that tree, so call hasNext once before each next.
        while (dataIter.hasNext()) {
          Object o = dataIter.next();
          if (o instanceof DataTree) {
            DataTree docData = (DataTree)o;
            this.docData = docData;
            if (!docData.getBoolean("hide", false)) {
              return true;
            }
          }
        }
        return false;
      }

      @Override
      public Document next()
      {
        // hasNext is only run here when no tree has been found yet.
        if (docData == null && !hasNext())
          throw new NoSuchElementException("No more documents");
        
        return getDocument(docData);
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException("Can't use iterator to delete documents");
      }
    };
  }

  /**
   * Creates a new empty document data storage area with
   * some default properties set.
   */
  protected DataTree createDocumentData()
  {
    // The random UUID is both the key under the root and, through the tree name, the Document uid.
    String newUid = UUID.randomUUID().toString();
    DataTree newDoc = getDocumentsRoot().putDataTree(newUid);
    // Stamping creation here spares getCreationDate its item scan.
    newDoc.put(CREATED, new Date());
    return newDoc;
  }
}
