/*
 * Builds the input for an Eclipse compare editor that sets HTTP transactions side by side.
 * prepareInput turns the left selection and the right transaction into message elements through
 * the factory and diffs them. Field maps and field facades each get their own ordered list
 * matching, and any other pair goes to the standard Differencer, three-way when an ancestor
 * transaction was given. The three check-box actions are shared by the viewers this input creates.
 * Each viewer registers itself in the collection for its kind and leaves it on dispose, so running
 * an action refreshes only the live viewers of that kind.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.compare.document.FieldElementDocumentAdapter;
import com.dalvinia.plugin.wpicore.compare.view.ShowChangedFilter;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.DiffTreeViewer;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.compare.structuremergeviewer.IDiffContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;

public class TransactionCompareInput
extends CompareEditorInput
{
    public TransactionCompareInput( CompareConfiguration cc,
                                    TextualCompareInputFactory factory,
                                    HttpTransaction ancestor,
                                    iTransactionSelection left, HttpTransaction right )
    {
        super(cc);
        _factory = factory;
        _left = left;
        _right = right;
        _ancestor = ancestor;

        WPImageCache images = WPImageCache.getInstance();

        // Toggling refreshes every registered tree viewer, so the ShowChangedFilter that was
        // handed this action is applied again. The action starts checked.
        _showchanged = new Action(TextFactory.getText("Show_Only_Changed_Fields"), Action.AS_CHECK_BOX){
            @Override
            public void run()
            {
                for(Viewer viewer : _diff_viewers){
                    viewer.refresh();
                }
            }
        };
        _showchanged.setChecked(true);
        _showchanged.setImageDescriptor(images.getImageDescriptor("changed.gif"));

        // Refreshes only the encoded-text viewers and leaves header and tree viewers alone.
        _show_with_encoding = new Action(TextFactory.getText("Show_with_Encoding"), Action.AS_CHECK_BOX){
            @Override
            public void run()
            {
                for(EncodedTextViewer viewer : _url_text_viewers){
                    viewer.refresh();
                }
            }
        };
        {
            _show_with_encoding.setImageDescriptor(images.getImageDescriptor("show_raw.gif"));
            _show_with_encoding.setChecked(false);
        }
        // Refreshes only the header viewers.
        _expand_cookies = new Action(TextFactory.getText("Expand_Cookies"), Action.AS_CHECK_BOX){
            @Override
            public void run()
            {
                for(HeaderTextViewer viewer : _header_viewers){
                    viewer.refresh();
                }
            }
        };
        {
            _expand_cookies.setImageDescriptor(images.getImageDescriptor("tree_expand.gif"));
            _expand_cookies.setChecked(false);
        }
    }

    /**
     * Returning true lets the compare framework run prepareInput in a background job instead of on
     * the UI thread.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean canRunAsJob()
    {
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Viewer createDiffViewer(Composite parent)
    {
        // The anonymous subclass adds the show-changed toggle to the tool bar and unregisters
        // itself on dispose, so _diff_viewers holds only live viewers.
        DiffTreeViewer viewer = new DiffTreeViewer(parent, getCompareConfiguration()){
            protected void createToolItems(ToolBarManager toolbarManager)
            {
                super.createToolItems(toolbarManager);
                toolbarManager.add(_showchanged);
            }

            protected void handleDispose(DisposeEvent event)
            {
                _diff_viewers.remove(this);
                super.handleDispose(event);
            }
        };
        viewer.setFilters(new ViewerFilter[]{
            new ShowChangedFilter(_showchanged)
        });
        // This registration is what lets the show-changed action reach this viewer.
        _diff_viewers.add(viewer);
        return viewer;
    }

    /**
     * Gives true for a map field that needs URL encoding or a facade that has an encoding. Any
     * other type, including null, gives false.
     */
    private static boolean usesEncoding(ITypedElement input){
        if(input instanceof FieldMapElement.FieldElement){
            return ((FieldMapElement.FieldElement)input).requiresURLEncoding();
        }else if(input instanceof FieldFacadeElement){
            return ((FieldFacadeElement)input).hasEncoding();
        }
        return false;
    }

    private static boolean isHeaderElement(ITypedElement input){
        return(input instanceof MessageHeaderElement);
    }

    /**
     * A header element on any side takes priority over encoded fields. For example, a header on
     * the left and a plain field on the right gets a HeaderTextViewer. A viewer that is already of
     * the needed class is reused with the new input instead of being rebuilt, and all other inputs
     * go to the default lookup.
     */
    @Override
    public Viewer findContentViewer(Viewer viewer, ICompareInput input, Composite parent)
    {
        if(isHeaderElement(input.getLeft()) || isHeaderElement(input.getRight()) || isHeaderElement(input.getAncestor())){
            if(!(viewer instanceof HeaderTextViewer)){
                viewer = new HeaderTextViewer(parent, getCompareConfiguration());
            }
            viewer.setInput(input);
            return viewer;
        }else if(usesEncoding(input.getLeft()) || usesEncoding(input.getRight()) || usesEncoding(input.getAncestor())){
            if(!(viewer instanceof EncodedTextViewer)){
                viewer = new EncodedTextViewer(parent, getCompareConfiguration());
            }
            viewer.setInput(input);
            return viewer;
        }
        return super.findContentViewer(viewer, input, parent);
    }

    /**
     * Text merge viewer for encoded fields. It registers itself on construction so the encoding
     * action can refresh it, and puts that action ahead of the standard tool items.
     */
    class EncodedTextViewer
    extends TextMergeViewer
    {
        EncodedTextViewer(Composite parent, CompareConfiguration configuration)
        {
            super(parent, configuration);
            _url_text_viewers.add(this);
        }

        @Override
        protected void createToolItems(ToolBarManager tbm)
        {
            tbm.add(_show_with_encoding);
            super.createToolItems(tbm);
        }

        @Override
        protected void handleDispose(DisposeEvent evt)
        {
            _url_text_viewers.remove(this);
            super.handleDispose(evt);
        }
    }

    /**
     * Follows the same pattern for header elements, with the cookie-expansion action.
     */
    class HeaderTextViewer
    extends TextMergeViewer
    {
        HeaderTextViewer(Composite parent, CompareConfiguration configuration)
        {
            super(parent, configuration);
            _header_viewers.add(this);
        }

        @Override
        protected void createToolItems(ToolBarManager tbm)
        {
            tbm.add(_expand_cookies);
            super.createToolItems(tbm);
        }

        @Override
        protected void handleDispose(DisposeEvent evt)
        {
            _header_viewers.remove(this);
            super.handleDispose(evt);
        }
    }

    /**
     * The ancestor is converted only in the generic branch, because the field-map and facade diffs
     * compare just two sides. A mixed pair, such as a field map against a facade, falls through to
     * the Differencer. monitor.done runs even when building an element throws.
     */
    @Override
    protected Object prepareInput( IProgressMonitor monitor )
    throws InvocationTargetException, InterruptedException
    {
        try{
            IMessageElement left = _factory.createInputElement(_left, this);
            IMessageElement right = _factory.createInputElement(_right, this);
            if(left instanceof FieldMapElement && right instanceof FieldMapElement){
                return doDiff((FieldMapElement)left, (FieldMapElement)right);
            }else if(left instanceof FieldFacadeElement && right instanceof FieldFacadeElement){
                return doDiff((FieldFacadeElement)left, (FieldFacadeElement)right);
            }else{
                IMessageElement ancestor = null;
                if(_ancestor != null){
                    ancestor = _factory.createInputElement(_ancestor, this);
                }
                // The first argument turns on three-way comparison only when an ancestor element
                // exists, and null is passed as the extra data object.
                return new Differencer().findDifferences(ancestor != null, monitor, null, ancestor, left, right);
            }
        }finally{
            monitor.done();
        }
    }

    /**
     * Created on first use, once per compare input, so every field document opened from it shares
     * one adapter and its provider map.
     */
    ISharedDocumentAdapter getSharedDocumentAdapter()
    {
        if(_shared_doc_adapter == null){
            _shared_doc_adapter = new FieldElementDocumentAdapter();
        }
        return _shared_doc_adapter;
    }

    /**
     * Returns the same action instance that the header viewers use, so checking it from elsewhere
     * changes the state those viewers read.
     */
    public IAction getExpandCookiesAction()
    {
        return _expand_cookies;
    }

    final Action _showchanged;
    final Action _show_with_encoding;
    final Action _expand_cookies;
    /**
     * Live viewers of each kind. An entry is added when its viewer is created and removed when
     * that viewer is disposed.
     */
    final Collection<DiffTreeViewer> _diff_viewers = new LinkedList<DiffTreeViewer>();
    final Collection<EncodedTextViewer> _url_text_viewers = new LinkedList<EncodedTextViewer>();
    final Collection<HeaderTextViewer> _header_viewers = new LinkedList<HeaderTextViewer>();
    private final HttpTransaction _right;
    private final HttpTransaction _ancestor;
    private final iTransactionSelection _left;
    private final TextualCompareInputFactory _factory;
    /**
     * Stays null until getSharedDocumentAdapter is first called.
     */
    FieldElementDocumentAdapter _shared_doc_adapter = null;

    /**
        Compares the two field maps field by field and returns an {@link IDiffContainer IDiffContainer}
        whose root node holds one child node per field.  The root node is always returned.
    */
    @Deprecated
    private static IDiffContainer doDiff(FieldMapElement left, FieldMapElement right)
    {
        // The root is CHANGE when the two maps differ as a whole, and every field node hangs below
        // it.
        DiffNode root_node = new DiffNode(left.hasEqualContent(right) ? Differencer.NO_CHANGE : Differencer.CHANGE, null, left, right);
        List<FieldMapElement.FieldElement> alist = left.getFieldElementList();
        List<FieldMapElement.FieldElement> blist = right.getFieldElementList();
        List<FieldMapElement.FieldElement> bunprocessed = blist;
        // boffset counts the right fields already consumed, and bunprocessed is the part of blist
        // after them, so matching never goes back in the right list.
        int boffset = 0;
        // Left fields are looked up in order with indexOf (equals). For example, with left [A,B,C]
        // and right [B,D,A], A is found at 2. B and D become DELETION nodes, A is paired with A,
        // boffset becomes 3 and the tail is empty. B and C then find no match and become ADDITION
        // nodes.
        for(FieldMapElement.FieldElement aele : alist){
            int bmatch = bunprocessed.indexOf(aele);
            if(bmatch < 0){
                // A left field with no match gets a node with only its left side.
                new DiffNode(root_node, Differencer.ADDITION, null, aele, null);
            }else{
                ListIterator<FieldMapElement.FieldElement> beles = bunprocessed.listIterator();
                // Right fields skipped before the match become right-only DELETION nodes.
                while(beles.nextIndex() < bmatch){
                    new DiffNode(root_node, Differencer.DELETION, null, null, beles.next());
                }
                FieldMapElement.FieldElement bele = beles.next();
                // A matched pair is NO_CHANGE or CHANGE according to its content.
                new DiffNode(root_node, aele.hasEqualContent(bele) ? Differencer.NO_CHANGE : Differencer.CHANGE, null, aele, bele);
                boffset += (bmatch+1);
                // subList is a view on blist, so later indexOf results are relative to the tail.
                // This is why boffset must accumulate.
                bunprocessed = blist.subList(boffset, blist.size());
            }
        }
        // Right fields never reached by a match become deletions at the end.
        for(FieldMapElement.FieldElement bele : bunprocessed){
            new DiffNode(root_node, Differencer.DELETION, null, null, bele);
        }
        return root_node;
    }

    /**
        Checks if objects are logically equal and returns an {@link IDiffContainer IDiffContainer}
        representing the difference between the two.  If the complete objects are equal, the
        return value will be <b>null</b>.
    */
    private static IDiffContainer doDiff(FieldFacadeElement left, FieldFacadeElement right)
    {
        // Equal content skips the whole subtree and yields no diff tree at all.
        if(left.hasEqualContent(right)){
            return null;
        }
        return doDiff(null, left, right);
    }

    /**
        Adds nodes describing the differences between the two elements and their children under
        the given container.  When no container is given and either element has children, a new
        container is created.  Returns the topmost node created.
    */
    private static IDiffContainer doDiff(IDiffContainer container, FieldFacadeElement left, FieldFacadeElement right)
    {
        IDiffContainer result = null;
        List<FieldFacadeElement> alist = left.getChildList();
        List<FieldFacadeElement> blist = right.getChildList();
        List<FieldFacadeElement> bunprocessed = blist;
        // At the top level, when either side has children, a CHANGE container is made to hold the
        // pair node. A leaf pair instead returns the pair node itself.
        if(container == null && (!alist.isEmpty() || !blist.isEmpty())){
            container = new DiffNode(container, Differencer.CHANGE);
            result = container;
        }
        // This is the node for this pair, and its children are compared beneath it.
        DiffNode root_node = new DiffNode(container, left.hasEqualContent(right) ? Differencer.NO_CHANGE : Differencer.CHANGE, null, left, right);
        if(result == null){
            result = root_node;
        }
        int boffset = 0;
        // Uses the same ordered matching as the field-map version, but a matched pair recurses
        // with this node as its container, so nested children build a subtree. The recursive
        // result is ignored because its nodes are already attached.
        for(FieldFacadeElement aele : alist){
            int bmatch = bunprocessed.indexOf(aele);
            if(bmatch < 0){
                new DiffNode(root_node, Differencer.ADDITION, null, aele, null);
            }else{
                ListIterator<FieldFacadeElement> beles = bunprocessed.listIterator();
                while(beles.nextIndex() < bmatch){
                    new DiffNode(root_node, Differencer.DELETION, null, null, beles.next());
                }
                FieldFacadeElement bele = beles.next();
                doDiff(root_node, aele, bele);
                boffset += (bmatch + 1);
                bunprocessed = blist.subList(boffset, blist.size());
            }
        }
        for(FieldFacadeElement bele : bunprocessed){
            new DiffNode(root_node, Differencer.DELETION, null, null, bele);
        }
        return result;
    }
}
