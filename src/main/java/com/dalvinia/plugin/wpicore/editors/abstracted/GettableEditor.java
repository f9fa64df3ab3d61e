/*
 * Editor that keeps its own copy of the current value for getValue and delegates display to an
 * optional child editor. Changes from the child arrive through getListener. With registered
 * listeners, the stored value is updated and each listener receives it as a constant. With none,
 * setValue stores the value and pushes it back to the child.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GettableEditor<E> implements Editor<E>
{
	
	public GettableEditor(E initial_value)
	{
		// Field initializers have already run, but no child exists yet, so only _value changes
		// here.
		if (initial_value != null) setValue(initial_value);
	}
	
	public GettableEditor(final E initial_value, final Control control)
	{
		this(initial_value);
		_child = EditorFactories.wrapControl(control);
	}
	
	public GettableEditor(final E initial_value, final EditorFactory<E> factory, final Composite parent, final ChangeListener<Modification<E>> listener)
	{
		this(initial_value);
		_child = factory.createControl(parent, getListener());
		// Repeated now that the child exists, so the initial value reaches its control.
		if (initial_value != null) setValue(initial_value);
		if (listener != null) addListener(listener);
	}

	public final E getValue()
	{
		return _value.get();
	}
	
	@Override
	public void setValue(E t)
	{
		_value.set(t);
		if (_child != null) _child.setValue(t);
	}
	
	@Override
	public void hint(Map<String, Object> hints)
	{
		_hints.set(hints);
		// hint and getControl both need _child, which a constructor or setEditor must set first.
		_child.hint(hints);
	}
	
	protected final void setEditor(Editor<E> editor)
	{
		_child = editor;
	}
	
	@Override
	public final Control getControl()
	{
		return _child.getControl();
	}
	
	public Map<String, Object> getHints()
	{
		return _hints.get();
	}

	public com.dalvinia.util.modification_listeners.ChangeListener<Modification<E>> getListener()
	{
		return new com.dalvinia.util.modification_listeners.ChangeListener<Modification<E>>() {
			@Override
			public void changed(Modification<E> target)
			{
				if (_listeners.size() > 0)
				{
					_value.set(target.modify(getValue()));
					for (ChangeListener<Modification<E>> listener : _listeners)
					{
						// Listeners get the full new value, not the raw modification.
						listener.changed(Modifications.constant(_value.get()));
					}
				}
				else
				{
					setValue(target.modify(getValue()));	
				}
			}
		};
	}

	public final void addListener(ChangeListener<Modification<E>> listener)
	{
		if (listener == null) throw new NullPointerException();
		// Duplicates are kept and notified once per registration; removeListener drops one
		// occurrence.
		_listeners.add(listener);
	}
	
	public final void removeListener(ChangeListener<Modification<E>> listener)
	{
		_listeners.remove(listener);
	}

	private AtomicReference<E> _value = new AtomicReference<E>();
	private AtomicReference<Map<String, Object>> _hints = new AtomicReference<Map<String,Object>>(new HashMap<String, Object>());
	private Editor<E> _child;
	private Collection<ChangeListener<Modification<E>>> _listeners = new ArrayList<ChangeListener<Modification<E>>>();

}
