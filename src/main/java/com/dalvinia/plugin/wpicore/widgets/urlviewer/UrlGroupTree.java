/*
 * Shows the HTTP transactions of the selected test cases as a JFace tree grouped by protocol,
 * host, path segment and query. setInput, refresh and setGroupingParameters all lead to
 * updateSelectedTestcases, which tears down the current UrlGroupSynchronizer and builds a new one
 * whose root becomes the viewer input. Listeners are kept in the tree's own array so they can be
 * added to each new root and removed before that root is dropped. detachListeners runs on each
 * rebuild and again when the control is disposed.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

public class UrlGroupTree extends AbstractTreeUrlViewer
{
	public UrlGroupTree(Composite parent, int style, boolean using_columns){
		super(parent, style, using_columns);
		
		_viewer.setUseHashlookup(true);
		
		_viewer.setContentProvider(new UrlGroupContentProvider());
		// With columns, the column configuration supplies the label provider, so one is set here
		// only for a plain tree.
		if(!using_columns)
			_viewer.setLabelProvider(
				new UrlGroupLabelProvider());
		
		_viewer.getControl().addDisposeListener(new DisposeListener(){
			@Override
			public void widgetDisposed(DisposeEvent e) {
				detachListeners();
			}
		});
	}

	protected void updateSelectedTestcases(
		Collection<HTTPTestCase> testcases)
	{
		detachListeners();
		
		// Expanded paths are read before setInput replaces the input, then applied again to the
		// new tree.
		TreePath[] expanded_paths = _viewer.getExpandedTreePaths();

		_visible_testcases = testcases;
		
		// Parameters may still be unset when input arrives first, so defaults are created then.
		if(_grouping_parameters == null)
			_grouping_parameters = new UrlGroupingParameters();
		
		_synchronizer = new UrlGroupSynchronizer(
			getControl().getDisplay(), _grouping_parameters, testcases);
		
		UrlRootGroup root = _synchronizer.getRoot();
		_viewer.setInput(root);
		
		// The root is new on each rebuild, so every registered listener must be added to it again.
		for(UrlGroupListener listener : _listeners)
			root.addGroupListener(listener);
		
		if(expanded_paths.length > 0)
			_viewer.setExpandedTreePaths(expanded_paths);
	}
	
	void detachListeners() {
		// Returns early before any input exists, so a second call after a rebuild or dispose does
		// nothing.
		if(_synchronizer == null)
			return;
		
		for(HTTPTestCase testcase : _visible_testcases)
			_synchronizer.detachFrom(testcase, false);
		
		for(UrlGroupListener listener : _listeners)
			_synchronizer.getRoot().removeGroupListener(listener);
		
		_synchronizer = null;
	}

	/**
	 * Rebuilds only when input already exists; otherwise the parameters wait for the next
	 * setInput.
	 */
	public void setGroupingParameters(UrlGroupingParameters params) {
		
		Assert.isNotNull(params);
		
		_grouping_parameters = params;
		
		if(_synchronizer != null)
			updateSelectedTestcases(_visible_testcases);
	}
	
	@Override
	public void setInput(Collection<HTTPTestCase> testcases){
		updateSelectedTestcases(testcases);
	}
	
	@Override
	public Collection<HTTPTestCase> getVisibleTestcases() {
		return Collections.unmodifiableCollection(_visible_testcases);
	}

	@Override
	public void select(Collection<?> elements){
		Collection<UrlGroup> groups = new ArrayList<UrlGroup>(elements.size());
		// Transactions are mapped to their match group. Anything that is not a group after that,
		// including a transaction with no group, is dropped.
		for(Object element : elements){
			if(element instanceof HttpTransaction)
				element = getGroup((HttpTransaction)element);
			if(element instanceof UrlGroup)
				groups.add((UrlGroup)element);
		}
		
		super.select(groups);
	}
	
	public UrlMatchGroup getGroup(HttpTransaction txn){
		UrlMatchGroup txnmatch = null;
		if(txn != null && _synchronizer != null)
			txnmatch = _synchronizer.getRoot().findTransaction(txn);
		return txnmatch;
	}
	
	public void setTreeLabelProviderCache(Map<?,?> cache)
	{
		IContentProvider cp = _viewer.getContentProvider();
		if(cp instanceof UrlGroupContentProvider)
			((UrlGroupContentProvider)cp).setGroupCache(cache);
	}
	
	@Override
	public void refresh() {
		updateSelectedTestcases(_visible_testcases);
	}

	public UrlRootGroup getRoot(){
		if(_synchronizer == null)
			return null;
		return _synchronizer.getRoot();
	}

	public void addListener(UrlGroupListener listener) {
		
		if(listener == null)
			throw new NullPointerException("listener");
		
		// Stored here so the listener survives rebuilds, and also added to the live root if one
		// exists.
		_listeners = ArrayUtils.addTo(_listeners, listener);
		
		if(_synchronizer != null)
			_synchronizer.getRoot().addGroupListener(listener);
	}

	public void removeListener(UrlGroupListener listener)
	{
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
		
		if(_synchronizer != null)
			_synchronizer.getRoot().removeGroupListener(listener);
	}
	
	/**
	 * Starts empty so detachListeners and getVisibleTestcases work before any input.
	 */
	private Collection<HTTPTestCase> _visible_testcases = Collections.emptyList();
	
	private UrlGroupSynchronizer _synchronizer = null;
	
	private UrlGroupingParameters _grouping_parameters;
	
	private UrlGroupListener[] _listeners = new UrlGroupListener[0];
	
	public static final int LEVEL_PROTOCOL = 1;
	/**
	 * Equals 1 << 1 = 2, so the two level constants use distinct bits.
	 */
	public static final int LEVEL_HOST = LEVEL_PROTOCOL << 1;
}
