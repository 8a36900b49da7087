package com.wellarel.fastscout.stats.extern;

import com.wellarel.commons.Commons;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.ui.Wizard;
import com.wellarel.commons.util.UnhandledExceptionHandler;
import com.wellarel.fastscout.ApplicationFrame;
import com.wellarel.fastscout.Data;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Base of the external data sources. Each is a table model whose settings are stored under
 * EXTERN/<guid>, with TYPE naming the concrete class.
 */
public abstract class Importer extends AbstractTableModel
{
   public static final String
      EXTERN = "extern",
      TYPE = "type";

   protected String guid;

   protected Importer()
   {
   }

   protected Importer(DataTree dt)
   {
      guid = dt.getName();
   }

   /**
    * Values are soft references, so the memory manager may drop an entry. getImporter then
    * rebuilds the importer from the stored DataTree.
    */
   private static Map<String, Reference<Importer>> importerCache = new WeakHashMap<String, Reference<Importer>>();

   // returns an Importer created from the data in the guid.
   // If the guid is incorrect or the Importer can't be created,
   // returns null.
   public static Importer getImporter(String guid)
   {
      Reference<Importer> importer = importerCache.get(guid);
      if (importer != null && importer.get() != null)
         return importer.get();

      DataTree dt = Data.data.putDataTree(EXTERN).getDataTree(guid);
      if (dt == null)
         return null;

      String type = dt.getString(TYPE);
      if (type == null)
         return null;

      try
      {
         // TYPE must name an Importer with a public constructor taking a DataTree.
         Constructor<?> cstr = Class.forName(type).getConstructor(DataTree.class);
         try
         {
            // A failing constructor returns null without reporting. A missing class or constructor
            // is passed to the exception handler.
            Importer ret = (Importer)cstr.newInstance(dt);
            if (ret != null)
               importerCache.put(guid, new SoftReference<Importer>(ret));
            return ret;
         }
         catch (Exception ex)
         {
            return null;
         }
      }
      catch (Exception ex)
      {
         new UnhandledExceptionHandler().uncaughtException(ex);
         return null;
      }
   }

   // Accesses the data item described by query, in the format
   // guid$row$col.  Returns null if anything goes wrong with
   // parsing or reading the file.
   // If the file is missing, we cache that fact so we'll just fail
   // quickly in the future.
   public static String getData(String query)
   {
      StringTokenizer st = new StringTokenizer(query, "$");
      // Fewer than three '$'-separated tokens returns null, and tokens after the third are
      // ignored.
      if (st.countTokens() < 3)
         return null;

      Importer importer = getImporter(st.nextToken());
      if (importer == null)
         return null;

      try
      {
         importer.openDataSource();
      }
      catch (Exception ex)
      {
         JOptionPane.showMessageDialog(ApplicationFrame.getInstance(),
            "Cannot find '" + importer.describeDataSource() + "'; stats from this file will not be updated.",
            Commons.getAppName(), JOptionPane.WARNING_MESSAGE);

         // A NullImporter replaces the importer under the same guid. Later lookups then get null
         // values without opening the file or showing the warning again.
         // The old entry is removed first, so the new one is keyed by the guid string the DataTree
         // holds; a put would keep the old key, which may be collected at any time.
         importerCache.remove(importer.getId());
         importerCache.put(importer.getId(), new SoftReference<Importer>(new NullImporter(importer.describeDataSource())));
         return null;
      }

      try
      {
         // A non-numeric row or column, or a failed read, gives null.
         return importer.getValueAt(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
      }
      catch (Exception ex)
      {
         return null;
      }
   }

   // like getData, but returns a description of where the value in query comes from
   // e.g.
   // <data source><br>row 1, col 4
   public static String describeData(String query)
   {
      StringTokenizer st = new StringTokenizer(query, "$");
      if (st.countTokens() < 3)
         return null;

      Importer importer = getImporter(st.nextToken());
      if (importer == null)
         return null;

      try
      {
         return importer.describeDataSource() + "<br>row " + st.nextToken() + ", col " + st.nextToken();
      }
      catch (Exception ex)
      {
         return null;
      }
   }

   public abstract void storeDataSource();

   public abstract void openDataSource() throws Exception;

   protected DataTree getDataSource()
   {
      // The guid is created on first store and kept, so queries built later stay valid.
      if (guid == null)
         guid = UUID.randomUUID().toString();

      DataTree ret = Data.data.putDataTree(EXTERN).putDataTree(guid);
      // TYPE is only written once, recording the concrete class for getImporter.
      if (ret.getString(TYPE) == null)
         ret.put(TYPE, getClass().getName());
      return ret;
   }

   public abstract String describeDataSource();

   public abstract List<Wizard.Page> getWizardPages();

   public abstract String getValueAt(int row, int column);

   /**
    * Format is guid$row$col, as parsed by getData and describeData.
    */
   public String getQueryFor(int row, int col)
   {
      return guid + "$" + row + "$" + col;
   }

   public String getId()
   {
      return guid;
   }

}
