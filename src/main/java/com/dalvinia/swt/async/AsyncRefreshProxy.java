package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.ListenerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Proxy which ensures viewer refresh request
 * isn't executed onto display thread until last
 * request has completed (to ensure UI remains
 * responsive).
 */
public abstract class AsyncRefreshProxy implements InvocationHandler {
    /**
     * Every proxied listener call, whatever its method or arguments, ends in refreshNow() on this
     * target.
     */
    final RefreshManager.Refreshable _refreshable;

    //
    // Utility method for handling registration of dupable listener in
    // SWT UI.  Adds supplied untyped listener to ListenerManager which
    // will cause it to receive all updates asynchronously.  Listeners
    // registered in this way will automatically be un-registered if
    // supplied SWT widget is disposed.
    //
    public static <L> void registerAsyncListenerUntilDisposed(Widget widget,
            RefreshManager.Refreshable listener,
            ListenerManager<? super L> manager,
            Class<L> clazz) {
        L asynclistener = createUndisposedAsyncProxy(widget,listener,clazz);
        SwtUtils.registerListenerUntilDisposed(widget,manager,asynclistener);
    }

    AsyncRefreshProxy(RefreshManager.Refreshable target) {
        if(target==null) throw new NullPointerException();
        _refreshable = target;
    }

    /**
     * Arguments of listener calls are ignored, and a burst of calls collapses into at most one
     * pending refresh.
     */
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        Object result = null;

        if(method.equals(EQUALS)) {
            result = checkEquals(args[0]);
            }
        else if(method.getDeclaringClass()==Object.class) {
            // Need to have hashcode/equals/toString execute on our proxy instance:
            result = method.invoke(this,args);
            }
        else {
            //
            // Only schedule refresh operation if have not already
            // done so:
            //
            if(_refresh_scheduled.compareAndSet(false,true)) {
                // Only the caller that flips the flag from false to true queues a refresh; later
                // callers find one already pending.
                scheduleAsyncEvent( new Runnable() {
                    public void run() { 
                        // Cleared before refreshNow() so that a call arriving during the refresh
                        // queues another one and its change is not missed.
                        _refresh_scheduled.set(false);
                        _refreshable.refreshNow();
                        }
                    });
                }
            }

        return result;
        }

    /**
     * Same handler-based comparison as AsyncProxy, so a proxy equals only proxies sharing this
     * handler.
     */
    private boolean checkEquals(Object arg) {
        if(arg instanceof Proxy) {
            arg = Proxy.getInvocationHandler(arg);
            }
        return equals(arg);
        }

    protected abstract void scheduleAsyncEvent(Runnable runnable) ;

    public static <T> T createAsyncProxy(final Display display, RefreshManager.Refreshable target, Class<T> iface) {
        return iface.cast(createAsyncProxy(display,target,iface.getClassLoader(),iface));
        }

    public static Object createAsyncProxy(final Display display, RefreshManager.Refreshable target, ClassLoader loader, Class<?> ... ifaces) {
        if(display==null) {
            throw new NullPointerException();
            }
        return Proxy.newProxyInstance(loader,ifaces,new AsyncRefreshProxy(target) {
            protected void scheduleAsyncEvent(Runnable r) { display.asyncExec(r); }
            });
        }

    public static <T> T createUndisposedAsyncProxy(final Widget widget, RefreshManager.Refreshable target, Class<T> iface) {
        return iface.cast(createUndisposedAsyncProxy(widget,target,iface.getClassLoader(),iface));
        }

    public static Object createUndisposedAsyncProxy(final Widget widget, RefreshManager.Refreshable target, ClassLoader loader, Class<?> ... ifaces) {
        if(widget==null) {
            throw new NullPointerException();
            }
        // If the widget is disposed first, the runnable never runs, so the flag stays set and no
        // further refresh is queued.
        return Proxy.newProxyInstance(loader,ifaces,new AsyncRefreshProxy(target) {
            protected void scheduleAsyncEvent(Runnable r) { AsyncUpdater.asyncIfNotDisposed(widget,r); }
            });
        }

    /**
     * True from the moment a refresh is queued until that refresh starts running.
     */
    final AtomicBoolean _refresh_scheduled = new AtomicBoolean(false);

    private static final Method EQUALS; static {
        try { EQUALS = Object.class.getDeclaredMethod("equals", Object.class); }
        catch(NoSuchMethodException nsme) {
            throw new Error(nsme);
            }
        }
    }
