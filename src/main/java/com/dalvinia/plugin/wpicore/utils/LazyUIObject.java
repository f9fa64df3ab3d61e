package com.dalvinia.plugin.wpicore.utils;

import com.dalvinia.util.SimpleCallable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Display;

/**
 * Provides a simple convenience mechanism for initializing UI objects on-demand.  This
 * can be initialized from either the UI thread or any background thread - if initialization
 * needs to take place, it takes place on the UI thread, ensuring that we never initialize
 * these from a background thread (which sometimes appears to work, but can lead to weird
 * bugs).
 * 
 * If you need to sync in the event of multiple background threads calling get at the same
 * time, really stop and think about what you're trying to do.
 * 
 * 
 * @param <O> - the type of the object
 */

public class LazyUIObject<O>
{
  /**
   * Construct a lazy UI object.
   * 
   * @param factory
   *        A callable that will be called on the UI thread when the value is
   *        first needed, to produce the value that will be returned by this LazyUIObject
   */

  public LazyUIObject(SimpleCallable<O> factory)
  {
    // Display.getCurrent is null off the UI thread, so this constructor must be called on the UI
    // thread or the assertion fails.
    this(Display.getCurrent(),factory);
  }
  
  /**
   * Construct a lazy UI object with a given display.   
   * Used rarely, most of the time you want to just use the single arg version.
   * 
   * @param display The display to use to synchronize on.
   * @param factory
   *        A callable that will be called on the UI thread when the value is
   *        first needed, to produce the value that will be returned by this LazyUIObject
   */

  public LazyUIObject(Display display,SimpleCallable<O> factory)
  {
    Assert.isNotNull(display);
    _display = display;
    
    Assert.isNotNull(factory);
    _factory = factory;
  }

  /**
   * Constructs the object from the UI thread if it's not constructed already.
   * 
   * @return the object wrapped by this instance.
   */

  public O get()
  {
    // Fast path: once set, the value is returned without a round trip to the UI thread.
    if (_value==null)
    {
      _display.syncExec(new Runnable()
      {
        @Override
        public void run()
        {
          // Rechecked on the UI thread because an earlier queued call may already have set it. All
          // factory calls run on that one thread, so only one of them produces the value.
          if (_value==null)
          {
            // A factory that returns null is called again on every get.
            _value = _factory.call();
          }
        }
      });
    }
    return _value;
  }
  
  /**
   * Returns the object wrapped by this instance, if it has been instantiated.
   * Never constructs the object.
   * 
   * @return null, or the object wrapped by this instance.
   */
  
  public O peek()
  {
    return _value;
  }
  
  /*
   * Volatile so that a value set on the UI thread is visible to other threads
   * without further synchronization.
   */
  
  volatile O _value;

  final SimpleCallable<O> _factory;
  private final Display _display;
}
