/*
 * Adapts InlineDatasourceEditor to the generic Editor interface for typed DataSource values. Each
 * editor it creates turns the viewer's edit events into a Modification for the caller's change
 * listener. That Modification returns the viewer's current data source. forRealBrowsers builds a
 * factory whose context is limited to entries with the CONTEXTLESS and REAL_BROWSER attributes.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class InlineDatasourceEditorFactory<Implementation> implements EditorFactory<DataSource<Implementation>> {
    /**
     * The same context is passed to every viewer this factory creates.
     */
    private DatasourceEditorInitializationContext _context;

    public InlineDatasourceEditorFactory(final DatasourceEditorInitializationContext context) {
        _context = context;
    }

    @Override
    public Editor<DataSource<Implementation>> createControl(final Composite parent,
            final ChangeListener<Modification<DataSource<Implementation>>> listener) {
        final InlineDatasourceEditor viewer = new InlineDatasourceEditor(parent, _context);
        viewer.addEditListener(new Listener() {
            @Override
            public void handleEvent(Event event) {
                // modify ignores its argument e, so applying it yields whatever the viewer holds
                // at that moment.
                listener.changed(new Modification<DataSource<Implementation>>() {
                    @Override
                    public DataSource<Implementation> modify(final DataSource<Implementation> e) {
                        return viewer.getDataSource();
                    }
                });
            }
        });
        // Each method delegates to the viewer; setValue goes through setDataSource, which does not
        // fire the edit listener.
        return new Editor<DataSource<Implementation>>() {
            @Override
            public void setValue(final DataSource<Implementation> t) {
                viewer.setDataSource(t);
            }

            @Override
            public Control getControl() {
                return viewer.getControl();
            }

            @Override
            public void hint(final Map<String, Object> hints) {
                viewer.hint(hints);
            }
        };
    }

    /**
     * Builds the context from the repository and test case, with editor entries selected by the
     * CONTEXTLESS and REAL_BROWSER attributes.
     */
    public static InlineDatasourceEditorFactory<RealBrowser> forRealBrowsers(Repository repo,
            SteppedTestcase testcase) {
        return new InlineDatasourceEditorFactory<RealBrowser>(new DatasourceEditorInitializationContext(repo, testcase,
                DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS,
                        DataSourceEditorEntry.Attribute.REAL_BROWSER), false));
    }
}
