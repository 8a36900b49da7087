/*
 * Builds the SQL text and headers for the columns of a stats table. Each column turns one or two
 * field expressions into SQL for a stat type: total, average, normalized, percent of team,
 * differential or ranking. Column holds a header, a label, a sum SQL and an average SQL, and
 * getSql, getHeader, getSort and getWidth dispatch on the stat type; subclasses widen
 * supportedType and override the per-type builders. Many builders read the QueryBuilder's block to
 * learn whether a column is in the team or the player set, and to compose competition ids, team
 * stats subqueries and scope joins against the client's team. StatsClientProxy wraps a client to
 * force a stat type or a team, and SimpleColumn.buildRanking supplies the ranking subquery that
 * several column kinds share.
 */
package com.wellarel.fastscout.stats;

import com.wellarel.fastscout.stats.StatsClient.StatType;

import java.awt.event.MouseEvent;
import java.util.List;

import static com.wellarel.fastscout.stats.StatsClient.Scope.LEAGUE;
import static com.wellarel.fastscout.stats.StatsClient.StatType.NORMALIZED;
import static com.wellarel.fastscout.stats.StatsClient.StatType.PERCENT_OF_TEAM;
import static com.wellarel.fastscout.stats.StatsClient.StatType.RANKING;
import static com.wellarel.fastscout.stats.StatsClient.StatType.TOTAL;

/**
 * Only groups the column kinds as nested types; the outer class has no fields of its own.
 */
public class StatColumns {

    /**
     * When plain, one SQL and one header serve every stat type. Otherwise getSql and getHeader
     * pick the per-type form, and a type rejected by supportedType gives the SQL literal '', an
     * empty header and zero width.
     */
    public static class Column {

        private String header;
        /**
         * Header shown for AVERAGE: the header itself when the sum and average SQL are equal,
         * otherwise the header in angle brackets, so "PTS" becomes "<PTS>".
         */
        private String headerAvg;
        private String sqlLabel;
        /**
         * SQL for TOTAL, and the only SQL that getSql returns for a plain column.
         */
        private String sqlSum;
        private String sqlAvg;
        private int width = 50;
        /**
         * True only for the constructors that take a single SQL expression; the two-expression
         * constructors leave it false.
         */
        private boolean plain = false;

        public Column(String header, String sql, int width) {
            // The this(...) call has to come first, so plain is set only after the shared
            // constructor has filled the fields.
            this(header, header, sql, sql, width);
            plain = true;
        }

        public Column(String header, String sqlLabel, String sql) {
            this(header, sqlLabel, sql, sql, 50);
            plain = true;
        }

        /**
         * Two-expression form with the default width of 50; plain stays false, so the stat type
         * chooses between the sum and the average SQL.
         */
        public Column(String header, String sqlLabel, String sqlSum, String sqlAvg) {
            this(header, sqlLabel, sqlSum, sqlAvg, 50);
        }

        public Column(String header, String sqlLabel, String sql, int width) {
            this(header, sqlLabel, sql, sql, width);
            plain = true;
        }

        /**
         * Every other constructor in this class and its subclasses ends up here.
         */
        public Column(String header, String sqlLabel, String sqlSum, String sqlAvg, int width) {
            this.header = header;
            this.sqlLabel = sqlLabel;
            this.sqlSum = sqlSum;
            this.sqlAvg = sqlAvg;
            this.width = width;
            // The strings are compared by content, so a column given the same expression twice
            // shows the bare header for AVERAGE.
            headerAvg = sqlSum.equals(sqlAvg) ? header : "<" + header + ">";
        }

        /**
         * The builder is ignored here; PairColumn and the pass-rating columns override this and
         * use it to reach the block or the client's league.
         */
        public String getSqlAvg(QueryBuilder builder) {
            return sqlAvg;
        }

        public String getSqlSum(QueryBuilder builder) {
            return sqlSum;
        }

        /**
         * The base kind accepts only TOTAL and AVERAGE. A switch on a null enum throws
         * NullPointerException, which is why getHeader tests for null before calling this.
         */
        protected boolean supportedType(StatType type) {
            switch (type) {
                case TOTAL:
                case AVERAGE:
                    return true;
            }
            return false;
        }

        /**
         * Checks run in a fixed order: plain comes first, then unsupported types become the
         * literal '', then the switch calls the per-type builder. Example: a CountColumn asked for
         * AVERAGE is not plain and rejects AVERAGE, so the result is ''.
         */
        public String getSql(StatType type, QueryBuilder builder) {
            if (plain) {
                // Reads the field itself, so an override of getSqlSum is not called for a plain
                // column.
                return sqlSum;
            } else if (!supportedType(type)) {
                return "''";
            } else {
                switch (type) {
                    case TOTAL:
                        return getSqlSum(builder);
                    case AVERAGE:
                        return getSqlAvg(builder);
                    case NORMALIZED:
                        return getSqlNormalized(builder);
                    case PERCENT_OF_TEAM:
                        return getSqlPercentOfTeam(builder);
                    case DIFFERENTIAL:
                        return getSqlDifferential(builder);
                    case RANKING:
                        return getSqlRanking(builder);
                }
            }
            // Reached only when the switch matched none of the six listed types.
            return getSqlSum(builder);
        }

        /**
         * Appends the caller's direction to the same SQL the column displays, so an unsupported
         * type sorts on the constant ''.
         */
        public String getSort(StatType type, QueryBuilder builder, String direction) {
            return getSql(type, builder) + " " + direction;
        }

        public String getHeader() {
            return header;
        }

        /**
         * The null test must stay ahead of supportedType, whose switch would throw on a null type.
         */
        public String getHeader(StatType type) {
            if (plain) {
                return header;
            } else if (type == null) {
                return header;
            } else if (!supportedType(type)) {
                return "";
            } else {
                switch (type) {
                    case TOTAL:
                        return header;
                    case AVERAGE:
                        return headerAvg;
                    case NORMALIZED:
                        // Wraps the average header once more: "PTS" with distinct expressions
                        // becomes "<<PTS>>".
                        return "<" + headerAvg + ">";
                    case PERCENT_OF_TEAM:
                        return header + " %T";
                    case DIFFERENTIAL:
                        // Code point 0x00B1 is the Unicode plus-minus sign, giving for example
                        // "±PTS".
                        return new String(Character.toChars(0x00b1)) + header;
                    case RANKING:
                        return header + " Rk";
                }
            }
            return header;
        }

