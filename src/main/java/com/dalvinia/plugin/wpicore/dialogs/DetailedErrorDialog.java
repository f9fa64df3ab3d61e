package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.FormHyperlinkFollower;
import com.dalvinia.swt.FormToolkitDisposer;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.DetailedError;

import java.net.URL;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Shows a DetailedError: its title, reason and solutions as formatted text, troubleshooting
 * options, optional help, and one button per external action. There is no Cancel button.
 */
public class DetailedErrorDialog extends TitleAreaDialog
{
    /**
     * Constructs a new instance of this dialog with the given DetailedError.
     * 
     * @param parentShell The parent shell of this dialog.
     * 
     * @param error The error for which to display information.
     */
    public DetailedErrorDialog(Shell parentShell, DetailedError error)
    {
        super(parentShell);
        // Makes the shell resizable.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        _error = error;
        // The help button appears only when the error names a help file.
        setHelpAvailable(error.getHelpFile() != null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureShell(Shell s)
    {
        super.configureShell(s);
        
        String title = _error.getTitle();
        // A null title leaves the shell's default text.
        if (title != null) { s.setText(title); }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createContents(Composite parent)
    {
        Control contents = super.createContents(parent);
        setTitle(_error.getDescription());
        setMessage(_error.getLongDescription(), IMessageProvider.ERROR);
        return contents;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Control createDialogArea(Composite parent)
    {
        // The height hint is read here, so setTextHeightHint has to be called before the dialog is
        // created.
        Control ctrl = createDetailedErrorControl(parent, _error, _text_height_hint);
        ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The troubleshooting options go below the error text and grab width but not height.
        TroubleshootingAndSupportOptions options = new TroubleshootingAndSupportOptions(parent);
        options.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        setupOptionsWidget(options);
        
        String helpfile = _error.getHelpFile(); 
        // F1 help is registered only when a help file exists; otherwise popHelpInfo would get a
        // null file.
        if (helpfile != null)
        {        
            parent.addHelpListener(new HelpListener() 
            {
                public void helpRequested(HelpEvent e)
                {
                    popHelpInfo();
                }
            });
        }
        return ctrl;
    }
    
    /**
     * This method uses TroubleshootingAndSupportOptions to render controls at the
     * bottom of the dialog. This class may be sub-classed to override this method
     * and provide different controls.
     * 
     * @param options The TroubleshootingAndSupportOptions to populate.
     */
    protected void setupOptionsWidget(TroubleshootingAndSupportOptions options)
    {
        if (_error.getHelpFile() != null)
        {
            TroubleshootingAndSupportOptions.Option read_manual = options.createReadManualOption();
            read_manual.addSelectionListener(
                new SelectionAdapter()
                {                
                    @Override
                    public void widgetSelected(SelectionEvent evt)
                    {
                        popHelpInfo();
                    }
                }
            );
        }
        
        options.createSupportWizardOption(_error.getLongDescription(), 
                _error.getDetailedDescription(), null, true);
        options.createCommonOptions();        
    }
    
    /**
     * Opens the help page for this error.
     */
    protected void popHelpInfo()
    {
        PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(WpiCore.getHelpHref(_error.getHelpFile()));
    }

    /**
     * Returns a control which displays the Error's image, detailed description and
     * solutions in a formatted text widget.
     * 
     * @param parent The parent Composite of the returned control.
     * @param error The DetailedError being presented to the user.
     * @param txt_height_hint The height hint to use for laying out the detailed information explanation.
     * 
     * @return A Control which displays the Error's image, detailed description and
     *          solutions in a formatted text widget.
     */
    public static Control createDetailedErrorControl(Composite parent, DetailedError error, int txt_height_hint)
    {
        FormToolkit toolkit = FormToolkitDisposer.prepareToolkitFor(parent);
        Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        form.setFont(JFaceResources.getBannerFont());
        Composite formbody = form.getBody();
        formbody.setLayout(new TableWrapLayout());
                
        String image_name = error.getImageName();
        if (image_name != null)
        {
            ImageHyperlink banner = toolkit.createImageHyperlink(formbody, SWT.NONE);
            banner.setImage(WPImageCache.getInstance().getImage(image_name));
            banner.setHref(error.getImageUrl());
            banner.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
            String tip = error.getImageTip();
            if (tip != null) { banner.setToolTipText(tip); }
            banner.setLayoutData(new TableWrapData(TableWrapData.CENTER));
        }
        
        FormText text = toolkit.createFormText(formbody, false);
        TableWrapData layoutData = new TableWrapData(TableWrapData.FILL_GRAB);
        layoutData.heightHint = txt_height_hint;
        // Caps the wrap width at 450 pixels; the height comes from the caller's hint.
        layoutData.maxWidth = 450;
        text.setLayoutData(layoutData);
        
        try
        {
            // The text is parsed as FormText markup with URLs expanded; markup FormText rejects
            // raises IllegalArgumentException and drops to plain text.
            text.setText(getDetailedContentHtml(error), true, true);
        }
        catch (IllegalArgumentException iae)
        {
            Debug.log.out("DetailedErrorDialog - message contained illegal HTML, switching to plain view", iae);
            // Keeps whitespace so the newlines in the plain-text version show as line breaks.
            text.setWhitespaceNormalized(false);
            text.setText(getDetailedContentPlainText(error), false, true);
        }
        text.addHyperlinkListener(FormHyperlinkFollower.INSTANCE);
        
        return form;
    }
    
    /**
     * Returns the text of the Error's detailed explanation as a HTML string.
     * 
     * @param error The error for which to get the detailed explanation.
     * 
     * @return A String containing a HTML representation of the Error's detailed
     *         explanation.
     */
    private static String getDetailedContentHtml(DetailedError error)
    {
        StringBuilder content = new StringBuilder(1024);
        // The description and solutions are appended as they are, so any markup in them is
        // interpreted.
        content.append("<form><p><b>").append(TextFactory.getText("DetailedErrorDialog.reason"))
                .append("</b></p><p>")
                .append(error.getDetailedDescription())
                .append("</p>");
        
        String[] solutions = error.getSolutions();
        // Null solutions omit the heading entirely; an empty array shows the heading with no
        // items.
        if (solutions != null)
        {
            content.append("<p><b>")
                    .append(TextFactory.getText("DetailedErrorDialog.solution"))
                    .append("</b></p>");
            for (String solution : solutions)
            {
                content.append("<li>").append(solution).append("</li>");
            }
        }
        
        content.append("</form>");        
        return content.toString(); 
    }
    
    /**
     * Returns the text of the Error's detailed explanation as plain text. This method
     * may be used as a fall-back under error conditions when normal HTML processing fails.
     * 
     * @param error The error for which to get the detailed explanation.
     * 
     * @return A String containing a plain text representation of the Error's detailed
     *         explanation.
     */
    private static String getDetailedContentPlainText(DetailedError error)
    {
        // Same content as getDetailedContentHtml, using newlines and "* " bullets instead of
        // markup.
        StringBuilder content = new StringBuilder(1024);

        content.append(TextFactory.getText("DetailedErrorDialog.reason")).append('\n');
        content.append(error.getDetailedDescription()).append('\n');
        
        String[] solutions = error.getSolutions();
        if (solutions != null)
        {
            content.append('\n').append(TextFactory.getText("DetailedErrorDialog.solution")).append('\n');
            for (String solution : solutions)
            {
                content.append("* ").append(solution).append('\n');
            }
        }
        
        return content.toString();
    }

    /**
     * {@inheritDoc}
     * 
     * Requests for the IDialogConstants.CANCEL_ID button are ignored and return
     * <code>null</code>; all other buttons are created normally.
     */
    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
        // this dialog shows no Cancel button
        if (id == IDialogConstants.CANCEL_ID) 
        { 
            // The default button bar asks for OK and Cancel; only OK is created, and
            // getButton(CANCEL_ID) stays null.
            return null; 
        }
        else
        {
            return super.createButton(parent, id, label, defaultButton);
        }
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Action buttons are created before OK, with consecutive IDs; three actions get 1074, 1075
        // and 1076.
        int external_actions = 0;
        for (DetailedError.ExternalAction action : _error.getActions())
        {
            createButton(parent, ERROR_ACTION_BUTTON_ID + external_actions, action.getDescription(), false);
            ++external_actions;
        }
        
        super.createButtonsForButtonBar(parent);
    }

    /**
     * {@inheritDoc}
     * 
     * Buttons ERROR_ACTION_BUTTON_ID to ((ERROR_ACTION_BUTTON_ID + number of error actions) - 1)
     * open the destination of the matching error action in an external browser; all other
     * IDs are passed to the default handling.
     */
    @Override
    protected void buttonPressed(int id)
    {
        // IDs at or above the base but past the last action fall through to the default handling.
        if (id >= ERROR_ACTION_BUTTON_ID)
        {
            List<DetailedError.ExternalAction> actions = _error.getActions();
            int index = id - ERROR_ACTION_BUTTON_ID;
            if (index < actions.size())
            {
                URL destination = actions.get(index).getDestination();
                try
                {
                    PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(destination);
                }
                catch (PartInitException pie)
                {
                    // A failure to open the browser is only logged and the dialog stays open.
                    // After any action button the method returns without closing the dialog.
                    Debug.log.out("DetailedErrorDialog - unable to open browser to: " + destination);
                }
                return;
            }
        }
        super.buttonPressed(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setShellStyle(int newShellStyle)
    {
        // Made public so callers can change the style before the dialog is opened.
        super.setShellStyle(newShellStyle);
    }
    
    /**
     * Sets the height hint in pixels to use when laying out the detailed 
     * information text box. By default this value is 200. This method should be called prior
     * to <code>create*()</code> methods.
     * 
     * @param hint The height hint in pixels.
     */
    public void setTextHeightHint(int hint)
    {
        _text_height_hint = hint;
    }
    
    /** The hint in pixels to use for the detailed information text box. */
    private int _text_height_hint = DEFAULT_TEXT_HEIGHT_HINT;
    
    /** The error for which this dialog displays information */
    protected final DetailedError _error;
    
    /** Default hint in pixels to use for the detailed information text box */
    public static final int DEFAULT_TEXT_HEIGHT_HINT = 200;
    
    /** The button ID to use for the buttons of ERROR_ACTION type */
    private static final int ERROR_ACTION_BUTTON_ID = 1074;
}
