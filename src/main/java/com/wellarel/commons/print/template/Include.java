/*
 * A reference to a fragment in a template that is replaced during resolution and cannot be
 * validated or rendered itself. resolve looks up the Fragment with the matching id in the current
 * template, or in the template named by file when that is set, and returns that fragment resolved
 * in its place.
 */
package com.wellarel.commons.print.template;

import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;

import org.simpleframework.xml.Attribute;

public class Include extends Primitive {

    @Attribute(required = false)
    public String file;

    @Attribute(required = false)
    public String id;

    @Override
    public int getMaxX() {
        return 0;
    }

    @Override
    public void render(Graphics2D g, LayoutTemplate layout, int pageNumber) {
        // This check only fires when assertions are enabled; otherwise render does nothing.
        assert (false) : "Shouldn't be rendering <include/>, only <fragment/>";
    }

    @Override
    public int getMaxY() {
        return 0;
    }

    @Override
    protected void validateImpl(LayoutTemplate layout, Resolver r, int maxWidth)
        throws CancelledException {
        // Reaching validation means the element was never swapped out by resolve, so layout is
        // cancelled.
        throw new CancelledException("<include /> isn't supported in this rendering model");
    }

    @Override
    public Primitive resolve(LayoutTemplate layout, Resolver r)
        throws CancelledException {

        super.resolve(layout, r);

        // The layout must be a RootedTemplate, or the cast throws ClassCastException.
        RootedTemplate t = (RootedTemplate) layout;

        if (this.file != null) {

            this.file = r.resolveText(this.file);

            t = (RootedTemplate) layout.getTemplateManager().getLayoutTemplate(this.file, layout);
        }

        Fragment frag = t.getFragmentById(this.id);

        if (frag == null) {
            throw new CancelledException("Couldn't locate fragment '" + this.id + "'");
        }

        // The fragment is resolved against the calling layout and resolver, not against the
        // template it came from.
        return frag.resolve(layout, r);
    }

}
