package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
* Basic testcase editor showing the page URLs of a testcase and its comments
* 
*/
public class BaseTestcaseEditor
    extends BaseRepositoryEditor
    implements ModifyListener
{
    /**
     * ID of this class for plugin extension purposes
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestcaseEditor";

    private Text _default_ui_output;
    private Text _comment_field;

    private BaseTestcaseInput _input;
    private HTTPTestCase _testcase;

    /**
     * Constructor
     */
    public BaseTestcaseEditor()
    {
    }

    /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
    */

    @Override
    public void init(IEditorSite site, IEditorInput input)
        throws PartInitException
    {
        super.init(site, input);
        // The input must be a BaseTestcaseInput; any other type throws ClassCastException here.
        _input = (BaseTestcaseInput) input;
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
     * Looks up the testcase in the repository and shows it, or shows an error message if it is not found.
     */
    @Override
    public void repositoryAvailable(Repository repository)
    {
        super.repositoryAvailable(repository);
        // Unlike the test result editor, this lookup runs on the calling thread.
        HTTPTestCase testcase = repository.getTestCase(_input.getTestcaseName());
        if(testcase != null) {
            testcaseAvailable(testcase);
        }
        else {
            showErrorMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found", new Object[] { _input.getTestcaseName(), repository.getFilePath() }));
        }
    }

    /**
     * Fills the panel with the page URLs of the testcase and its saved comments, then shows the content panel.
     * 
     * @param testcase testcase being displayed
     */
    public void testcaseAvailable(HTTPTestCase testcase)
    {
        // The testcase is stored before the UI check, so getTestcase works even when no widgets
        // were built.
        _testcase = testcase;
        if(_default_ui_output == null) {
            // no UI to fill
            return;
        }

        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < testcase.getCompositeSize(); i++) {
            // Every child of the testcase is cast to WebPage; any other child type throws
            // ClassCastException.
            WebPage page = (WebPage) testcase.childAt(i);
            // URLs go one per line with no trailing newline; three pages give "u1\nu2\nu3".
            if(i != 0) buffer.append('\n');
            buffer.append(page.getURL());
        }
        _default_ui_output.setText(buffer.toString());
        String comments = _input.getProperties().getString("comments");
        if(comments != null) _comment_field.setText(comments);
        showContentPanel(); // cause the UI to display
    }

    public HTTPTestCase getTestcase()
    {
        return _testcase;
    }

    public BaseTestcaseInput getInput()
    {
        return _input;
    }

    public void modifyText(ModifyEvent e)
    {
        // Every edit saves the comment under the "comments" property that testcaseAvailable reads
        // back.
        _input.getProperties().setString("comments", _comment_field.getText());
    }
}
