package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Error;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.CookieType;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.DisplayableCookie;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroupListener;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Per-element figures of the testcase editor's columns: sizes, cookie and URL counts, goal
 * failures and errors of the testcase, its pages, transactions and URL groups. While a replay is
 * shown, each figure is compared with the same element of the recorded testcase (pages by
 * position, transactions by id). Group figures are cached until the groups change.
 */
public class TestcaseElementFacade
{
	/**
	 * The viewer shows the elements; its URL groups report their changes through
	 * getGroupListener().
	 */
	public TestcaseElementFacade(TestcaseSelectionContext testcase, StackedSelectableUrlViewer viewer)
	{
		_testcase = testcase;
	}

	/** Sizes of one element, in bytes. */
	public interface ElementStatistics
	{
		long getSendSize();

		long getReceiveSize();
	}

	/** How bad the errors of an element are. */
	public enum ErrorSeverity
	{
		WARNING,
		ERROR;

		public Color getBackgroundColor()
		{
			ModernTableColors colors = ModernTableColors.getInstance(Display.getCurrent());
			return this == ERROR ? colors.errorBg : colors.redirectBg;
		}
	}

	/** The testcase (or replay testcase) the editor shows. */
	public HTTPTestCase getVisibleTestcase()
	{
		return _testcase.getDisplayedTestcase();
	}

	/** The selection moved to another testcase or replay: forget the figures of the previous one. */
	public void resetSelectedTestcase(TestcaseSelectionContext testcase)
	{
		_testcase = testcase;
		_statistics.clear();
	}

	/** Keeps the cached group figures in step with the groups of the URL group viewer. */
	public UrlGroupListener getGroupListener()
	{
		return _group_listener;
	}

	public ValueComparison getSize(TestcaseElementSizeType type, TreePath parentpath, Object element)
	{
		ElementStatistics stats = getStatistics(element);
		if (stats == null)
			return null;
		Long comparison = null;
		Object original = getRecordedElement(element);
		if (original != null)
			comparison = type.getValue(getStatistics(original));
		return new ValueComparison(type.getValue(stats), comparison);
	}

	public ValueComparison getCookieCount(CookieType type, TreePath parentpath, Object element)
	{
		List<HttpTransaction> transactions = getTransactions(element);
		if (transactions == null)
			return null;
		Long comparison = null;
		Object original = getRecordedElement(element);
		if (original != null)
			comparison = (long)countCookies(type, getTransactions(original));
		return new ValueComparison(countCookies(type, transactions), comparison);
	}

	private static int countCookies(CookieType type, List<HttpTransaction> transactions)
	{
		int count = 0;
		for (HttpTransaction txn : transactions)
			count += type.getCookies(txn).size();
		return count;
	}

	/** The cookies of a transaction, or null for any other element. */
	public static Collection<DisplayableCookie> getCookies(CookieType type, Object element)
	{
		if (!(element instanceof HttpTransaction))
			return null;
		return type.getCookies((HttpTransaction)element);
	}

	/**
	 * True when a replayed transaction sends (or receives) other cookie names than the recorded
	 * one.
	 */
	public boolean hasDifferentCookieNames(CookieType type, TreePath parentpath, Object element)
	{
		if (!(element instanceof HttpTransaction))
			return false;
		Object original = getRecordedElement(element);
		if (original == null)
			return false;
		return !getCookieNames(type, (HttpTransaction)element).equals(getCookieNames(type, (HttpTransaction)original));
	}

	private static Set<String> getCookieNames(CookieType type, HttpTransaction txn)
	{
		Set<String> names = new HashSet<>();
		for (DisplayableCookie cookie : type.getCookies(txn))
			names.add(cookie.getName());
		return names;
	}

	/**
	 * How many URLs the element covers: a transaction itself and the transactions it intercepted,
	 * summed over pages, groups and the testcase. -1 for other elements.
	 */
	public int getUrlCount(TreePath parentpath, Object element)
	{
		List<HttpTransaction> transactions = getTransactions(element);
		if (transactions == null)
			return -1;
		int count = 0;
		for (HttpTransaction txn : transactions)
		{
			count++;
			List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
			if (intercepts != null)
				count += intercepts.size();
		}
		return count;
	}

	/**
	 * The goals that a page or transaction misses (its own goal, else the testcase default), an
	 * empty collection when it meets them, null for other elements.
	 */
	public Collection<PerformanceGoalFailure> getGoalFailures(Object element)
	{
		HTTPTestCase testcase = getVisibleTestcase();
		if (testcase == null)
			return null;
		DurationGoal goal;
		long duration;
		if (element instanceof WebPage)
		{
			WebPage page = (WebPage)element;
			goal = DurationGoalProvider.PAGE_DURATION_GOAL_PROVIDER.getGoal(page, testcase);
			duration = page.getDuration();
		}
		else if (element instanceof HttpTransaction)
		{
			HttpTransaction txn = (HttpTransaction)element;
			if (txn.getMetrics() == null)
				return Collections.emptyList();
			goal = DurationGoalProvider.TRANSACTION_DURATION_GOAL_PROVIDER.getGoal(txn, testcase);
			duration = txn.getMetrics().getDuration();
		}
		else
			return null;
		PerformanceGoalFailure failure = goal == null ? null : goal.check(duration);
		if (failure == null)
			return Collections.emptyList();
		return Collections.singletonList(failure);
	}

	/** The worst error of the element's transactions, or null when they have none. */
	public ErrorSeverity getErrorSeverity(Object element)
	{
		List<HttpTransaction> transactions = getTransactions(element);
		if (transactions == null)
			return null;
		ErrorSeverity severity = null;
		for (HttpTransaction txn : transactions)
		{
			Error error = txn.getError();
			if (error == null)
				continue;
			if (!error.isWarningOnly())
				return ErrorSeverity.ERROR;
			severity = ErrorSeverity.WARNING;
		}
		return severity;
	}

