/*
 * Polls a value on a background thread and hands each result or failure to the SWT display thread.
 * runInBackground gives each task its own one-thread scheduled executor and submits a Callable to
 * it. That Callable calls pollValue, posts changed or failed through Display.asyncExec, and then
 * asks loopIntervalInSeconds whether to reschedule itself or shut the executor down. The returned
 * Future covers only the first run, because later runs are scheduled from inside the Callable and
 * their futures are dropped.
 */
package com.dalvinia.swt.async;

import com.dalvinia.util.modification_listeners.ChangeListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.ui.PlatformUI;

public abstract class BackgroundPollingThread
{

    public interface Poll<T> extends ChangeListener<T>
    {
        public T pollValue() throws Exception;
        
        public void failed(Exception e);
        
        public int loopIntervalInSeconds();
    }
    
    public static <T> Future<T> runInBackground(final Poll<T> task)
    {
        // With a single thread, the next run cannot start until the current one has returned, and
        // this executor serves only this task.
        final ScheduledExecutorService service =
                Executors.newScheduledThreadPool(1);
        
        
        return service.submit(new Callable()
        {
            public Object call() throws Exception
            {
                try
                {
                    final T result = task.pollValue();
        
                    // Going through asyncExec means changed and failed run on the display thread,
                    // while pollValue itself runs on the executor thread.
                    PlatformUI.getWorkbench().getDisplay().asyncExec(
                            new Runnable()
                            {
                                public void run()
                                {
                                    task.changed(result);
                                }
                            });
                    return result;
                }
                catch (final Exception ex)
                {
                    PlatformUI.getWorkbench().getDisplay().asyncExec(
                            new Runnable()
                            {
                                public void run()
                                {
                                    task.failed(ex);
                                }
                            });
                    
                    return null;
                } 
                finally
                {
                    // This is read after every run, success or failure, so the task can change its
                    // interval or stop. Returning 5 runs it again 5 seconds after this run; 0 or a
                    // negative value shuts the executor down.
                    int keep_looping = task.loopIntervalInSeconds();

                    if(keep_looping > 0)
                    {
                        service.schedule(this, keep_looping, TimeUnit.SECONDS);
                    }
                    else
                    {
                        service.shutdown();
                    }
                }
            }
        });
    } 
}
