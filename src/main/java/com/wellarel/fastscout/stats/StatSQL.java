/*
 * Splits a single SELECT statement into parts so they can be edited and reassembled. The parts are
 * any text before the select keyword, a list of output columns each with an optional expression,
 * and the from, where, group by and order by clauses as raw strings. parse does the splitting with
 * a character scan that tracks parenthesis depth. The column methods keep a list and an id-keyed
 * map side by side, and getQuery writes the parts back out in a fixed order.
 */
package com.wellarel.fastscout.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatSQL implements Iterable<StatSQL.Column>
{
   private String sqlOrig;         // original sql
   /**
    * Everything from the from keyword to the end of the statement, as first parsed; the clause
    * setters leave it unchanged.
    */
   private String origAggregate;   // original aggregate from orig sql

   private String prequel = null;

   private List<Column> columns = new ArrayList<Column>();
   /**
    * Filled alongside the list by add and addAll, but remove and clear only touch the list, so the
    * id lookups can still find a removed column.
    */
   private Map<String, Column> columnMap = new HashMap<String, Column>();

   // full from, where, group by, order by statements including key word
   //
   private String from;       // "from ..."
   private String where;      // "where ... "
   private String groupBy;    // "group by ... "
   private String orderBy;    // "order by ... "

   public static StatSQL parse(String sql)
   {
      StatSQL ss = new StatSQL(sql);

      final String KW_SELECT = "select";
      final String KW_FROM = "from";
      final String KW_WHERE = "where";
      final String KW_GROUPBY = "group by";
      final String KW_ORDERBY = "order by";

      String sqlLC = sql.toLowerCase();
      int s = 0;
      int i = 0;

      // paren depth, carried over the whole statement...
      int pCnt = 0;

      // Returns null when there is no select keyword anywhere. Keyword checks run on the
      // lower-cased copy while substrings are cut from the original, so matching ignores case but
      // the output keeps it.
      if ((i = sqlLC.indexOf(KW_SELECT)) == -1)
         return null;

      // prequel...

      if (i > 0)
      {
         String pre = sql.substring(0, i).trim();
         if (pre.length() > 0)
            ss.prequel = pre;
      }

      i += KW_SELECT.length();

      // columns until the "from" (i then points just past its 'f')...
      //
      while (!sqlLC.substring(i).startsWith("rom "))
      {
         // skipping leading white space...
         //
         while (Character.isWhitespace(sqlLC.charAt(i)))
            i++;

         // trying to find next comma...
         //
         s = i;
         boolean found = false;
         while (!found && i < sqlLC.length())
         {
            char c = sqlLC.charAt(i++);

            switch (c)
            {
               // paren - increase...
               case '(':
                  pCnt++;
                  break;

               // paren - decrease...
               case ')':
                  pCnt--;
                  break;

               // from - check if depth is 0 and we have the ending statement...
               case 'f':
                  // From ends the select list only outside parentheses and only when followed by a
                  // space, so a from inside a column's subquery is passed over, and one followed
                  // by a newline or tab is not recognised.
                  if (pCnt == 0 && sqlLC.substring(i).startsWith("rom "))
                     found = true;
                  break;

               // comma - stop...
               case ',':
                  if (pCnt == 0)
                     found = true;
                  break;
            }
         }

         // i is one past the terminating comma or the f of from, so i - 1 leaves that character
         // out.
         String cs = sql.substring(s, i - 1).trim();

         int j;
         // Walks back over trailing identifier characters to find the column id; whatever precedes
         // it becomes the expression. For "sum(pts) tot" the walk stops at the space at index 8,
         // giving expression "sum(pts)" and id "tot"; a bare "pts" has no stopping point, so its
         // expression stays empty.
         for (j = cs.length() - 1; j > -1; j--)
         {
            if (!Character.isJavaIdentifierPart(cs.charAt(j)))
               break;
         }

         String exp = (j > 0) ? cs.substring(0, j).trim() : "";
         String col = cs.substring(j + 1);

         Column column = new Column(col);

         if (exp.length() > 0)
            column.exp = exp;

         ss.columns.add(column);
         // A later column with the same id replaces the earlier one in the map, but both stay in
         // the list.
         ss.columnMap.put(col, column);
      }

      // find remaining "sections"...
      //
      ss.origAggregate = sql.substring(i - 1);

      // Each pass cuts one clause starting at the first letter of its keyword, and scanning begins
      // one character further in so that keyword isn't matched again. For "from t where x group by
      // a" the passes yield "from t ", "where x " and "group by a", each keeping its trailing
      // whitespace.
      while (i < sqlLC.length())
      {
         s = i - 1;

         boolean lastWS = false;
         boolean found = false;
         while (!found && i < sqlLC.length())
         {
            char c = sqlLC.charAt(i++);

            if (Character.isWhitespace(c))
            {
               lastWS = true;
               continue;
            }

            // A keyword counts only after whitespace or a closing parenthesis, so a name like
            // "elsewhere" inside a clause doesn't start a new where.
            boolean lastIsWHS = lastWS;
            lastWS = false;
            
            switch (c)
            {
               // paren - increase...
               case '(':
                  pCnt++;
                  break;

               // paren - decrease...
               case ')':
                  pCnt--;
                  lastWS = true;
                  break;

               // group by - check if depth is 0 and we have the ending statement...
               case 'g':
                  if (lastIsWHS && pCnt == 0 && sqlLC.substring(i).startsWith("roup by"))
                     found = true;
                  break;

               // order by - check if depth is 0 and we have the ending statement...
               case 'o':
                  if (lastIsWHS && pCnt == 0 && sqlLC.substring(i).startsWith("rder by"))
                     found = true;
                  break;

               // where - check if depth is 0 and we have the ending statement...
               case 'w':
                  if (lastIsWHS && pCnt == 0 && sqlLC.substring(i).startsWith("here"))
                     found = true;
                  break;
            }
         }

         // safety...
         //
         if (i == sqlLC.length())
            i++;

         // When the scan reached the end without a keyword, i was bumped past the length so the i
         // - 1 end takes the clause through its last character. Clauses are stored by their
         // leading keyword, so a repeated clause type overwrites the earlier one.
         if (sqlLC.substring(s).startsWith(KW_FROM))
            ss.from = sql.substring(s, i - 1);
         else if (sqlLC.substring(s).startsWith(KW_WHERE))
            ss.where = sql.substring(s, i - 1);
         else if (sqlLC.substring(s).startsWith(KW_GROUPBY))
            ss.groupBy = sql.substring(s, i - 1);
         else if (sqlLC.substring(s).startsWith(KW_ORDERBY))
            ss.orderBy = sql.substring(s, i - 1);
      }

      return ss;
   }

   protected StatSQL(String originalQuery)
   {
      this.sqlOrig = originalQuery;
   }

   public StatSQL(StatSQL ss)
   {
      this.origAggregate = ss.origAggregate;
      // The copy holds the same Column objects as the source, so changing a column's exp through
      // one shows in the other; sqlOrig is not copied and stays null.
      this.columns.addAll(ss.columns);
      this.columnMap.putAll(ss.columnMap);
      
      this.prequel = ss.prequel;
      
      this.from = ss.from;
      this.where = ss.where;
      this.groupBy = ss.groupBy;
      this.orderBy = ss.orderBy;
   }

   public String getSqlOrig()
   {
      return this.sqlOrig;
   }
   
   // ----- from, where, groupBy, orderBy -----
   
   public String getFrom()
   {
      return from;
   }

   public void setFrom(String from)
   {
      this.from = from;
   }

   public String getWhere()
   {
      return where;
   }

   public void setWhere(String where)
   {
      this.where = where;
   }

   public String getGroupBy()
   {
      return groupBy;
   }

   public void setGroupBy(String groupBy)
   {
      this.groupBy = groupBy;
   }

   public String getOrderBy()
   {
      return orderBy;
   }

   public void setOrderBy(String orderBy)
   {
      this.orderBy = orderBy;
   }

   // ----- columns -----

   public List<Column> getColumns()
   {
      return columns;
   }

   public boolean add(Column column)
   {
      // Duplicates are judged by Column.equals, which compares id and expression, so a column with
      // the same id but a different expression is added and takes over the map entry.
      if (columns.contains(column))
         return false;

      columns.add(column);
      columnMap.put(column.id, column);
      return true;
   }

   public boolean addAll(Collection<? extends Column> c)
   {
      boolean ret = false;

      for (Column column : c)
      {
         if (!columns.contains(column))
         {
            columns.add(column);
            columnMap.put(column.id, column);
            ret = true;
         }
      }
      
      return ret;
   }

   public boolean contains(Column column)
   {
      return columns.contains(column);
   }

   public boolean contains(String id)
   {
      return columnMap.containsKey(id);
   }
   
   public boolean containsAll(Collection<?> col)
   {
      return columns.containsAll(col);
   }

   public boolean remove(Column column)
   {
      return columns.remove(column);
   }

   public Column get(int i)
   {
      return columns.get(i);
   }

   public Column get(String id)
   {
      return columnMap.get(id);
   }

   public boolean isEmpty()
   {
      return columns.isEmpty();
   }

   public Iterator<Column> iterator()
   {
      return columns.iterator();
   }

   public void clear()
   {
      columns.clear();
   }

   public int size()
   {
      return columns.size();
   }

   // -----
   
   public String getOriginalQuery()
   {
      return sqlOrig;
   }

   public String getOrigAggregate()
   {
      return origAggregate;
   }

   public String getPrequel()
   {
      return prequel;
   }

   /**
    * Further prequel text is joined with a newline only; no statement terminator is added.
    */
   public void addPrequel(String sql)
   {
      if (prequel == null)
         prequel = sql;
      else
         prequel += "\n" + sql;
   }

   // --- query functions...
   
   public String getQuery()
   {
      StringBuilder sql = new StringBuilder();
      
      if (prequel != null)
         sql.append(prequel).append("\n");
      
      sql.append("SELECT ");

      // Each column is written as three spaces, the optional expression and the id, ending in
      // ",\n"; the trim after the loop expects at least one column.
      for (Column c : columns)
      {
         sql.append("   ");
         
         if (c.exp != null)
            sql.append(c.exp).append(' ');
         
         sql.append(c.id).append(",\n");
      }
      
      // remove the last ",\n"...
      //
      sql.setLength(sql.length()-2);

      // and append the "aggregate"...
      //
      sql.append("\n").append(from).append("\n");
      
      if (where != null)
         sql.append(where).append("\n");
      
      if (groupBy != null)
         sql.append(groupBy).append("\n");
      
      if (orderBy != null)
         sql.append(orderBy).append("\n");
      
      return sql.toString();
   }

   public static class Column
   {
      public String id;    // column name
      public String exp;   // column expression (not required)

      public Column(String id)
      {
         this.id = id;
      }

      public Column(String id, String exp)
      {
         this.id = id;
         this.exp = exp;
      }

      @Override
      public boolean equals(Object o)
      {
         if (this == o)
            return true;
         if (o == null || getClass() != o.getClass())
            return false;

         Column column = (Column) o;

         // Equal only when both id and expression match, with null matching null.
         if (exp != null ? !exp.equals(column.exp) : column.exp != null)
            return false;
         if (id != null ? !id.equals(column.id) : column.id != null)
            return false;

         return true;
      }

      @Override
      public int hashCode()
      {
         int result = (id != null ? id.hashCode() : 0);
         result = 31 * result + (exp != null ? exp.hashCode() : 0);
         return result;
      }
   }
}
