/*
 * Rebuilds tree paths, element by element, so that they point into one target test case. A test
 * case maps to the target itself, a page maps by its index under its test case, and a transaction
 * maps by test id within the rebuilt page, or failing that anywhere in the test case. A URL group
 * maps by name under its rebuilt parent group. Results are cached per input path until
 * setRootGroup replaces the group tree. A failure raises MissingElementException carrying the
 * deepest path that could be rebuilt, which rerootAllAvailable can use in place of the lost
 * element. correlateAllAvailable instead matches bare transactions by id, in test case order.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlRootGroup;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.TreePath;

class TestcaseElementCorrelator
{
	public TestcaseElementCorrelator(HTTPTestCase testcase)
	{
		Assert.isNotNull(testcase);
		this._target_testcase = testcase;
	}

	/**
	 * Builds a group snapshot of the target with the editor's grouping parameters on first use,
	 * unless setRootGroup supplied one; passing null to setRootGroup makes the next call rebuild
	 * it.
	 */
	private UrlRootGroup getGroupRoot()
	{
		if(_root_group == null)
		{
			_root_group =  UrlRootGroup.createSnapShot(this._target_testcase, TestcaseEditorPane.getEditorGroupingParameters());
		}
		return _root_group;
	}

	public void setRootGroup(UrlRootGroup root)
	{
		this._root_group = root;
		// Cached paths can hold groups from the old root, so they are dropped together with it.
		this._correlation_cache.clear();
	}

	/**
	 * The LinkedHashSet keeps first-seen order and removes duplicates; two missing siblings under
	 * the same rebuilt page yield that page only once. Missing paths with no usable ancestor, or
	 * any missing path when the flag is false, are left out, so the result can be shorter than the
	 * input.
	 */
	public TreePath[] rerootAllAvailable(TreePath[] paths, boolean use_ancestor_on_missing)
	{
		final Collection<TreePath> rerooted = new LinkedHashSet<TreePath>(paths.length);
		for(TreePath oldpath : paths)
		{
			try
			{
				TreePath newpath = rerootObject(oldpath);
				rerooted.add(newpath);
			}
			catch(MissingElementException mee)
			{
				TreePath ancestor = mee.getNearestAncestor();
				if(use_ancestor_on_missing && ancestor != null)
				{
					rerooted.add(ancestor);
				}
			}
		}

		return rerooted.toArray(new TreePath[rerooted.size()]);
	}

	/**
	 * Indexes the inputs by transaction id, so duplicate ids keep the last one; non-transactions
	 * are logged and skipped. It returns the target's own transactions, not the inputs, in test
	 * case order.
	 */
	public List<?> correlateAllAvailable(Collection<?> elements)
	{
		if(elements.isEmpty())
		{
			return Collections.emptyList();
		}
		final Map<Integer, HttpTransaction> txnmap = new HashMap<Integer, HttpTransaction>(elements.size() * 2);
		for(Object o : elements)
		{
			if(o instanceof HttpTransaction)
			{
				HttpTransaction txn = (HttpTransaction) o;
				txnmap.put(txn.getTransactionId(), txn);
			}
			else
			{
				Debug.log.out(new StringBuilder("TestcaseElementCorrelator - unable to correlate objects of type: ").append(Utils.lookupClass(o)).append(" - use reroot instead").toString());
			}
		}

		if(txnmap.isEmpty())
		{
			return Collections.emptyList();
		}

		final List<HttpTransaction> results = new ArrayList<HttpTransaction>(txnmap.size());

		final TransactionIterator it = new TransactionIterator(_target_testcase);
		it.seekToBeginningOfTestcase();
		while(it.next())
		{
			HttpTransaction txn = it.getTransaction();
			// Removing each id as it matches means every id is matched at most once, and the loop
			// stops once all ids are found; ids absent from the target are simply missing from the
			// result.
			if(txnmap.remove(Integer.valueOf(txn.getTransactionId())) == null)
			{
				continue;
			}
			results.add(txn);
			if(txnmap.isEmpty())
			{
				break;
			}
		}

		return results;
	}

	/**
	 * The empty path is returned as is and ends the recursion over parents. Only successes are
	 * cached, because an exception leaves before the put.
	 */
	public TreePath rerootObject(TreePath path) throws MissingElementException
	{
		if(path.getSegmentCount() == 0)
		{
			return path;
		}
		TreePath rerooted = this._correlation_cache.get(path);
		if(rerooted == null)
		{
			rerooted = this.rerootObject(path.getParentPath(), path.getLastSegment());
			this._correlation_cache.put(path, rerooted);
		}

		return rerooted;
	}
	/**
	 * Rebuild a model child object and its accompanying TreePath.
	 *
	 * @param parentpath The path up to -and not including- the object to be reconstructed.
	 * @param modelobject The object to be reconstructed and appended to reconstructed parentpath.
	 *
	 * @return The rebuilt TreePath, with its tail set to the element corresponding to modelobject.
	 * @throws MissingElementException - if the element or one of its ancestors could not be recovered.
	 */
	public TreePath rerootObject(TreePath parentpath, Object modelobject) throws MissingElementException
	{
		if(parentpath == null)
		{
			parentpath = TreePath.EMPTY;
		}
		// Any test case, not only the one originally shown, maps to the target.
		if(modelobject instanceof HTTPTestCase)
		{
			return parentpath.createChildPath(this._target_testcase);
		}
		else if(modelobject instanceof WebPage)
		{
			final WebPage page = (WebPage)modelobject;

			final Object parent = parentpath.getLastSegment();
			//temporary - pages under any other parent are not handled yet:
			if(parent instanceof HTTPTestCase)
			{
				// Pages under any other parent fall through to the unrecognized-type exception at
				// the end.
				HTTPTestCase parent_testcase = (HTTPTestCase)parent;
				TreePath parentreplacement = rerootObject(parentpath);
				int index;
				// The index is read under the source test case's lock, and the target is then
				// locked separately for the bounds check and the fetch. For example, if the source
				// index is 3 and the target has 3 pages (0..2), the exception carries the rebuilt
				// test case path.
				synchronized(parent_testcase.getModificationLock())
				{
					index = parent_testcase.indexOf(page);
				}
				WebPage newpage;
				synchronized(this._target_testcase.getModificationLock())
				{
					int pages_available = this._target_testcase.getNumberPages();
					if(pages_available <= 0 || !Utils.checkBoundries(0, index, pages_available - 1))
					{
						throw new MissingElementException(new StringBuilder("No page at index ").append(index).toString(), parentreplacement);
					}
					newpage = this._target_testcase.getPage(index);
				}
				return parentreplacement.createChildPath(newpage);
			}
		}
		else if(modelobject instanceof HttpTransaction)
		{
			HttpTransaction txn = (HttpTransaction)modelobject;

			MissingElementException held_exception = null;

			// A test id of 0 skips both the page lookup and the whole-testcase search, so the held
			// exception is thrown.
			int testid = txn.getTransactionId();

			try
			{
				TreePath parentreplacement = rerootObject(parentpath);
				Object newparent = parentreplacement.getLastSegment();
				if((newparent instanceof WebPage) && (testid != 0))
				{
					WebPage parentpage = (WebPage) newparent;
					int matched = parentpage.findTransactionIndexByTestId(testid);
					if(matched >= 0)
					{
						return parentreplacement.createChildPath(parentpage.getTransaction(matched));
					}
				}
				// Kept rather than thrown so that a successful fallback search below can still
				// return a path.
				held_exception = new MissingElementException(new StringBuilder("No transaction for test id: ").append(testid).toString(), parentreplacement);
			}
			catch(MissingElementException mee)
			{
				held_exception = mee;
			}
			// fall back to searching the whole testcase for the transaction and its page
			if((testid != 0) && (parentpath.getLastSegment() instanceof WebPage))
			{
				// Rebuilds the path down to the test case and takes the page the iterator found,
				// so a transaction now under a different page still resolves. A
				// MissingElementException from this call propagates in place of the held one.
				TreePath tcreplacement = rerootObject(parentpath.getParentPath());
				TransactionIterator iterator = new TransactionIterator(this._target_testcase);
				try
				{
					// seekByTestId reports a missing id with IllegalArgumentException, which leads
					// to the held exception.
					iterator.seekByTestId(testid);
					return tcreplacement.createChildPath(iterator.getPage()).createChildPath(iterator.getTransaction());
				}
				catch(IllegalArgumentException iae)
				{
					//NORMAL_EXECUTION
				}
			}
			throw held_exception;
		}
		else if(modelobject instanceof UrlGroup)
		{
			UrlGroup group = (UrlGroup)modelobject;

			final TreePath rerooted_path = rerootObject(parentpath);
			final Object parentpathelement = rerooted_path.getLastSegment();
			// Under a rebuilt group the child is found by name; under any other parent, such as
			// the test case, the whole group chain is resolved again from the snapshot root.
			if(parentpathelement instanceof UrlGroup)
			{
				final Map<String, UrlGroup> childmap = ((UrlGroup)parentpathelement).getChildMap();
				UrlGroup child = childmap.get(group.getName());
				if(child != null)
				{
					return rerooted_path.createChildPath(child);
				}
			}
			else
			{
				UrlGroup rerooted = this.rerootGroup(group);

				if(rerooted != null)
				{
					return rerooted_path.createChildPath(rerooted);
				}

			}
			throw new MissingElementException(new StringBuilder("No group by name \"").append(group.getName()).append('"').toString(), rerooted_path);
		}

		// No ancestor is attached here, so rerootAllAvailable cannot substitute one.
		throw new MissingElementException(new StringBuilder("Unrecognized element type: ").append(Utils.lookupClass(modelobject)).toString());
	}

	/**
	 * Recurses up the parents to the root group, then walks back down through the snapshot root by
	 * name. For root > "a" > "b" it returns getGroupRoot() child "a", then that group's child "b",
	 * and null as soon as any name is missing.
	 */
	private UrlGroup rerootGroup(UrlGroup group)
	{
		if(group instanceof UrlRootGroup)
		{
			return getGroupRoot();
		}

		UrlGroup rerootedparent = rerootGroup(group.getParent());
		if(rerootedparent == null)
		{
			return null;
		}

		final Map<String, UrlGroup> childmap = rerootedparent.getChildMap();
		return childmap.get(group.getName());
	}

	/**
	 * The nearest ancestor is null when no part of the path could be rebuilt.
	 */
	public static class MissingElementException extends Exception
	{
		public MissingElementException(String message, TreePath parent)
		{
			super(message);
			this._parent = parent;
		}

		public MissingElementException(String message)
		{
			this(message, null);
		}

		public TreePath getNearestAncestor()
		{
			return this._parent;
		}

		private final TreePath _parent;
	}

	private final HTTPTestCase				_target_testcase;
	private UrlRootGroup	_root_group;
	/**
	 * Keyed by source paths and holding target objects; only setRootGroup clears it.
	 */
	private final Map<TreePath, TreePath>	_correlation_cache		= new HashMap<TreePath, TreePath>();

}
