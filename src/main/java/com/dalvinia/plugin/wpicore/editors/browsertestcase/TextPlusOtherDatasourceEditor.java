/*
 * Widget that edits a DataSource either as plain text or through a dialog. A stack layout shows an
 * editable text field when the source is a FixedValueSource, or a read-only description otherwise.
 * Leaving the text field replaces the source with a fixed value of the typed text. The edit button
 * opens DatasourceEditDialog limited to contextless real-browser entries. setDatasource stores the
 * source at once but updates the widgets later on the display thread. Change listeners are
 * registered with a MethodDispatcher, and _listener forwards each change call to all of them.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditDialog;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.modification_listeners.ChangeListener;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class TextPlusOtherDatasourceEditor
{
    public TextPlusOtherDatasourceEditor(final Composite parent, final Repository repo, final ITestcase testcase)
    {
        _repo = repo;
        _body = new Composite(parent,SWT.NONE);
        _body.setLayout(new BorderLayout());

        _editor_area = new Composite(_body, SWT.NONE);
        _layout = new StackLayout();
        _editor_area.setLayout(_layout);
        _editor_area.setLayoutData(BorderLayout.CENTER);

        _datasource_description = new Text(_editor_area, SWT.BORDER);
        _datasource_description.setEditable(false);

        _text_entry = new Text(_editor_area, SWT.BORDER);
        _text_entry.addFocusListener(new FocusListener() {
            public void focusGained(final FocusEvent e)
            {
            }

            public void focusLost(final FocusEvent e)
            {
                // Only the visible text field counts; when the description is on top, losing focus
                // leaves the source alone.
                if (_layout.topControl == _text_entry) {
                    // A new fixed source is made and listeners are told on every focus loss, even
                    // if the text did not change.
                    _source = new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), _text_entry.getText());
                    _listener.changed(TextPlusOtherDatasourceEditor.this);

                }
            }
        });

        _datasource_description.setBackground(_text_entry.getBackground());

        final Button edit_button = new Button(_body, SWT.PUSH);
        edit_button.setLayoutData(BorderLayout.EAST);
        edit_button.setImage(WPImageCache.getInstance().getImage("edit.gif"));
        edit_button.setToolTipText(TextFactory.getText("TextPlusOtherDatasourceEditor.tooltip"));
        edit_button.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e)
            {
            }
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                // The dialog starts from the current source, so it edits what is shown.
                final DatasourceEditDialog dialog =
                        new DatasourceEditDialog(parent.getShell(), new DatasourceEditorInitializationContext(repo, testcase,
                                             DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
                                                                                  DataSourceEditorEntry.Attribute.REAL_BROWSER), false),
                                             _source);
                final int result = dialog.open();
                // Cancel keeps the old source and notifies no one.
                if (result == Window.OK) {
                    // true makes the queued runnable also notify listeners after the widgets are
                    // updated.
                    setDatasource(dialog.getDataSource(), true);
                    // This notification fires at once, while the widgets still show the old
                    // source.
                    _listener.changed(TextPlusOtherDatasourceEditor.this);
                }
            }
        });

        // Starts with an empty fixed value and the text field on top, without notifying listeners.
        setDatasource(null);
    }

    public void setDatasource(final DataSource source)
    {
        // Programmatic sets do not notify by default.
        setDatasource(source, false);
    }

    public void setDatasource(final DataSource source, final boolean notify_listeners)
    {
        // A null source becomes an empty fixed value, so getSource never returns null after
        // construction.
        if (source == null) {
            _source = new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "");
        }
        else {
            _source = source;
        }

        // The runnable reads _source when it runs, not when it was queued; two quick calls both
        // show the later source.
        _datasource_description.getDisplay().asyncExec(new Runnable() {

            @Override
            public void run()
            {
                // A fixed value is shown as editable text, and any other source as its toString in
                // the read-only field.
                if (_source instanceof FixedValueSource) {
                    _text_entry.setText(((FixedValueSource)_source).getContent());
                    _layout.topControl = _text_entry;
                    _editor_area.layout();
                }
                else {
                    _datasource_description.setText(_source.toString());
                    _layout.topControl = _datasource_description;
                    _editor_area.layout();

                    // highlight a dataset source whose dataset is missing from the repository
                    Color bg = _text_entry.getBackground();
                    // A null foreground sets the widget back to its default colour.
                    Color fg = null;
                    if (_source instanceof DatasetParameterSource) {
                        final DatasetParameterSource ds = (DatasetParameterSource)_source;
                        // A dataset source whose dataset the repository cannot find is shown white
                        // on dark red.
                        if (_repo.getDataset(ds.getParamID().getDataset()) == null) {
                            bg = ColorCache.RED_DARK;
                            fg = ColorCache.WHITE;
                        }
                    }
                    _datasource_description.setBackground(bg);
                    _datasource_description.setForeground(fg);
                }
                // Listeners are told only after the widgets show the new source.
                if (notify_listeners) {
                    _listener.changed(TextPlusOtherDatasourceEditor.this);
                }
            }

        });
    }

    public Control getControl()
    {
        return _body;
    }

    public DataSource getSource()
    {
        return _source;
    }

    public void addDatasourceEditorChangeListener(final ChangeListener<TextPlusOtherDatasourceEditor> listener)
    {
        // Every added listener is reached through the single _listener proxy.
        _listener_manger.addTarget(listener);
    }

    /**
     * It must be declared before _listener, whose initializer asks the dispatcher for its
     * implementation.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(ChangeListener.class);
    protected ChangeListener<TextPlusOtherDatasourceEditor> _listener = (ChangeListener<TextPlusOtherDatasourceEditor>)MethodDispatcher.getImplementation(_listener_manger);
    private Composite _body;
    /**
     * Switched between the text field and the description; both are children of _editor_area.
     */
    private final StackLayout _layout;
    private final Text _datasource_description;
    private final Text _text_entry;
    /**
     * Current value; replaced by setDatasource, by a dialog OK, or by focus loss in the text
     * field.
     */
    private DataSource _source;
    private final Composite _editor_area;
    /**
     * Used only to check whether a dataset source's dataset exists.
     */
    private Repository _repo;

}
