package com.dalvinia.jface;

import com.webperfcenter.util.iNamed;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * ILabelProvider that returns getName if supported - typically used to process
 * POJO's.
 */
public class NamedLabelProvider
    extends LabelProvider
{
    @Override
	public String getText( Object element )
    {
        // Elements that are not iNamed fall back to LabelProvider. That gives toString(), or an
        // empty string for null.
        if ( element instanceof iNamed )
        {
            return ((iNamed)element).getName();
        }

        return super.getText( element );
    }
}
