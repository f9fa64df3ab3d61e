package com.dalvinia.plugin.wpicore.utils;

/**
 * Interface declaring the method used to handle the result of a pending long-running task.
 * <p>
 * Completion handlers take a result of type <tt>R</tt> (as determined by the paramterized version)
 * and perform any UI updates / refreshes necessary to reflect the consequences of the operation completing.
 *<p>
 * When run via a {@link TaskWithDisplayUpdate}, the {@link #handleResult(Object)} method is invoked on the
 * SWT display thread, so the implementing code can make synchronous calls to invoke methods on the UI elements
 * in question.
 */
public interface TaskCompletionHandler <R>
{
	/**
	 * The completion handler for long running operations.
	 *<p>
	 * When tasks are invoked via a {@link TaskWithDisplayUpdate}, any UI
	 * updates to reflect the completion of the operation are pushed to the display thread
	 * via this call so that calls to perform synchronous changes to UI elements are permitted.
	 *
	 * @param result The result of the operation.
	 */
	void	handleResult	(R	result);
}
