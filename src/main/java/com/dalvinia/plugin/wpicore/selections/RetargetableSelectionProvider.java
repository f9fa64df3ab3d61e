package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * A selection provider that can be hooked up to and disconnected from
 * a shared selection provider.  When it's disconnected, it holds the last
 * selection set on it.  
 * 
 * <p>Note that this is a generic class, with the parameter being the type of
 * the underlying provider.
 * 
 * @param <P> the type of selection provider
 */
public class RetargetableSelectionProvider <P extends ISelectionProvider> implements ISelectionProvider {

    /**
     * Null while detached; selections set meanwhile are kept in _held_selection.
     */
    protected P _provider;
    
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (listener == null) { throw new NullPointerException("listener");}//$NON-NLS-1$
        // The array is replaced, never changed in place. The provider gets a single retarget
        // listener when the first listener arrives.
        _listeners = (ISelectionChangedListener[]) ArrayUtils.addTo(_listeners, listener);
        // Just attached to first listener?
        if(_listeners.length == 1 && _provider != null)
        	_provider.addSelectionChangedListener(_retarget_listener);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    	ISelectionChangedListener[] nal = (ISelectionChangedListener[]) ArrayUtils.removeFrom(_listeners, listener);
    	// A different array means the listener was present. The provider is unhooked only when
    	// none remain.
    	if(nal != _listeners) {
    		_listeners = nal;
    		if(nal.length == 0 && _provider != null)
    			_provider.removeSelectionChangedListener(_retarget_listener);
    	}
    }

    /** 
     * Returns the selection of the current provider, or the held selection
     * if there is no provider.
     * @see ISelectionProvider#getSelection
     */
    public ISelection getSelection() {
    	// what if we're not active??  Return held selection.
    	if (_provider == null) {
    		// Never returns null; with nothing held this is the empty selection.
    		if(_held_selection != null)
    			return _held_selection;
    		else
    			return StructuredSelection.EMPTY;
    	} else
        	return _provider.getSelection();
    }

    /** 
     * Sets the selection of the current provider.
     * If there is no target provider, saves the selection to provide
     * upon hooking up to a provider.
     * @see ISelectionProvider#setSelection
     */
    public void setSelection(ISelection selection) {
    	// With a provider, listeners hear about the change through the provider's own event and
    	// the retarget listener. Without one, they are fired directly.
    	if (_provider != null)
    		_provider.setSelection(selection);
    	else {
    		_held_selection = selection;
    		fireSelectionChanged(selection);
    	}
    }
    
    /** 
     * Sets the underlying selection provider.  If it differs from the currently
     * held one, detaches from the old provider, attaches to the new one and
     * notifies the listeners.
     * @param provider the selection provider
     */
    public void setSelectionProvider(P provider) {
    	// Same provider (including null to null): no detach, attach or notification.
    	if(_provider == provider)
    		return;
    	// If hooked to a different provider, disconnect any listeners
    	// that are attached to that provider.
        if(_provider != null)
        	detachFromProvider();
        _provider = provider;
        if(provider != null)
        	attachToProvider();
        // Also runs when the new provider is null, so listeners get the held or empty selection.
        providerChanged();
    }
    
    /** Called after the provider has changed to allow the
     *  selection adapter to react. By default lets all the listeners
     *  know about the new selection.
     */
    protected void providerChanged () {
    	if(_listeners.length > 0) // could avoid even setup & tear-down if no active listeners
    		fireSelectionChanged(getSelection());
    }

    void fireSelectionChanged(ISelection selection) {
    	fireSelectionChanged(_listeners, selection);
    }

    /**
     * Same as fireSelectionChanged(selection), for use by subclasses.
     */
    protected void fireSelectionProviderChanged(ISelection selection) {
    	fireSelectionChanged(selection);
    }
    
    /** 
     * Called this method on hooking up to a provider.  Subclasses can
     * overload this method to configure themselves when attached to a provider.
     */
    protected void attachToProvider() {
    	// The held selection is pushed before the retarget listener is added, so it is not echoed
    	// here. providerChanged then notifies once. It is cleared so it applies only once.
    	if(_held_selection != null) {
    		_provider.setSelection(_held_selection);
    		_held_selection = null;
    	}
        if(_listeners.length > 0)
        	_provider.addSelectionChangedListener(_retarget_listener);
    }

    /** 
     * Called this method on disconnecting from provider.  Subclasses can
     * overload this method to configure themselves when detached from a provider.
     */
    protected void detachFromProvider() {
    	// Requires a non-null _provider; setSelectionProvider only calls this when one is set.
    	_provider.removeSelectionChangedListener(_retarget_listener);
    }

    private ISelectionChangedListener[] _listeners = new ISelectionChangedListener[0];

	private ISelection _held_selection;
    
    /**
     * Re-fires the provider's events with this object as the source.
     */
    private final ISelectionChangedListener _retarget_listener = new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                fireSelectionChanged(event.getSelection());
            }
        };

	protected final void fireSelectionChanged(
			final ISelectionChangedListener[] listeners,
			ISelection selection) {
        // One event object is shared by all listeners.
        SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener iscl : listeners) 
		    	try {
		    		iscl.selectionChanged(event);
		    	} catch(RuntimeException re) {
	    			// A listener that throws is logged, and the remaining listeners still receive
	    			// the event.
	    			WpiCore.getDefault().getLog().log(new Status(
    					IStatus.ERROR, "com.dalvinia.wpicore", re.getMessage(), re));
		    	}
	}
		
}
