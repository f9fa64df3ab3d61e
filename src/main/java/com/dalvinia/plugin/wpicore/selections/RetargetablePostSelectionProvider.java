/*
 * Adds a second listener list, for post-selection events, to the retargetable provider. The
 * private _retarget_listener is registered on the underlying provider only while at least one post
 * listener exists: the first add registers it and the last remove unregisters it. attachToProvider
 * and detachFromProvider move it when the provider is switched. Forwarded events reach every post
 * listener through the inherited fireSelectionChanged, which logs listener exceptions instead of
 * passing them on.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.util.ArrayUtils;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A post selection provider that can be hooked up to and disconnected from
 * a shared post selection provider.
 * @param <P> the type of selection provider
 */
public class RetargetablePostSelectionProvider<P extends IPostSelectionProvider> 
		extends RetargetableSelectionProvider<P> implements IPostSelectionProvider {

    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        if (listener == null) { throw new NullPointerException("listener");}//$NON-NLS-1$
        _post_selection_changed_listeners = (ISelectionChangedListener[]) ArrayUtils.addTo(_post_selection_changed_listeners, 
        												   listener);
        // Only the change from zero to one listener registers the forwarding listener, so it is
        // not added again for later listeners.
        if(_post_selection_changed_listeners.length == 1 && _provider != null)
        	_provider.addPostSelectionChangedListener(_retarget_listener);
    }

    public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
    	ISelectionChangedListener[] nal = (ISelectionChangedListener[]) ArrayUtils.removeFrom(_post_selection_changed_listeners, 
    																			listener);
    	// An identical array means the listener was not in the list, so nothing changes.
    	if(nal != _post_selection_changed_listeners) {
    		_post_selection_changed_listeners = nal;
    		if(nal.length == 0 && _provider != null)
    			_provider.removePostSelectionChangedListener(_retarget_listener);
    	}
    }

    void firePostSelectionChanged(ISelection selection) {
    	fireSelectionChanged(_post_selection_changed_listeners, selection);
    }
    
    @Override
    protected void providerChanged() {
        super.providerChanged();
        // After a provider switch, post listeners also get the new provider's selection.
        if(_post_selection_changed_listeners.length > 0)
        	firePostSelectionChanged(getSelection());
    }
    
    @Override
    protected void attachToProvider() {
    	super.attachToProvider();
        if(_post_selection_changed_listeners.length > 0)
        	_provider.addPostSelectionChangedListener(_retarget_listener);
    }
    
    @Override
    protected void detachFromProvider() {
    	super.detachFromProvider();
    	// This runs while _provider still holds the old provider, because setSelectionProvider
    	// detaches before it reassigns the field.
    	_provider.removePostSelectionChangedListener(_retarget_listener);
    }
    
    private ISelectionChangedListener[] _post_selection_changed_listeners = new ISelectionChangedListener[0];

    /**
     * Passes each post-selection event from the underlying provider on to this object's post
     * listeners.
     */
    private final ISelectionChangedListener _retarget_listener = new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                firePostSelectionChanged(event.getSelection());
            }
        };
		
}
