package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.swt.dnd.TransferData;

/**
 * An IncomingDropContext provides an indexable context for validating and performing an incoming
 * element drag/drop action.  It is tied to a particular Source type to prevent a the context
 * from being reused for an invalidated source type.
 * <p>
 * The context makes available the correct operation key for performing this particular drag/drop
 * operation as well as the logic used to create the particular type of destination, source and
 * operation.
 */
abstract class IncomingDropContext
{
    private final TestcaseEditorPane _editor;

    /**
     * Fixed at construction. validateWithType compares against it, so this context rejects
     * transfer data of any other element type.
     */
    protected final Class<?> _source_type;

    public IncomingDropContext(TestcaseEditorPane editor, Class<?> source_type)
    {
        _editor= editor;
        _source_type = source_type;
    }

    /**
     * Returns null when the target cannot take _source_type at this location. isValidTarget and
     * createOperation both depend on that.
     */
    protected ElementDestination createDestination(ISingleTestcaseElementSelection target, int location)
    {
        return DestinationFactory.STANDARD_ADAPTER.createDestination(target, location, _source_type);
    }

    /**
     * Provide an incomplete source for the resulting operation.
     */
    protected abstract ElementSource createSource(Object srcdata);

    /**
     * Get the operation key relevant for the type of this source.
     */
    protected abstract String getOperationKey();

    /**
     * Called during online update validation to determine if this operation is valid for
     * the new transfer data.
     */
    public boolean validateWithType(TransferData data)
    {
        // Compares Class identity. lookupChildType gives Object.class for unrecognised data, so a
        // context built with Object.class matches all such data.
        if (_source_type == TestcaseElementCopyManager.lookupChildType(data))
            return true;

        return false;
    }

    public boolean isValidTarget(ISingleTestcaseElementSelection target, int location)
    {
        if (createDestination(target, location) != null)
            return true;

        return false;
    }

    /**
     * Called during a perform event.
     * @see #createSource(Object)
     */
    protected TestcaseStructuralModificationOperation createOperation(Object srcdata, ISingleTestcaseElementSelection target, int location)
    {
        // Create and validate the source.
        ElementSource source = createSource(srcdata);
        // A null source, as NoDropContext always returns, ends the drop without an operation.
        if (source == null)
            return null;

        // Create and validate the destination.
        ElementDestination destination = createDestination(target, location);
        if (destination == null)
            return null;

        // The operation label fills the key's placeholder with the element type label, for example
        // "Web_Page(s)" for WebPage.
        return new TestcaseStructuralModificationOperation(
            TextFactory.getText(getOperationKey(),
                new Object[] { TestcaseElementCopyManager.getElementTypeLabel(_source_type) }),
            _editor, source, destination);
    }
}
