/*
 * Contract for supplying elements to a drop, reporting their common type and restoring them;
 * getElements may fail with clone or execution errors.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;

import org.eclipse.core.commands.ExecutionException;

interface ElementSource
{	 
    iComposite[] getElements(boolean firsttime) throws CloneNotSupportedException, ExecutionException;
    Class<?> getElementType();
    void restoreElements();
}
