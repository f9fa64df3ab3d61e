package com.dalvinia.swt.image;

/**
 * Threaded image operations should call an implementation of this listener
 * method when they complete.
 */
public interface ImageOperationListener {
	/**
	 * Called from doWork after execute, whether or not it succeeded.
	 */
	public void operationComplete (ImageOperation operation);
}
