/*
 * Accumulates one SQL query for a stats block and column set. The body is written through the
 * append, insert and setLength methods, which pass straight to the inner StringBuilder. An
 * optional prequel of whole statements is added with prependStatement, and getSql emits it ahead
 * of the body. replaceAll is the only edit that reaches both parts.
 */
package com.wellarel.fastscout.stats;

public class QueryBuilder
{
   private StringBuilder sql = new StringBuilder();
   /**
    * Null until the first prependStatement call; while null, getSql returns the body alone.
    */
   private StringBuilder prequel = null;

   private StatsClient client;
   private StatsBlock.ColumnSet columns;
   private StatsBlock block;
   private boolean against = false;

   public QueryBuilder(StatsClient client, StatsBlock.ColumnSet columns, StatsBlock block)
   {
      this.client = client;
      this.columns = columns;
      this.block = block;
   }

   public QueryBuilder(StatsClient client, StatsBlock.ColumnSet columns, StatsBlock block, boolean against)
   {
      this.client = client;
      this.columns = columns;
      this.block = block;
      this.against = against;
   }

   public boolean isAgainst()
   {
      return this.against;
   }

   public boolean isTeamColumns()
   {
      // Reference comparison: true only when this builder holds the very ColumnSet object the
      // block returns for its team columns.
      return columns == this.block.getTeamColumns();
   }

   public StatsBlock getBlock()
   {
      return this.block;
   }

   public StatsClient getClient()
   {
      return this.client;
   }

   public StatsBlock.ColumnSet getColumns()
   {
      return this.columns;
   }
   
   /**
    * Returns the live body buffer, not a copy, so writes through it appear in getSql.
    */
   public StringBuilder getBuilder()
   {
      return this.sql;
   }
   
   public String getSql()
   {
      return prequel == null ? sql.toString() : prequel.toString() + sql.toString();
   }
   
   public String toString()
   {
      return getSql();
   }

   // ----- APPEND -----
   
   public StringBuilder append(Object obj)
   {
      return this.sql.append(obj);
   }

   public StringBuilder append(CharSequence s)
   {
      return this.sql.append(s);
   }

   public StringBuilder append(String str)
   {
      return this.sql.append(str);
   }

   public int length()
   {
      return this.sql.length();
   }

   public StringBuilder append(long lng)
   {
      return this.sql.append(lng);
   }

   public StringBuilder append(int i)
   {
      return this.sql.append(i);
   }

   public StringBuilder append(float f)
   {
      return this.sql.append(f);
   }

   public StringBuilder append(double d)
   {
      return this.sql.append(d);
   }

   public StringBuilder append(char c)
   {
      return this.sql.append(c);
   }

   public StringBuilder append(boolean b)
   {
      return this.sql.append(b);
   }

   public StringBuilder append(CharSequence s, int start, int end)
   {
      return this.sql.append(s, start, end);
   }

   // -----
   
   public void setLength(int newLength)
   {
      sql.setLength(newLength);
   }
   
   public StringBuilder insert(int index, String str)
   {
      return sql.insert(index, str);
   }

   /**
    * Puts text at the start of the body, after any prequel, with no separator.
    */
   public QueryBuilder prepend(String str)
   {
      sql.insert(0, str);
      return this;
   }

   // ----- EDIT HELPERS -----
   
   public QueryBuilder replaceAll(String replace, String with)
   {
      int index = 0;
      
      while ((index = sql.indexOf(replace, index)) > -1)
      {
         sql.replace(index, index+replace.length(), with);
         // Resuming past the inserted text keeps a replacement that contains the search string
         // from matching again; replacing "x" with "xx" in "x1x" gives "xx1xx" after two
         // replacements.
         index += with.length();
      }
      
      if (prequel != null)
      {
         index = 0;

         while ((index = prequel.indexOf(replace, index)) > -1)
         {
            prequel.replace(index, index+replace.length(), with);
            index += with.length();
         }
      }

      return this;
   }
   
   public QueryBuilder prependStatement(String stat)
   {
      if (prequel == null)
         prequel = new StringBuilder();
      
      // Each statement gets a terminator and a blank line, so two calls put "a;\n\nb;\n\n" before
      // the body.
      prequel.append(stat).append(";\n\n");
      
      return this;
   }
}
