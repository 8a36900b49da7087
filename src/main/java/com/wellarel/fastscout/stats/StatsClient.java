/*
 * Declares what a stats view must supply to build and show its statistics. This covers query
 * settings such as stat type, scope, league, team, season and sort, an optional Splits object of
 * game filters, and a statClicked callback that receives the clicked block and the mouse event.
 * The enums pair each constant with a display label returned by toString.
 */
package com.wellarel.fastscout.stats;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

public interface StatsClient
{
   public enum StatType
   {
      TOTAL("Total"),
      AVERAGE("Average"),
      NORMALIZED("Normalized"),
      PERCENT_OF_TEAM("% of Team Total"),
      DIFFERENTIAL("Differential"),
      RANKING("Ranking");

      String name;

      StatType(String name)
      {
         this.name = name;
      }

      @Override
      public String toString()
      {
         // Constants print as their label, so PERCENT_OF_TEAM prints as "% of Team Total"; use
         // name() where the constant name itself is needed.
         return name;
      }
   };

   public enum Scope
   {
      LEAGUE("League", "leagueid"),
      CONFERENCE("Conference", "conference"),
      DIVISION("Division", "division"),
      TEAM("Team", "id");

      String name;
      /**
       * Scope also carries a second string alongside its label, returned by getJoin.
       */
      String join;

      Scope(String name, String join)
      {
         this.name = name;
         this.join = join;
      }

      @Override
      public String toString()
      {
         return name;
      }

      public String getJoin()
      {
         return join;
      }
   };

   public enum PlayerInclude
   {
      CURRENT("Current"),
      NON_CURRENT("Non-Current"),
      TOTAL("Total");

      String name;

      PlayerInclude(String name)
      {
         this.name = name;
      }

      @Override
      public String toString()
      {
         return name;
      }
   };

   /**
    * Filter values for the statistics query; AbstractSplits supplies equals and hashCode for
    * implementations. The object-typed getters, such as the point-spread and date bounds, may
    * return null, which that class compares null-safely.
    */
   public interface Splits
   {
      public abstract String getSite();

      public abstract int getLast();

      public abstract String getResult();

      public abstract SplitsPanel.Month getMonth();

      public abstract String getWeekday();

      public abstract String getOpponent();

      public abstract String getConfSize();

      public abstract String getConference();

      public abstract String getDivision();

      public abstract PlayerInclude getPlayerInclude();

      public abstract List<String> getCompetitions();

      public abstract boolean isCompetitionsInclude();

      public abstract boolean isCompetitionsIncludeOnly();

      public abstract List<String> getOpponents();

      public abstract boolean isOpponentsInclude();

      public abstract Integer getPointSpreadMin();

      public abstract Integer getPointSpreadMax();

      public abstract Date getDateMin();

      public abstract Date getDateMax();
   }

   public String getMode();

   public StatType getStatType();

   public Scope getScope();

   public String getView();

   public String getSortColumn();

   public boolean isSortDescending();

   public String getLeague();

   public String getLeagueResolved();

   public String getTeam();

   public List<Integer> getPlayerGroup();

   public String getSeason();

   public String getPhase();

   public boolean isTemplate();

   public Splits getSplits();

   public String getPlayer();

   public String getScout();

   public boolean canDeffer();

   public boolean forcePlainHeaderText();

   public void statClicked(StatsBlock panel, MouseEvent e);
}
