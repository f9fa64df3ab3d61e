/*
 * Message dialog built on DontShowMessageDialog that adds a centered push button, which opens the
 * permalink SystemProperties holds for "rb-ie-usage-guide" in the workbench's external browser;
 * the OK action adds no behavior.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import java.net.URL;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class ReplayWithIeInfoDialog extends DontShowMessageDialog
{

    public ReplayWithIeInfoDialog(IShellProvider window)
    {
        // The string is passed unchanged to the superclass with the provider's shell.
        super(window.getShell(), "c.w.p.w.p.ReplayWithIeInfoDialog");
    }
    
    protected void addAdditionalControls(Composite parent, int horizontal_indent)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(TextFactory.getText("ReplayWithIeInfoDialog.button_prompt"));
        button.setLayoutData(new GridData(GridData.CENTER, GridData.END, false, false));
        button.addSelectionListener( new SelectionListener() 
        {public void widgetDefaultSelected(SelectionEvent e) {}
         public void widgetSelected(SelectionEvent e)
         {
             // A failure to build the URL or open the browser is only logged, so the dialog stays
             // open with no message to the user.
             try {PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
                                           .openURL(new URL(SystemProperties.getInstance().getPermlink("rb-ie-usage-guide")));} 
             catch (Exception ex) { Debug.log.out("ReplayWithIeInfoDialog.widgetSelected() - unable to launch browser to help page", ex); }
         }});
    }

    protected void performOkAction()
    {
    }

}
