package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.swt.ColumnConfig;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Abstraction of a control for viewing properties of URLs.
 */
public interface UrlViewer extends IAdaptable
{
	/**
	 * UrlViewerFactory adds a dispose listener to this control to drop its cached viewer. It also
	 * compares the control's parent to refuse reuse under another parent.
	 */
	public abstract Control getControl();

	public abstract IPostSelectionProvider getPostSelectionProvider();

	public abstract void addOpenListener(IOpenListener listener);

	/**
	 * The input is the collection of test cases whose URLs are listed.
	 */
	public abstract void setInput(Collection<HTTPTestCase> testcases);

	public abstract Collection<HTTPTestCase> getVisibleTestcases();

	public abstract void removeFilter(ViewerFilter filter);

	/**
	 * UrlViewerFactory keeps the filters it passes here and replays them into any viewer it
	 * creates later.
	 */
	public abstract void addFilter(ViewerFilter filter);

	/**
	 * Remove all current filters, replacing them with the given filters.
	 */
	public abstract void setFilters(ViewerFilter ... filters);

	/**
	 * Retrieve the sorter currently applied to this viewer.
	 */
	public abstract ViewerComparator getCurrentSorter();

	public abstract void clearSort();

	public abstract void refresh();

	public abstract void update(Object o, String[] props);

	public abstract void update(Object[] os, String[] props);

	public abstract void select(Collection<?> testcases);

	public abstract ISelection getSelection();

	public abstract boolean canSelect(Object o);

	public abstract void setHandlerService(IHandlerService service);

	/**
	 * Define the context-menu for URLs or columns associated with this viewer.
	 */
	public abstract void setItemContextMenu(Menu menu);

	public abstract void packColumns();

	/**
	 * Add the given column to the end of the existing list of columns.
	 * 
	 * @param column
	 *            The column to be added - never {@code null}
	 * @param initial_visibility
	 *            If {@code true} then the column will be set to visible
	 */
	public abstract void addColumn(ColumnConfig column, boolean initial_visibility);

	/**
	 * When configuring a new viewer, UrlViewerFactory calls this before adding any column.
	 */
	public abstract void setColumnsMoveable(boolean moveable);

	public abstract void setColumnVisible(ColumnConfig c, boolean b);

	/**
	 * Set the context menu for each column of this viewer.
	 */
	public abstract void setColumnHeadingContextMenu(Menu menu);

	public abstract void setCellLinesVisible(boolean visible);
}
