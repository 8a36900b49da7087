/*
 * Parses a dollar-separated reference into a block name, mode, column and parameter id, plus
 * optional player and competition values. The block name is then looked up among the stat
 * definitions of the current sport.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.fastscout.Data;

public class QueryRef 
{
   private String mode;
   private String block;
   private String column;
   private String paramId;

   private String player;
   private String competition;

   // expects "$block$mode$column$paramId" optionally followed by "$key=value" parameters
   public QueryRef(String exp)
   {
      // The leading dollar makes split return an empty first element, so real fields start at
      // index 1. For example, "$b$m$c$p$player=7" yields block b, mode m, column c, param p and
      // player 7. With fewer than four fields an array index exception is thrown.
      String[] p = exp.split("\\$");
      assert p[0].equals("");
      int i = 1;
      
      this.block = p[i++];
      this.mode = p[i++];
      this.column = p[i++];
      this.paramId = p[i++];
      
      while (i < p.length)
      {
         // Unknown keys are skipped, and a value is only what lies between the first and second
         // "=", so "player=a=b" stores a.
         String[] pv = p[i++].split("=");
         if (pv[0].equals("player"))
            this.player = pv[1];
         else if (pv[0].equals("competition"))
            this.competition = pv[1];
      }
   }
   
   public String getBlock()
   {
      return block;
   }

   public void setBlock(String block)
   {
      this.block = block;
   }

   public String getColumn()
   {
      return column;
   }

   public void setColumn(String column)
   {
      this.column = column;
   }

   public String getCompetition()
   {
      return competition;
   }

   public void setCompetition(String competition)
   {
      this.competition = competition;
   }

   public String getMode()
   {
      return mode;
   }

   public void setMode(String mode)
   {
      this.mode = mode;
   }

   public String getParamId()
   {
      return paramId;
   }

   public void setParamId(String paramId)
   {
      this.paramId = paramId;
   }

   public String getPlayer()
   {
      return player;
   }

   public void setPlayer(String player)
   {
      this.player = player;
   }
   
   public boolean hasParameters()
   {
      return player != null || competition != null;
   }
   
   public StatsBlock getStatsBlock()
   {
      return StatDefinitions.getBlockMap(Data.getSport()).get(this.block);
   }
}
