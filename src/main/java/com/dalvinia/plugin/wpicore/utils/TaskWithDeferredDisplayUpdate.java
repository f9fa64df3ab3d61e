package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.swt.async.AsyncUpdater;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Widget;

/***
 * Task wrapper which ensures the provided update handler is invoked on the UI thread asynchronously.
 * <p>
 * Use this flavor of {@link TaskWithDisplayUpdate} to ensure that the completion handler runs asynchronously
 * on the display thread after this task completes, unless the widget has been disposed.
 */
public class TaskWithDeferredDisplayUpdate<V> extends TaskWithDisplayUpdate<V>
{


    /**
      * @see com.dalvinia.plugin.wpicore.utils.TaskWithDisplayUpdate#TaskWithDisplayUpdate(Callable, TaskCompletionHandler, Widget)
      */
   public TaskWithDeferredDisplayUpdate(Callable<V> task, TaskCompletionHandler<? super V> handler, Widget widget)
   {
      super(task, handler, widget);
   }

   /**
    * @see com.dalvinia.plugin.wpicore.utils.TaskWithDisplayUpdate#updateDisplay(java.lang.Runnable)
    */
   @Override
   protected void updateDisplay(Runnable update)
   {
      // call() returns without waiting for the handler. Per the class comment, the update is
      // dropped if the widget has been disposed.
      AsyncUpdater.asyncIfNotDisposed(_widget, update);
   }

}
