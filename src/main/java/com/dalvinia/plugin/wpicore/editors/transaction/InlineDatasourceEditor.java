/*
 * Edits a DataSource in SWT with an inline sub-editor and, beside it, an edit button that opens
 * DatasourceEditDialog. A dispatcher picks the inline part for each value. Fixed-value sources get
 * a plain text editor, and every other source gets a double-clickable placeholder that opens the
 * same dialog. Inline edits and accepted dialogs both update the held _datasource and then call
 * every registered edit listener. The constructor seeds an empty fixed-value source, so the editor
 * never starts without a value.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.DoubleClickableEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PlainTextEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditorDispatcher;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.MultiplexedEditorFactory2;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class InlineDatasourceEditor implements Editor<DataSource> {

    public InlineDatasourceEditor(final Composite parent, final DatasourceEditorInitializationContext editorcontext) {
        Assert.isNotNull(editorcontext);
        _editor_context = editorcontext;
        _control = new Composite(parent, SWT.NONE);
        // Two columns with no margins: the inline value editor in the first, the edit button in
        // the second.
        _control.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(0, 0).create());

        // Each inline modification is applied to the held source, then listeners get a null event
        // because no SWT event lies behind it.
        _text = new MultiplexedEditorFactory2<DataSource>(createDispatcher()).createControl(_control,
                new ChangeListener<Modification<DataSource>>() {
                    @Override
                    public void changed(final Modification<DataSource> modification) {
                        _datasource = modification.modify(_datasource);
                        notifyListeners(null);
                    }
                });
        // Only the text control grabs extra width; the button keeps its natural size.
        _text.getControl().setLayoutData(
                GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        Button button = new Button(_control, SWT.PUSH);
        button.setImage(WPImageCache.getInstance().getImage("edit.gif"));
        button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        button.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleRaiseDialog(e);
            }
        });

        // An empty FixedValueSource makes the dispatcher show the string editor from the start.
        setDataSource(new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), ""));
    }

    /**
     * The suppressions cover the raw FixedValueSource and SubEditorFactory generics used below.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private EditorDispatcher<DataSource> createDispatcher() {
        final EditorFactory<FixedValueSource<?>> string_editor = new SubEditorFactory<>(
                FixedValueSource.STRING, PlainTextEditorFactory.createPlainTextEditor());
        // Non-fixed sources cannot be typed inline, so this placeholder routes double-clicks to
        // the same dialog as the button.
        final DoubleClickableEditor<DataSource> dummy_editor = new DoubleClickableEditor<DataSource>(new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleRaiseDialog(e);
            }
        });
        dummy_editor.setHorizontalLimit(50);
        return new EditorDispatcher<DataSource>() {
            @Override
            public EditorFactory<? extends DataSource> getEditorFactory(final DataSource value) {
                // The choice is by runtime type: a FixedValueSource gets string_editor, while
                // anything else, including null, gets dummy_editor.
                if (value instanceof FixedValueSource) {
                    return string_editor;
                } else {
                    return dummy_editor;
                }
            }
        };
    }

    /**
     * Opens a modal dialog seeded with the current source, the context and the last hints. Only OK
     * replaces the value and notifies listeners with the triggering event; cancelling changes
     * nothing.
     */
    private void handleRaiseDialog(Event e) {
        DatasourceEditDialog dialog = new DatasourceEditDialog(((Control) e.widget).getShell(), _editor_context,
                getDataSource());
        // A null result is acceptable because setDataSource turns null into an empty fixed value.
        dialog.setNullSourceOk(true);
        dialog.setBlockOnOpen(true);
        dialog.hint(_hints);
        if (dialog.open() == Window.OK) {
            setDataSource(dialog.getDataSource());
            notifyListeners(e);
        }
    }

    /**
     * Listeners run in registration order; the event is null when the change came from the inline
     * editor.
     */
    private void notifyListeners(Event e) {
        for (Listener l : _edit_listeners) {
            l.handleEvent(e);
        }
    }

    @Override
    public Control getControl() {
        return _control;
    }

    /**
     * Returns only the inline sub-editor's control, not the composite that also holds the button.
     */
    public Control getDisplayControl() {
        return _text.getControl();
    }

    public DataSource getDataSource() {
        return _datasource;
    }

    @Override
    public void setValue(DataSource source) {
        setDataSource(source);
    }

    @Override
    public void hint(Map<String, Object> hints) {
        _hints = hints;
        _text.hint(hints);
    }

    /**
     * Null becomes an empty fixed value with a user-initiated context, so _datasource is never
     * null after this call. It does not notify edit listeners.
     */
    public void setDataSource(DataSource source) {
        if (source == null) {
            source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
        }
        _datasource = source;
        _text.setValue(source);
    }

    public void addEditListener(Listener listener) {
        _edit_listeners.add(listener);
    }

    /**
     * Stays an empty map until hint is called, so the dialog always gets a non-null map.
     */
    private Map<String, Object> _hints = new HashMap<String, Object>();
    private DataSource _datasource;
    private final Composite _control;
    private final Editor<DataSource> _text;
    final DatasourceEditorInitializationContext _editor_context;
    private final Collection<Listener> _edit_listeners = new ArrayList<Listener>();
}
