/*
 * Rejects every drop: it supplies no source, no operation key and no valid target. It still takes
 * its source type from the expected transfer data, so the inherited validateWithType matches only
 * that same child type.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.swt.dnd.TransferData;

class NoDropContext extends IncomingDropContext
{
    public NoDropContext(TestcaseEditorPane editor, TransferData expected_type)
    {
        super(editor, TestcaseElementCopyManager.lookupChildType(expected_type));
    }

    @Override
    protected ElementSource createSource(Object srcdata)
    {
        return null;
    }

    @Override
    protected String getOperationKey()
    {
        return null;
    }

    @Override
    public boolean isValidTarget(ISingleTestcaseElementSelection target, int location)
    {
        return false;
    }
}
