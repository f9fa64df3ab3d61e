/*
 * Shows the HTTP fields of a selected transaction, web page or test case as a customizable tree
 * built by a background job. Each show overload records the repository and test case, turns
 * transactions into request or response field facades through a fresh parser registry, and funnels
 * into show(fields, selection). That method maps the wanted selection and calls
 * buildAndSetInputAsync, which cancels any running builder and schedules a new one. When the
 * builder finishes, inputBuildCompleted installs the structure, expands nodes according to the
 * FieldViewerContext flags, re-selects fields and notifies listeners. Customization changes
 * rebuild the current fields, and Ctrl+C copies selected rows to the clipboard as tab-separated
 * text.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.FontHelper;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.IXViewerFactory;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerTextFilter;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnFilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnsCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.FilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.SortCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.XViewerCustomizeDialog;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.services.IServiceLocator;

public class FieldViewer extends XViewer implements IOpenListener, ISelectionChangedListener, CustomizationChangeListener {

	////////////////////////////////////////////////
	// static fields
	////////////////////////////////////////////////
	
	public static final String COLUMN_ID_NAME = "name";
	public static final String COLUMN_ID_TYPE = "type";
	public static final String COLUMN_ID_DATASOURCE = "datasource";
	public static final String COLUMN_ID_RECORDED_VALUE ="recorded";
	public static final String COLUMN_ID_AUTHOR = "author";
	public static final String COLUMN_ID_TIMESTAMP = "timestamp";
	public static final String COLUMN_ID_PAGE =  "pagetitle";
	public static final String COLUMN_ID_TXN = "txntitle";
	public static final String COLUMN_ID_URL = "url";
	
	/**
	 * Order here is the column order used by FieldViewerContext when it shows or hides all
	 * columns; copy-to-clipboard reads only the first four ids.
	 */
	public static final String [] COLUMN_IDS = {
		COLUMN_ID_NAME,
		COLUMN_ID_TYPE,
		COLUMN_ID_DATASOURCE,
		COLUMN_ID_RECORDED_VALUE,
		COLUMN_ID_AUTHOR,
		COLUMN_ID_TIMESTAMP,
		COLUMN_ID_PAGE,
		COLUMN_ID_TXN,
		COLUMN_ID_URL};
	
	////////////////////////////////////////////////
	// public api
	////////////////////////////////////////////////
	
	public FieldViewer(Composite parent, FieldViewerContext context, IServiceLocator servicelocator, String namespace) {
		// The customize manager is created inside this super call, so the customizations read a
		// few lines below already exist when the structure factory is seeded.
		super(parent, SWT.MULTI|SWT.H_SCROLL |SWT.V_SCROLL| SWT.BORDER | SWT.FULL_SELECTION, new FieldViewerFactory(namespace, context));
		_context = context;
		// Needs _context assigned first; the factory keeps the context it is given.
		_structure_factory = new FieldStructureFactory(_context);
		_structure_factory.setCustomizations(getFieldCustomizeMgr().getCurrentCustData());
		_service_locator = servicelocator;
		setLabelProvider(new FieldLabelProvider(this, _context.isShowRequest()));
		setContentProvider(new FieldContentProvider());
		setSettings(context);
		addOpenListener(this);
		addSelectionChangedListener(this);
		getFieldCustomizeMgr().addCustomizationChangeListener(this);
		getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// The exact comparison means the copy only fires with the primary modifier alone,
				// so for example Ctrl+Shift+C is ignored.
				if (e.stateMask == SWT.MOD1 && e.keyCode == 'c') {
					copySelectedToClipboard();
				}
			}
		});
		FontHelper.applyTableFont(getTree());
	}

	/**
	 * Tree-only mode hides grid lines and headers, since only the name column is visible then.
	 */
	public void setSettings(FieldViewerContext viewer_settings){
		if(viewer_settings.isShowOnlyTree()) {
			getTree().setLinesVisible(false);
			getTree().setHeaderVisible(false);
		}
		else {
			getTree().setLinesVisible(true);
			getTree().setHeaderVisible(true);
		}
	}
	
	@Override
	protected CustomizeManager initializeCustomizeManager(IXViewerFactory factory) throws XViewerException {
		return new FieldViewerCustomizeManager(this, factory);
	}

	@Override
	public XViewerTextFilter getXViewerTextFilter() {
		return new FieldViewerFilter(this);
	}

	@Override
	public XViewerCustomizeDialog createCustomizeDialog() {
		// The two tree-specific sections come first, ahead of the standard column, sort and filter
		// sections.
		return new XViewerCustomizeDialog(this, new CustomizeDialogUISection[]{
				new StructureUISection(),
				new FieldTypeUISection(),
				new ColumnsCustomUISection(),
				new SortCustomUISection(),
				new FilterCustomUISection(),
				new ColumnFilterCustomUISection()});
	}
	
	public FieldViewerCustomizeManager getFieldCustomizeMgr() {
		return (FieldViewerCustomizeManager) getCustomizeMgr();
	}
	
	@Override
	public Control getControl() {
		return getTree();
	}
	
	public void setEditFieldOnDoubleclick(boolean edit_fields) {
		_edit_on_doubleclick = edit_fields;
	}
	
	public void clear(){
		_repository = null;
		_testcase = null;
		clearInput();
	}

	/**
	 * Resets to an EmptyStructure rather than null, and does nothing when no input was ever set.
	 */
	public void clearInput() {
		if(getInput() == null) {
			return;
		}
		if (getContentProvider() != null) {
			setInput(new EmptyStructure());
		}
	}
	
	// Build the tree from the given fields and select the given
	// selected fields once the build is done.
	public void show(IStructuredSelection field_elements, IStructuredSelection selected_field_elements) {		
		// Clearing first makes the old tree disappear while the asynchronous build runs.
		clearInput();
		// map the requested selection onto the fields of the new structure
		List<Object> selected_nodes = new ArrayList<Object>();
		if(selected_field_elements != null) {
			for(Object object : selected_field_elements.toArray()) {
				FieldFacade field;
				if(object instanceof FieldFacade){
					field = (FieldFacade)object;
				} else {
					// Each selected object must be either a FieldFacade or a FieldElement; any
					// other type fails this cast.
					field = ((FieldElement)object).getField();
				}
				
				// Unreachable fields are dropped, and for name/value fields the natural value is
				// selected instead of the field itself; inputBuildCompleted later re-selects only
				// entries that are FieldFacades.
				if(FieldFacades.isReachable(field)){
					if(field instanceof NameValueFieldFacade) {
						selected_nodes.add(((NameValueFieldFacade) field).getNaturalValue());
					}
					else {
						selected_nodes.add(field);
					}
				}
			}				
		}
		StructuredSelection viewer_selection = new StructuredSelection(selected_nodes);
		buildAndSetInputAsync(field_elements, viewer_selection);
	}
	

	// Show the fields of the selected transaction (or of the error
	// transaction for a playback error).
	public void show(iTransactionSelection selection){
		_testcase_selection = selection;
		
		HttpTransaction txn;
		// For a playback error, the failing transaction is shown instead of the selection's
		// ordinary one.
		if (selection instanceof PlaybackErrorSelection) {
			txn = ((PlaybackErrorSelection) selection).getErrorTransaction();
		} else {
			txn = selection.getTransaction();
		}
		// On a missing transaction the method returns after storing the selection but before
		// touching the repository, test case or tree, so the previous content stays visible.
		if(txn == null){
			Debug.log.out("FieldViewer.setInput() - ??");
			return;
		}
		_repository = selection.getRepository();
		_testcase = selection.getRootOrReplayTestcase();
		HttpMessageFieldFacade root_field = toFieldFacade(txn, loadParserRegistry());
		show(new StructuredSelection(root_field), null);
	}

	// Show the fields of every transaction in the page, or only
	// the page transaction when showing headers only
	public void show(WebPageSelection selection){
		_testcase_selection = selection;
		_repository = selection.getRepository();
		_testcase = selection.getRootOrReplayTestcase();
		WebPage page = selection.getWebPage();
		ParserRegistry parsers = loadParserRegistry();
		
		// In headers-only mode only the page transaction is shown; otherwise one facade per
		// composite transaction, in index order.
		if(!_context.isShowOnlyHeaders()) {
			List<FieldFacade> elements 
				= new ArrayList<FieldFacade>(page.getCompositeSize());
			for(int i = 0; i < page.getCompositeSize(); i++){
				HttpTransaction txn = page.getTransaction(i);
				elements.add(toFieldFacade(txn, parsers));
			}
			show(new StructuredSelection(elements), null);
			return;
		}
		
		HttpMessageFieldFacade element 
			= toFieldFacade(page.getPageTransaction(), parsers);
		show(new StructuredSelection(element), null);
	}
	
	// Show the fields of every transaction in the test case
	public void show(TestcaseSelection selection){
		_testcase_selection = selection;
		List<Object> elements = new ArrayList<Object>();
		
		_repository = selection.getRepository();
		_testcase = selection.getRootOrReplayTestcase();
		
		ParserRegistry parsers = loadParserRegistry();
		// Walks every page and every transaction in it, so a test case of 3 pages with 4
		// transactions each yields 12 root fields.
		for(int i = 0; i < _testcase.getNumberPages(); i++){
			WebPage page = _testcase.getPage(i);
			for(int j = 0; j < page.getCompositeSize(); j++){
				HttpTransaction txn = page.getTransaction(j);
				elements.add(toFieldFacade(txn, parsers));
			}
		}
		
		show(new StructuredSelection(elements), null);
	}

	/**
	 * Builds a new registry on every call; each show call loads it once and shares it across all
	 * its transactions.
	 */
	private static ParserRegistry loadParserRegistry() {
		return new ParserRegistryConfiguration().getParserRegistry();
	}
	
	private HttpMessageFieldFacade toFieldFacade(HttpTransaction txn, ParserRegistry parsers) {
		// The context decides the view: response fields when requests are hidden, otherwise the
		// request facade built from the whole transaction.
		if(!_context.isShowRequest()) {
			return new HttpMessageFieldFacade(txn.getResponse(), parsers);
		} 
		return new HttpRequestFieldFacade(txn, parsers);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<CustomizeData> getCustomizations() throws Exception {
		return (List)getCustomizeMgr().getSavedCustDatas();
	}
	
	public CustomizeData getTableDefaultCustomization(){
		return getCustomizeMgr().getTableDefaultCustData();
	}
	
	public void setCustomization(CustomizeData customization){
		getCustomizeMgr().loadCustomization(customization);
	}

	public void setReadOnly(boolean readonly) {
		_readonly = readonly;
	}
	
	/**
	 * Listeners are always told about a structured selection; the editor dialog only opens when
	 * double-click editing is enabled, and the selection is cast to StructuredSelection for it.
	 */
	public void editSelection(ISelection selection) {
		if(selection instanceof StructuredSelection) { 
			_listener.onOpen((StructuredSelection)selection, _repository, _testcase);
		}
		if(_edit_on_doubleclick) {
			FieldEditorDialog dialog = new FieldEditorDialog(getControl().getShell(), (StructuredSelection)selection, _testcase_selection, _readonly);
			dialog.setServiceLocator(_service_locator);
			if(dialog.open() == Dialog.OK) {
				// Only confirmed dialogs push their field changes into the current structure,
				// which then updates this viewer.
				_current_structure.updateElements(dialog.getFieldChanges().values(), this);
			}
		}
	}
	
	public void showSelectionInEditor(ISelection selection) {
		_listener.onShowInEditor((StructuredSelection)selection, _repository, _testcase);
	}
	
	@Override
	protected boolean showAllItemsFilteredMessageInRed(){
		return false;
	}
	
	////////////////////////////////////////////////
	// event handlers
	////////////////////////////////////////////////
	
	@Override
	public void open(OpenEvent event) {
		editSelection(event.getSelection());
	}
	
	


	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		if(selection instanceof StructuredSelection) { 
			_listener.onSelection(
					(StructuredSelection)selection,
					_repository, _testcase);
		}
	}
	
	////////////////////////////////////////////////
	// FieldViewerListener api
	////////////////////////////////////////////////
	
	public void addFieldViewerListener(FieldViewerListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeFieldViewerListener(FieldViewerListener listener) {
		_listener_manger.removeTarget(listener);
	}
	
	////////////////////////////////////////////////
	// event handler helper
	////////////////////////////////////////////////

	public void launchCustomizeDialog() {
		getCustomizeMgr().handleTableCustomization();
	}
	

	
	////////////////////////////////////////////////
	// XViewer helper methods
	////////////////////////////////////////////////
	
	public void buildAndSetInputAsync(IStructuredSelection fields, StructuredSelection selected_fields) {
		
		// The builder list is created lazily on the first build.
		if(_active_builders == null) { 
			_active_builders = new ArrayList<Job>();
		}

		// Cancelling earlier builders keeps a slower, older build from installing stale input
		// after a newer request.
		for(Job builder : _active_builders) { 
			builder.cancel();
		}
		_active_builders.clear();
		
		// A null field selection means "show nothing": running builders are still cancelled before
		// the tree is cleared.
		if(fields == null) {
			clearInput();
			return;
		}
		
		// The structure is created on the calling thread with the current customizations and test
		// case; only filling it in happens in the job.
		FieldStructure structure =
			_structure_factory.getFieldStructure(fields, _testcase);
		
		FieldViewerInputBuilder builder = 
			new FieldViewerInputBuilder(this, selected_fields, structure);
		
		// Large inputs get a progress dialog: 150 fields show one, 100 do not.
		if(fields.size() > 100) {
			IProgressService progress_service = _service_locator.getService(IProgressService.class);
			progress_service.showInDialog(getTree().getShell(), builder);
		}

		builder.setPriority(Job.LONG);
		_active_builders.add(builder);
		builder.schedule();
	}
	
	
	/**
	 * Called with the builder that produced the structure, so only that job is removed from the
	 * active list; selected_fields must not be null, and every caller passes at least an empty
	 * selection.
	 */
	public void inputBuildCompleted(FieldStructure structure,
			IStructuredSelection selected_fields,
			FieldViewerInputBuilder builder) {
		_active_builders.remove(builder); 
		_current_structure = structure;
		AsyncUpdater.getInstance().setViewerInput(this, structure);
				
		// Expand-all opens up to depth 100; headers view opens two levels around the header set
		// root; the name/value-children view opens two levels; otherwise nothing is expanded.
		if(_context.isExpandAll()) {
			AsyncUpdater.getInstance().setViewerExpansion(this, 100, null);
		} else if(_context.isHeadersView()) {
			// Find the headers element and expand it
			FieldElement headers_element = null;
			// The loop does not stop at the first match, so with several header set roots the last
			// one is expanded.
			for(FieldElement element : structure.getRoots()) {
				if(element.getField() instanceof HeaderSetFacade) {
					headers_element = element;
				}
			}
			AsyncUpdater.getInstance().setViewerExpansion(this, 2, headers_element);
		} else if(_context.isShowNvpChildrenInTree()) {
			AsyncUpdater.getInstance().setViewerExpansion(this, 2, null);
		}
		
		// re-apply selection if there was one
		Iterator<Object> selected_fields_iterator = selected_fields.iterator();
		List<FieldElement> selected_field_elements = new ArrayList<FieldElement>();
		while(selected_fields_iterator.hasNext()) {
			Object obj = selected_fields_iterator.next();
			// Only FieldFacade entries are mapped back to tree elements; other selected objects,
			// such as natural values, are skipped here.
			if(obj instanceof FieldFacade) {
				FieldElement element = structure.findElement((FieldFacade)obj);
				selected_field_elements.add(element);
			}
		}
		
		if(selected_field_elements.size() > 0)
		{
			StructuredSelection selected_elements = new StructuredSelection(selected_field_elements.toArray());
			AsyncUpdater.getInstance().setViewerSelection(this, selected_elements);
		}
		
		// Listeners are notified after the input, expansion and selection requests have been
		// handed to the AsyncUpdater.
		_listener.displayComplete();
	}

	@Override
	public void customizationChanged(FieldViewerCustomizeData customizations) {
		// The new customizations must reach the factory before the rebuild below, since
		// buildAndSetInputAsync asks it for the structure.
		_structure_factory.setCustomizations(customizations);
		IStructuredSelection fields;
		// Rebuilds the same fields under the new customizations; with no structure yet an empty
		// selection is built, and any prior selection is dropped.
		if(_current_structure != null) {
			fields = _current_structure.getFields();
		} else {
			fields = new StructuredSelection();
		}
		buildAndSetInputAsync(fields, new StructuredSelection());
	}
	
	////////////////////////////////////////////////
	// copy to clipboard actions
	////////////////////////////////////////////////
	
	/**
	* Copies selected rows to system clipboard for paste into other applications
	* (Excel, notepad, etc.)
	*/
	void copySelectedToClipboard() {
		IStructuredSelection selection = (IStructuredSelection) getSelection();
		// An empty selection leaves the clipboard untouched.
		if (selection.isEmpty()) return;

		copyElementsToClipboard(selection.toArray());
	}

	/**
	 * Copies all rows of the current structure to system clipboard
	 */
	void copyAllToClipboard() {
		// Copies every node, not just visible or expanded ones, in depth-first order starting from
		// each root.
		if (_current_structure == null) return;
		FieldElement[] roots = _current_structure.getRoots();
		if (roots == null || roots.length == 0) return;

		List<FieldElement> allElements = new ArrayList<FieldElement>();
		for (FieldElement root : roots) {
			collectElements(root, allElements);
		}
		if (allElements.isEmpty()) return;

		copyElementsToClipboard(allElements.toArray());
	}
	
	/**
	 * Pre-order recursion: a parent is added before its children, so the copied rows read top-down
	 * like the expanded tree.
	 */
	private void collectElements(FieldElement element, List<FieldElement> result) {
		result.add(element);
		for (FieldElement child : element.getChildren()) {
			collectElements(child, result);
		}
	}
	
	/**
	 * Each FieldElement becomes one line of name, type, data source and recorded value separated
	 * by tabs, with lines joined by newlines; null cells become empty, so a row with name "id",
	 * type "Query" and no data source or value becomes "id\tQuery\t\t". Objects that are not
	 * FieldElements are skipped.
	 */
	private void copyElementsToClipboard(Object[] elements) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : elements) {
			if (obj instanceof FieldElement) {
				FieldElement element = (FieldElement) obj;
				if (sb.length() > 0) sb.append("\n");
				sb.append(nullSafe(element.getColumnText(COLUMN_ID_NAME))).append("\t");
				sb.append(nullSafe(element.getColumnText(COLUMN_ID_TYPE))).append("\t");
				sb.append(nullSafe(element.getColumnText(COLUMN_ID_DATASOURCE))).append("\t");
				sb.append(nullSafe(element.getColumnText(COLUMN_ID_RECORDED_VALUE)));
			}
		}

		// Nothing is written when no element produced text.
		if (sb.length() == 0) return;
		
		Clipboard clipboard = new Clipboard(getTree().getDisplay());
		try {
			clipboard.setContents(
				new Object[] { sb.toString() },
				new Transfer[] { TextTransfer.getInstance() }
			);
		} finally {
			// The clipboard is a native resource, so it is released even if setting the contents
			// throws.
			clipboard.dispose();
		}
	}
	
	private static String nullSafe(String s) {
		return s != null ? s : "";
	}

	////////////////////////////////////////////////
	// private members
	////////////////////////////////////////////////
	
	private MethodDispatcher _listener_manger = new MethodDispatcher(FieldViewerListener.class);
	/**
	 * Must stay declared after _listener_manger, because field initializers run in order and this
	 * one reads it; events go to the listeners added through addFieldViewerListener.
	 */
	protected FieldViewerListener _listener = 
		(FieldViewerListener)MethodDispatcher.getImplementation(_listener_manger);
	private FieldViewerContext _context;
	private Repository _repository;
	private HTTPTestCase _testcase;
	// A copy of the selection
	private ISingleTestcaseElementSelection _testcase_selection = null;
	private boolean _edit_on_doubleclick = true;
	private boolean _readonly = false;

	private FieldStructure _current_structure = null;
	private FieldStructureFactory _structure_factory;
	private final IServiceLocator _service_locator;
	/**
	 * Builders scheduled but not yet completed; lazily created in buildAndSetInputAsync.
	 */
	private List<Job> _active_builders;
}
