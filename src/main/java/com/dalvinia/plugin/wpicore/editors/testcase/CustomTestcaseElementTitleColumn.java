/*
 * Title column of the testcase tree. Its label provider draws each row as an optional "N. "
 * position, then the base name, tags and an index suffix, each in its own style, with an icon that
 * may carry decorations from the editor's element facade. Editing is limited to transactions,
 * pages and testcases. One shared text cell editor gets a fresh validator for each element. A
 * committed title is trimmed and applied through a ChangeTitleOperation run by the editor's
 * operation helper.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.NumberUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.TitleValidator;
import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.ValidatedTextCellEditor;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.TestcaseElementTitleColumn;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.TreePathPropertyColumn;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

class CustomTestcaseElementTitleColumn extends TestcaseElementTitleColumn
{
    CustomTestcaseElementTitleColumn(final TestcaseEditorPane editor)
    {
	_editor = editor;
	// Weight 2 with a 300-pixel minimum gives this column twice the share of the weight-1 duration
	// columns.
	_layout_data = new ColumnWeightData(2, 300);
    }

    protected CellLabelProvider getLabelProvider(final ColumnViewer viewer)
    {
	return new StyledCellLabelProvider()
	    {
		public void update(final ViewerCell cell)
		{
		    // The parent path is kept because the index and the decorations are looked up relative
		    // to it, not from the element alone.
		    final TreePath path = cell.getViewerRow().getTreePath();
		    final Object element = path.getLastSegment();
		    final TreePath parentPath = path.getParentPath();
		    final String text = getText(parentPath, element);
		    // Splitting the text lets each part get its own style below.
		    final NameManager.ParsedName name = NameManager.parseName(text);

		    final Integer index = _editor.getElementFacade().getParentRelativeIndex(parentPath, element);

		    final StyledString string = new StyledString();
		    // Example: index 3 and a base name Login give "3. " in qualifier style followed by
		    // "Login"; a null index omits the prefix.
		    if (index != null) string.append(NumberUtil.formatInteger(index) + ". ", StyledString.QUALIFIER_STYLER);
		    string.append(name.getBaseName());
		    string.append(name.getTags(), StyledString.DECORATIONS_STYLER);
		    string.append(name.getIndexString(), StyledString.COUNTER_STYLER);

		    // Text, style ranges and image must all be set before super.update, which triggers the
		    // styled repaint that uses them.
		    cell.setText(string.getString());
		    cell.setStyleRanges(string.getStyleRanges());
		    cell.setImage(getImage(parentPath, element));
		    super.update(cell);
		}

		private String getText(final TreePath parentPath, final Object element)
		{
		    String text = getProperty(parentPath, element);
		    // The testcase root row is labeled through a text template that differs for replay and
		    // non-replay selections.
		    if (element instanceof HTTPTestCase)
		    {
			if (_editor.getTestcaseSelection().isReplay())
			    text = TextFactory.getText("Replay_X", new Object[]{text});
			else
			    text = TextFactory.getText("Entire_Testcase", new Object[]{text});
		    }
		    return text;
		}

		private Image getImage(final TreePath parentPath, final Object element)
		{
		    // A read-only testcase always shows the read-only icon, with no decorations.
		    if (element instanceof HTTPTestCase && _editor.getTestcaseSelection().isReadOnly())
			return WPImageCache.getInstance().getImage("testcase-readonly.gif");

		    Image base = getImageFor(element);
		    ImageDescriptor[] decorations = _editor.getElementFacade().getTitleImageDecorations(parentPath, element);

		    // A missing base image falls back to the page icon, so there is always an image to
		    // overlay.
		    if (base == null) base = WPImageCache.getInstance().getImage("base_page.gif");

		    if (decorations == null) return base;
		    ImageDescriptor decorated = new DecorationOverlayIcon(base, decorations);

		    // The overlay image is created through the editor's resource manager rather than
		    // directly.
		    return _editor.getEditorResourceManager().createImage(decorated);
		}

		public boolean isLabelProperty(final Object element, final String property)
		{
		    // Only changes to the "Title" property make the viewer relabel a row.
		    return "Title".equals(property);
		}
	    };
    }

    protected EditingSupport createEditingSupport(final ColumnViewer viewer, final Item column_widget)
    {
	return new TestcaseElementTitleEditingSupport(viewer,
						      column_widget,
						      _editor.getCellEditorActionHandler());
    }

    /**
     * Static and package-visible, so it can be used here and elsewhere in the package.
     */
    static boolean isEditableType(final Object element)
    {
	if (element instanceof HttpTransaction) return true;
	if (element instanceof WebPage) return true;
	if (element instanceof HTTPTestCase) return true;
	return false;
    }

    class TestcaseElementTitleEditingSupport
	extends TreePathPropertyColumn<String>.TreePathPropertyEditingSupport
    {
        TestcaseElementTitleEditingSupport(final ColumnViewer viewer,
                                           final Item column,
                                           final ICellEditorCommandRedirectionHandler actionhandler)
        {
            super(viewer, column, actionhandler);
        }

        protected boolean canEdit(final Object element)
        {
            return isEditableType(element);
        }

        protected CellEditor getCellEditor2(final Object element)
        {
	    final Repository repo = _editor.getTestcaseSelection().core_data.repository;
	    // One text editor is built lazily and reused for every element; its read-only style comes
	    // from the repository's write state at the moment it is built.
	    if (_name_editor == null)
	    {
		int style = SWT.SINGLE;
		if (!repo.isWriteEnabled()) style |= SWT.READ_ONLY;
		_name_editor = new ValidatedTextCellEditor((Composite) getViewer().getControl(), style);
	    }

	    final ICellEditorValidator validator;
	    // Only a non-replay testcase is validated against the repository; replays, pages and
	    // transactions get the plain title check.
	    if (element instanceof HTTPTestCase && !_editor.getTestcaseSelection().isReplay())
	    {
		final HTTPTestCase testcase = (HTTPTestCase) element;
		validator = TitleValidator.createTestcaseTitleValidator(repo, testcase);
	    }
	    else
	    {
		validator = new TitleValidator();
	    }
	    // The validator is replaced on every call because the one shared editor moves between
	    // element types.
	    _name_editor.setValidator(validator);

            return _name_editor;
        }

        protected void setValue(final Object element, final Object value)
        {
	    // Null means there is nothing to apply; other values are trimmed, so "  Home " is saved as
	    // "Home".
	    if (value == null) return;
	    final String name = ((String) value).trim();
	    final IUndoableOperation op;
	    if (element instanceof HttpTransaction)
	    {
		op = ChangeTitleOperation.createOperation((HttpTransaction) element,
							  name);
	    }
	    else if (element instanceof WebPage)
	    {
		op = ChangeTitleOperation.createOperation(_editor, (WebPage) element, name);
	    }
	    else if (element instanceof HTTPTestCase)
	    {
		op = ChangeTitleOperation.createOperation(_editor.getCoreData().repository, (HTTPTestCase) element, name);
	    }
	    else
	    {
		// Any other type has no title operation and is ignored.
		return;
	    }

	    _editor.getOperationHelper().runOperation(op);
        }

        protected void setValue(final TreePath path, final Object value)
        {
            // Path-based edits resolve to the row's own element.
            setValue(path.getLastSegment(), value);
        }

        private TextCellEditor _name_editor;
    }

    final TestcaseEditorPane _editor;
}
