/*
 * Wires cut, copy, paste, paste-into-new-page and delete handlers for a testcase editor pane and
 * keeps their enabled state in step with the selection. The URL viewer's post-selection refreshes
 * the copy manager's transfers. The same post-selection, adapted to an elements selection,
 * rebuilds the current move source and re-tests cut, copy and delete. The pane's regular selection
 * sets the paste target and re-tests both paste handlers. Cut, paste and delete each run a
 * TestcaseStructuralModificationOperation through the pane's operation helper, while copy only
 * fills the shared clipboard.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseElementSelectionProviderAdapter;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseSelectionContext;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Testcase commands that modify the structure of the testcase: cut/copy/paste/delete actions
 */
public class TestcaseStructuralModificationCommandManager {

    public TestcaseStructuralModificationCommandManager(TestcaseEditorPane pane) {
        Control ctrl = pane.getControl();
        // An SWT Clipboard holds native resources, so it is disposed together with the pane's
        // control.
        _clipboard = new Clipboard(ctrl.getDisplay());
        ctrl.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                _clipboard.dispose();
            }
        });
        IPostSelectionProvider postSelectionProvider = pane.getUrlViewer().getPostSelectionProvider();

        _copy_handler = new TestcaseElementCopyManager();

        _editor_pane = pane;
        _cut = new CutHandler();
        _copy = new CopyHandler();
        _delete = new DeleteHandler();
        // Both paste handlers share the clipboard and the paste target. They differ only in how
        // their DestinationFactory turns that target into a destination.
        _paste = new PasteHandler(DestinationFactory.STANDARD_ADAPTER);
        _paste_new_page = new PasteHandler(DestinationFactory.FORCE_WEBPAGE_ADAPTER);

        // refresh the available copy transfers from the post-selection
        postSelectionProvider.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                _copy_handler.refresh(selection);
            }
        });

        // adapt the post-selection to an elements selection to update the move source
        // and the cut/copy/delete state
        _selection_adapter = new TestcaseElementSelectionProviderAdapter(
                pane.getTestcaseSelection(),
                false,
                false,
                postSelectionProvider);
        // A selection that is not already an elements selection is converted by the adapter before
        // the move source is rebuilt. The three handlers then recompute their state; setEnabled
        // ignores its argument, so null is passed.
        _selection_adapter.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                ISelection selection = event.getSelection();
                ISingleTestcaseMultipleElementsSelection elements;
                if (selection instanceof ISingleTestcaseMultipleElementsSelection)
                    elements = (ISingleTestcaseMultipleElementsSelection) selection;
                else
                    elements = _selection_adapter.convertToElementsSelection(selection);

                prepareMoveSource(elements);
                _cut.setEnabled(null);
                _copy.setEnabled(null);
                _delete.setEnabled(null);
            }
        });

        // the paste target follows the editor's regular selection
        ISelectionProvider selectionProvider = pane.getSelectionProvider();
        selectionProvider.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                setPasteTarget(event.getSelection());
            }
        });
    }

    TestcaseSelectionContext getSelectionContext() {
        return _editor_pane.getTestcaseSelection();
    }

    OperationHelper getOperationHelper() {
        return _editor_pane.getOperationHelper();
    }

    /**
     * Returns the source prepared from the latest selection. Throwing ExecutionException when
     * there is none makes a cut or delete fail before anything is copied or changed.
     */
    ElementSource createMoveSource() throws ExecutionException {
        if (_current_move_source == null)
            throw new ExecutionException("cannot remove current selection");
        return _current_move_source;
    }

    /**
     * The previous source is cleared first. Read-only mode, an empty selection, or a selection
     * that ElementMoveSource rejects with IllegalArgumentException therefore all leave no source,
     * which disables cut and delete.
     */
    void prepareMoveSource(ISingleTestcaseMultipleElementsSelection selection) {
        _current_move_source = null;
        if (getSelectionContext().isReadOnly())
            return;
        try {
            if (!selection.isEmpty())
                _current_move_source = new ElementMoveSource(selection);
        } catch (IllegalArgumentException e) {
            // selection not suitable for moving
        }
    }

    boolean testCanRemoveSource() {
        // move source works only with valid selection
        if (_current_move_source != null)
            return true;
        else
            return false;
    }

    /**
     * True once the copy manager reports at least one available transfer for the last
     * post-selection it was refreshed with.
     */
    boolean testCanCopySource() {
        // only enable the copy 'menu' if something is present in the copy handler
        return !_copy_handler.getAvailableTransferMap().isEmpty();
    }


    ISingleTestcaseElementSelection getPasteTarget() {
        return _current_paste_target;
    }

    /**
     * Any selection other than a single testcase element clears the target, which disables both
     * paste handlers through refreshPasteState.
     */
    void setPasteTarget(ISelection selection) {
        if (selection instanceof ISingleTestcaseElementSelection)
            _current_paste_target = (ISingleTestcaseElementSelection) selection;
        else
            _current_paste_target = null;
        refreshPasteState();
    }

    /**
     * @param service the extension's workbench handler service
     */
    public void attachHandlers(IHandlerService service) {
        // The paste-new-page handler uses this class's own command id, while the other handlers
        // reuse the workbench's standard edit command ids. The same five ids are used by
        // addContributions.
        service.activateHandler(ActionFactory.CUT.getCommandId(), _cut);
        service.activateHandler(ActionFactory.COPY.getCommandId(), _copy);
        service.activateHandler(ActionFactory.PASTE.getCommandId(), _paste);
        service.activateHandler(COMMAND_PASTE_NEW_PAGE, _paste_new_page);
        service.activateHandler(ActionFactory.DELETE.getCommandId(), _delete);
    }

    public void addContributions(IContributionManager manager, IServiceLocator serviceLocator) {
        addContribution(manager, serviceLocator, ActionFactory.CUT.getCommandId());
        addContribution(manager, serviceLocator, ActionFactory.COPY.getCommandId());
        addContribution(manager, serviceLocator, ActionFactory.PASTE.getCommandId());
        addContribution(manager, serviceLocator, COMMAND_PASTE_NEW_PAGE);
        addContribution(manager, serviceLocator, ActionFactory.DELETE.getCommandId());
    }

    /**
     * Each item is a push-style command item with a null id. It acts through whichever handler is
     * active for the given command id.
     */
    private void addContribution(IContributionManager manager, IServiceLocator serviceLocator, String command) {
        manager.add(new CommandContributionItem(
                new CommandContributionItemParameter(
                        serviceLocator,
                        null,
                        command,
                        CommandContributionItem.STYLE_PUSH)));
    }

    /**
     * Called after a copy and whenever the paste target changes, since either can change whether
     * the clipboard content fits the target.
     */
    public void refreshPasteState() {
        _paste.setEnabled(null);
        _paste_new_page.setEnabled(null);
    }

    class CutHandler extends AbstractHandler {
        /**
         * The evaluation context is ignored, and enablement is recomputed from the manager's
         * state. Cut needs both a removable source and something copyable.
         */
        public void setEnabled(Object evaluationContext) {
            setBaseEnabled(testCanRemoveSource() && testCanCopySource());
        }

        public Object execute(ExecutionEvent event) throws org.eclipse.core.commands.ExecutionException {
            // createMoveSource runs first, so with no valid source it throws before the clipboard
            // is touched. The elements are then copied to the clipboard and removed by pairing the
            // source with a NullDestination.
            ElementSource source = createMoveSource();
            _copy_handler.copy(_clipboard, false);
            getOperationHelper().runOperationWithException(
                    new TestcaseStructuralModificationOperation(
                            TextFactory.getText("Cut_X", new Object[]{TestcaseElementCopyManager.getElementTypeLabel(source.getElementType())}),
                            _editor_pane, source, new NullDestination()));
            return null;
        }
    }

    class CopyHandler extends AbstractHandler {
        public void setEnabled(Object evaluationContext) {
            setBaseEnabled(testCanCopySource());
        }

        public Object execute(ExecutionEvent event) throws org.eclipse.core.commands.ExecutionException {
            // Paste enablement is refreshed at once because the new clipboard content may now fit
            // the current target.
            _copy_handler.copy(_clipboard, true);
            refreshPasteState();
            return null;
        }
    }

    class PasteHandler extends AbstractHandler {
        PasteHandler(DestinationFactory destination) {
            _destination_factory = destination;
        }

        public void setEnabled(Object evaluationContext) {
            setBaseEnabled(testEnabled());
        }

        // source is present and viewer is not in read-only mode
        private boolean testEnabled() {
            // Checks are made in this order: read-only mode, then a clipboard type some
            // CopySourceFactory can read, then a destination that the target accepts for that
            // factory's element type.
            if (getSelectionContext().isReadOnly()) // paste is forbidden in read-only mode
                return false;

            // test if current clipboard content is compatible with current destination
            CopySourceFactory source = getPasteSourceFactory();
            if (source == null)
                return false;

            ElementDestination destination = getPasteDestination(source.getElementType());
            if (destination != null)
                return true; // we have a compatible source and a valid destination for this type
            else
                return false;
        }

        private CopySourceFactory getPasteSourceFactory() {
            // The factory is chosen from the types currently on the clipboard; null means nothing
            // on it can be pasted.
            return CopySourceFactory.getBestFactory(_clipboard.getAvailableTypes());
        }

        public Object execute(ExecutionEvent event) throws org.eclipse.core.commands.ExecutionException {
            // take the content of the clipboard and store it at the selected target
            CopySourceFactory sourceFactory = getPasteSourceFactory();
            // The source is built from the clipboard, and its element type decides which
            // destination the target yields. The operation label names that same type.
            ElementSource source = sourceFactory.getSource(_clipboard);
            ElementDestination destination = getPasteDestination(source.getElementType());
            getOperationHelper().runOperationWithException(
                    new TestcaseStructuralModificationOperation(
                            TextFactory.getText("Paste_X", new Object[]{TestcaseElementCopyManager.getElementTypeLabel(source.getElementType())}),
                            _editor_pane, source, destination));
            return null;
        }

        /**
         * With no target the result is null. testEnabled also treats a null from the factory as
         * meaning there is no valid destination.
         */
        ElementDestination getPasteDestination(Class<?> incoming_child_type) {
            ISingleTestcaseElementSelection target = getPasteTarget();
            if (target == null)
                return null;
            return _destination_factory.createDestination(target, incoming_child_type);
        }

        private final DestinationFactory _destination_factory;
    }

    class DeleteHandler extends AbstractHandler {
        public void setEnabled(Object evaluationContext) {
            setBaseEnabled(testCanRemoveSource());
        }

        public Object execute(ExecutionEvent event) throws org.eclipse.core.commands.ExecutionException {
            // Works like cut without the clipboard: the prepared source is paired with a
            // NullDestination inside one undoable operation.
            ElementSource source = createMoveSource();
            getOperationHelper().runOperationWithException(
                    new TestcaseStructuralModificationOperation(
                            TextFactory.getText("Delete_X", new Object[]{TestcaseElementCopyManager.getElementTypeLabel(source.getElementType())}),
                            _editor_pane, source, new NullDestination()));
            return null;
        }
    }


    final Clipboard _clipboard;
    final TestcaseElementSelectionProviderAdapter _selection_adapter;
    final TestcaseElementCopyManager _copy_handler;
    final TestcaseEditorPane _editor_pane;

    final CutHandler _cut;
    final CopyHandler _copy;
    final PasteHandler _paste;
    final PasteHandler _paste_new_page;
    final DeleteHandler _delete;

    /**
     * Rebuilt on every elements-selection change; null disables cut and delete.
     */
    private ElementMoveSource _current_move_source;
    /**
     * Set from the pane's regular selection, not from the post-selection, so it can differ from
     * the move source.
     */
    private ISingleTestcaseElementSelection _current_paste_target;

    private static final String COMMAND_PASTE_NEW_PAGE = "com.dalvinia.editor.paste-new-page";
}
