package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.util.SimpleCallable;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;

public abstract class CoreThreadUtils
{

  /**
   * Our private thread group.
   */
  
  public static ThreadGroup getWpiCoreThreadGroup()
  {
    return WPICORE_THREAD_GROUP;
  }
  
  /**
   * @return the executor service for background tasks
   */
  
  public static ExecutorService getBackgroundTaskExecutorService()
  {
    return BACKGROUND_TASKS;
  }
  
  /**
   * Executes the callable in the GUI thread (using the default display), and
   * then returns its result.
   * 
   * @param callable the callable to execute
   * @return the result of the callable
   */
  
  public static <V> V syncExec(SimpleCallable<V> callable)
  {
    return syncExec(Display.getDefault(),callable);
  }
  
  /**
   * Executes the callable in the GUI thread (using the given display), and
   * then returns its result.
   * 
   * @param d the display to use
   * @param callable the callable to execute
   * @return the result of the callable
   */
  
  public static <V> V syncExec(Display d,final SimpleCallable<V> callable)
  {
    // Carries the callable's result out of the anonymous Runnable, since a captured local cannot
    // be assigned from inside it.
    final AtomicReference<V> result = new AtomicReference<V>();
    
    // Display.syncExec blocks until run has finished, so result is set by the time it is read
    // below.
    d.syncExec(new Runnable()
        {
          @Override
          public void run()
          {
            result.set(callable.call());
          }
        });
    
    return result.get();
  }

  

  /**
   * An executor that runs stuff on the default display 
   */
  public static Executor DISPLAY_ASYNC_EXECUTOR = new Executor()
  {
    
    @Override
    public void execute(Runnable command)
    {
      // Queues the command on the UI thread and returns without waiting.
      Display.getDefault().asyncExec(command);
    }
  };

  /** Our private thread group. */
  
  private static final ThreadGroup WPICORE_THREAD_GROUP = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(),"WpiCore Threads");
  
  /** Used for running background tasks */
  private static final ExecutorService BACKGROUND_TASKS;

  /**
   * WPICORE_THREAD_GROUP is declared above, so it is already initialized when this block runs.
   */
  static
  {
    SimpleThreadFactory stf = new SimpleThreadFactory();
    // Daemon threads keep the pool from holding the JVM open at exit.
    stf.setDaemon(Boolean.TRUE);
    stf.setPriority(2); //low priority
    stf.setThreadGroup(WPICORE_THREAD_GROUP);
    stf.setThreadNamePrefix("WpiCore Background Task Thread ");
    
    // The cached pool creates threads on demand and reuses idle ones, with no upper bound.
    BACKGROUND_TASKS = Executors.newCachedThreadPool(stf);
  }
}
