/*
 * Marks where one playbook sits in a page source, beneath a parent location. Its name is the
 * parent's name followed by the playbook's title. Two instances are equal only if the superclass
 * finds them equal and they hold the same playbook.
 */
package com.wellarel.fastscout.print;

import com.wellarel.commons.print.Location;
import com.wellarel.commons.print.Page;
import com.wellarel.fastdraw.playbook.Playbook;

/**
 * This class adds the location for a playbook in a playbooks page source.
 * @see com.wellarel.commons.print.PageSource
 */
public class PlaybookLocation extends Location {

    private Playbook playbook;
    private com.wellarel.fastdraw.print.PlaybookLocation location;

    public PlaybookLocation(Page page, Location parent, Playbook it, com.wellarel.fastdraw.print.PlaybookLocation loc) {
        super(page, parent);
        playbook = it;
        location = loc;
    }

    @Override
    public String getName() {
        return getParent().getName() + ": " + playbook.getTitle();
    }

    @Override
    public String getType() {
        return "Playbook (Scout)";
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj) && obj instanceof PlaybookLocation) {
            // This compares references, so two locations whose playbooks are separate but equal
            // objects are not equal.
            return (((PlaybookLocation) obj).playbook == this.playbook);
        } else
            return false;
    }
}