	/**
	 * The colour of a compared value: red when it got worse than the recorded value, green when it
	 * got better, else the given colour.
	 */
	public Color getColor(ValueComparison comparison, Color foreground, boolean higher_is_better)
	{
		if (comparison == null)
			return foreground;
		Double change = comparison.getProportionalDifference();
		if (change == null)
			return foreground;
		boolean better = (change > 0) == higher_is_better;
		return better ? ColorCache.GREEN_DARK : ColorCache.RED_DARK;
	}

	/**
	 * The 1-based position of a page in its testcase or of a transaction in its page, or null when
	 * the element isn't shown under its own parent.
	 */
	public Integer getParentRelativeIndex(TreePath parentpath, Object element)
	{
		if (parentpath == null || parentpath.getSegmentCount() == 0)
			return null;
		Object parent = parentpath.getLastSegment();
		int index = -1;
		if (parent instanceof HTTPTestCase && element instanceof WebPage)
			index = ((HTTPTestCase)parent).getWebPages().indexOf(element);
		else if (parent instanceof WebPage && element instanceof HttpTransaction)
			index = ((WebPage)parent).getTransactions().indexOf(element);
		return index < 0 ? null : index + 1;
	}

	/** Overlays of the element's icon: an error mark on elements with errors, else none (null). */
	public ImageDescriptor[] getTitleImageDecorations(TreePath parentpath, Object element)
	{
		if (element instanceof HTTPTestCase || getErrorSeverity(element) == null)
			return null;
		ImageDescriptor[] decorations = new ImageDescriptor[IDecoration.UNDERLAY + 1];
		decorations[IDecoration.BOTTOM_LEFT] = WPImageCache.getInstance().getImageDescriptor("error-icon-overlay.png");
		return decorations;
	}

	/**
	 * The transactions an element stands for, or null for elements that are not part of the
	 * testcase (pending transactions).
	 */
	private static List<HttpTransaction> getTransactions(Object element)
	{
		if (element instanceof HttpTransaction)
			return Collections.singletonList((HttpTransaction)element);
		if (element instanceof WebPage)
			return ((WebPage)element).getTransactions();
		if (element instanceof HTTPTestCase)
			return ((HTTPTestCase)element).getTransactions();
		if (element instanceof UrlGroup)
			return new ArrayList<>(((UrlGroup)element).getGroupedTransactions());
		if (element instanceof RecordedGroup)
			return ((RecordedGroup)element)._transactions;
		return null;
	}

	private ElementStatistics getStatistics(Object element)
	{
		if (element instanceof UrlGroup)
		{
			ElementStatistics cached = _statistics.get(element);
			if (cached == null)
			{
				cached = computeStatistics(getTransactions(element));
				_statistics.put(element, cached);
			}
			return cached;
		}
		List<HttpTransaction> transactions = getTransactions(element);
		return transactions == null ? null : computeStatistics(transactions);
	}

	static ElementStatistics computeStatistics(List<HttpTransaction> transactions)
	{
		long send = 0;
		long receive = 0;
		for (HttpTransaction txn : transactions)
		{
			if (txn.getRequest() != null)
				send += txn.getRequest().getLength();
			if (txn.getResponse() != null)
				receive += txn.getResponse().getLength();
		}
		final long send_size = send;
		final long receive_size = receive;
		return new ElementStatistics() {
			@Override public long getSendSize() { return send_size; }
			@Override public long getReceiveSize() { return receive_size; }
		};
	}

	/**
	 * The element of the recorded testcase that a replayed element stands for, or null when no
	 * replay is shown or the recorded testcase has no such element.
	 */
	private Object getRecordedElement(Object element)
	{
		if (!_testcase.isReplay())
			return null;
		return findRecordedElement(_testcase.core_data.testcase, getVisibleTestcase(), element);
	}

	static Object findRecordedElement(HTTPTestCase recorded, HTTPTestCase replayed, Object element)
	{
		if (recorded == null || replayed == null)
			return null;
		if (element instanceof HTTPTestCase)
			return recorded;
		if (element instanceof HttpTransaction)
			return recorded.findTransactionById(((HttpTransaction)element).getTransactionId());
		if (element instanceof WebPage)
		{
			int index = replayed.getWebPages().indexOf(element);
			if (index < 0 || index >= recorded.getNumberPages())
				return null;
			return recorded.getPage(index);
		}
		if (element instanceof UrlGroup)
		{
			List<HttpTransaction> originals = new ArrayList<>();
			for (HttpTransaction txn : ((UrlGroup)element).getGroupedTransactions())
			{
				HttpTransaction original = recorded.findTransactionById(txn.getTransactionId());
				if (original != null)
					originals.add(original);
			}
			return new RecordedGroup(originals);
		}
		return null;
	}

	/** The recorded transactions that a replayed URL group stands for. */
	private static final class RecordedGroup
	{
		RecordedGroup(List<HttpTransaction> transactions)
		{
			_transactions = transactions;
		}

		final List<HttpTransaction> _transactions;
	}

	private final UrlGroupListener _group_listener = new UrlGroupListener() {
		@Override public void transactionAdded(UrlMatchGroup parent, HttpTransaction txn) { _statistics.clear(); }
		@Override public void groupAdded(UrlGroup child) { _statistics.clear(); }
		@Override public void transactionRemoved(UrlMatchGroup parent, HttpTransaction txn) { _statistics.clear(); }
		@Override public void groupRemoved(UrlGroup child) { _statistics.clear(); }
	};

	private TestcaseSelectionContext _testcase;
	private final Map<Object, ElementStatistics> _statistics = new HashMap<>();
}
