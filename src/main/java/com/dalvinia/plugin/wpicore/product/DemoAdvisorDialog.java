/*
 * Checks in the background how much demo time is left and, when none remains or it is about to run
 * out, shows an image dialog with clickable regions. start registers the status providers and
 * schedules a job; the job waits for the DemoStatus instance, then posts a check to the display,
 * which calls pop. The regions pop adds depend on whether time remains, and some of them call
 * start again so the check repeats after a license or account change.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.prefs.OpenPreferencePageAction;
import com.dalvinia.plugin.wpicore.widgets.ImageRegionPicker;
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Age;

import java.net.URL;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/** This will summon the Demo Mode Dialog at the appropriate time. */
public class DemoAdvisorDialog {
    /**
     * The shell provider supplies the parent for the popup and for the license download dialogs
     * opened from it.
     */
    public DemoAdvisorDialog(IShellProvider shell_provider) {
        _shell_provider = shell_provider;
    }

    private IShellProvider _shell_provider;
    
    public void start() {
        DemoStatus.setDemoStatusProvider(-1, DemoStatus.FROM_DEFAULT);
        DemoStatus.setDemoStatusProvider(0,  DemoStatus.FROM_FILE);
        
        Job job = new Job("Determine Demo Time Remaining") {
            @Override protected IStatus run(IProgressMonitor monitor) {
                 // The first wait happens on the job's thread, so the UI-thread runnable is posted
                 // only after the instance has been obtained once.
                 DemoStatus.waitForInstance();
                 // asyncExec is needed because SWT widgets, and so the dialog, must be created on
                 // the display thread, not on the job thread.
                 PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() { 
                     public void run() {
                         if ( (!  DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining()) || 
                                   DemoStatus.waitForInstance().isDemoTimeAboutToRunOut() ) {
                             pop();
                         }
                     }
                 });
                 return Status.OK_STATUS;
            }
        };

        job.schedule();
    }

    private void pop() {
        Dialog d = new Dialog(_shell_provider) { 
            // Overriding createContents replaces the whole dialog body, so no button bar is built
            // and the user leaves through a region click or by closing the window.
            public Control createContents(Composite parent) {
                ImageRegionPicker picker = new ImageRegionPicker();
                getShell().setText(TextFactory.getText("Load_Tester_Demo"));
                picker.setImage(WPImageCache.getInstance().getImage(
                                               DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ?
                                                       "splash-demo.png" : "splash-demo-expired.png"));
                // Width and height are the corner differences, e.g. 639-556 = 83 by 343-329 = 14
                // pixels of the image.
                picker.addImageRegion(new ImageRegionPicker.ImageRegion(
                        new Rectangle(556, 329, 639-556, 343-329), ImageRegionPicker.ImageRegionMode.UNDERLINE, null) {
                    public void clicked() {
                        // If downloading an existing license returns false, the license preference
                        // page is opened instead; either way start reruns the remaining-time check
                        // before this dialog closes.
                        if (! new DownloadExistingLicenseOption().run(_shell_provider.getShell())) {
                            OpenPreferencePageAction.createLicenseAction(PlatformUI.getWorkbench().
                                    getActiveWorkbenchWindow()).run();
                        }
                        start();
                        close();
                    }
               });

                if ( DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ) {
                    // The region's text is the termination timestamp formatted by
                    // Age.formatTimeAgo, and clicking it just closes the dialog.
                    picker.addImageRegion(new ImageRegionPicker.ImageRegion(
                         new Rectangle(374, 120, 614-374, 222-120), ImageRegionPicker.ImageRegionMode.RECTANGULAR, 
                         TextFactory.getText("X_Remaining", new Object[] { Age.formatTimeAgo(new Date( DemoStatus.waitForInstance().getTerminationTimestamp())) })) {
                        public void clicked() { close(); }
                    });
                } else {
                    picker.addImageRegion(new ImageRegionPicker.ImageRegion(new Rectangle(400, 127, 527-400, 141-127), ImageRegionPicker.ImageRegionMode.UNDERLINE, null) {
                        public void clicked() {
                            SystemProperties sysprops = SystemProperties.getInstance();
                            // Without stored portal credentials the user is asked to get an
                            // account first, and only an OK from that dialog reruns the check and
                            // closes this one. Otherwise the demo extension permlink opens in the
                            // external browser, any failure is only logged, and this dialog stays
                            // open.
                            if ( sysprops.getPortalCredentials() == null){
                                int result = AccountActionDialog.openAccountRequiredForDemoExtensionDialog(getShell());
                                if(result == IDialogConstants.OK_ID){
                                    start();
                                    close();
                                }
                            } else {
                                String where_to = sysprops.getPermlink("demoextension");
                                try { PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(where_to)); }
                                catch (Exception e) { Debug.log.out("Couldn't launch browser - ", e); }
                            }
                        } 
                    });
                }

                return picker.createControl(parent);
            }
        };
        int result = d.open();
        // A return code other than OK while no demo time remains closes the workbench, so
        // dismissing the expired dialog ends the application.
        if(result != IDialogConstants.OK_ID && ! DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining()){
            PlatformUI.getWorkbench().close(); 
        }
    }
}
