/*
 * Gives every Splits implementation field-by-field value equality and a hash built from the same
 * values. Both methods read only through the StatsClient.Splits getters, so two different
 * implementing classes compare equal when their filter values agree. Object fields are compared
 * null-safely and primitives directly; getWeekday and getOpponent take part in neither method.
 */
package com.wellarel.fastscout.stats;

public abstract class AbstractSplits implements StatsClient.Splits
{
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Overrides
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   @Override
   public boolean equals(Object o)
   {
      // Identity short-cut; the instanceof test below also turns away null, since null is never an
      // instance of anything.
      if (this == o)
         return true;

      // Accepts any Splits, not only subclasses of this class, which is why the comparison never
      // touches fields directly.
      if (!(o instanceof StatsClient.Splits))
         return false;

      StatsClient.Splits s = (StatsClient.Splits) o;

      // Each object field uses the same pattern: when this side is null the other must be null
      // too, otherwise that value's equals decides.
      if ((this.getConference() != null) ? !this.getConference().equals(s.getConference()) : s.getConference() != null)
         return false;

      if ((this.getConfSize() != null) ? !this.getConfSize().equals(s.getConfSize()) : s.getConfSize() != null)
         return false;

      if ((this.getDateMin() != null) ? !this.getDateMin().equals(s.getDateMin()) : s.getDateMin() != null)
         return false;

      if ((this.getDateMax() != null) ? !this.getDateMax().equals(s.getDateMax()) : s.getDateMax() != null)
         return false;

      if ((this.getDivision() != null) ? !this.getDivision().equals(s.getDivision()) : s.getDivision() != null)
         return false;

      if (this.getLast() != s.getLast())
         return false;

      if ((this.getPlayerInclude() != null) ? !this.getPlayerInclude().equals(s.getPlayerInclude()) : s.getPlayerInclude() != null)
         return false;

      if ((this.getPointSpreadMin() != null) ? !this.getPointSpreadMin().equals(s.getPointSpreadMin()) : s.getPointSpreadMin() != null)
         return false;

      if ((this.getPointSpreadMax() != null) ? !this.getPointSpreadMax().equals(s.getPointSpreadMax()) : s.getPointSpreadMax() != null)
         return false;

      if ((this.getResult() != null) ? !this.getResult().equals(s.getResult()) : s.getResult() != null)
         return false;

      if ((this.getSite() != null) ? !this.getSite().equals(s.getSite()) : s.getSite() != null)
         return false;

      if ((this.getMonth() != null) ? !this.getMonth().equals(s.getMonth()) : s.getMonth() != null)
         return false;

      if (this.isCompetitionsInclude() != s.isCompetitionsInclude())
         return false;

      if (this.isCompetitionsIncludeOnly() != s.isCompetitionsIncludeOnly())
         return false;

      if (this.isOpponentsInclude() != s.isOpponentsInclude())
         return false;

      // The two lists are looser: a null list here matches a null or empty list on the other side,
      // while a non-null list here is compared with List.equals, which checks elements and their
      // order.
      if ((this.getCompetitions() != null) ? !this.getCompetitions().equals(s.getCompetitions()) : (s.getCompetitions() != null && s.getCompetitions().size() != 0))
         return false;

      if ((this.getOpponents() != null) ? !this.getOpponents().equals(s.getOpponents()) : (s.getOpponents() != null && s.getOpponents().size() != 0))
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      // Null fields are skipped, leaving the running result unchanged rather than multiplying it,
      // and the three booleans are folded in with 11 instead of 31. Example: with only a
      // conference whose hash is 65, last 0 and all flags false, the steps give 65, then 31*65+0 =
      // 2015, then 22165, 243815 and 2681965.
      int result_ = 0;

      result_ = (getConference() != null) ? (31 * result_ + getConference().hashCode()) : result_;
      result_ = (getConfSize() != null) ? (31 * result_ + getConfSize().hashCode()) : result_;
      result_ = (getDateMin() != null) ? (31 * result_ + getDateMin().hashCode()) : result_;
      result_ = (getDateMax() != null) ? (31 * result_ + getDateMax().hashCode()) : result_;
      result_ = (getDivision() != null) ? (31 * result_ + getDivision().hashCode()) : result_;
      result_ = (getMonth() != null) ? (31 * result_ + getMonth().hashCode()) : result_;
      result_ = (getPlayerInclude() != null) ? (31 * result_ + getPlayerInclude().hashCode()) : result_;
      result_ = (getPointSpreadMin() != null) ? (31 * result_ + getPointSpreadMin().hashCode()) : result_;
      result_ = (getPointSpreadMax() != null) ? (31 * result_ + getPointSpreadMax().hashCode()) : result_;
      result_ = (getResult() != null) ? (31 * result_ + getResult().hashCode()) : result_;
      result_ = (getSite() != null) ? (31 * result_ + getSite().hashCode()) : result_;
      result_ = (getCompetitions() != null) ? (31 * result_ + getCompetitions().hashCode()) : result_;
      result_ = (getOpponents() != null) ? (31 * result_ + getOpponents().hashCode()) : result_;

      result_ = 31 * result_ + getLast();
      result_ = 11 * result_ + (isCompetitionsInclude() ? 1 : 0);
      result_ = 11 * result_ + (isCompetitionsIncludeOnly() ? 1 : 0);
      result_ = 11 * result_ + (isOpponentsInclude() ? 1 : 0);

      return result_;
   }
}
