package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.Assert;

/**
 * Base for cloud account models. It keeps the listener array and spreads engine count changes
 * across enabled usages. Subclasses supply the usages and the reloading.
 */
public abstract class AbstractCloudAccountModel implements CloudAccountModel {

	public abstract void reloadAccounts();

	public void addModelListener(CloudAccountModelListener listener) {
		// A null listener is rejected here, so fireAccountsChanged never meets a null entry.
		Assert.isNotNull(listener);
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeModelListener(CloudAccountModelListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	private ArrayList<CloudAccountUsage> createListOfEnabledAccounts() {
		ArrayList<CloudAccountUsage> enabled = new ArrayList<CloudAccountUsage>();
		for (CloudAccountUsage usage : getAccountUsage())
			if (usage.getEnabled())
				enabled.add(usage);
		return enabled;
	}

	/**
	 * Levels the enabled accounts step by step. Lowest counts are raised first, or for a decrease
	 * the highest are lowered first. For example, counts 1,3,5 with increase 6 become 3,3,5 and
	 * then 5,5,5, leaving 0. The changed collection gets every account the loop reaches.
	 */
	public int increaseEngineCount(
			int increase,
			Collection<? super CloudAccountUsage> changed) {
		// A zero increase returns at once and leaves changed untouched.
		if (increase == 0)
			return 0;

		List<CloudAccountUsage> enabled = createListOfEnabledAccounts();
		// With nothing enabled, the whole amount comes back as the remainder.
		if (enabled.isEmpty())
			return increase; // can't spread increase if none are enabled

		Comparator<CloudAccountUsage> sortorder = new Comparator<CloudAccountUsage>() {
			public int compare(CloudAccountUsage o1, CloudAccountUsage o2) {
				int c1 = o1.getEngineCount();
				int c2 = o2.getEngineCount();
				return c1 - c2;
			}
		};
		// A decrease walks from the highest count down, so the fullest accounts are lowered first.
		if (increase < 0)
			sortorder = Collections.reverseOrder(sortorder);
		Collections.sort(enabled, sortorder);

		// big OH complexity of this algorithm is expected to be very low,
		// so we're not attempting to optimize it

		int prev_account_engine_count = 0;
		ListIterator<CloudAccountUsage> li = enabled.listIterator();

		while (li.hasNext()) {
			CloudAccountUsage nextaccount = li.next();
			// After next(), previousIndex() is this account's index. The sublist is therefore the
			// accounts before it, which are all already at prev_account_engine_count.
			List<CloudAccountUsage> prevaccounts = enabled.subList(0, li
					.previousIndex()); // small iterator OH, keeps code pretty

			if (!prevaccounts.isEmpty()) {
				int delta = nextaccount.getEngineCount()
						- prev_account_engine_count;
				int even_change = delta * prevaccounts.size();

				// This is true when leveling the earlier accounts up to this one would need more
				// than is left, shown by increase changing sign. The rest is then spread over
				// those earlier accounts only.
				boolean even_would_overflow = (increase - even_change < 0) ^ (increase < 0);
				if (even_would_overflow)
					return spreadEnginesWithRemainder(increase, prevaccounts);

				/*
				 * Note that prohibiting even division beyond the specified
				 * increase ensures that even division doesn't change the sort
				 * order of the enabled accounts list.
				 */
				int remainder = spreadEnginesEvenly(even_change, prevaccounts);
				// even_change is an exact multiple of the sublist size, so the even split leaves
				// nothing over.
				assert remainder == 0;
				increase -= even_change; // with luck, amount is 0
			}

			prev_account_engine_count = nextaccount.getEngineCount();
			changed.add(nextaccount); // so we can notify UI of changes
		}

		// Every enabled account is level at this point, so any leftover is shared among all of
		// them.
		return spreadEnginesWithRemainder(increase, enabled);
	}

	/**
	 * Spreads increase evenly across usages.
	 * 
	 * @param increase
	 *            Number of engines to spread across usage. Maybe negative.
	 * @param usages
	 *            Usages to spread amount across.
	 * @return The number of engines that couldn't be spread evenly across usage
	 *         due to overflow, or increase if usages is empty.
	 */
	private static int spreadEnginesEvenly(int increase,
			List<CloudAccountUsage> usages) {
		if (usages.isEmpty())
			return increase;
		// Integer division truncates toward zero. Seven over three gives 2 each with 1 returned,
		// and -7 gives -2 each with -1 returned.
		int increase_per_account = increase / usages.size();

		for (CloudAccountUsage usage : usages) {
			int oldcount = usage.getEngineCount();
			// Counts never go below 0. Whatever the clamp holds back stays in increase and is
			// returned.
			int updated = Math.max(oldcount + increase_per_account, 0);
			usage.setEngineCount(updated);
			increase -= updated - oldcount;
		}

		return increase;
	}

	/**
	 * Spreads increase across the input usages, including any remainder from
	 * first spreading the increase evenly.
	 * 
	 * @return The number of engines remaining when can no longer evenly spread
	 *         across the input usage or 0.
	 */
	private static int spreadEnginesWithRemainder(int increase,
			List<CloudAccountUsage> usages) {
		increase = spreadEnginesEvenly(increase, usages);
		// The leftover is handed out one engine at a time, with the sign of the increase.
		int act_increase = increase < 0 ? -1 : 1;

		// This copy keeps the removals below off the caller's list, which may be a sublist of
		// enabled.
		usages = new ArrayList<CloudAccountUsage>(usages);
		Iterator<CloudAccountUsage> it = usages.iterator();
		// Round robin until the amount is used up. On a decrease, usages at 0 are dropped, and
		// once all are dropped the negative rest is returned.
		while (increase != 0) {
			if (!it.hasNext()) {
				// want loop to exit naturally
				if (usages.isEmpty())
					break; // this happens on overflow
				it = usages.iterator();
			}

			CloudAccountUsage usage = it.next();
			int oldcount = usage.getEngineCount();
			if (increase < 0 && oldcount == 0) {
				it.remove(); // don't count this div accurately, mark as done
				continue;
			}

			usage.setEngineCount(oldcount + act_increase);
			increase -= act_increase;
		}

		return increase;
	}

	/**
	 * A failing listener is logged so the remaining listeners are still notified.
	 */
	protected void fireAccountsChanged() {
		for (CloudAccountModelListener listener : _listeners)
			try {
				listener.accountListChanged(this);
			} catch (RuntimeException re) {
				Debug.log.out(
						"AbstractCloudAccountModel.fireAccountsChanged()-", re);
			}
	}

	private CloudAccountModelListener[] _listeners = new CloudAccountModelListener[0];
}
