package com.dalvinia.swt.image;

import com.dalvinia.util.WorkerThread;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Creates a worker thread and passes on serial image operations to that thread.
 * A single shared thread is used for the duration of the application run, since
 * applications don't typically process many images at once.
 */
public class SerialImageOperationProcessor extends WorkerThread {
	
	static public SerialImageOperationProcessor getInstance () {
		// Created and started on first use; one instance serves the whole application.
		if (INSTANCE == null) {
			INSTANCE = new SerialImageOperationProcessor ();
			INSTANCE.start ();
		}
		return INSTANCE;
	}
	
	/**
	 * Send an operation to the thread to process. The results will be returned
	 * to the specified listener
	 * @param operation
	 * @param listener
	 */
	public void process (ImageOperation operation, ImageOperationListener listener) {
		// The listener is attached before queuing so doWork always finds it.
		operation.setListener (listener);
		synchronized (_work) {
			_work.add (operation);
		}
		receivedWork ();
	}
	
	public boolean haveWorkToDo() {
		synchronized (_work) {
			if (_work.size () > 0)
				return true;
			return false;
		}
	}

	public void doWork() {
		ImageOperation operation;
		synchronized (_work) {
			operation = _work.remove ();
		}
		if (operation == null)
			return;
		// Operations run one at a time in queue order.
		operation.execute ();
		try {
			// Listener failures, including no listener set, are swallowed so later work still
			// runs.
			operation.getListener().operationComplete(operation);
		} catch (Throwable t) {
		}
	}
	
	Queue<ImageOperation> _work = new ArrayDeque <ImageOperation> ();
	
	private static SerialImageOperationProcessor INSTANCE;
}
