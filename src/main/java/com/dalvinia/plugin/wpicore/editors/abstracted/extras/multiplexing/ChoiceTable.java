/*
 * Edits a value by offering a table of choosables from an IChoiceProvider and replacing the value
 * when the user selects one. The content provider asks the provider for choosables using the
 * current value and hints, so setValue and hint both refresh the rows and then reselect every row
 * that recognizes the value. A flag mutes that programmatic reselection. As a result, only user
 * selections create a new value and report it to the listener as a constant modification.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ChoiceTable<T> implements Editor<T> {
  /**
   * Placeholder row shown when the provider returns an empty list. The label provider compares it
   * by identity, and the selection listener skips it because it is not a Choosable.
   */
  private final static Object EMPTY = new Object(); 
  private final String _empty_string;
  public ChoiceTable(
      String empty_string,
      Composite parent, 
      final ChangeListener<Modification<T>> listener,
      IChoiceProvider<T> provider) {
    
    _empty_string = empty_string;
    
    _viewer = new TableViewer(parent);
    
    _viewer.setContentProvider(new IStructuredContentProvider() {

      @Override
      public Object[] getElements(Object obj) {
        // The viewer input is the provider passed to setInput, so this cast matches it. On the
        // first fill, made during construction, the value is still null.
        @SuppressWarnings("unchecked")
        List<?> c = ((IChoiceProvider<T>)obj).getChoosables(_value, _hints);
        // Null yields no rows at all, while an empty list yields the single placeholder row
        // labelled with the empty string.
        if (c == null) {
          c = Collections.emptyList();
        } else if (c.size() == 0) {
          c = Collections.singletonList(EMPTY);
        }
        return c.toArray();
      }

      @Override
      public void dispose() {
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
      
    });
    
    _viewer.setLabelProvider(new ITableLabelProvider() {

      @Override
      public void removeListener(ILabelProviderListener listener) {
      }
      
      @Override
      public boolean isLabelProperty(Object element, String property) {
        return true;
      }
      
      @Override
      public void dispose() {
      }
      
      @Override
      public void addListener(ILabelProviderListener listener) {
      }
      
      @Override
      public String getColumnText(Object obj, int columnIndex) {
        if (obj == EMPTY) return _empty_string;
        // The column index is ignored, so any column shows the choosable's name.
        return ((Choosable<?>)obj).getName();
      }
      
      @Override
      public Image getColumnImage(Object obj, int columnIndex) {
        return null;
      }
      
    });
    
    // Setting the input fills the table before the selection listener below is registered.
    _viewer.setInput(provider);
    
    _viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent evt) {
        if (!_ignore_selection_updates.get()) {
          IStructuredSelection selection = (IStructuredSelection)evt.getSelection();
          Object first = selection.getFirstElement();
          // The placeholder row and an empty selection are not choices
          if (first instanceof Choosable) {
            // The new value is built from the old one and stored before the listener is told, so
            // later refreshes and reselections see it.
            _value = ((Choosable<T>)first).create(_value);
            listener.changed(Modifications.constant(_value));
          }
        }
      }
      
    });
  }
  
  /**
   * Walks the rows the viewer currently holds and selects each one that recognizes the current
   * value, which may be several or none. Choosables that are not Recognizers are never selected.
   */
  private void updateSelection() {
    // Muted so that setSelection below does not look like a user choice and re-create the value.
    // The finally block clears the flag even if a row throws.
    _ignore_selection_updates.set(true);;
    try {
      ArrayList<Recognizer> result = new ArrayList<Recognizer>();
      IStructuredContentProvider provider = (IStructuredContentProvider)_viewer.getContentProvider();

      for (Object o : provider.getElements(_viewer.getInput())) {
        if (o instanceof Recognizer && ((Recognizer)o).recognize(_value)) {
          result.add((Recognizer)o);
        }
      }
      _viewer.setSelection(new StructuredSelection(result));
    } finally {
      _ignore_selection_updates.set(false);
    }
  }
  
  @Override
  public void hint(Map<String, Object> hints) {
    _hints = hints;
    _viewer.refresh();
    updateSelection();
  }

  @Override
  public void setValue(T t) {
    _value = t;
    _viewer.refresh();
    updateSelection();
  }

  @Override
  public Control getControl() {
    return _viewer.getControl();
  }
  
  private Map<String, Object> _hints = new HashMap<String, Object>();

  private T _value;

  private final TableViewer _viewer;

  /**
   * Rows may vary with the value and hints, as the provider decides.
   */
  public static <T> EditorFactory<T> createFactory(final String empty_string, final IChoiceProvider<T> provider) {
    return new EditorFactory<T>() {

      @Override
      public Editor<T> createControl(Composite parent, ChangeListener<Modification<T>> listener) {
        return new ChoiceTable<T>(empty_string, parent, listener, provider);
      }
      
    };
  }

  /**
   * The same list is returned for every value and hints, so an empty list shows only the
   * placeholder row.
   */
  public static <T> EditorFactory<T> createFactory(final String empty_string, final List<? extends Choosable<T>> list) {
    return new EditorFactory<T>() {

      @Override
      public Editor<T> createControl(Composite parent, ChangeListener<Modification<T>> listener) {
        return new ChoiceTable<T>(empty_string, parent, listener, new IChoiceProvider<T>() {
          @Override
          public List<? extends Choosable<T>> getChoosables(T value, Map<String, Object> hints) {
            return list;
          }
          
        });
      }
      
    };
  }

  /**
   * True only while updateSelection is setting the selection itself.
   */
  private AtomicBoolean _ignore_selection_updates = new AtomicBoolean(false);
  
}
