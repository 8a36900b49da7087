/*
 * Two getters through which flex field editors read the league and conference filters of the
 * dialog that holds them.
 */
package com.wellarel.fastscout.flexfields;

/**
 * A dialog holding flex field editors; the league and conference it reports filter their lists.
 */
public interface FlexContainer {

    String getLeague();

    /**
     * Null when no conference filter applies.
     */
    String getConference();
}
