/*
 * Builds Comparator objects that order plays, and playbook chapters, by one integer criterion, and
 * lists the criteria offered for sorting along with their display labels. Negative constants pick
 * fixed play properties, and any other value goes to Play.getField as a flex field slot.
 * getComparator reads a preference when the comparator is created and chooses between plain
 * case-insensitive string comparison and natural-order comparison. Both variants share the numeric
 * and date criteria and flip the sign for descending order. getSortOptions and
 * getChapterSortOptions produce SortOption pairs whose sort value is meant to be passed back into
 * these factories.
 */
package com.wellarel.fastdraw.util;

import com.wellarel.commons.util.NaturalOrderComparator;
import com.wellarel.fastdraw.FlexField;
import com.wellarel.fastdraw.ProgramSettings;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.sport.SportModule;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator to sort list of plays into various orders.
 */
public class PlayComparator {

    // predefined sort ('order by') criteria 
    // NOTE: numbers < 0 refer to predefined criteria; other numbers refer to flex field slots
    public static final int PLAY_NOTES = 0;
    public static final int PLAY_NAMES = -1;
    public static final int DATE_CREATED = -2;
    public static final int DATE_MODIFIED = -3;
    public static final int TEAM = -4;
    public static final int SERIES = -5;
    public static final int CHECKED = -6;
    public static final int USED_COUNT = -7;
    public static final int SEASON = -8;
    public static final int COLOR = -9;

    // This returns a comparator that sorts according to the given criteria (slot)
    public static Comparator<Play> getComparator(final int slot) {
        // Defaults to ascending order.
        return getComparator(slot, true);
    }

    // This returns a comparator that sorts according to the given criteria (slot)
    public static Comparator<Play> getComparator(final int slot, final boolean direction) {
        // allow switching to 'natural order' sorting
        if (ProgramSettings.getPreferences().getBoolean("use.natural.order.play.sorting", false))
            return getComparatorNaturalOrder(slot, direction);
        else
            return new Comparator<Play>() {

                // The natural-order preference is read once, when the comparator is built, so
                // changing it later does not affect comparators already handed out; a false or
                // absent preference selects this plain variant.
                public int compare(Play one, Play two) {
                    int result = compareImpl(one, two);
                    // When direction is true the ascending result of compareImpl is kept; when it
                    // is false the result is negated, which reverses every criterion, including
                    // the checked-first rule.
                    return direction ? result : -result;
                }

                private int compareImpl(Play one, Play two) {
                    // check standard predefined criteria
                    switch (slot) {
                        case PlayComparator.COLOR:
                            // Brighter colors sort later: pure red (255,0,0) has intensity 65025
                            // and navy (0,0,128) has 16384, so navy comes first in ascending
                            // order; intensities stay within 0 to 195075, so the difference cannot
                            // overflow.
                            return getIntensity((one).getColor()) - getIntensity((two).getColor());
                        case PlayComparator.SEASON:
                            return (one).getSeason() - (two).getSeason();
                        case PlayComparator.USED_COUNT:
                            return (one).getUsedFrameCount() - (two).getUsedFrameCount();
                        case PlayComparator.CHECKED:
                            // In ascending order checked plays come before unchecked ones; two
                            // plays with the same checked state compare equal, so a stable sort
                            // keeps their previous relative order.
                            if ((one).checked == true && (two).checked == false) return -1;
                            if ((one).checked == false && (two).checked == true) return 1;
                            return 0;
                        case PlayComparator.SERIES:
                            // Series and team compare by their getOrder ranking rather than by
                            // name.
                            return (one).getSeries().getOrder() - (two).getSeries().getOrder();
                        case PlayComparator.TEAM:
                            return (one).getTeam().getOrder() - (two).getTeam().getOrder();
                        case PlayComparator.DATE_MODIFIED:
                            // Dates use their own compareTo, so earlier dates come first in
                            // ascending order.
                            return (one).getModified().compareTo((two).getModified());
                        case PlayComparator.DATE_CREATED:
                            return (one).getCreated().compareTo((two).getCreated());
                        case PlayComparator.PLAY_NAMES:
                            return (one).getName().compareToIgnoreCase((two).getName());
                        case PlayComparator.PLAY_NOTES:
                            return (one).getNotes().compareToIgnoreCase((two).getNotes());
                    }
                    // check user defined flex criteria
                    return (one).getField(slot).compareToIgnoreCase((two).getField(slot));
                }

            };
    }

    /**
     * The numeric and date cases duplicate the plain variant, so a new criterion has to be added
     * to both switches. Only names, notes and flex fields differ: plain compareToIgnoreCase puts
     * "Play 10" before "Play 2" because '1' sorts below '2', while this variant hands those
     * strings to NaturalOrderComparator instead.
     */
    private static Comparator<Play> getComparatorNaturalOrder(final int slot, final boolean direction) {
        return new Comparator<Play>() {

            public int compare(Play one, Play two) {
                int result = compareImpl(one, two);
                return direction ? result : -result;
            }

            private int compareImpl(Play one, Play two) {
                // check standard predefined criteria
                switch (slot) {
                    case PlayComparator.COLOR:
                        return getIntensity((one).getColor()) - getIntensity((two).getColor());
                    case PlayComparator.SEASON:
                        return (one).getSeason() - (two).getSeason();
                    case PlayComparator.USED_COUNT:
                        return (one).getUsedFrameCount() - (two).getUsedFrameCount();
                    case PlayComparator.CHECKED:
                        if ((one).checked == true && (two).checked == false) return -1;
                        if ((one).checked == false && (two).checked == true) return 1;
                        return 0;
                    case PlayComparator.SERIES:
                        return (one).getSeries().getOrder() - (two).getSeries().getOrder();
                    case PlayComparator.TEAM:
                        return (one).getTeam().getOrder() - (two).getTeam().getOrder();
                    case PlayComparator.DATE_MODIFIED:
                        return (one).getModified().compareTo((two).getModified());
                    case PlayComparator.DATE_CREATED:
                        return (one).getCreated().compareTo((two).getCreated());
                    case PlayComparator.PLAY_NAMES:
                        return NaturalOrderComparator.compareNaturalIgnoreCaseAscii(one.getName(), two.getName());
                    case PlayComparator.PLAY_NOTES:
                        return NaturalOrderComparator.compareNaturalIgnoreCaseAscii(one.getNotes(), two.getNotes());
                }
                // check user defined flex criteria
                return NaturalOrderComparator.compareNaturalIgnoreCaseAscii(one.getField(slot), two.getField(slot));
            }

        };
    }

