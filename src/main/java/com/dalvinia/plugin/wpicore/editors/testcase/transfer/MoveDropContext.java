package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.swt.dnd.TransferData;

/**
 * Drop context for moving elements already selected in the editor. The source comes from the drag
 * itself, not from the transfer data.
 */
class MoveDropContext extends IncomingDropContext
{
    private final ElementMoveSource _source;

    public MoveDropContext(TestcaseEditorPane editor, ElementMoveSource source)
    {
        super(editor, source.getElementType());
        _source = source;
    }

    @Override
    protected ElementSource createSource(Object srcdata)
    {
        // The move operation ignores the source data since that reference
        // just belongs to self.
        return _source;
    }

    @Override
    protected String getOperationKey()
    {
        return "Move_X";
    }

    /**
     * Ignores the reported transfer type, so this context stays in use for the whole drag.
     */
    @Override
    public boolean validateWithType(TransferData newtype)
    {
        // All move targets are valid 
        return true;
    }

    @Override
    public boolean isValidTarget(ISingleTestcaseElementSelection target, int location)
    {
        ElementMoveSource.MoveSelection sel = _source.getSelection();

        if (location == 3 && sel.getTargetImmediateAncestory().contains(target))
            return false; // Can't drop onto elements that were already children

        // An element that is itself being moved is never a valid target. Otherwise the standard
        // destination check decides.
        if (!sel.willBeMoved(target) && super.isValidTarget(target, location))
            return true;

        return false;
    }
}
