/*
 * Presents several viewers, each built lazily by its own factory, as one UrlViewer. Each call goes
 * to the currently selected viewer, to every viewer created so far, or to every factory. Input,
 * selection, line visibility and both menus are remembered, so selectViewer can replay them onto a
 * viewer it creates later. On each switch the shared selection provider is retargeted and the
 * handler service moves to the new viewer. Subclasses supply the container composite.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.RetargetablePostSelectionProvider;
import com.dalvinia.swt.ColumnConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Base class for selecting between multiple testcase viewers
 */
public abstract class AbstractSelectableUrlViewer implements UrlViewer
{
	protected AbstractSelectableUrlViewer(int style, UrlViewerFactory... viewers)
	{
		_viewer_factories = viewers;
		_style = style;
	}
	/**
	 * Takes the handler service away from the viewer being left, then reuses the factory's viewer
	 * or creates one in getContainer() with the stored style. Remembered state is replayed only on
	 * first creation, since an existing viewer already received every forwarded setter while it
	 * existed.
	 */
	protected UrlViewer selectViewer(UrlViewerFactory factory)
	{
		if(_selected_viewer != null) {
			_selected_viewer.setHandlerService(null);
		}
		UrlViewer viewer = factory.getCreatedViewer();
		if(viewer == null) {
			viewer = factory.createViewer(getContainer(), _style);
			if(_input != null)
				viewer.setInput(_input);
			if(_selection != null)
				viewer.select(_selection);
			if(_lines_visible != null)
				viewer.setCellLinesVisible(_lines_visible);
			viewer.setItemContextMenu(_context_menu);
			viewer.setColumnHeadingContextMenu(_heading_context_menu);
		}
		_selected_viewer = viewer;
		// Retargeting the provider lets listeners registered once through
		// getPostSelectionProvider() keep working across switches, now hearing the new viewer.
		_selection_provider.setSelectionProvider(_selected_viewer.getPostSelectionProvider());
		_selected_viewer.setHandlerService(_handler_service);
		return viewer;
	}
	protected abstract Composite getContainer();
	@Override
	public Control getControl()
	{
		return getContainer();
	}
	@Override
	public Collection<HTTPTestCase> getVisibleTestcases()
	{
		// Before the first selectViewer call there is no viewer to ask, so an empty list is
		// returned.
		if(_selected_viewer == null)
			return Collections.emptyList();
		return _selected_viewer.getVisibleTestcases();
	}
	@Override
	public ISelection getSelection()
	{
		if(_selected_viewer == null)
			return StructuredSelection.EMPTY;
		return _selected_viewer.getSelection();
	}
	/**
	 * Only viewers their factories have already created are listed; a factory never selected adds
	 * nothing.
	 */
	public List<UrlViewer> getActivatedViewers()
	{
		final List<UrlViewer> viewers = new ArrayList<>(_viewer_factories.length);
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer v = factory.getCreatedViewer();
			if(v != null)
				viewers.add(v);
		}
		return viewers;
	}
	@Override
	public void addColumn(ColumnConfig config, boolean initial_visibility)
	{
		// Column, filter and open-listener calls go to every factory, unlike input, refresh or
		// sort calls, which only reach viewers already created; nothing is stored here for replay.
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.addColumn(config, initial_visibility);
		}
	}
	@Override
	public void setColumnsMoveable(boolean moveable)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.setColumnsMoveable(moveable);
		}
	}
	@Override
	public void setColumnVisible(ColumnConfig config, boolean visible)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.setColumnVisible(config, visible);
		}
	}
	@Override
	public void setInput(Collection<HTTPTestCase> testcases)
	{
		// Stored before forwarding so selectViewer can hand the same input to a viewer created
		// later.
		_input = testcases;
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null) {
				viewer.setInput(testcases);
			}
		}
	}
	@Override
	public IPostSelectionProvider getPostSelectionProvider()
	{
		return _selection_provider;
	}
	@Override
	public void refresh()
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.refresh();
		}
	}
	@Override
	public void update(Object element, String[] properties)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.update(element, properties);
		}
	}
	@Override
	public void update(Object[] elements, String[] properties)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.update(elements, properties);
		}
	}
	@Override
	public void removeFilter(ViewerFilter filter)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.removeFilter(filter);
		}
	}
	@Override
	public void addFilter(ViewerFilter filter)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.addFilter(filter);
		}
	}
	@Override
	public void setFilters(ViewerFilter... filters)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.setFilters(filters);
		}
	}
	@Override
	public ViewerComparator getCurrentSorter()
	{
		// Returns null while no viewer has been selected.
		if(_selected_viewer == null)
			return null;
		return _selected_viewer.getCurrentSorter();
	}
	@Override
	public void clearSort()
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.clearSort();
		}
	}
	@Override
	public void addOpenListener(IOpenListener listener)
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			factory.addOpenListener(listener);
		}
	}
	@Override
	public void select(Collection<?> elements)
	{
		// Stored so a viewer created later by selectViewer starts with the same elements selected.
		_selection = elements;
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.select(elements);
		}
	}
	@Override
	public void setCellLinesVisible(boolean linesvisible)
	{
		// The boxed field stays null until this is first called, so selectViewer leaves a new
		// viewer's own line setting alone until then.
		_lines_visible  = linesvisible;
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.setCellLinesVisible(linesvisible);
		}
	}
	/**
	 * Return a collection of the selected viewer factories.
	 */
	public abstract Collection<UrlViewerFactory> getSelectedViewer();
	@Override
	public void setHandlerService(IHandlerService service)
	{
		// Only the selected viewer gets the service; selectViewer sets it to null on the viewer
		// being left.
		_handler_service = service;
		if(_selected_viewer != null)
			_selected_viewer.setHandlerService(service);
	}
	@Override
	public void setItemContextMenu(Menu menu)
	{
		_context_menu = menu;
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.setItemContextMenu(menu);
		}
	}
	@Override
	public void setColumnHeadingContextMenu(Menu menu)
	{
		_heading_context_menu = menu;
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null)
				viewer.setColumnHeadingContextMenu(menu);
		}
	}
	@Override
	public boolean canSelect(Object element)
	{
		// Nothing can be selected while no viewer is selected.
		if(_selected_viewer != null) {
			return _selected_viewer.canSelect(element);
		}
		return false;
	}
	@Override
	public void packColumns()
	{
		for(UrlViewerFactory factory : _viewer_factories) {
			UrlViewer viewer = factory.getCreatedViewer();
			if(viewer != null) {
				viewer.packColumns();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter)
	{
		// The wrapper itself is checked first, so a type both objects satisfy resolves to this
		// object rather than the selection provider.
		if(adapter.isInstance(this))
			return this;
		if(adapter.isInstance(_selection_provider))
			return _selection_provider;
		return null;
	}
	/**
	 * Null until the first selectViewer call; every query method falls back to an empty or false
	 * answer while it is null.
	 */
	private UrlViewer _selected_viewer;
	/**
	 * One provider for the whole lifetime, handed out by getPostSelectionProvider and getAdapter
	 * and only retargeted on each switch.
	 */
	final RetargetablePostSelectionProvider<IPostSelectionProvider> _selection_provider = new RetargetablePostSelectionProvider<>();
	protected final UrlViewerFactory _viewer_factories[];
	private Collection<HTTPTestCase> _input;
	private final int _style;
	private Collection<?> _selection;
	private Boolean _lines_visible = null;
	private IHandlerService _handler_service;
	private Menu _context_menu;
	private Menu _heading_context_menu;

}
