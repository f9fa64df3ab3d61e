/*
 * Hosts one child editor inside a margin-free composite and swaps it whenever the dispatcher picks
 * a different factory for the new value. Until the first setValue, a "???" label stands in. Each
 * swap disposes the old control, creates the new one and gives it the latest hints. Every setValue
 * then forwards the value and queues a single relayout of the ancestors on the display thread.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.StaticLabelFactory;
import com.dalvinia.swt.diagnostics.CompositeHelper;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Dynamically changes editor factories based upon the edited value,
 * as chosen by an EditorDispatcher.
 */
public class MultiplexedEditorFactory2<E> implements EditorFactory<E> {
  private final EditorDispatcher<E> _dispatcher;

  public MultiplexedEditorFactory2(EditorDispatcher<E> dispatcher) {
    _dispatcher = dispatcher;
  }

  
  @Override
  public Editor<E> createControl(Composite parent, final ChangeListener<Modification<E>> listener) {
    final AtomicReference<EditorFactory<E>> current_editor_factory = new AtomicReference<EditorFactory<E>>();
    final AtomicReference<Editor<E>> current_editor = new AtomicReference<Editor<E>>(null);
    final Composite control;
    {
      control = new Composite(parent, SWT.NONE);
      control.setLayout(GridLayoutFactory.fillDefaults().margins(0,0).create());
    }

    // ChoiceMultiplexer's factories never equal this placeholder, so their first setValue always
    // replaces it.
    current_editor_factory.set(new StaticLabelFactory<E>("???"));
    current_editor.set(current_editor_factory.get().createControl(control, listener));
    current_editor.get().getControl().setLayoutData(GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).create());
    current_editor.get().getControl().setToolTipText("This is an unpopulated MultiplexedEditorFactory. You might want to report this tooltip as a bug in the software.");

    return new Editor<E>() {
      @Override
      public void setValue(E value) {
        @SuppressWarnings("unchecked")
        EditorFactory<E> factory = (EditorFactory<E>) _dispatcher.getEditorFactory(value);
        // Equality, not identity, is tested here. A fresh factory equal to the current one keeps
        // the existing editor and only passes it the new value; setValue(FALSE) twice through
        // ChoiceMultiplexer builds the No editor once.
        if (!factory.equals(current_editor_factory.get())) {
          current_editor_factory.set(factory);
          // The old control is disposed before the new one is created in the same composite, so
          // the composite holds one child editor at a time.
          if (current_editor.get() != null) current_editor.getAndSet(null).getControl().dispose();
          current_editor.set(factory.createControl(control, listener));
          current_editor.get().getControl().setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
          // Hints given earlier are replayed, so a freshly created editor sees the same hints as
          // the one it replaced.
          current_editor.get().hint(_hints);
        }
        try {
          current_editor.get().setValue(value);
        } catch(ClassCastException e) {
          Debug.log.out("EditorDispatcher specified " + current_editor.get() + " to edit " + value + " but that editor rejected that value.");
          throw e;
        }
        
        layoutAncestors();
      }
      
      @Override
      public void hint(Map<String, Object> hints) {
        // Stored so that editors created by later swaps also receive these hints.
        _hints = hints;
        current_editor.get().hint(hints);
      }

      @Override
      public Control getControl() {
        return control;
      }
      
      private void layoutAncestors() {
        // Coalesces layouts: while one is queued, later calls add nothing until it runs.
        if (_pending_layout.getAndSet(true)) return;
        if (getControl().isDisposed()) return;
        getControl().getDisplay().asyncExec(new Runnable() {

          @Override
          public void run() {
            // Cleared first, so a setValue arriving during this layout queues another one.
            _pending_layout.set(false);
            // The control can be disposed between queueing and running.
            if (getControl().isDisposed()) return;
            CompositeHelper.makeHorizontalExpandy(getControl());
            CompositeHelper.layoutAncestors(getControl());
          }
          
        });
      }
      
      private AtomicBoolean _pending_layout = new AtomicBoolean(false);

      private Map<String, Object> _hints = new HashMap<String, Object>();
    };
  }
  
}
