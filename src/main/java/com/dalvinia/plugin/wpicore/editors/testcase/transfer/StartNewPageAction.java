/*
 * Splits a web page at the selected transaction: every transaction before it moves into a newly
 * created page, while the selected one and those after it stay where they are. updateSelection
 * enables the action only for a writable, non-replay transaction selection that has at least one
 * earlier transaction. run builds a move source from that same list, wraps the destination with
 * NewWebPageConverter, and executes both as one modification operation.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.swt.WPImageCache;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class StartNewPageAction extends BaseSelectionListenerAction
{
    private TestcaseEditor2 _editor;

    /**
     * When this constructor is used, setEditor must be called before run, because run reads the
     * editing pane from _editor.
     */
    public StartNewPageAction()
    {
        super(TextFactory.getText("StartNewPageAction.label"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("inher_co.gif"));
    }

    public StartNewPageAction(TestcaseEditor2 editor)
    {
        this();
        setEditor(editor);
    }

    public void setEditor(TestcaseEditor2 editor)
    {
        _editor = editor;
    }

    @Override
    public void run()
    {
        // The cast relies on updateSelection enabling the action only for a TransactionSelection.
        TransactionSelection selection = (TransactionSelection)getStructuredSelection();

        ElementDestination destination = new CompositeDestination(
            selection.getRootOrReplayTestcase(), WebPage.class,
            selection.getWebPage(), false);

        destination = new ConvertedDestination(destination, new NewWebPageConverter());

        ElementSource source = new ElementMoveSource(
            new ElementMoveSource.MoveSelection(getTransactionsToMove(selection)));

        TestcaseEditorPane editpane = _editor.getEditingPane();
        TestcaseStructuralModificationOperation operation = new TestcaseStructuralModificationOperation(
            TextFactory.getText("StartNewPageAction.operation"),
            editpane, source, destination);

        // Don't set the page as the new selection.
        operation.setSelectDestinationOnExecute(false);

        editpane.getOperationHelper().runOperation(operation);
    }

    @Override
    protected boolean updateSelection(IStructuredSelection ss)
    {
        if (!(ss instanceof TransactionSelection))
            return false;

        TransactionSelection ts = (TransactionSelection)ss;
        if (ts.isReplay() || !ts.getRepository().isWriteEnabled())
            return false;

        List<TransactionSelection> move = getTransactionsToMove(ts);
        if (move == null || move.isEmpty())
            return false;

        return true;
    }

    /**
     * Returns the transactions before keep in its page: for children [t0, t1, t2] with keep t2 the
     * result is [t0, t1]. keep t0 gives an empty list, and a keep not found among the children
     * gives null.
     */
    private static List<TransactionSelection> getTransactionsToMove(TransactionSelection keep)
    {
        WebPageSelection page = keep.getParentSelection();
        List<TransactionSelection> children = page.getInherentSelections();
        int match = children.indexOf(keep);

        if (match < 0)
            return null;

        return children.subList(0, match);
    }
}
