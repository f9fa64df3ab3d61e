/*
 * Builds dynamic proxies whose interface calls are not run by the caller but wrapped as Runnables
 * and handed to a scheduler chosen by the factory methods: the display's asyncExec, or
 * AsyncUpdater.asyncIfNotDisposed for a widget. Queued calls return null to the caller at once.
 * Calls to equals, hashCode and toString run on the handler itself, so proxy identity follows
 * handler identity.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.ListenerManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Handler which executes all method invocations asynchronously.
 */
public abstract class AsyncProxy implements InvocationHandler {
    protected final Object _target;

    //
    // Utility method for handling registration of dupable listener in
    // SWT UI.  Adds supplied untyped listener to ListenerManager which
    // will cause it to receive all updates asynchronously.  Listeners
    // registered in this way will automatically be un-registered if
    // supplied SWT widget is disposed.
    //
    public static <L> void registerAsyncListenerUntilDisposed(L listener,
                                                              ListenerManager<? super L> manager,
                                                              Widget widget,
                                                              Class<L> clazz) {
        // The proxy drops events once the widget is disposed, and the helper ties registration to
        // the same widget.
        L asynclistener = createUndisposedAsyncProxy(widget,listener,clazz);
        SwtUtils.registerListenerUntilDisposed(widget,manager,asynclistener);
    }

    AsyncProxy(Object target) {
        if(target==null) throw new NullPointerException();
        _target = target;
    }

    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
        Object result = null;

        // If another proxy is passed, equals unwraps it to its handler first; without that,
        // proxy.equals(proxy) would compare this handler to a proxy object and return false.
        if(method.equals(EQUALS)) {
            result = checkEquals(args[0]);
            }
        else if(method.getDeclaringClass()==Object.class) {
            // Need to have hashcode/equals/toString execute on our proxy instance:
            result = method.invoke(this,args);
            }
        else {
            //
            // Only methods which are part of our listener interface should be
            // executed asynchronously:
            //
            scheduleAsyncEvent( new Runnable() {
                public void run() { 
                    // This runs later on the display thread, so a failure in the target is logged
                    // and dropped; no caller is waiting for it.
                    try { method.invoke(_target,args); }
                    catch(Exception ex) { Debug.log.out("AsyncProxy: Unhandled exception from dispatched method: ",ex); }
                    }
                });
            }

        return result;
        }

    private boolean checkEquals(Object arg) {
        // The handler does not override equals, so two proxies are equal only when they share the
        // same handler instance.
        if(arg instanceof Proxy) {
            arg = Proxy.getInvocationHandler(arg);
            }
        return equals(arg);
        }

    protected abstract void scheduleAsyncEvent(Runnable runnable) ;

    public static <T> T createAsyncProxy(final Display display, T target, Class<T> iface) {
        // The proxy is defined in the interface's own class loader, and cast checks it against
        // iface before returning.
        return iface.cast(createAsyncProxy(display,target,iface.getClassLoader(),iface));
        }

    public static Object createAsyncProxy(final Display display, Object target, ClassLoader loader, Class<?> ... ifaces) {
        if(display==null) {
            throw new NullPointerException();
            }
        return Proxy.newProxyInstance(loader,ifaces,new AsyncProxy(target) {
            // The anonymous subclass captures display, so each proxy is tied to one display for
            // its lifetime.
            protected void scheduleAsyncEvent(Runnable r) { display.asyncExec(r); }
            });
        }

    public static <T> T createUndisposedAsyncProxy(final Widget widget, T target, Class<T> iface) {
        return iface.cast(createUndisposedAsyncProxy(widget,target,iface.getClassLoader(),iface));
        }

    public static Object createUndisposedAsyncProxy(final Widget widget, Object target, ClassLoader loader, Class<?> ... ifaces) {
        if(widget==null) {
            throw new NullPointerException();
            }
        return Proxy.newProxyInstance(loader,ifaces,new AsyncProxy(target) {
            // Events for a widget already disposed, at queue time or at run time, are silently
            // skipped.
            protected void scheduleAsyncEvent(Runnable r) { AsyncUpdater.asyncIfNotDisposed(widget,r); }
            });
        }

    /**
     * Object always declares equals(Object), so the lookup cannot fail; the Error only satisfies
     * the checked exception.
     */
    private static final Method EQUALS; static {
        try { EQUALS = Object.class.getDeclaredMethod("equals", Object.class); }
        catch(NoSuchMethodException nsme) {
            throw new Error(nsme);
            }
        }
    }
