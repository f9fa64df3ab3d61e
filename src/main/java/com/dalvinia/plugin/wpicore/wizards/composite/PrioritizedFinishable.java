package com.dalvinia.plugin.wpicore.wizards.composite;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A PrioritizedFinishable is an interface for postponed results from processing
 * a wizard's data.  It has an associated priority.  Higher numbers always sort
 * after lower numbers.
 * If no priority is provided then 0 is assumed.
 *
 */
public class PrioritizedFinishable implements IRunnableWithProgress, Comparable<PrioritizedFinishable> {
	public PrioritizedFinishable() { this(0); }
	public PrioritizedFinishable(int prio) {
		setPriority(prio);
	}

	public void setPriority(final int prio) {
		_priority = prio;
	}
	
	public int getPriority() { return _priority; }
	
	/**
	 * By default, the preflight check succeeds.
	 * Can be overridden to provide early feedback on whether this can run.
	 *
	 * @return true if we can successfully run.  Otherwise returns false and
	 * 	a custom error should already have been set.
	 */
	public boolean preflight() {
		return true;
	}
	
	/**
	 * Executed after all runnables have run.  Does nothing by default.
	 */
	public void post() {
	}
	
	/**
	 * By default, this does nothing.
	 *
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 */
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
	}

	/**
	 * Sorts ascending by priority. For example, -5 sorts before -1, and both sort before the
	 * default 0.
	 */
	public int compareTo(PrioritizedFinishable arg0) {
		return new Integer(_priority).compareTo(new Integer(arg0._priority));
	}
	
	private int _priority = 0;
	/**
	 * All these constants are negative, so these finishables sort ahead of default-priority ones,
	 * with more negative values first.
	 */
	public static final int PRIO_HOSTNAME_FILTER = -1;
	public static final int PRIO_NET_ARTIFACT_REMOVER = -2;
	public static final int PRIO_CAN = -3;
	public static final int PRIO_DYNATRACE_BEACON_REMOVER = -4;
	public static final int PRIO_INCAPSULA_RESOURCE_REMOVER  =-5;
}
