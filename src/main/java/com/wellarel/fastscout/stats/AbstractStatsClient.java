/*
 * Gives StatsClient implementations value equality over their query settings, comparing through
 * the interface getters so that any two implementations can match. Eleven object-valued settings
 * are compared null-safely, plus the sort direction; other getters such as mode, view and the
 * template flag play no part.
 */
package com.wellarel.fastscout.stats;

public abstract class AbstractStatsClient implements StatsClient
{
   @Override
   public boolean equals(Object o)
   {
      // There is no identity short-cut here, so an object compared with itself still walks every
      // getter.
      if (o == null)
         return false;

      if (!(o instanceof StatsClient))
         return false;

      StatsClient t = (StatsClient) o;

      if ((this.getLeague() != null) ? !this.getLeague().equals(t.getLeague()) : t.getLeague() != null)
         return false;

      if ((this.getPhase() != null) ? !this.getPhase().equals(t.getPhase()) : t.getPhase() != null)
         return false;

      if ((this.getPlayer() != null) ? !this.getPlayer().equals(t.getPlayer()) : t.getPlayer() != null)
         return false;

      if ((this.getPlayerGroup() != null) ? !this.getPlayerGroup().equals(t.getPlayerGroup()) : t.getPlayerGroup() != null)
         return false;

      if ((this.getScope() != null) ? !this.getScope().equals(t.getScope()) : t.getScope() != null)
         return false;

      if ((this.getScout() != null) ? !this.getScout().equals(t.getScout()) : t.getScout() != null)
         return false;

      if ((this.getSeason() != null) ? !this.getSeason().equals(t.getSeason()) : t.getSeason() != null)
         return false;

      if ((this.getSortColumn() != null) ? !this.getSortColumn().equals(t.getSortColumn()) : t.getSortColumn() != null)
         return false;

      // Splits are compared with their own equals, which for AbstractSplits subclasses means the
      // field-by-field filter comparison.
      if ((this.getSplits() != null) ? !this.getSplits().equals(t.getSplits()) : t.getSplits() != null)
         return false;

      if ((this.getStatType() != null) ? !this.getStatType().equals(t.getStatType()) : t.getStatType() != null)
         return false;

      if ((this.getTeam() != null) ? !this.getTeam().equals(t.getTeam()) : t.getTeam() != null)
         return false;

      if (this.isSortDescending() != t.isSortDescending())
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      // Each non-null value multiplies the running result by 31 and adds its hash, while a null
      // leaves the result unchanged. The sort flag is added last after a multiply by 11, so a
      // client with every field null hashes to 0 or 1.
      int result_ = 0;

      result_ = (getLeague() != null) ? (result_ * 31 + getLeague().hashCode()) : result_;
      result_ = (getPhase() != null) ? (result_ * 31 + getPhase().hashCode()) : result_;
      result_ = (getPlayer() != null) ? (result_ * 31 + getPlayer().hashCode()) : result_;
      result_ = (getPlayerGroup() != null) ? (result_ * 31 + getPlayerGroup().hashCode()) : result_;
      result_ = (getScope() != null) ? (result_ * 31 + getScope().hashCode()) : result_;
      result_ = (getScout() != null) ? (result_ * 31 + getScout().hashCode()) : result_;
      result_ = (getSeason() != null) ? (result_ * 31 + getSeason().hashCode()) : result_;
      result_ = (getSortColumn() != null) ? (result_ * 31 + getSortColumn().hashCode()) : result_;
      result_ = (getSplits() != null) ? (result_ * 31 + getSplits().hashCode()) : result_;
      result_ = (getStatType() != null) ? (result_ * 31 + getStatType().hashCode()) : result_;
      result_ = (getTeam() != null) ? (result_ * 31 + getTeam().hashCode()) : result_;

      result_ = result_ * 11 + (isSortDescending() ? 1 : 0);

      return result_;
   }
}
