package com.wellarel.commons.trade.xml;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Defines a class to serialize and deserialize a collection of FastTrade objects
 */

@Root(name = "fastTradeCollection", strict = false)
public class FastTradeCollection
{
	private List<FastTrade> fastTradeCollection;

   /**
    * Constructor
    * 
    * @param fastTradeList
    */
   public FastTradeCollection(@ElementList(name = "inboxStatus", inline = true) List<FastTrade> fastTradeList)
   {
      // The list is copied, so later changes to the caller's list do not show up here. A null list
      // throws NullPointerException.
      this.fastTradeCollection = new LinkedList<FastTrade>(fastTradeList);
   }

   /**
    * @return the list of trades
    */
   @ElementList(name = "inboxStatus", inline = true)
   public List<FastTrade> getInboxStatus()
   {
      // Returns the internal list itself, so changes made through it are included in the next
      // serialize().
      return fastTradeCollection;
   }

   /**
    * Serializes a fastTradeCollection object
    * 
    * @return xml string
    */
   public String serialize()
   {
      String xml = null;

      StringWriter writer = new StringWriter();
      Serializer serializer = new Persister();

      try
      {
         serializer.write(this, writer);
         xml = writer.toString();
      }
      catch (Exception e)
      {
      }

      return xml;
   }


   /**
    * Deserializes an FastTradeCollection object
    * 
    * @param xml
    * @return the collection, or null if the xml could not be read
    */
   public static FastTradeCollection deserialize(String xml)
   {
      // Stays null when the XML cannot be read.
      FastTradeCollection ic = null;

      Serializer serializer = new Persister();
      try
      {
         // Each FastTrade is read from a direct child element of the root. strict = false lets
         // other unknown content be skipped.
         ic = serializer.read(FastTradeCollection.class, xml);
      }
      catch (Exception e)
      {
      }

      return ic;
   }

}
