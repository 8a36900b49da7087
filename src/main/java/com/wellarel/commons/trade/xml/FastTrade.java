package com.wellarel.commons.trade.xml;

import com.wellarel.commons.dictionary.Sport;

import java.io.StringWriter;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Defines a class for the serialization and deserialization of FastTrades
 */

@Root(name = "fastTrade")
public class FastTrade
{
   private int id;
   private String fastTradeName;
   private Date tradeDate;
   private String authorName;
   private String authorEmail;
   private Sport sport;
   private String subject;
   private String messageText;

   /**
    * Constructor
    * @param id
    * @param tradeDate
    * @param authorName
    * @param authorEmail
    * @param sport
    * @param subject
    * @param messageText
    */
   public FastTrade(@Attribute(name="id") int id, @Attribute(name="tradeDate") Date tradeDate, 
         @Attribute(name="authorName") String authorName, @Attribute(name="authorEmail") String authorEmail, 
         @Attribute(name="sport") Sport sport, @Attribute(name="subject") String subject, @Attribute(name="messageText") String messageText)
   {
      // Simple XML builds a FastTrade on read through this constructor. Each parameter's
      // @Attribute name must match the name on its getter, or reading fails.
      this.id = id;
      this.tradeDate = tradeDate;
      this.authorName = authorName;
      this.authorEmail = authorEmail;
      this.sport = sport;
      this.subject = subject;
      this.messageText = messageText;
   }

   /**
    * @return the id
    */
   @Attribute(name="id")
   public int getId()
   {
      return id;
   }

   /**
    * @return the tradeDate
    */
   @Attribute(name="tradeDate")
   public Date getTradeDate()
   {
      return tradeDate;
   }

   /**
    * @return the authorName
    */
   @Attribute(name="authorName")
   public String getAuthorName()
   {
      return authorName;
   }

   /**
    * @return the authorEmail
    */
   @Attribute(name="authorEmail")
   public String getAuthorEmail()
   {
      return authorEmail;
   }

   /**
    * @return the sport
    */
   @Attribute(name="sport")
   public Sport getSport()
   {
      return sport;
   }

   /**
    * @return the subject
    */
   @Attribute(name="subject")
   public String getSubject()
   {
      return subject;
   }

   /**
    * @return the messageText
    */
   @Attribute(name="messageText")
   public String getMessageText()
   {
      return messageText;
   }

   /**
    * Serializes a FastTrade object
    * 
    * @return xml string
    */
   public String serialize()
   {
      // Stays null if writing throws. The exception is dropped, so a null return is the only sign
      // of failure.
      String xml = null;

      StringWriter writer = new StringWriter();
      // A new Persister is created on every call, so nothing is shared between calls.
      Serializer serializer = new Persister();

      try
      {
         // Each annotated getter is written as an attribute of the single fastTrade element.
         serializer.write(this,  writer);
         xml = writer.toString();
      }
      catch (Exception e)
      {
      }

      return xml;
   }

   /**
    * Deserializes a FastTrade object from an XML string
    * 
    * @param xml
    * @return FastTrade
    */
   public static FastTrade deserialize(String xml)
   {
      // Returns null for malformed XML, a missing or unconvertible attribute, or any other read
      // error. The cause is not reported.
      FastTrade fastTrade = null;

      Serializer serializer = new Persister();
      try
      {
         fastTrade = serializer.read(FastTrade.class, xml);
      }
      catch (Exception e)
      {
      }

      return fastTrade;
   }
}
