/*
 * Contract that converts an element array and reports the child and target types involved.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

interface ElementHeirarchyConverter
{

    iComposite[] convert(iComposite[] elements);

    Class<?> getChildType();

    Class<?> getTargetType();

}
