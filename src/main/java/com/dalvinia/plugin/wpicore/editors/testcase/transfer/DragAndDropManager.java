/*
 * Wires drag and drop into the testcase editor's URL tree viewer. activate always adds drag
 * support, and adds drop support only when the repository is write-enabled. The drag listener
 * stores an ActiveDragState in _active_drag_state when a drag starts and clears it when the drag
 * finishes. The drop adapter reads that shared state to turn a default drop into a move, and to
 * build a move context, while it is set. Other drops get a copy context chosen from
 * CopySourceFactory. The adapter caches one IncomingDropContext per data type and operation, and a
 * successful context produces an undoable operation run through the editor's operation helper.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.jface.viewers.ViewerDropAdapterWithPath;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseElementSelectionAdapter;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTree;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class DragAndDropManager
{

    /**
     * Editor whose testcase selection, core data and operation helper are read by both the drag
     * listener and the drop adapter.
     */
    final TestcaseEditorPane _editor;

    public DragAndDropManager(TestcaseEditorPane editor)
    {
        _editor = editor;
        // Turns viewer selections and tree paths into testcase element selections, for the drag
        // source (what to move) and for the drop target (where to drop).
        _selection_adapter = new TestcaseElementSelectionAdapter(editor.getTestcaseSelection(), false, false);
    }

    /**
     * canEverDrop is checked only here, so a later change in the repository's write state does not
     * add or remove drop support on an already activated viewer.
     */
    public void activate(OrderedUrlTree orderedviewer)
    {
        enableDragSupport(orderedviewer);
        if(canEverDrop())
        {
            enableDropSupport(orderedviewer);
        }
    }

    /**
     * Repository-wide check, fixed at activation; it also decides whether drags offer DROP_MOVE
     * and the local transfer type.
     */
    private boolean canEverDrop()
    {
        return _editor.getCoreData().repository.isWriteEnabled();
    }

    /**
     * Per-testcase check, repeated on every validateDrop and dragStart: a read-only testcase
     * refuses every drop and never builds a movable selection when a drag starts.
     */
    boolean canDropIntoCurrentTestcase()
    {
        return !_editor.getTestcaseSelection().isReadOnly();
    }

    /**
     * Order matters only for display: one Transfer per CopySourceFactory in declaration order,
     * with the local editor transfer appended last; for example, three factories give a
     * four-element array whose index 3 is LOCAL_EDITOR_TRANSFER.
     */
    private static Transfer[] getSupportedDropTypes()
    {
        CopySourceFactory[] copy_types = CopySourceFactory.values();
        Transfer[] droptypes = new Transfer[copy_types.length + 1];
        for(int i = 0; i < copy_types.length; i++)
        {
            droptypes[i] = copy_types[i].getTransfer();
        }
        droptypes[copy_types.length] = LOCAL_EDITOR_TRANSFER;
        return droptypes;
    }

    private void enableDropSupport(final OrderedUrlTree urlviewer)
    {
        final TreeViewer viewer = urlviewer.getViewer();
        // Default, move and copy are accepted at the widget level; validateDrop decides per target
        // whether a drop is actually allowed.
        viewer.addDropSupport(DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY,
                getSupportedDropTypes(),
                new ViewerDropAdapterWithPath(viewer)
                {

                    public void dragEnter(DropTargetEvent event)
                    {
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.dragEnter [START]: ops=" + labelDropOp(event.operations) + ", detail=" + labelDropOp(event.detail));
                        }
                        super.dragEnter(event);
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.dragEnter [END]: ops=" + labelDropOp(event.operations) + ", detail=" + labelDropOp(event.detail));
                        }
                    }

                    public void dragOperationChanged(DropTargetEvent event)
                    {
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.dragOperationChanged [START]: ops=" + labelDropOp(event.operations) + ", detail=" + labelDropOp(event.detail));
                        }
                        // Passing -1 clears any operation forced by an earlier validateDrop before
                        // the superclass recomputes, so a change of modifier keys is not masked by
                        // the old forced value.
                        overrideOperation(-1);
                        super.dragOperationChanged(event);
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.dragOperationChanged [END]: ops=" + labelDropOp(event.operations) + ", detail=" + labelDropOp(event.detail));
                        }
                    }

                    public void dragOver(DropTargetEvent event)
                    {
                        super.dragOver(event);
                    }

                    // Builds a debug label by appending each known flag with a " | " separator and
                    // clearing its bit. Any leftover bits are appended as a decimal number;
                    // otherwise the trailing separator is removed. For example, DROP_MOVE |
                    // DROP_COPY gives "DROP_MOVE | DROP_COPY".
                    private String labelDropOp(int value)
                    {
                        // Zero is handled first, so the trimming branch below only runs after at
                        // least one flag has been appended.
                        if(value == DND.DROP_NONE)
                        {
                            return "DROP_NONE";
                        }
                        else
                        {
                            StringBuilder buf = new StringBuilder();
                            if((value & DND.DROP_DEFAULT) == DND.DROP_DEFAULT)
                            {
                                buf.append("DROP_DEFAULT | ");
                                value &= ~DND.DROP_DEFAULT;
                            }
                            if((value & DND.DROP_TARGET_MOVE) == DND.DROP_TARGET_MOVE)
                            {
                                buf.append("DROP_TARGET_MOVE | ");
                                value &= ~DND.DROP_TARGET_MOVE;
                            }
                            if((value & DND.DROP_LINK) == DND.DROP_LINK)
                            {
                                buf.append("DROP_LINK | ");
                                value &= ~DND.DROP_LINK;
                            }
                            if((value & DND.DROP_MOVE) == DND.DROP_MOVE)
                            {
                                buf.append("DROP_MOVE | ");
                                value &= ~DND.DROP_MOVE;
                            }
                            if((value & DND.DROP_COPY) == DND.DROP_COPY)
                            {
                                buf.append("DROP_COPY | ");
                                value &= ~DND.DROP_COPY;
                            }
                            if(value != 0)
                            {
                                buf.append(value);
                            }
                            else
                            {
                                int len = buf.length();
                                // Removes the trailing " | " (three characters); the buffer cannot
                                // be empty here, because a nonzero value with no known flags takes
                                // the branch above.
                                buf.delete(len - 3, len);
                            }
                            return buf.toString();
                        }
                    }

                    // Runs during dragging, before any data is available, so the context is built
                    // with null data. A read-only testcase rejects immediately.
                    public boolean validateDrop(Object target, int operation, TransferData transferType)
                    {
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.validateDrop: target=" + target + ", operation=" + labelDropOp(operation));
                        }
                        if(!DragAndDropManager.this.canDropIntoCurrentTestcase())
                        {
                            return false;
                        }
                        boolean changeop = false;
                        // Resolves DROP_DEFAULT: it becomes a move while a drag from this editor
                        // is active, and a copy otherwise. The resolved operation is forced onto
                        // the event only when the target turns out valid.
                        if(operation == DND.DROP_DEFAULT)
                        {
                            operation = (DragAndDropManager.this._active_drag_state != null) ? DND.DROP_MOVE : DND.DROP_COPY;
                            changeop = true;
                        }
                        ISingleTestcaseElementSelection target_selection;
                        int location;
                        // A null target means the pointer is over empty viewer space, so the whole
                        // current testcase is used with the fixed location value 4 instead of the
                        // adapter's current location.
                        if(target == null)
                        {
                            target_selection = DragAndDropManager.this._selection_adapter.createCurrentTestcaseSelection();
                            location = 4;
                        }
                        else
                        {
                            target_selection = getTargetSelection();
                            location = getCurrentLocation();
                        }
                        // The context is cached by getDropContext, so repeated validation over
                        // many rows reuses it until the data type or operation changes.
                        boolean result = getDropContext(null, operation).isValidTarget(target_selection,location);
                        if(result & changeop)
                        {
                            overrideOperation(operation);
                        }
                        return result;
                    }

                    @Override
                    public boolean performDrop(Object data)
                    {
                        try
                        {
                            ISingleTestcaseElementSelection target = getTargetSelection();
                            if(target == null)
                            {
                                return false;
                            }
                            
                            // The real data is passed now; the cached context from validation is
                            // reused if it still accepts the current data type and the operation
                            // is unchanged, otherwise one is rebuilt with the data.
                            IUndoableOperation op = getDropContext(data, getCurrentOperation()).createOperation(data, target, getCurrentLocation());
                            if(op == null)
                            {
                                return false;
                            }
                            
                            // The drop counts as performed only when the operation helper's
                            // returned status is OK.
                            return _editor.getOperationHelper().runOperation(op).isOK();
                        }
                        finally
                        {
                            // Clearing in finally means an exception or a rejected drop still
                            // leaves no stale context for the next drag.
                            clearCachedContext();
                        }
                    }

                    // Whenever the superclass resets its per-drag state, the cached context is
                    // dropped too, so the two never disagree.
                    protected void clearState()
                    {
                        super.clearState();
                        clearCachedContext();
                    }

                    private void clearCachedContext()
                    {
                        _last_drop_context = null;
                    }

                    // With no target path the whole current testcase is the target. A path that
                    // resolves to anything other than a single element selection yields null, and
                    // performDrop then rejects the drop.
                    private ISingleTestcaseElementSelection getTargetSelection()
                    {
                        TreePath path = getCurrentTargetPath();
                        if(path == null)
                        {
                            return DragAndDropManager.this._selection_adapter.createCurrentTestcaseSelection();
                        }
                        else
                        {
                            IMultipleTestcasesMultipleElementsSelection elements = DragAndDropManager.this._selection_adapter.createTestcaseElementSelection(path);
                            if(elements instanceof ISingleTestcaseElementSelection)
                            {
                                return (ISingleTestcaseElementSelection)elements;
                            }
                            else
                            {
                                return null;
                            }

                        }
                    }

                    // Returns the cached context unless none exists, it does not accept the
                    // event's current data type, or the operation differs. For example, releasing
                    // a copy modifier mid-drag turns DROP_COPY into DROP_MOVE, and a new context
                    // is built.
                    private IncomingDropContext getDropContext(Object value, int dndop)
                    {
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.getDropContext: operation=" + labelDropOp(dndop));
                        }
                        DropTargetEvent event = getCurrentEvent();
                        //invalid if the current Transfertype or operation changes.
                        if(_last_drop_context == null ||   !_last_drop_context.validateWithType(event.currentDataType) || _last_drop_operation != dndop)
                        {
                            _last_drop_context = createDropContext(event, value, dndop);
                            _last_drop_operation = dndop;
                        }
                        return _last_drop_context;
                    }

                    // Maps the operation to a context. Copy uses a CopySourceFactory, and move
                    // uses the active drag state. Any other operation, or a copy with no matching
                    // factory, falls through to a NoDropContext bound to the current data type.
                    private IncomingDropContext createDropContext(DropTargetEvent event, Object value, int dndop)
                    {
                        if(DEBUG_EVENTS)
                        {
                            Debug.log.out("DragAndDropManager.createDropContext: operation=" + labelDropOp(dndop));
                        }
                        switch(dndop)
                        {
                            case DND.DROP_COPY:
                            {
                                CopySourceFactory factory = null;
                                // Without data, the factories and offered types are scanned and
                                // event.currentDataType is set to the matching type, so later
                                // validateWithType checks and the eventual data request use that
                                // type.
                                if(value == null)
                                {
                                    // pick a factory that accepts one of the offered data types
                                    for(CopySourceFactory copyfactory : CopySourceFactory.values())
                                    {
                                        for(TransferData td : event.dataTypes)
                                        {
                                            if(copyfactory.isValidFor(td))
                                            {
                                                event.currentDataType = td;
                                                factory = copyfactory;
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // With data in hand, the factory is chosen from the already
                                    // selected data type together with the actual value.
                                    factory = CopySourceFactory.getBestFactory(event.currentDataType, value);
                                }
                                if(factory != null)
                                {
                                    return new CopyDropContext(_editor, factory);
                                }
                                break;
                            }
                            // A move without an active drag state (a drag from outside this
                            // editor) has no break, but as the last case it falls out of the
                            // switch into the NoDropContext below.
                            case DND.DROP_MOVE:
                            {
                                if(DragAndDropManager.this._active_drag_state != null)
                                {
                                    return DragAndDropManager.this._active_drag_state.createDropContext(event, value);
                                }
                            }
                            
                        }
                        return new NoDropContext(_editor, event.currentDataType);
                    }

                    // Leaving the viewer discards the cached context, so re-entering rebuilds it
                    // against the event's current data type.
                    public void dragLeave(DropTargetEvent event)
                    {
                        super.dragLeave(event);
                        clearCachedContext();
                    }

                    // Cache of the last context and the operation it was built for; DROP_NONE at
                    // the start never matches a real operation, so the first lookup always builds.
                    private IncomingDropContext _last_drop_context = null;
                    private int _last_drop_operation = DND.DROP_NONE;
                });
    }

    /**
     * Drags always allow copy with the copy manager's types. Move and the local transfer are added
     * only under the same repository condition that enables drop support.
     */
    private void enableDragSupport(final OrderedUrlTree urlviewer)
    {
        int style = DND.DROP_COPY;
        Transfer[] transfertypes = TestcaseElementCopyManager.getSupportedCopyTypes();
        if(canEverDrop())
        {
            style |= DND.DROP_MOVE;
            transfertypes = ArrayUtils.addTo(transfertypes, LOCAL_EDITOR_TRANSFER);
        }
        urlviewer.getViewer().addDragSupport(style, transfertypes, new DragSourceListener()
        {

            // Refreshes the copy manager from the viewer selection, then records a new drag state;
            // the selection to move stays null when the testcase is read-only, so that state
            // cannot move. The drag is cancelled when nothing is offered; otherwise the drag
            // source is narrowed to the transfers actually available.
            public void dragStart(DragSourceEvent event)
            {
                ISelection active_selection = urlviewer.getSelection();
                _copy_manager.refresh(active_selection);
                IMultipleTestcasesMultipleElementsSelection tomove = null;
                if(DragAndDropManager.this.canDropIntoCurrentTestcase())
                {
                    tomove = DragAndDropManager.this._selection_adapter.convertToElementsSelection(active_selection);
                }
                // A state is created on every drag start, even with a null selection, so the drop
                // adapter can treat a non-null state as "drag from this editor".
                DragAndDropManager.this._active_drag_state = DragAndDropManager.this.new ActiveDragState(tomove);
                if(DragAndDropManager.this._active_drag_state.canMove())
                {
                    // Only a marker value, so the local transfer appears among available
                    // transfers; the moved selection itself is placed in LOCAL_EDITOR_TRANSFER by
                    // the ActiveDragState constructor.
                    _copy_manager.storeResult(LOCAL_EDITOR_TRANSFER, Boolean.TRUE);
                }
                Transfer[] transfers = _copy_manager.getAvailableTransfers();
                if(transfers.length == 0)
                {
                    event.doit = false;
                }
                else
                {
                    DragSource source = (DragSource) event.widget;
                    source.setTransfer(transfers);
                }
            }

            // Supplies the copy manager's value for the requested type; a null value refuses the
            // transfer for that type.
            public void dragSetData(DragSourceEvent event)
            {
                Object value = _copy_manager.getValue(event.dataType);
                if(value != null)
                {
                    event.data = value;
                }
                else
                {
                    event.doit = false;
                }
            }

            // Resets the copy manager and, only if this drag published a selection, empties the
            // shared local transfer. The state is then cleared, so later default drops from
            // elsewhere resolve to copy.
            public void dragFinished(DragSourceEvent event)
            {
                _copy_manager.refresh(StructuredSelection.EMPTY);
                if(DragAndDropManager.this._active_drag_state != null)
                {
                    if(DragAndDropManager.this._active_drag_state.canMove())
                    {
                        LOCAL_EDITOR_TRANSFER.setSelection(StructuredSelection.EMPTY);
                    }
                    DragAndDropManager.this._active_drag_state = null;
                }
            }
            // Owned by this listener and reused across drags; dragStart and dragFinished bracket
            // each use with refresh calls.
            private TestcaseElementCopyManager _copy_manager = new TestcaseElementCopyManager();
        });
    }

    /**
     * Per-drag record of whether the dragged selection can be moved; non-null only between
     * dragStart and dragFinished.
     */
    class ActiveDragState
    {

        private final ElementMoveSource _move_source;

        /**
         * A non-empty selection becomes an ElementMoveSource and is published to
         * LOCAL_EDITOR_TRANSFER with the current time. If ElementMoveSource rejects it with
         * IllegalArgumentException, for example over an unsupported element type, nothing is
         * published and the drag is copy-only.
         */
        public ActiveDragState(IMultipleTestcasesMultipleElementsSelection selection)
        {
            ElementMoveSource move = null;
            if(selection != null && !selection.isEmpty())
            {
                try
                {
                    move = new ElementMoveSource(selection);
                    LOCAL_EDITOR_TRANSFER.setSelection(selection);
                    LOCAL_EDITOR_TRANSFER.setSelectionSetTime(System.currentTimeMillis());
                }
                catch(IllegalArgumentException iae)
                {
                    move = null;
                }
            }
            _move_source = move;
        }

        public boolean canMove()
        {
            if(_move_source != null)
            {
                return true;
            }
            return false;
        }

        private MoveDropContext createMoveContext()
        {
            return new MoveDropContext(_editor, _move_source);
        }

        /**
         * Builds a move context only when this drag can move and the local transfer type is
         * involved. With no data, the offered types are searched for it and it becomes the current
         * type; with data, the current type must already be it. Every other case gets a
         * NoDropContext.
         */
        public IncomingDropContext createDropContext(DropTargetEvent event, Object value)
        {
            if(_move_source != null)
            {
                if(value == null)
                {
                    for(TransferData td : event.dataTypes)
                    {
                        if(LOCAL_EDITOR_TRANSFER.isSupportedType(td))
                        {
                            event.currentDataType = td;
                            return createMoveContext();
                        }
                    }
                }
                else
                {
                    if(LOCAL_EDITOR_TRANSFER.isSupportedType(event.currentDataType))
                    {
                        return createMoveContext();
                    }
                }
            }
            return new NoDropContext(_editor, event.currentDataType);
        }
    }
    /**
     * Shared between the drag listener, which sets and clears it, and the drop adapter, which
     * reads it to pick move over copy.
     */
    ActiveDragState _active_drag_state = null;
    final TestcaseElementSelectionAdapter _selection_adapter;
    /**
     * The JFace LocalSelectionTransfer singleton, used both as a transfer type and as the carrier
     * of the moved selection within this process.
     */
    final static LocalSelectionTransfer LOCAL_EDITOR_TRANSFER = LocalSelectionTransfer.getTransfer();
    /**
     * Public mutable switch; when true, drop events and context decisions are logged with their
     * operation labels.
     */
    public static boolean DEBUG_EVENTS = false;
}
