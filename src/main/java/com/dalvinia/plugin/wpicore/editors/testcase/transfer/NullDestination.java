/*
 * Discards whatever it is given: storing and rollback do nothing, it always reports no stored
 * elements, and it declares Object as its child type.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

class NullDestination implements ElementDestination
{
    public void storeElements(iComposite[] logs)
    {
    }

    public void rollback()
    {
    }

    public boolean isSequentialViewRecommended()
    {
        return false;
    }

    public iComposite[] getStoredElements()
    {
        return new iComposite[0];
    }

    public Class<?> getChildType()
    {
        return Object.class;
    }
}
