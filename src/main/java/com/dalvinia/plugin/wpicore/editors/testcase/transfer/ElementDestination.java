/*
 * Contract for a place that stores dropped elements, reports the expected child type and what was
 * stored, and can roll back.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

interface ElementDestination
{

    void storeElements(iComposite[] elements);

    void rollback();

    Class<?> getChildType();

    iComposite[] getStoredElements();

    boolean isSequentialViewRecommended();
}