    // This returns a comparator that sorts according to the given criteria (slot)
    public static Comparator<com.wellarel.fastdraw.playbook.FastChapter> getFastChapterComparator(final int slot, final boolean direction) {
        // Only season, series and team are matched. Every other slot, including the PLAY_NAMES
        // entry from getChapterSortOptions, falls through to a case-insensitive title comparison,
        // and the natural-order preference is not consulted here.
        return new Comparator<com.wellarel.fastdraw.playbook.FastChapter>() {

            public int compare(com.wellarel.fastdraw.playbook.FastChapter one, com.wellarel.fastdraw.playbook.FastChapter two) {
                int result = compareImpl(one, two);
                return direction ? result : -result;
            }

            private int compareImpl(com.wellarel.fastdraw.playbook.FastChapter one, com.wellarel.fastdraw.playbook.FastChapter two) {
                // check standard predefined criteria
                switch (slot) {
                    case PlayComparator.SEASON:
                        return (one).getSeason() - (two).getSeason();
                    case PlayComparator.SERIES:
                        return (one).getSeries().getOrder() - (two).getSeries().getOrder();
                    case PlayComparator.TEAM:
                        return (one).getTeam().getOrder() - (two).getTeam().getOrder();
                }
                // otherwise sort by title
                return (one).getTitle().compareToIgnoreCase((two).getTitle());
            }
        };
    }

    /**
     * Gives the display name of a criterion, with the series label taken from the current sport
     * module. Any unmatched value is treated as a 1-based position in the project's flex field
     * list, so criterion 3 reads the label of flexfields.get(2).
     */
    public static String toString(int criteria) {
        switch (criteria) {
            case COLOR:
                return ("Color");
            case SEASON:
                return ("Season");
            case USED_COUNT:
                return "Used Count";
            case CHECKED:
                return "Checked";
            case SERIES:
                return SportModule.getCurrent().getSeriesText(); // Series
            case TEAM:
                return "Team";
            case DATE_MODIFIED:
                return "Date Modified";
            case DATE_CREATED:
                return "Date Created";
            case PLAY_NAMES:
                return "Play Name";
            case PLAY_NOTES:
                return "Play Notes";
            default: // assume flex field
                return Project.getCurrent().flexfields.get(criteria - 1).getLabel();
        }
    }

    // a sort criterion together with its display label
    public static class SortOption {
        /**
         * Criterion value meant for getComparator or getFastChapterComparator.
         */
        int sort;
        String label;

        public SortOption(int sort, String label) {
            this.sort = sort;
            this.label = label;
        }

        @Override
        public String toString() {
            // Returns only the label, so a SortOption shows its label wherever it is converted to
            // text.
            return label;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public static SortOption[] getSortOptions() {
        // Seven fixed criteria come first, followed by one entry for each flex field of the
        // current project; with three flex fields the array has length 10 and entries 7 to 9 hold
        // them. COLOR, USED_COUNT and CHECKED are not offered here.
        SortOption[] options = new SortOption[7 + Project.getCurrent().flexfields.size()];
        options[0] = new SortOption(PLAY_NAMES, "Play Name");
        options[1] = new SortOption(PLAY_NOTES, "Play Notes");
        options[2] = new SortOption(DATE_CREATED, "Date Created");
        options[3] = new SortOption(DATE_MODIFIED, "Date Modified");
        options[4] = new SortOption(TEAM, "Team");
        // The label here is the literal "Series", whereas toString asks the current sport module
        // for the series text.
        options[5] = new SortOption(SERIES, "Series");
        options[6] = new SortOption(SEASON, "Season");
        List<FlexField> flexfields = Project.getCurrent().flexfields;
        for (int i = 0; i < flexfields.size(); i++)
            options[7 + i] = new SortOption(flexfields.get(i).getSlot(), flexfields.get(i).getLabel());
        return options;
    }

    public static SortOption[] getChapterSortOptions() {
        // The PLAY_NAMES entry sorts chapters by title, because getFastChapterComparator falls
        // back to the title for any unmatched slot.
        SortOption[] options = new SortOption[4];
        options[0] = new SortOption(TEAM, "Team");
        options[1] = new SortOption(SERIES, "Series");
        options[2] = new SortOption(SEASON, "Season");
        options[3] = new SortOption(PLAY_NAMES, "Chapter Name");
        return options;
    }

    /**
     * Sum of the squared RGB components, ignoring alpha; white gives 3 × 255² = 195075 and black
     * gives 0.
     */
    private static final int getIntensity(Color color) {
        return color.getRed() * color.getRed() + color.getBlue() * color.getBlue() + color.getGreen() * color.getGreen();
    }

}
