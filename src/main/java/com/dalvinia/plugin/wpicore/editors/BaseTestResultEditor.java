package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import org.apache.commons.collections.ListObserver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseTestResultEditor
    extends BaseRepositoryEditor
    implements ModifyListener, ListObserver, INavigatorRenameListener
{
    /**
     * ID of this class for plugin extension purposes
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor";

    private Text _default_ui_output;
    private Text _comment_field;

    private BaseTestResultInput _input;
    protected LoadtestResult _test_result;

    public BaseTestResultEditor()
    {
    }

    @Override
    public void init(IEditorSite site, IEditorInput input)
        throws PartInitException
    {
        super.init(site, input);
        // The input must be a BaseTestResultInput; any other type throws ClassCastException here.
        _input = (BaseTestResultInput) input;
    }

    /**
     * When a navigator node gets renamed, updates editor input to reflect this change
     */
    @Override
    public void resourceRenamed(NavigatorResource resource, String newname)
    {
        updateInput();
    }

    /**
     * When a repository gets renamed, updates editor input to reflect this change
     */
    @Override
    public void repositoryRenamed(Repository repo, String new_name)
    {
        IRepositoryElementEditorInput input = (IRepositoryElementEditorInput) getEditorInput();
        if(input.getRepositoryName().equals(repo.getFilePath())) {
            input.setRepositoryName(new_name);
        }
        updateInput();
    }

    /*
    * (non-Javadoc)
    * 
    * @see com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor#fillUserPanel(org.eclipse.swt.widgets.Composite)
    */

    @Override
    protected void fillUserPanel(Composite user_panel)
    {
        //renders user-visible controls within the panel
        user_panel.setLayout(new FillLayout());
        SashForm sash = new SashForm(user_panel, SWT.VERTICAL);
        _default_ui_output = new Text(sash, SWT.MULTI);
        _default_ui_output.setEditable(false);
        _comment_field = new Text(sash, SWT.MULTI);
        _comment_field.addModifyListener(this);
    }

    /**
     * Loads the test result in a background thread and shows it, or shows an error message if it is not found in the repository.
     */
    @Override
    public void repositoryAvailable(Repository repository)
    {
        super.repositoryAvailable(repository);
        // The test result lookup runs on a new thread instead of the caller's.
        new Thread(new Runnable() {
            public void run()
            {
                final LoadtestResult test_result = repository.getTestResult(_input.getTestResultName());
                if(test_result != null) {
                    // The field is set before testresultsAvailable because that method reads
                    // _test_result, not its parameter.
                    _test_result = test_result;
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run()
                        {
                            // fill the widgets on the UI thread
                            testresultsAvailable(test_result);
                        }
                    });
                }
                else {
                    final String errorMessage = TextFactory.getText("BaseTestResultsEditor.message.not_found",
                            new Object[] { _input.getTestResultName(), repository.getFilePath() });
                    // The not-found message is shown through asyncExec so the widget work runs on
                    // the UI thread.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run()
                        {
                            // show the error on the UI thread
                            showErrorMessage(errorMessage);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fills the panel with a summary of the loaded test result and its saved comments, then shows the content panel.
     * 
     * @param test_result test result being displayed
     */
    public void testresultsAvailable(LoadtestResult test_result)
    {
        // This stays null until fillUserPanel has built the widgets.
        if(_default_ui_output == null) {
            // no UI to fill
            return;
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append("Test results: ");
        buffer.append(_test_result.getName());

        buffer.append("\nTestcases:");
        for(LoadProfileEntry entry : _test_result.getLoadProfile().getEntries()) {
            buffer.append("\n  ");
            buffer.append(entry.getName());
        }

        buffer.append("\nStart time: ");
        buffer.append(DateUtil.toDurationString(_test_result.getStartTime(), 3));

        buffer.append("\nDuration = ");
        buffer.append(DateUtil.toDurationString(_test_result.getDuration(), 3));

        buffer.append("\nErrors = ");
        buffer.append(_test_result.getErrors().size());

        _default_ui_output.setText(buffer.toString());
        // Comments are read from the same "comments" property that modifyText writes on every
        // edit.
        String comments = _input.getProperties().getString("comments");
        if(comments != null) _comment_field.setText(comments);

        showContentPanel(); // cause the UI to display
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // The loaded result is released only after the superclass has finished disposing.
        _test_result = null;
    }

    public void testResultsClosed()
    {
        // close the tab
        getSite().getPage().closeEditor(this, false);
    }

    public LoadtestResult getTestResult()
    {
        return _test_result;
    }

    @Override
    public void updateInput()
    {
        BaseTestResultInput input = (BaseTestResultInput) getEditorInput();
        // Copies the loaded result's current name into the input before the superclass updates
        // from it, when _test_result is loaded.
        if(_test_result != null) input.setTestResultName(_test_result.getName());
        super.updateInput();
    }

    public void modifyText(ModifyEvent e)
    {
        // Every keystroke stores the full comment text in the input properties.
        _input.getProperties().setString("comments", _comment_field.getText());
    }

    /**
     * When a testresults gets removed, closes the editor if the client is currently using the testresults being removed
     */
    @Override
    public void itemRemoved(Repository repo, Object item)
    {
        if(item instanceof LoadtestResult) {
            // Only removal of the exact result instance shown closes the editor, and the close is
            // posted to the UI thread.
            if(item == _test_result) {
                // we're using the closing testresults
                getSite().getShell().getDisplay().asyncExec(new ResultsClosedRunner(this));
            }
        }
    }
}
