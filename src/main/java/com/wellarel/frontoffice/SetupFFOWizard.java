/*
 * Adapts the professional setup wizard by dropping the team flex field from the fields its base
 * class creates; Guice builds it with the parent frame.
 */
package com.wellarel.frontoffice;

import com.wellarel.fastscout.SetupProfessionalWizard;
import com.wellarel.fastscout.flexfields.FlexField;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;

public class SetupFFOWizard extends SetupProfessionalWizard
{
    @Inject
    public SetupFFOWizard(JFrame parent)
    {
        super(parent);
    }

    /**
     * Override to remove Team FlexField
     *
     * @return super flexFields minus those labeled "team"
     */
    protected ArrayList<FlexField> createFlexFields()
    {
        ArrayList<FlexField> list = super.createFlexFields();
        // Removing through the iterator keeps the loop valid while the list shrinks; the label
        // match is exact and case-sensitive.
        for (Iterator<FlexField> i = list.iterator(); i.hasNext(); )
        {
            FlexField field = i.next();
            if (field.getLabel().equals("team"))
                i.remove();
        }

        return list;
    }
}
