/*
 * A read-only drop-down of network speed settings. It keeps a settings array in step with the
 * combo items, so item index i is always _settings[i]. Selecting a setting that is missing inserts
 * it at its sorted position in both lists. A single SWT selection listener is attached while at
 * least one speed listener is registered, and it passes the current setting to each of them.
 */
package com.dalvinia.plugin.wpicore.viewers;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;

import java.util.Arrays;
import java.util.SortedSet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NetworkSpeedCombo {
    
    private NetworkSpeedSetting[] _settings;
    private final Combo _combo;
    
    public NetworkSpeedCombo(Composite parent, int style, SortedSet<NetworkSpeedSetting> settings) {
        _combo = new Combo(parent, style);
        setSettings(settings);
    }
    
    public NetworkSpeedCombo(Composite parent, NetworkSpeedSettingManager settings) {
        this(parent, SWT.DROP_DOWN | SWT.READ_ONLY, settings.getSettings());
    }
    
    public NetworkSpeedCombo(Composite parent) {
        this(parent, NetworkSpeedSettingManager.getInstance());
    }
    
    private void setSettings(SortedSet<NetworkSpeedSetting> settings) {
        NetworkSpeedSetting[] netsettings =
            new NetworkSpeedSetting[settings.size()];
        // The SortedSet's iteration order becomes the array order, which later binary searches
        // depend on.
        netsettings = settings.toArray(netsettings);
        String[] names = new String[netsettings.length];
        for(int idx=names.length-1; idx>=0; idx--)
            names[idx] = netsettings[idx].getName();
        _combo.setItems(names);
        
        _settings = netsettings;
    }
    
    public Control getControl() {
        return _combo;
    }
    
    public void setSelection(NetworkSpeedSetting setting) {
        // binarySearch assumes the array is in the settings' natural order.
        int idx = Arrays.binarySearch(_settings, setting);
        if(idx < 0) {
            // XOR with all ones is bitwise NOT, turning the binarySearch result -(insertion
            // point)-1 back into the insertion point, e.g. -3 gives 2.
            idx = idx ^ 0xFFFFFFFF;
            _combo.add(setting.getName(), idx);
            _settings = ArrayUtils.insert(_settings, setting, idx);
        }
        _combo.select(idx);
    }
    
    public NetworkSpeedSetting getSelection() {
        int sel = _combo.getSelectionIndex();
        // Returns null when nothing is selected.
        if (sel < 0)
            return null;
        
        return _settings[sel];
    }
    
    public void addSelectionListener(NetworkSpeedSelectionListener listener)
    {
        Assert.isNotNull(listener);
        _listeners = ArrayUtils.addTo(_listeners, listener);

        // The combo listener is attached only on the first registration, so clicks are not
        // delivered twice.
        if (_selection_listener == null)
        {
            _selection_listener = new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The selection is read once per event and passed to every listener, and it
                    // can be null.
                    final NetworkSpeedSetting setting = getSelection();
                    for (final NetworkSpeedSelectionListener listener : _listeners)
                        listener.speedSettingChanged(NetworkSpeedCombo.this, setting);
                }
            };
            _combo.addSelectionListener(_selection_listener);
        }
    }

    public void removeSelectionListener(NetworkSpeedSelectionListener listener)
    {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);

        // The SWT listener is detached once the last speed listener is gone, and a later add
        // attaches a fresh one.
        if (_listeners.length == 0 && _selection_listener != null)
        {
            _combo.removeSelectionListener(_selection_listener);
            _selection_listener = null;
        }
    }

    /**
     * Starts as an empty array, so the loop and the length check have something to work on before
     * any add.
     */
    NetworkSpeedSelectionListener[] _listeners = new NetworkSpeedSelectionListener[0];
    private SelectionListener _selection_listener = null;

}