        /**
         * Treats i as an ordinal into StatType.values(); a value outside that range throws
         * ArrayIndexOutOfBoundsException.
         */
        public String getHeader(int i) {
            return getHeader(StatType.values()[i]);
        }

        public String getHeaderAvg() {
            return headerAvg;
        }

        public String getSqlLabel() {
            return sqlLabel;
        }

        /**
         * Plain columns keep their width for every type. Any other column reports 0 for a type it
         * rejects, for example a CountColumn under AVERAGE.
         */
        public int getWidth(StatType type) {
            if (!plain && !supportedType(type)) {
                return 0;
            } else {
                return width;
            }
        }

        public boolean isPlain() {
            return plain;
        }

        /**
         * The four per-type builders return the SQL empty literal by default. getSql reaches them
         * only when a subclass's supportedType accepts the type.
         */
        protected String getSqlDifferential(QueryBuilder builder) {
            return "''";
        }

        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            return "''";
        }

        protected String getSqlNormalized(QueryBuilder builder) {
            return "''";
        }

        protected String getSqlRanking(QueryBuilder builder) {
            return "''";
        }
    }

    // Marker Class for Team or Player Only
    public interface NoOpponentColumn {

    }

    /**
     * Goes through the plain constructor with a width of 0, so getWidth is 0 for every stat type
     * while getSql still returns the expression.
     */
    public static class HiddenColumn extends Column {

        public HiddenColumn(String header, String sql) {
            super(header, sql, 0);
        }
    }

    /**
     * Sums a field. Only TOTAL and RANKING are accepted, so AVERAGE and the other types give ''
     * and an empty header.
     */
    public static class CountColumn extends Column {

        /**
         * The raw field expression is kept so that the ranking can aggregate it again.
         */
        private String fieldExp;

        public CountColumn(String header, String sqlLabel, String fieldExp, int width) {
            // The average SQL is the literal '', so the two expressions differ and headerAvg
            // becomes "<header>".
            super(header, sqlLabel, "SUM(" + fieldExp + ")", "''", width);
            this.fieldExp = fieldExp;
        }

        public CountColumn(String header, String sqlLabel, String fieldExp) {
            this(header, sqlLabel, fieldExp, 50);
        }

        public CountColumn(String header, String fieldExp, int width) {
            this(header, header, fieldExp, width);
        }

        public CountColumn(String header, String fieldExp) {
            this(header, header, fieldExp, 50);
        }

        @Override
        protected boolean supportedType(StatType type) {
            // RANKING is served by buildRanking over the SUM with invert false, so the largest
            // total gets rank 1.
            return type == TOTAL || type == RANKING;
        }

        @Override
        protected String getSqlRanking(QueryBuilder builder) {
            return SimpleColumn.buildRanking(builder, "SUM(" + fieldExp + ")", false);
        }
    }

    /**
     * Renders the aggregated field as its quotient by 60, a colon and the two-digit remainder, in
     * the style of seconds shown as m:ss.
     */
    public static class TimeColumn extends Column {

        String fieldExp;

        public TimeColumn(String header, String sqlLabel, String fieldExp, int width) {
            // Example: a SUM of 125 gives 125/60, then ':', then MOD(125,60) = 5 padded to "05",
            // which reads "2:05" when the division is integral.
            super(header, sqlLabel, "CONCAT(SUM(" + fieldExp + ")/60,':',LPAD(MOD(SUM(" + fieldExp + "),60), 2, '0'))",
                    "CONCAT(AVG(" + fieldExp + ")/60,':',LPAD(MOD(AVG(" + fieldExp + "),60), 2, '0'))", width);
            this.fieldExp = fieldExp;
        }

        public TimeColumn(String header, String sqlLabel, String fieldExp) {
            // Time columns default to a width of 60 rather than 50.
            this(header, sqlLabel, fieldExp, 60);
        }

        public TimeColumn(String header, String fieldExp) {
            this(header, header, fieldExp, 60);
        }

        @Override
        protected boolean supportedType(StatType type) {
            // Accepts TOTAL, AVERAGE, DIFFERENTIAL and RANKING.
            return type != PERCENT_OF_TEAM && type != NORMALIZED;
        }

        /**
         * Sorts on the raw numeric aggregate instead of the CONCAT text, because comparing the
         * formatted strings would put "10:05" before "9:30". PERCENT_OF_TEAM and NORMALIZED sort
         * on the constant 0, which leaves the order unchanged.
         */
        @Override
        public String getSort(StatType type, QueryBuilder builder, String direction) {
            String sql;
            switch (type) {
                case TOTAL:
                    sql = "SUM(" + fieldExp + ")";
                    break;
                case AVERAGE:
                    sql = "AVG(" + fieldExp + ")";
                    break;
                case DIFFERENTIAL:
                    sql = getDifferentialValue(builder);
                    break;
                case RANKING:
                    sql = getSqlRanking(builder);
                    break;
                default:
                    sql = "0";
            }
            return sql + " " + direction;
        }

        @Override
        protected String getSqlDifferential(QueryBuilder builder) {
            // SET stores the rounded difference in the session variable @time and also returns it,
            // so the sign test and both later ABS(@time) reads see the same number; this depends
            // on the CASEWHEN argument being evaluated before the CONCAT arguments that follow it.
            // Example: a difference of -75.4 rounds to -75 and renders as "-1:15".
            String differentialValue = getDifferentialValue(builder);
            return "CONCAT(CASEWHEN(SET(@time, ROUND(" + differentialValue + ", 0))<0, '-', ''), "
                    + "CAST(FLOOR(ABS(@time)/60) as integer), ':', " + "LPAD(MOD(ABS(@time), 60), 2, '0'))";
        }

        /**
         * The subject's average, with 1.0* forcing a decimal result, minus the domain average
         * subquery wrapped in parentheses.
         */
        private String getDifferentialValue(QueryBuilder builder) {
            String domainAverage = getDomainAverage(builder);
            return "AVG(1.0*" + fieldExp + ") - (" + domainAverage + ")";
        }

        /**
         * Builds a scalar subquery that averages the field over the comparison domain. In LEAGUE
         * scope that is every row of the competitions; in other scopes it is only the rows of
         * teams that share the subject team's value in the scope's join column.
         */
        private String getDomainAverage(QueryBuilder builder) {
            // The column counts as a team column only when getColumn(this) returns this very
            // instance; any other result, including null, selects the player table.
            Column column = builder.getBlock().teamColumns.getColumn(this);

            StringBuilder sql = new StringBuilder();
            sql.append("select AVG(1.0*").append(fieldExp).append(")\n").append("    from ").append(
                    column == this ? builder.getBlock().teamColumns.table : builder.getBlock().playerColumns.table).append(
                    " as STATS \n");
            if (builder.getClient().getScope() != LEAGUE) {
                String join = builder.getClient().getScope().getJoin();
                sql.append("     INNER JOIN Team as StatTeam on StatTeam.id=STATS.teamid\n")
                        .append("     INNER JOIN Team as SubjectTeam on SubjectTeam.")
                        .append(join).append("=StatTeam.").append(join).append("\n");
            }
            sql.append("    where STATS.competitionid in (").append(builder.getBlock().composeCompetitionIdsSql(builder.getClient(), true)).append(")");
            if (builder.getClient().getScope() != LEAGUE) {
                // The client's team name is passed through Query.escape before it goes between the
                // quotes.
                sql.append(" AND SubjectTeam.Name='").append(Query.escape(builder.getClient().getTeam())).append("'\n");
            }

            return sql.toString();
        }

        @Override
        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            // supportedType rejects PERCENT_OF_TEAM, so getSql never reaches this; a direct call
            // returns the empty literal.
            return "''";
        }

        @Override
        protected String getSqlNormalized(QueryBuilder builder) {
            return "''";
        }

        @Override
        protected String getSqlRanking(QueryBuilder builder) {
            // Ranks by the per-row average rounded to six places, highest first.
            return SimpleColumn.buildRanking(builder, "ROUND( AVG(1.0*" + fieldExp + "), 6)", false);
        }
    }

    /**
     * Shows f1 over f2 as text; when the summed f2 is zero it shows the numerator followed by "/0"
     * instead of a number.
     */
    public static class RatioColumn extends Column {

        String fieldExp1;
        String fieldExp2;

        public RatioColumn(String header, String sqlLabel, String fieldExp1, String fieldExp2, int width) {
            // Example: SUM f1 of 7 and SUM f2 of 2 give "3.5", and SUM f2 of 0 gives "7/0". Both
            // branches produce text, so CASEWHEN returns a single type.
            super(header, sqlLabel,
                    "CASEWHEN(SUM(" + fieldExp2 + ")=0,CONCAT(SUM(" + fieldExp1 + "),'/0'),CAST(ROUND(SUM(1.0*" + fieldExp1 + ")/SUM(1.0*" + fieldExp2 + "),1) AS VARCHAR))",
                    "CASEWHEN(SUM(" + fieldExp2 + ")=0,CONCAT(AVG(" + fieldExp1 + "),'/0'),CAST(ROUND(AVG(1.0*" + fieldExp1 + ")/AVG(1.0*" + fieldExp2 + "),1) AS VARCHAR))", width);
            this.fieldExp1 = fieldExp1;
            this.fieldExp2 = fieldExp2;
        }

        public RatioColumn(String header, String sqlLabel, String fieldExp1, String fieldExp2) {
            this(header, sqlLabel, fieldExp1, fieldExp2, 50);
        }

        public RatioColumn(String header, String fieldExp1, String fieldExp2, int width) {
            this(header, header, fieldExp1, fieldExp2, width);
        }

        public RatioColumn(String header, String fieldExp1, String fieldExp2) {
            this(header, header, fieldExp1, fieldExp2, 50);
        }

        @Override
        protected boolean supportedType(StatType type) {
            // Accepts all six stat types.
            return true;
        }

        @Override
        protected String getSqlDifferential(QueryBuilder builder) {
            // Chooses the team or the player table for the domain subquery in the same way as
            // TimeColumn.getDomainAverage.
            Column column = builder.getBlock().teamColumns.getColumn(this);

            StringBuilder sql = new StringBuilder();
            sql.append("select AVG(1.0*").append(fieldExp1).append("/NULLIF(").append(fieldExp2).append(",0))\n").append("    from ").append(
                    column == this ? builder.getBlock().teamColumns.table : builder.getBlock().playerColumns.table).append(
                    " as STATS \n");
            if (builder.getClient().getScope() != LEAGUE) {
                String join = builder.getClient().getScope().getJoin();
                sql.append("     INNER JOIN Team as StatTeam on StatTeam.id=STATS.teamid\n").append(
                        "     INNER JOIN Team as SubjectTeam on SubjectTeam.").append(join).append("=StatTeam.").append(join).append(
                        "\n");
            }
            sql.append("    where STATS.competitionid in (").append(builder.getBlock().composeCompetitionIdsSql(builder.getClient(), true)).append(")");
            if (builder.getClient().getScope() != LEAGUE) {
                sql.append(" AND SubjectTeam.Name='").append(Query.escape(builder.getClient().getTeam())).append("'\n");
            }
            // NULLIF turns rows with a zero f2 into NULL, and AVG skips them. The subject's
            // average per-row ratio minus the domain's is rounded to one place and cast to text,
            // or shown as the average of f1 followed by "/0" when the summed f2 is 0.
            return "CASEWHEN(SUM(" + fieldExp2 + ")=0, CONCAT(AVG(" + fieldExp1 + "), '/0'), CAST(ROUND(AVG(1.0*" + fieldExp1 + "/NULLIF(" + fieldExp2 + ",0)) - (" + sql + "), 1) AS VARCHAR))";
        }

        @Override
        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            // the team total is computed through an AvgColumn over the same fields
            RatioColumn column = (RatioColumn) builder.getBlock().teamColumns.getColumn(this);

            // An AvgColumn is used because this class's own SQL is VARCHAR text that may end in
            // "/0", which cannot be a numeric divisor.
            AvgColumn avgColumn = new AvgColumn(getHeader(), getSqlLabel(), column.fieldExp1, column.fieldExp2);
            String teamStatsSQL = builder.getBlock().getTeamStatsSQL(new StatsClientProxy(builder.getClient(), TOTAL), builder.getBlock().teamColumns, avgColumn, false);
            // CONCAT leaves a lone '%' when the rounded value is NULL, for example with a zero
            // denominator, and the outer NULLIF turns that into NULL. Example: a player ratio of
            // 1.5 against a team value of 3.0 gives 50.0%.
            return "NULLIF(CONCAT(ROUND((1.0*SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "),0))*100.0/NULLIF((" + teamStatsSQL + "),0), 1), '%'), '%')";
        }

        @Override
        protected String getSqlNormalized(QueryBuilder builder) {
            // NORMALIZED reuses the average SQL, and getHeader labels it with doubled angle
            // brackets.
            return getSqlAvg(builder);
        }

        @Override
        protected String getSqlRanking(QueryBuilder builder) {
            StringBuilder sql = new StringBuilder();
            // Rounded to six places. buildRanking matches the subject's value to each group's Stat
            // by equality, so both sides use this same rounded expression.
            sql.append("ROUND(1.0*SUM(").append(fieldExp1).append(")/NULLIF(SUM(").append(fieldExp2).append("),0), 6)");
            return SimpleColumn.buildRanking(builder, sql.toString(), false);
        }
    }

    /**
     * Shows 100 times f1 over f2 with one decimal and a '%' sign; a zero denominator gives NULL.
     */
    public static class PercentColumn extends Column {

        String fieldExp1;
        String fieldExp2;
        /**
         * The same ratio without the factor of 100, the rounding or the '%', kept numeric so it
         * can serve as the team divisor in getSqlPercentOfTeam.
         */
        Column unroundedColumn;

        public PercentColumn(String header, String sqlLabel, String fieldExp1, String fieldExp2, int width) {
            // Example: SUM f1 of 45 over SUM f2 of 60 gives "75.0%". With SUM f2 of 0, NULLIF
            // makes the division NULL, CONCAT leaves '%', and the outer NULLIF returns NULL.
            super(header, sqlLabel,
                    "NULLIF(CONCAT(ROUND(100.0*SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "), 0), 1), '%'), '%')",
                    "NULLIF(CONCAT(ROUND(100*AVG(1.0*" + fieldExp1 + ")/NULLIF(AVG(1.0*" + fieldExp2 + "), 0), 1), '%'), '%')", width);
            this.fieldExp1 = fieldExp1;
            this.fieldExp2 = fieldExp2;
            // Built with the two-expression constructor, so it is not plain and its sum and
            // average SQL differ.
            unroundedColumn = new Column(header, sqlLabel,
                    "1.0*SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "), 0)",
                    "AVG(1.0*" + fieldExp1 + ")/NULLIF(AVG(1.0*" + fieldExp2 + "), 0)");

        }

        public PercentColumn(String header, String sqlLabel, String fieldExp1, String fieldExp2) {
            this(header, sqlLabel, fieldExp1, fieldExp2, 50);
        }

        public PercentColumn(String header, String fieldExp1, String fieldExp2, int width) {
            this(header, header, fieldExp1, fieldExp2, width);
        }

        public PercentColumn(String header, String fieldExp1, String fieldExp2) {
            this(header, header, fieldExp1, fieldExp2, 50);
        }

        @Override
        protected boolean supportedType(StatType type) {
            return true;
        }

        @Override
        protected String getSqlDifferential(QueryBuilder builder) {
            // Here the subject and the domain both use 100 times the ratio of averages, and the
            // difference is formatted like the total. Example: a subject at 60.0 against a domain
            // at 52.5 gives "7.5%".
            Column column = builder.getBlock().teamColumns.getColumn(this);

            StringBuilder sql = new StringBuilder();
            sql.append("select 100.0*(AVG(1.0*").append(fieldExp1).append(")/NULLIF(AVG(1.0*").append(fieldExp2).append("),0))\n").append("    from ").append(
                    column == this ? builder.getBlock().teamColumns.table : builder.getBlock().playerColumns.table).append(
                    " as STATS \n");
            if (builder.getClient().getScope() != LEAGUE) {
                String join = builder.getClient().getScope().getJoin();
                sql.append("     INNER JOIN Team as StatTeam on StatTeam.id=STATS.teamid\n").append(
                        "     INNER JOIN Team as SubjectTeam on SubjectTeam.").append(join).append("=StatTeam.").append(join).append(
                        "\n");
            }
            sql.append("    where STATS.competitionid in (").append(builder.getBlock().composeCompetitionIdsSql(builder.getClient(), true)).append(")");
            if (builder.getClient().getScope() != LEAGUE) {
                sql.append(" AND SubjectTeam.Name='").append(Query.escape(builder.getClient().getTeam())).append("'\n");
            }
            return "NULLIF(CONCAT(ROUND(100.0*(AVG(1.0*" + fieldExp1 + ")/NULLIF(AVG(1.0*" + fieldExp2 + "),0)) - (" + sql + "), 1), '%'), '%')";
        }

        @Override
        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            // divides by the unrounded team average taken from the team stats join
            QueryBuilder subBuilder = new QueryBuilder(new StatsClientProxy(builder.getClient(), TOTAL), builder.getBlock().teamColumns, builder.getBlock());
            subBuilder.append("NULLIF(CONCAT(ROUND((1.0*SUM(").append(fieldExp1).append(")/NULLIF(SUM(").append(fieldExp2).append("),0))*100.0/NULLIF(");
            // The base getSqlAvg does not read its builder argument, so unroundedColumn gives the
            // same text whichever builder is passed.
            subBuilder.append("(SELECT ").append(unroundedColumn.getSqlAvg(builder)).append(" Stat\n");
            builder.getBlock().appendTeamStatsJoin(subBuilder);
            subBuilder.append("),0), 1), '%'), '%')");
            // Example: a player at 30 of 50 is 0.6; times 100 and divided by a team average of
            // 0.5, this gives "120.0%".
            return subBuilder.toString();
        }

        @Override
        protected String getSqlNormalized(QueryBuilder builder) {
            return getSqlAvg(builder);
        }

        @Override
        protected String getSqlRanking(QueryBuilder builder) {
            // Ranks by the ratio of sums, highest first.
            return SimpleColumn.buildRanking(builder, "ROUND(1.0*SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "), 0), 6)", false);
        }
    }

    /**
     * Shows two other columns of the same block as "first-second" for every type it accepts.
     */
    public static class PairColumn extends Column {

        String col1;
        String col2;
        /**
         * Filled lazily from the labels col1 and col2 and then cached; once both are set, the
         * block is not consulted again.
         */
        Column c1;
        Column c2;

        public PairColumn(String header, String sqlLabel, String col1, String col2, int width) {
            super(header, sqlLabel, "''", "''", width);
            this.col1 = col1;
            this.col2 = col2;
        }

        public PairColumn(String header, String sqlLabel, String col1, String col2) {
            this(header, sqlLabel, col1, col2, 50);
        }

        public PairColumn(String header, String col1, String col2, int width) {
            this(header, header, col1, col2, width);
        }

        public PairColumn(String header, String col1, String col2) {
            this(header, header, col1, col2, 50);
        }

        /**
         * Looks up the partners in the team set when this instance is registered there, and in the
         * player set otherwise.
         */
        void getBaseColumns(StatsBlock block) {
            if (c1 == null || c2 == null) {
                if (block.teamColumns.getColumn(this) == this) {
                    c1 = block.teamColumns.getColumn(col1);
                    c2 = block.teamColumns.getColumn(col2);
                } else {
                    c1 = block.playerColumns.getColumn(col1);
                    c2 = block.playerColumns.getColumn(col2);
                }
                // Checked only when assertions are enabled; otherwise a missing partner shows up
                // as a NullPointerException in the builder that called this.
                assert (c1 != null && c2 != null);
            }
        }

        @Override
        protected boolean supportedType(StatType type) {
            // RANKING is the only type refused, so getSql gives '' for it.
            switch (type) {
                case RANKING:
                    return false;
            }
            return true;
        }

        @Override
        public String getSqlAvg(QueryBuilder builder) {
            getBaseColumns(builder.getBlock());
            // Example: partner averages of 12.5 and 3.0 render as "12.5-3.0".
            return "CONCAT(" + c1.getSqlAvg(builder) + ", '-', " + c2.getSqlAvg(builder) + ")";
        }

        @Override
        public String getSqlSum(QueryBuilder builder) {
            getBaseColumns(builder.getBlock());
            return "CONCAT(" + c1.getSqlSum(builder) + ", '-', " + c2.getSqlSum(builder) + ")";
        }

        @Override
        protected String getSqlDifferential(QueryBuilder builder) {
            getBaseColumns(builder.getBlock());
            // Calls the partners' protected builders directly, bypassing their supportedType, so a
            // partner without its own override, such as a CountColumn, contributes ''.
            return "CONCAT(" + c1.getSqlDifferential(builder) + ", '-', " + c2.getSqlDifferential(builder) + ")";
        }

        @Override
        protected String getSqlNormalized(QueryBuilder builder) {
            getBaseColumns(builder.getBlock());
            return "CONCAT(" + c1.getSqlNormalized(builder) + ", '-', " + c2.getSqlNormalized(builder) + ")";
        }

        @Override
        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            getBaseColumns(builder.getBlock());
            return "CONCAT(" + c1.getSqlPercentOfTeam(builder) + ", '-', " + c2.getSqlPercentOfTeam(builder) + ")";
        }

        @Override
        public String getSort(StatType type, QueryBuilder builder, String direction) {
            getBaseColumns(builder.getBlock());
            // Orders by the first partner and breaks ties with the second, both in the same
            // direction.
            return c1.getSort(type, builder, direction) + ", " + c2.getSort(type, builder, direction);
        }
    }

    /**
     * Ratio of two fields as a number rounded to one place: SUM f1 of 120 over SUM f2 of 30 gives
     * 4.0, and a zero SUM f2 gives NULL.
     */
    public static class AvgColumn extends Column {

        String fieldExp1;
        String fieldExp2;

        public AvgColumn(String header, String sqlLabel, String fieldExp1, String fieldExp2, int width) {
            // The total divides the sums and the average divides the averages; when f1 and f2 have
            // non-null values in the same rows, both give the same ratio.
            super(header, sqlLabel, "ROUND(1.0*SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "),0), 1)", "ROUND(AVG(1.0*" + fieldExp1 + ")/NULLIF(AVG(1.0*" + fieldExp2 + "), 0), 1)", width);
            this.fieldExp1 = fieldExp1;
            this.fieldExp2 = fieldExp2;
        }

        public AvgColumn(String header, String sqlLabel, String fieldExp1, String fieldExp2) {
            this(header, sqlLabel, fieldExp1, fieldExp2, 50);
        }

        public AvgColumn(String header, String fieldExp1, String fieldExp2, int width) {
            this(header, header, fieldExp1, fieldExp2, width);
        }

        public AvgColumn(String header, String fieldExp1, String fieldExp2) {
            this(header, header, fieldExp1, fieldExp2, 50);
        }

        @Override
        protected boolean supportedType(StatType type) {
            return true;
        }

        @Override
        protected String getSqlDifferential(QueryBuilder builder) {
            Column column = builder.getBlock().teamColumns.getColumn(this);

            StringBuilder sql = new StringBuilder();
            sql.append("select AVG(1.0*").append(fieldExp1).append("/NULLIF(").append(fieldExp2).append(",0))\n").append("    from ").append(
                    column == this ? builder.getBlock().teamColumns.table : builder.getBlock().playerColumns.table).append(
                    " as STATS \n");
            if (builder.getClient().getScope() != LEAGUE) {
                String join = builder.getClient().getScope().getJoin();
                sql.append("     INNER JOIN Team as StatTeam on StatTeam.id=STATS.teamid\n").append(
                        "     INNER JOIN Team as SubjectTeam on SubjectTeam.").append(join).append("=StatTeam.").append(join).append(
                        "\n");
            }
            sql.append("    where STATS.competitionid in (").append(builder.getBlock().composeCompetitionIdsSql(builder.getClient(), true)).append(")");
            if (builder.getClient().getScope() != LEAGUE) {
                sql.append(" AND SubjectTeam.Name='").append(Query.escape(builder.getClient().getTeam())).append("'\n");
            }

            // The subject's average per-row ratio minus the domain's, rounded to one place; rows
            // with a zero f2 drop out through NULLIF.
            return "ROUND(AVG(1.0*" + fieldExp1 + "/NULLIF(" + fieldExp2 + ",0)) - (" + sql + "), 1)";
        }

        @Override
        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            // Takes the team column registered for this one and asks the block for that column's
            // team stats SQL under a TOTAL proxy.
            Column column = builder.getBlock().teamColumns.getColumn(this);

            String teamStatsSQL = builder.getBlock().getTeamStatsSQL(new StatsClientProxy(builder.getClient(), TOTAL), builder.getBlock().teamColumns, column, false);
            // Example: a player at 40 over 10 is 4, and against a team value of 5.0 this gives
            // "80.0%".
            return "CONCAT(ROUND((SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "),0))*100.0/NULLIF((" + teamStatsSQL + "),0), 1), '%')";
        }

        @Override
        protected String getSqlNormalized(QueryBuilder builder) {
            return getSqlAvg(builder);
        }

        @Override
        protected String getSqlRanking(QueryBuilder builder) {
            // Ranks by the ratio of sums rounded to six places, highest first.
            return SimpleColumn.buildRanking(builder, "ROUND((1.0*SUM(" + fieldExp1 + ")/NULLIF(SUM(" + fieldExp2 + "), 0)),6)", false);
        }
    }

    /**
     * Sums or averages a single field; the average is rounded to one place and converted to
     * decimal by 1.0*.
     */
    public static class SimpleColumn extends Column {

        private String fieldExp;
        /**
         * When true, ranking orders ascending, so the smallest value gets rank 1.
         */
        private boolean invertOrder = false;

        public SimpleColumn(String header, String sqlLabel, String fieldExp, int width, boolean invertOrder) {
            // Example: row values 10, 15 and 20 give a SUM of 45 and an average of 15.0.
            super(header, sqlLabel, "SUM(" + fieldExp + ")", "ROUND(AVG(1.0*" + fieldExp + "), 1)", width);
            this.fieldExp = fieldExp;
            this.invertOrder = invertOrder;
        }

        public SimpleColumn(String header, String sqlLabel, String fieldExp) {
            this(header, sqlLabel, fieldExp, 50, false);
        }

        public SimpleColumn(String header, String fieldExp, int width) {
            this(header, header, fieldExp, width, false);
        }

        public SimpleColumn(String header, String fieldExp, int width, boolean invertOrder) {
            this(header, header, fieldExp, width, invertOrder);
        }

        public SimpleColumn(String header, String fieldExp) {
            this(header, header, fieldExp, 50, false);
        }

        public SimpleColumn(String header, String fieldExp, boolean invertOrder) {
            this(header, header, fieldExp, 50, invertOrder);
        }

        @Override
        protected boolean supportedType(StatType type) {
            return true;
        }

        @Override
        protected String getSqlDifferential(QueryBuilder builder) {
            Column column = builder.getBlock().teamColumns.getColumn(this);

            StringBuilder sql = new StringBuilder();
            sql.append("select AVG(1.0*").append(fieldExp).append(")\n").append("    from ").append(
                    column == this ? builder.getBlock().teamColumns.table : builder.getBlock().playerColumns.table).append(
                    " as STATS \n");
            if (builder.getClient().getScope() != LEAGUE) {
                String join = builder.getClient().getScope().getJoin();
                sql.append("     INNER JOIN Team as StatTeam on StatTeam.id=STATS.teamid\n").append(
                        "     INNER JOIN Team as SubjectTeam on SubjectTeam.").append(join).append("=StatTeam.").append(join).append(
                        "\n");
            }
            sql.append("    where STATS.competitionid in (").append(builder.getBlock().composeCompetitionIdsSql(builder.getClient(), true)).append(")");
            if (builder.getClient().getScope() != LEAGUE) {
                sql.append(" AND SubjectTeam.Name='").append(Query.escape(builder.getClient().getTeam())).append("'\n");
            }

            // Example: a subject average of 12.0 against a domain average of 10.5 gives 1.5.
            return "ROUND(AVG(1.0*" + fieldExp + ") - (" + sql + "), 1)";
        }

        @Override
        protected String getSqlPercentOfTeam(QueryBuilder builder) {
            Column column = builder.getBlock().teamColumns.getColumn(this);

            String teamStatsSQL = builder.getBlock().getTeamStatsSQL(new StatsClientProxy(builder.getClient(), TOTAL), builder.getBlock().teamColumns, column, false);
            // Example: a player sum of 25 against a team total of 100 gives "25.0%".
            return "CONCAT(ROUND(SUM(" + fieldExp + ")*100.0/NULLIF((" + teamStatsSQL + "), 0), 1), '%')";
        }

        @Override
        protected String getSqlNormalized(QueryBuilder builder) {
            // Team columns fall back to the average. Worked player example: 200 over 10 games is
            // 20 per game; 18000 seconds over 10 games is 30 minutes per game; with
            // League.MinutesPerGame at 48 this gives 20 × 48 / 30 = 32.0. League has to be part of
            // the enclosing query's FROM clause.
            if (builder.getBlock().teamColumns.getColumn(this) == this) {
                return getSqlAvg(builder);
            } else {
                // per game value scaled from the player's minutes per game to the league's minutes per game
                return "ROUND((SUM(" + fieldExp + ")*1.0/NULLIF(SUM(STATS.gamesplayed),0)) * (1.0*League.MinutesPerGame/(NULLIF(SUM(STATS.secondsplayed),0)/(60.0 * NULLIF(SUM(STATS.gamesplayed),0)))), 1)";
            }
        }

        @Override
        protected String getSqlRanking(QueryBuilder builder) {
            // Passes invertOrder so that a lower-is-better column ranks ascending.
            return buildRanking(builder, "ROUND(AVG(1.0*(" + fieldExp + ")),6)", invertOrder);
        }

        /**
         * Returns the rank of the subject's value among every team group, or team-and-player
         * group, in the domain; tied values share the best position.
         */
        static String buildRanking(QueryBuilder builder, String expression, boolean invert) {
            StringBuilder sql = new StringBuilder();
            // SET stores the subject's value in @val and returns it, so the comparison holds for
            // any non-NULL value; a NULL makes it unknown and CASEWHEN falls through to the final
            // 0.
            sql.append("CASEWHEN( SET(@val, ").append(expression).append(")=@val, \n");
            // ROWNUM numbers the ordered groups from 1. The outer query keeps the rows whose Stat
            // equals @val and takes the smallest number, so descending stats 30, 25, 25, 20 with
            // @val 25 give rank 2.
            sql.append("   (SELECT MIN(Rank) from (Select ROWNUM() Rank, * from \n");
            sql.append("    (SELECT ").append(expression).append(" Stat\n");
            sql.append("    FROM ").append(builder.getColumns().table).append(" as STATS\n");

            // The joins and the team-name filter apply outside LEAGUE scope, and for team columns
            // in any scope.
            if (builder.getClient().getScope() != LEAGUE || builder.isTeamColumns()) {
                if (builder.isAgainst()) {   // need to inner join other team
                    // Pairs each row with the other team's row in the same competition. Team
                    // matching and grouping then go through OTHER, so each group gathers what
                    // opponents recorded against that team.
                    sql.append("     INNER JOIN ").append(builder.getColumns().table)
                            .append(" as OTHER on OTHER.competitionId = STATS.competitionId and OTHER.teamId != STATS.teamId\n");
                }

                String join = builder.getClient().getScope().getJoin();
                sql.append("     INNER JOIN Team as StatTeam on StatTeam.id=").append(builder.isAgainst() ? "OTHER" : "STATS").append(".teamid\n").append(
                        "     INNER JOIN Team as SubjectTeam on SubjectTeam.").append(join).append("=StatTeam.").append(join).append(
                        "\n");
            }

            // A proxy built from a null String makes getTeam and getPlayerGroup return null while
            // every other value comes from the real client. The cast chooses that constructor over
            // the StatType one, since a bare null would be ambiguous.
            sql.append("    WHERE STATS.competitionid in (\n").append(
                    builder.getBlock().composeCompetitionIdsSql(new StatsClientProxy(builder.getClient(), (String) null),
                    true)).append(
                    "     ) \n");
            if (builder.getClient().getScope() != LEAGUE || builder.isTeamColumns()) {
                sql.append("     AND SubjectTeam.Name='").append(Query.escape(builder.getClient().getTeam())).append("'\n");
            }
            // XOR flips the order for against-queries: invert false with against true gives ASC,
            // and both true gives DESC.
            sql.append("    GROUP BY ").append(builder.isAgainst() ? "OTHER" : "STATS").append(".teamid").append(
                    builder.
                    isTeamColumns() ? "" : ", STATS.playerid").append(" ORDER BY Stat ").append((invert ^ builder.isAgainst()) ? "ASC" : "DESC").append(
                    "))\n");
            // Grouping the numbered rows by Stat lets MIN(Rank) be taken for each value, and
            // HAVING keeps only the subject's value.
            sql.append("   GROUP BY Stat HAVING Stat=@val),0)");
            return sql.toString();
        }
    }

    /**
     * Wraps a client and overrides either the stat type or the team; the other methods pass
     * straight through.
     */
    private static class StatsClientProxy implements StatsClient {

        StatsClient proxied;
        StatType type;
        String team;
        /**
         * True only after the team constructor, so a null team override can be told apart from no
         * override at all.
         */
        boolean teamProxy = false;

        /**
         * getTeam returns this team even when it is null, and a null team also makes
         * getPlayerGroup return null. The stat type still comes from the wrapped client, because
         * type is left null here.
         */
        StatsClientProxy(StatsClient proxied, String team) {
            this.proxied = proxied;
            this.team = team;
            teamProxy = true;
        }

        /**
         * A null type here makes getStatType defer to the wrapped client.
         */
        StatsClientProxy(StatsClient proxied, StatType type) {
            this.proxied = proxied;
            this.type = type;

        }

        @Override
        public String getMode() {
            return proxied.getMode();
        }

        @Override
        public StatType getStatType() {
            if (type != null) {
                return type;
            } else {
                return proxied.getStatType();
            }
        }

        @Override
        public String getTeam() {
            if (teamProxy) {
                return team;
            } else {
                return proxied.getTeam();
            }
        }

        @Override
        public List<Integer> getPlayerGroup() {
            if (teamProxy && team == null) {
                return null;
            } else {
                return proxied.getPlayerGroup();
            }
        }

        @Override
        public Scope getScope() {
            return proxied.getScope();
        }

        @Override
        public String getLeague() {
            return proxied.getLeague();
        }

        @Override
        public String getLeagueResolved() {
            return proxied.getLeagueResolved();
        }

        @Override
        public String getPhase() {
            return proxied.getPhase();
        }

        @Override
        public String getPlayer() {
            return proxied.getPlayer();
        }

        @Override
        public String getScout() {
            return proxied.getScout();
        }

        @Override
        public String getSeason() {
            return proxied.getSeason();
        }

        @Override
        public Splits getSplits() {
            return proxied.getSplits();
        }

        @Override
        public String getView() {
            return proxied.getView();
        }

        @Override
        public String getSortColumn() {
            return proxied.getSortColumn();
        }

        @Override
        public boolean isSortDescending() {
            return proxied.isSortDescending();
        }

        @Override
        public boolean isTemplate() {
            return proxied.isTemplate();
        }

        /**
         * Returns false whatever the wrapped client would say.
         */
        @Override
        public boolean forcePlainHeaderText() {
            return false;
        }

        @Override
        public void statClicked(StatsBlock block, MouseEvent event) {
            proxied.statClicked(block, event);
        }

        @Override
        public boolean canDeffer() {
            return this.proxied.canDeffer();
        }
    }

    /**
     * Plain column, since it uses the single-expression constructor. Its getSqlAvg and getSqlSum
     * choose a formula by the client's resolved league and give '' for any other league.
     */
    public static class PlayerPassRating extends Column {

        PlayerPassRating(String header, int width) {
            super(header, header, "''", width);
        }

        @Override
        public String getSqlAvg(QueryBuilder builder) {
            // First league branch: four per-attempt terms, each passed through bracket with bounds
            // 0 and 2.375, then summed, multiplied by 100, divided by 6 and rounded to one place.
            if ("NFL".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND((bracket(((100.0*AVG(1.0*STATS.Completions)/AVG(1.0*STATS.Attempts))-30)*.05, 0, 2.375)+"
                        + "bracket(((AVG(1.0*STATS.Yards)/AVG(1.0*STATS.Attempts))-3)*.25, 0, 2.375)+"
                        + "bracket(20.0*AVG(1.0*STATS.Touchdowns)/AVG(1.0*STATS.Attempts), 0, 2.375)+"
                        + "bracket(2.375 - (AVG(1.0*STATS.Interceptions)/AVG(1.0*STATS.Attempts) * 25), 0, 2.375))*100/6, 1)";
            } else if ("NCAA".equals(builder.getClient().getLeagueResolved())) {
                // Example for the second branch: 250 yards, 2 touchdowns, 20 completions and 1
                // interception on 30 attempts give (2100 + 660 + 2000 − 200) / 30 = 152.0.
                return "ROUND(((AVG(1.0*STATS.Yards)*8.4) + (AVG(1.0*STATS.Touchdowns)*330) + (AVG(1.0*STATS.Completions)*100) - (AVG(1.0*STATS.Interceptions)*200))/AVG(1.0*STATS.Attempts), 1)";
            }
            return "''";
        }

        @Override
        public String getSqlSum(QueryBuilder builder) {
            // The same two formulas over the sums of the player's rows instead of their averages.
            if ("NFL".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND((bracket(((100.0*SUM(STATS.Completions)/SUM(STATS.Attempts))-30)*.05, 0, 2.375)+"
                        + "bracket(((SUM(STATS.Yards)/SUM(STATS.Attempts))-3)*.25, 0, 2.375)+"
                        + "bracket(20.0*SUM(STATS.Touchdowns)/SUM(STATS.Attempts), 0, 2.375)+"
                        + "bracket(2.375 - (SUM(STATS.Interceptions)/SUM(STATS.Attempts) * 25), 0, 2.375))*100/6, 1)";
            } else if ("NCAA".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND(((SUM(STATS.Yards)*8.4) + (SUM(STATS.Touchdowns)*330) + (SUM(STATS.Completions)*100) - (SUM(STATS.Interceptions)*200))/SUM(STATS.Attempts), 1)";
            }
            return "''";
        }
    }

    /**
     * Team form of the player formulas, reading the team-level pass fields, with InterceptionsLost
     * in place of Interceptions; it carries the NoOpponentColumn marker.
     */
    public static class TeamPassRating extends Column implements NoOpponentColumn {

        TeamPassRating(String header, int width) {
            super(header, header, "''", width);
        }

        @Override
        public String getSqlAvg(QueryBuilder builder) {
            if ("NFL".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND((bracket(((100.0*AVG(1.0*STATS.PassCompletions)/AVG(1.0*STATS.PassAttempts))-30)*.05, 0, 2.375)+"
                        + "bracket(((AVG(1.0*STATS.PassYards)/AVG(1.0*STATS.PassAttempts))-3)*.25, 0, 2.375)+"
                        + "bracket(20.0*AVG(1.0*STATS.PassTouchdowns)/AVG(1.0*STATS.PassAttempts), 0, 2.375)+"
                        + "bracket(2.375 - (AVG(1.0*STATS.InterceptionsLost)/AVG(1.0*STATS.PassAttempts) * 25), 0, 2.375))*100/6, 1)";
            } else if ("NCAA".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND(((AVG(1.0*STATS.PassYards)*8.4) + (AVG(1.0*STATS.PassTouchdowns)*330) + (AVG(1.0*STATS.PassCompletions)*100) - (AVG(1.0*STATS.InterceptionsLost)*200))/AVG(1.0*STATS.PassAttempts), 1)";
            }
            return "''";
        }

        @Override
        public String getSqlSum(QueryBuilder builder) {
            if ("NFL".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND((bracket(((100.0*SUM(STATS.PassCompletions)/SUM(STATS.PassAttempts))-30)*.05, 0, 2.375)+"
                        + "bracket(((SUM(STATS.PassYards)/SUM(STATS.PassAttempts))-3)*.25, 0, 2.375)+"
                        + "bracket(20.0*SUM(STATS.PassTouchdowns)/SUM(STATS.PassAttempts), 0, 2.375)+"
                        + "bracket(2.375 - (SUM(STATS.InterceptionsLost)/SUM(STATS.PassAttempts) * 25), 0, 2.375))*100/6, 1)";
            } else if ("NCAA".equals(builder.getClient().getLeagueResolved())) {
                return "ROUND(((SUM(STATS.PassYards)*8.4) + (SUM(STATS.PassTouchdowns)*330) + (SUM(STATS.PassCompletions)*100) - (SUM(STATS.InterceptionsLost)*200))/SUM(STATS.PassAttempts), 1)";
            }
            return "''";
        }
    }

    /**
     * Rank of the team named by the ${TEAM} placeholder among the groups of the given table,
     * ordered by the summed or averaged field. ${COMP} and ${TEAM} are left in the SQL text; this
     * class does not fill them in.
     */
    public static class RankColumn extends Column implements NoOpponentColumn {

        public RankColumn(String header, String sqlLabel, String fieldExp, String groupCol, String table, boolean descending, int width) {
            // ROWNUM numbers the groups after ordering, so tied values get distinct ranks. With
            // descending false the ORDER BY has no direction and so sorts ascending. The join
            // F.groupCol = T.id requires groupCol to hold team ids.
            super(header, sqlLabel,
                    "(select Rank from (select ROWNUM() Rank, * from (select TS." + groupCol + ", SUM(" + fieldExp + ") PtsTot from " + table + " as TS where TS.competitionid in (${COMP}) group by TS." + groupCol + " order by PtsTot " + (descending ? "DESC" : "") + ")) as F inner join Team as T on F." + groupCol + "=T.id where T.Name='${TEAM}')",
                    "(select Rank from (select ROWNUM() Rank, * from (select TS." + groupCol + ", AVG(1.0*" + fieldExp + ") PtsTot from " + table + " as TS where TS.competitionid in (${COMP}) group by TS." + groupCol + " order by PtsTot " + (descending ? "DESC" : "") + ")) as F inner join Team as T on F." + groupCol + "=T.id where T.Name='${TEAM}')", width);
        }

        /**
         * Takes groupCol before fieldExp, the reverse of the other constructors, and passes them
         * on in the main constructor's order.
         */
        public RankColumn(String header, String sqlLabel, String groupCol, String fieldExp, String table, boolean descending) {
            this(header, sqlLabel, fieldExp, groupCol, table, descending, 50);
        }

        public RankColumn(String header, String fieldExp, String groupCol, String table, boolean descending, int width) {
            this(header, header, fieldExp, groupCol, table, descending, width);
        }

        public RankColumn(String header, String fieldExp, String groupCol, String table, boolean descending) {
            this(header, header, fieldExp, groupCol, table, descending, 50);
        }
    }

}
