/*
 * Static helpers that build, wrap and combine EditorFactory instances. Several return an anonymous
 * factory whose createControl calls a wrapped factory and returns an Editor. That Editor forwards
 * setValue, hint and getControl to the inner editor and changes one part along the way.
 * guardValues transforms values and modifications, resistEditLoops keeps setValue and change
 * events from feeding each other, and putInGridLayout, layoutHorizontal and embiggen place
 * controls in SWT grid composites. The adapters convert between EditorFactory, ControlFactory and
 * bare Controls.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.StaticLabelFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EditorFactories
{
	/**
	 * Before a value reaches the inner editor, it goes through Modifications.modify with in. Each
	 * modification the inner editor emits is combined with out by Modifications.merge before it
	 * reaches the caller's listener.
	 */
	public static <T extends Serializable> EditorFactory<T> guardValues(final EditorFactory<T> factory, 
			final Modification<T> in, final Modification<T> out)
	{
		return new EditorFactory<T>() {
			@Override
			public Editor<T> createControl(Composite parent, final ChangeListener<Modification<T>> listener)
			{
				final Editor<T> editor = factory.createControl(parent, new ChangeListener<Modification<T>>() {
					@Override
					public void changed(Modification<T> target)
					{
						listener.changed(Modifications.merge(target, out));
					}
				});
				return new Editor<T>() {
					@Override
					public void setValue(T t)
					{
						editor.setValue(Modifications.modify(in, t));	
					}
					@Override
					public Control getControl()
					{
						return editor.getControl();
					}
					@Override
					public void hint(Map hints)
					{
						editor.hint(hints);
					}
				};
			}
		};
	}
	
	/**
	 * Each created editor gets its own three flags, which only its inner listener and its wrapper
	 * share, so editors made by the same factory do not interfere with each other.
	 */
	public static <T> EditorFactory<T> resistEditLoops(final EditorFactory<T> inner)
	{
		return new EditorFactory<T>() {
			@Override
			public Editor<T> createControl(Composite parent, final ChangeListener<Modification<T>> listener)
			{
				// Starts true so events fired while the inner editor is being built are dropped;
				// the outer finally clears it whether createControl returns or throws.
				final AtomicBoolean resist_emitting_modification_events_during_set_value = new AtomicBoolean(true);
				// True while the caller's listener runs, so a setValue called synchronously from
				// that listener is ignored instead of re-entering the inner editor.
				final AtomicBoolean resist_set_value_calls_during_modification_events = new AtomicBoolean(false);
				// Starting at 0 keeps the warning below quiet until a first event has been
				// forwarded.
				final AtomicLong last_modification_event = new AtomicLong(0);
				try
				{
					final Editor<T> inner_editor = inner.createControl(parent, new ChangeListener<Modification<T>>() {
						@Override
						public void changed(Modification<T> target)
						{
							try
							{
								// Set even when the event is dropped; the finally clears it even
								// if the listener throws.
								resist_set_value_calls_during_modification_events.set(true);
								if (!resist_emitting_modification_events_during_set_value.get())
								{
									listener.changed(target);
									// Stamped after the listener returns, so the 10 ms window is
									// measured from the end of the callback.
									last_modification_event.set(System.currentTimeMillis());
								}
							}
							finally
							{
								resist_set_value_calls_during_modification_events.set(false);
							}
						}
					});
					return new Editor<T>()
					{
						@Override
						public void setValue(T t)
						{
							if (resist_set_value_calls_during_modification_events.get()) return;
							try
							{
								// Events the inner editor raises in reaction to this programmatic
								// set are dropped, so the caller never hears its own value back.
								resist_emitting_modification_events_during_set_value.set(true);
								inner_editor.setValue(t);
								/* If we're very close in time to a modification, the caller may have bypassed
								 * the edit loop resistance via an asynchronous exec. */
								if (last_modification_event.get() >= System.currentTimeMillis() - 10)
								{
									// Example: an event stamped at 1000 ms and a check at 1008 ms
									// gives 1000 >= 998, so this logs; at 1011 ms it gives 1000 >=
									// 1001, which is false.
									Debug.log.out("Warning: setValue() called within a few milliseconds of sending a modification event -- you may be bypassing edit loop resistance via AsyncExec, "
										+ "which could result in strange timing bugs in the UI.");
								}
							}
							finally
							{
								resist_emitting_modification_events_during_set_value.set(false);	
							}
						}
	
						@Override
						public void hint(Map hints)
						{
							inner_editor.hint(hints);
						}
	
						@Override
						public Control getControl()
						{
							return inner_editor.getControl();
						}
					};
				}
				finally
				{
					resist_emitting_modification_events_during_set_value.set(false);
				}
			}
		};
	}

	public static <T> EditorFactory<T> label(String label, EditorFactory<T> inner)
	{
		return new TranslatableEditorFactory<T>("[label]: {0}", new StaticLabelFactory<T>(label), Collections.singletonList(inner));
	}
	
	public static EditorFactory<Boolean> booleans(final String s_true, final String s_false)
	{
		return new ChoiceMultiplexer<Boolean>().addAll(Choices.booleans(s_true, s_false)).withSwitcherStyle(ChoiceMultiplexer.SwitcherStyle.SIMPLE)
			.getEditorFactory();
	}
	
	public static <T> EditorFactory<T> putInGridLayout(final EditorFactory<T> inner, final GridDataFactory gd)
	{
		return new EditorFactory<T>()
		{
			@Override
			public Editor<T> createControl(Composite parent, ChangeListener<Modification<T>> listener)
			{
				// The inner control gets gd's layout data inside this zero-margin wrapper, but
				// getControl returns the wrapper, so the caller lays out the wrapper and not the
				// inner control.
				Composite c = new Composite(parent, 0x0);
				c.setLayout(GridLayoutFactory.swtDefaults().margins(0, 0).create());
				Editor<T> editor = inner.createControl(c, listener);
				editor.getControl().setLayoutData(gd.create());
				
				return new Editor<T>() {

					@Override
					public void setValue(T t)
					{
						editor.setValue(t);
					}

					@Override
					public Control getControl()
					{
						return c;
					}

					@Override
					public void hint(Map hints)
					{
						editor.hint(hints);
					}
					
				};
			}
		};
	}
	
	
	/**
	 * Binds one fixed listener so the factory fits ControlFactory; the created Editor is returned
	 * as the HasControl.
	 */
	public static <E> ControlFactory unEditorFactory(final EditorFactory<E> factory, final ChangeListener<Modification<E>> listener)
	{
		return new ControlFactory() {
			@Override public HasControl createControl(Composite parent)
			{
				return factory.createControl(parent, listener);
			}
		};
	}
	
	/**
	 * The created editor exposes the control and forwards hints, but setValue discards values and
	 * the listener is never called.
	 */
	public static <E> EditorFactory<E> wrapControlFactory(final ControlFactory factory)
	{
		return new EditorFactory<E>() {
			@Override
			public Editor<E> createControl(Composite parent, ChangeListener listener)
			{
				final HasControl control = factory.createControl(parent);
				return new Editor<E>() {
					@Override
					public void setValue(E t)
					{	
					}
					@Override
					public Control getControl()
					{
						return control.getControl();
					}
					@Override
					public void hint(Map hints)
					{
						control.hint(hints);
					}
				};
			}
		};
	}
	
	public static <E> EditorFactory<E> layoutHorizontal(EditorFactory<E> ef1, EditorFactory<E> ef2)
	{
		List<EditorFactory<E>> editors = new ArrayList<EditorFactory<E>>();
		editors.add(ef1);
		editors.add(ef2);
		return layoutHorizontal(editors);
	}
	
	/**
	 * One grid column per factory puts every child in a single row, in list order. All children
	 * share the caller's listener, and setValue and hint reach each child in that same order.
	 */
	public static <E> EditorFactory<E> layoutHorizontal(final List<EditorFactory<E>> editors)
	{
		return new EditorFactory<E>() {
			
			@SuppressWarnings("unchecked")
			@Override
			public Editor<E> createControl(Composite parent,
					final ChangeListener listener)
			{
				final Composite root = new Composite(parent, 0x0);
				final ArrayList<Editor<E>> controls = new ArrayList<Editor<E>>();
				root.setLayout(GridLayoutFactory.swtDefaults().
						margins(0, 0).
						numColumns(editors.size()).
							create());
				for (int i = 0; i < editors.size(); i++)
				{
					EditorFactory<E> factory = editors.get(i);
					// A null entry stops the loop with earlier children already created inside
					// root.
					if (factory == null) throw new NullPointerException();
					Editor<E> component = factory.createControl(root, listener);
					controls.add(component);
					// Children fill their cell across and are centered vertically; they grab extra
					// height but not extra width.
					component.getControl().setLayoutData(
					GridDataFactory.fillDefaults().
						grab(false, true).
						align(SWT.FILL, SWT.CENTER).
						create());
				}
				return new Editor<E>() {
					@Override
					public void setValue(E t)
					{
						for (Editor<E> control : controls) control.setValue(t);
					}
					@Override
					public void hint(Map hints)
					{
						for (Editor<E> control : controls) control.hint(hints);
					}
					@Override
					public Control getControl()
					{
						return root;
					}
					
				};
			}
		};
	}

	/**
	 * The result ignores values and hints and never reports changes.
	 */
	public static <E> Editor<E> wrapControl(final org.eclipse.swt.widgets.Control control)
	{
		return new Editor<E>() {
			@Override
			public void hint(Map<String, Object> hints)
			{
			}

			@Override
			public void setValue(E t)
			{				
			}
			
			@Override
			public Control getControl()
			{
				return control;
			}
		};
	}
	
	/**
	 * The child gets a 600 by 400 pixel size hint through putInGridLayout.
	 */
	public static <E> EditorFactory<E> embiggen(EditorFactory<E> small)
	{
		return EditorFactories.putInGridLayout(small, GridDataFactory.swtDefaults().hint(600, 400));
	}
	
}
