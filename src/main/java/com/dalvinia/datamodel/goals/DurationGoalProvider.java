/*
 * Bridges the two kinds of duration goal so callers can read, set and create goals for pages or
 * transactions through one generic interface. Each constant adapts one target type. Pages keep
 * their goal on WebPage and take the testcase default directly. Transactions keep theirs on
 * HttpTransaction and take a default only from an HTTPTestCase. getGoal combines the two lookups
 * and prefers the target's own goal.
 */
package com.dalvinia.datamodel.goals;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;

/**
 * Reads and sets the duration goals of one kind of target (pages or transactions): the target's
 * own goal, the testcase default, and new goals of the right kind.
 */
public interface DurationGoalProvider<T, G extends DurationGoal>
{
	DurationGoalProvider<WebPage, PageDurationGoal> PAGE_DURATION_GOAL_PROVIDER = new DurationGoalProvider<WebPage, PageDurationGoal>()
	{
		public PageDurationGoal getCustomGoal(WebPage page)
		{
			return page.getPerformanceGoal();
		}

		public void setCustomGoal(WebPage page, PageDurationGoal goal)
		{
			page.setPerformanceGoal(goal);
		}

		public PageDurationGoal getDefaultGoal(ITestcase testcase)
		{
			return (PageDurationGoal) testcase.getDefaultDurationGoal();
		}

		public PageDurationGoal createDurationGoal(int max_duration)
		{
			return new PageDurationGoal(max_duration);
		}

		public PageDurationGoal createNoDurationGoal()
		{
			return new NoPageDurationGoal();
		}

		public String getTargetTypeLabel()
		{
			// Labels come from text keys, so the wording lives in the text resources rather than
			// here.
			return TextFactory.getText("DurationGoalProvider.page");
		}

		public String getTargetTypeLabelPlural()
		{
			return TextFactory.getText("DurationGoalProvider.pages");
		}
	};

	DurationGoalProvider<HttpTransaction, TransactionDurationGoal> TRANSACTION_DURATION_GOAL_PROVIDER = new DurationGoalProvider<HttpTransaction, TransactionDurationGoal>()
	{
		public TransactionDurationGoal getCustomGoal(HttpTransaction transaction)
		{
			return transaction.getDurationGoal();
		}

		public void setCustomGoal(HttpTransaction transaction, TransactionDurationGoal goal)
		{
			transaction.setDurationGoal(goal);
		}

		public TransactionDurationGoal getDefaultGoal(ITestcase testcase)
		{
			// Testcases other than HTTPTestCase have no transaction default, so this gives null.
			return testcase instanceof HTTPTestCase ? ((HTTPTestCase) testcase).getDefaultTransactionDurationGoal() : null;
		}

		public TransactionDurationGoal createDurationGoal(int max_duration)
		{
			return new TransactionDurationGoal(max_duration);
		}

		public TransactionDurationGoal createNoDurationGoal()
		{
			return new NoTransactionDurationGoal();
		}

		public String getTargetTypeLabel()
		{
			return TextFactory.getText("DurationGoalProvider.transaction");
		}

		public String getTargetTypeLabelPlural()
		{
			return TextFactory.getText("DurationGoalProvider.transactions");
		}
	};

	/**
	 * The target's own goal, or null when it uses the testcase default.
	 */
	G getCustomGoal(T target);

	/**
	 * Sets the target's own goal; null makes it use the testcase default.
	 */
	void setCustomGoal(T target, G goal);

	G getDefaultGoal(ITestcase testcase);

	G createDurationGoal(int max_duration);

	/**
	 * A no-op goal, unlike null, is a goal of its own: set as a custom goal, it overrides the
	 * testcase default and checks nothing.
	 */
	G createNoDurationGoal();

	String getTargetTypeLabel();

	String getTargetTypeLabelPlural();

	/**
	 * The goal that applies to the target: its own, else the testcase default.
	 */
	default G getGoal(T target, HTTPTestCase testcase)
	{
		G goal = getCustomGoal(target);
		// Any non-null custom goal wins, a no-op one included; the default may itself be null.
		return goal != null ? goal : getDefaultGoal(testcase);
	}
}
