package com.dalvinia.plugin.wpicore.utils;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Widget;

/**
 * {@link Callable} wrapper which calls the {@link TaskCompletionHandler} on the display thread after the task completes.
 * <p>
 * Use instances of this class to ensure the **completion handlers** will run on the UI thread
 * using a synchronous call.
 * <p>
 * See also {@link TaskWithDeferredDisplayUpdate}.
 */
public class TaskWithDisplayUpdate<V> implements Callable<V>
{
   /**
    * All three fields are non-null, as enforced by the constructor assertions.
    */
   private final Callable<V> _task;
   protected final Widget _widget;
   final TaskCompletionHandler<? super V>	_handler;

   /**
    * Wraps a long-running task so that the display is updated when it completes.
    *
    * @param task The long running background task.
    * @param handler The handler to  run after the background tasks completes.   Must be safe to
    * call from the UI thread; ie as a call to Display.syncExec() or one of the flavors thereof.
    *
    * @param widget The widget this request was submitted from. Used to reach the display
    * to push the update to.
    *
    */
   public TaskWithDisplayUpdate(Callable<V> task, TaskCompletionHandler<? super V> handler, Widget widget)
   {
      super();

      // Failing here surfaces a null on the submitting thread instead of later inside call() on a
      // background thread.
      Assert.isNotNull( task );
      _task = task;
      Assert.isNotNull( handler );
      _handler = handler;
      Assert.isNotNull(widget);
      _widget = widget;
   }

   /**
    * @see java.util.concurrent.Callable#call()
    */
   public V call() throws Exception
   {
      // Run our task
      final V result = _task.call();

      // Now handle the result in the main thread using a synchronous call.
      updateDisplay(new Runnable()
         {
            public void      run()
            {
               // The handler receives the result exactly as the task returned it, including null.
               _handler.handleResult(result);
            }
         });

      // An exception from the task skips the handler entirely and propagates out of call(). In the
      // synchronous form, this line is reached only after the handler has run.
      return result;
   }

   /**
    * Ensures the handler is run on the event thread.
    * <p>
    * Subclasses may override this to schedule the update differently.
    */
   protected void updateDisplay(Runnable update)
   {
      // syncExec blocks the calling thread until the handler finishes on the UI thread. Called
      // from the UI thread itself, it runs the handler directly.
      _widget.getDisplay().syncExec(update);
   }
}
