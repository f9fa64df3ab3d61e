/*
 * Provides two menu actions that import one HTTP transaction, chosen in a modal dialog, into the
 * element selected in a testcase editor pane. Both actions share the same run and enablement logic
 * and differ only in their DestinationFactory. The existing-page variant allows no type
 * conversion, and the new-page variant uses FORCE_WEBPAGE_ADAPTER. updateSelection enables an
 * action only when getDestination can find a target. run looks that destination up again from the
 * current selection and submits a TestcaseStructuralModificationOperation through the pane's
 * operation helper.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.dialogs.TransactionImportDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class ImportTransactionAction extends BaseSelectionListenerAction
{
    private final TestcaseEditorPane _editor;

    private final DestinationFactory _destination_factory;

    /**
     * Normal entry is via the {@link #createImportActions(TestcaseEditorPane)} method.
     */
    private ImportTransactionAction(String text, TestcaseEditorPane editor, final DestinationFactory destination)
    {
        super(text);
        _editor = editor;
        this._destination_factory = destination;
        // This must come after both fields are set, because updateSelection reads _editor and
        // getDestination reads _destination_factory; it sets the initial enabled state from an
        // empty selection.
        selectionChanged(StructuredSelection.EMPTY);
    }

    static ImportTransactionAction createImportIntoPageAction(TestcaseEditorPane editor)
    {
        return new ImportTransactionAction(TextFactory.getText("Into_Existing_Web_Page..."), editor, new DestinationFactory() {
            @Override
            protected ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type) {
                // Don't perform any conversions - only go into an existing page.
                return null;
            }
        });
    }

    static ImportTransactionAction createImportIntoNewPageAction(TestcaseEditorPane editor)
    {
        return new ImportTransactionAction(TextFactory.getText("As_New_Web_Page..."), editor, DestinationFactory.FORCE_WEBPAGE_ADAPTER);
    }

    /**
     * Returns a new pair in menu order, into an existing page first and as a new page second, both
     * bound to the same editor.
     */
    public static ImportTransactionAction[] createImportActions(TestcaseEditorPane editor)
    {
        return new ImportTransactionAction[] {
            createImportIntoPageAction(editor),
            createImportIntoNewPageAction(editor),
        };
    }

    @Override
    public void run()
    {
        TransactionImportDialog importdialog = new TransactionImportDialog(_editor.getControl().getShell());
        importdialog.setBlockOnOpen(true);
        // The dialog loads the transaction when OK is pressed, so getCreatedTransaction has a
        // result after a successful close.
        importdialog.setLoadTransactionOnOkPressed(true);

        int response = importdialog.open();
        // Cancelling or closing the dialog leaves the testcase untouched.
        if (response != Window.OK)
            return;

        HttpTransaction txn = importdialog.getCreatedTransaction();

        // The destination comes from the selection at the moment of running, not from the last
        // enablement check.
        _editor.getOperationHelper().runOperation(new TestcaseStructuralModificationOperation(
            TextFactory.getText("ImportTransactionAction.operation"),
            _editor, new TransactionSource(new HttpTransaction[]{ txn }, false),
            getDestination(getStructuredSelection())
        ));
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        if (_editor.getTestcaseSelection().isReadOnly())
            return false;

        if (getDestination(selection) != null)
            return true;

        return false;
    }

    /**
     * Returns null for any selection that is not a single testcase element; otherwise the factory
     * decides, given HttpTransaction as the incoming type, and may still return null.
     */
    protected ElementDestination getDestination(IStructuredSelection selection)
    {
        if (!(selection instanceof ISingleTestcaseElementSelection))
            return null;

        // Send the transactions to the appropriate target.
        return _destination_factory.createDestination((ISingleTestcaseElementSelection)selection, HttpTransaction.class);
    }

}
