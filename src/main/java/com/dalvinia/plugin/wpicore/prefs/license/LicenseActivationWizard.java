/*
 * Runs a JFace wizard that carries out a LicenseActivationJob, either by submitting to the portal
 * automatically or through a manual, file-based route chosen on the first page. getNextPage splits
 * the flow after the toggle page and stops forward movement at the last page of each branch.
 * AutoActivationRunner listens for page changes and, when the progress page is shown, runs the
 * job's autoSubmit in the container's progress context, then rewrites that page's text as success
 * or failure. Both the runner and the manual-export step are only registered in setContainer. The
 * page fields are shared by every callback and stay null when the job type leaves a page out.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.webservice.ClientException;
import com.dalvinia.plugin.wpicore.portal.PortalConnectivityMonitor;
import com.dalvinia.plugin.wpicore.wizards.FileSelectionPage;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.ToggleWizardPage;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.util.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public class LicenseActivationWizard extends Wizard
   {
   /**
    * Toggle indices, matching the order of the two option key suffixes given to ToggleWizardPage
    * in addPages: index 0 is the job's automatic option and index 1 is ".button_manual".
    */
   private static final int ACTIVATION_SELECTION_AUTOMATIC = 0;
   private static final int ACTIVATION_SELECTION_MANUAL = 1;

   /**
    * The toolkit creator is tied to this wizard and released in dispose. A progress monitor is
    * needed because AutoActivationRunner calls getContainer().run.
    */
   public LicenseActivationWizard(LicenseActivationJob model)
      {
      _job = model;
      
      _toolkit_creator = new FormToolkitCreator(this);
      
      setWindowTitle(_job.getText("wizard.title"));
      setNeedsProgressMonitor(true);
      }
   
   @Override
   public void addPages()
      {
      _type_page = new ToggleWizardPage("ActivationTypeSelection", null, _job.getAutomaticOptionKeySuffix(), ".button_manual");
      
      _type_page.configureText(
         _job.getTextKeyPrefix() + "wizard_intro",
         null,
         new Object[] { _job._license.getSerial() },
         null,
         null);
      
      // Manual is preselected only when the last connectivity state is exactly FALSE. A null
      // (unknown) or TRUE state preselects automatic.
      if (Boolean.FALSE.equals(PortalConnectivityMonitor.getLastConnectivityState()))
         {
         _type_page.setSelectedToggleOption(ACTIVATION_SELECTION_MANUAL);
         }
      else
         {
         _type_page.setSelectedToggleOption(ACTIVATION_SELECTION_AUTOMATIC);
         }
      
      addPage(_type_page);

      _auto_activate_page = new PlainTextWizardPage("ActivationJobProgress", null);
      // Starts the progress page as incomplete with progress text. pageChanged resets it the same
      // way each time the page is entered.
      prepareAutoProgressText();
      addPage(_auto_activate_page);
      
      // The export page is added unless the job answers exactly FALSE, so a null answer still adds
      // it. LicenseActivatorJob returns FALSE and gets no export page; LicenseDeactivatorJob
      // returns TRUE and gets one.
      if (!Boolean.FALSE.equals(_job.exportAfterAutosubmit()))
         {
         _auto_export_page = new FileSelectionPage("ExportLicense", null);

         _auto_export_page.configureText(
            _job.getTextKeyPrefix() + "auto_export",
            null, null, null, null);
         
         _auto_export_page.suggestFileNameInUserHome(lookupSuggestedFileName("auto_export"));

         addPage(_auto_export_page);
         }
      
      // Created here but added last, so in the default page order it follows the manual selection
      // page.
      _manual_exported_page = new PlainTextWizardPage("ManualExportInstructions", _toolkit_creator);
      _manual_exported_page.setExpandWizardTextURLs(true);
      _manual_exported_page.setParseWizardTextTags(true);
      
      // Jobs with manual export get a file selection page first, and the instructions text is
      // filled in later with the chosen file path by the page-changing listener. Other jobs get
      // parameterless instructions now.
      if (_job instanceof ActivationJobWithManualExport)
         {
         _manual_selection_page = new FileSelectionPage("ManualActivationExport", null);
         
         _manual_selection_page.configureText(
            _job.getTextKeyPrefix() + "manual_export",
            null, null, null, null);
         
         _manual_selection_page.suggestFileNameInUserHome(lookupSuggestedFileName("manual_export"));

         addPage(_manual_selection_page);
         }
      else
         {
         configureManualExportInstructions(null);
         }
      
      addPage(_manual_exported_page);
      }

   /**
    * Looks up key + ".suggested_file", formatted with the license serial.
    */
   private String lookupSuggestedFileName(String key)
      {
      return _job.getText(key + ".suggested_file",
         _job._license.getSerial());
      }

   @Override
   public boolean performFinish()
      {
      // Finishing on the export page succeeds only if the export operation returns a file; a null
      // result returns false and keeps the wizard open. On any other page, finishing succeeds
      // without doing any work.
      _successful = true;
      if (getContainer().getCurrentPage() == _auto_export_page)
         {
         _successful &= _auto_export_page.runFileOperation(_job.createExportLicenseOperation()) != null;
         }
      return _successful;
      }
   
   @Override
   public boolean performCancel()
      {
      // _successful is cleared before the job's veto is asked. For example, LicenseDeactivatorJob
      // can refuse here after a deactivation has already happened, and the wizard then stays open.
      _successful = false;
      if (_job.requestCancel(this))
         {
         if (super.performCancel())
            {
            return true;
            }
         }
      return false;
      }

   @Override
   public boolean canFinish()
      {
      // Finish is offered only on the instructions page, on the export page, or on the progress
      // page when the job does not answer exactly TRUE to exportAfterAutosubmit. The null check on
      // _auto_export_page stops a null current page from matching an absent export page. The page
      // must also be complete, and the progress page becomes complete only after a successful
      // submission.
      IWizardPage current_page = getContainer().getCurrentPage();
      if ((current_page == _manual_exported_page)
         ||
         ((current_page == _auto_export_page) && (_auto_export_page != null))
         ||
         ((current_page == _auto_activate_page) && !Boolean.TRUE.equals(_job.exportAfterAutosubmit())))
         {
         if ((current_page != null) && current_page.isPageComplete())
            {
            return true;
            }
         }
      return false;
      }

   @Override
   public IWizardPage getNextPage(IWizardPage page)
      {
      if (page == _type_page)
         {
         switch (_type_page.getSelectedToggleOption())
            {
            case ACTIVATION_SELECTION_AUTOMATIC :
               return _auto_activate_page;
               
            case ACTIVATION_SELECTION_MANUAL :
               {
               // Without a manual selection page, the manual route goes straight to the
               // instructions page.
               IWizardPage first_manual_page = _manual_selection_page;
               if (first_manual_page == null)
                  {
                  first_manual_page = _manual_exported_page;
                  }
               return first_manual_page;
               }
               
            default :
               return null;
            }
         }
      
      // No forward movement allowed when in sense of showing automatic-only pages.
      IWizardPage last_auto_page = _auto_export_page;
      // The automatic route ends at the export page if there is one, otherwise at the progress
      // page. Returning null there keeps Next from running on into the manual pages, which come
      // later in the page order.
      if (last_auto_page == null)
         {
         last_auto_page = _auto_activate_page;
         }
      if ((page == last_auto_page) || (page == _manual_exported_page))
         {
         return null;
         }
      
      // Other pages follow the order in which they were added, so the manual selection page leads
      // to the instructions page.
      return super.getNextPage(page);
      }
   
   @Override
   public void dispose()
      {
      // Releases the toolkit resources before the base wizard disposes its pages.
      _toolkit_creator.dispose(this);
      super.dispose();
      }

   /* the auto-activate progress page */
   class AutoActivationRunner implements Runnable, IRunnableWithProgress, IPageChangedListener
      {
      /**
       * Each time the progress page becomes selected, its text is reset and run() is queued with
       * asyncExec, so the submission starts after the page change completes rather than inside
       * this listener.
       */
      public void pageChanged(PageChangedEvent evt)
         {
         if (evt.getSelectedPage() == _auto_activate_page)
            {
            prepareAutoProgressText();
            ((IShellProvider)evt.getPageChangeProvider()).getShell().getDisplay().asyncExec(this);
            }
         }
      
      /**
       * Runs inside container.run. A LicenseException is wrapped so that run() can unwrap it from
       * the InvocationTargetException. The task length is UNKNOWN because autoSubmit reports no
       * progress steps.
       */
      public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
         {
         monitor.beginTask(_job.getText("autoprogress.task"), IProgressMonitor.UNKNOWN);
            
         try
            {
            _job.autoSubmit();
            }
         catch (LicenseException le)
            {
            throw new InvocationTargetException(le);
            }
         
         monitor.done();
         }
      
      /**
       * Forks the work with cancel disabled. The page is marked complete only if no exception
       * escapes.
       */
      public void run()
         {
         Throwable exception = null;
         try
            {
            getContainer().run(true, false, this);
            _auto_activate_page.setPageComplete(true);
            }
         catch (InvocationTargetException ite)
            {
            // A LicenseException or ClientException cause is reported directly; any other cause
            // keeps its wrapper for the message.
            Throwable source = ite.getCause();
            if ((source instanceof LicenseException)
               || (source instanceof ClientException))
               exception = source;
            else
               exception = ite;
            }
         catch (InterruptedException ie)
            {
            exception = ie;
            }
         
         Object[] wiz_params = null;
         
         final String key;
         // On success, going back is blocked, the buttons are refreshed so the completed page can
         // enable Finish or Next, and the listener is removed so the submission cannot run twice.
         // On failure the listener stays registered, so going back and returning submits again.
         if (exception == null)
            {
            key = "auto_activate_success";
            _auto_activate_page.allowFlipToPreviousPage(false);
            getContainer().updateButtons();
            ((IPageChangeProvider)getContainer()).removePageChangedListener(this);
            }
         else
            {
            key = "auto_activate_failed";
            String message = ExceptionUtils.getMessageForUser(exception);
            ClientException ce = ExceptionUtils.findCause(exception, ClientException.class);
            // A ClientException caused by an IOException is treated as a connectivity problem, and
            // the help text is appended on a new line.
            if (ce != null)
               {
               if (ce.getCause() instanceof IOException)
                  {
                  message += '\n'
                     + TextFactory.getText("LicenseActivationWizard.automatic.no_connectivity_help");
                  }
               }
            wiz_params = new Object [] { message };
            }

         _auto_activate_page.configureText(
            _job.getTextKeyPrefix() + key,
            null, null,
            new Object[] { _job._license.getSerial() },
            wiz_params);
         }
      }
   /* the auto-activate progress page (ends) */
   
   void prepareAutoProgressText()
      {
      // Marks the page incomplete so Finish and Next stay disabled until run() succeeds.
      _auto_activate_page.setPageComplete(false);
      _auto_activate_page.configureText(
         _job.getTextKeyPrefix() + "auto_activate_progress",
         null, null, new Object [] {  _job._license.getSerial() }, null);
      }

   @Override
   public void setContainer(IWizardContainer container)
      {
      super.setContainer(container);
      
      // Without page-change events no runner is registered, so automatic submission never starts.
      if (container instanceof IPageChangeProvider)
         ((IPageChangeProvider)container).addPageChangedListener(new AutoActivationRunner());
      
      // When moving to the instructions page, this runs the manual export first. A null file
      // vetoes the move through evt.doit and leaves the selection page incomplete. On success, the
      // instructions are formatted with the file's absolute path.
      if ((_job instanceof ActivationJobWithManualExport) && (container instanceof WizardDialog))
         {
         ((WizardDialog)container).addPageChangingListener(new IPageChangingListener()
            {
            public void handlePageChanging(PageChangingEvent evt)
               {
               if (evt.getTargetPage() == _manual_exported_page)
                  {
                  File result = _manual_selection_page.runFileOperation(((ActivationJobWithManualExport)_job).createManualExportOperation());
                  boolean ok = result != null;
                  if (ok)
                     configureManualExportInstructions(new Object[] { result.getAbsolutePath() });
                  _manual_selection_page.setPageComplete(ok);
                  _manual_exported_page.allowFlipToPreviousPage(false);
                  evt.doit &= ok;
                  }
               }
            });
         }
      }

   /**
    * wiz_text_params is null when no export file exists; otherwise it holds the exported file's
    * absolute path for the instructions text.
    */
   void configureManualExportInstructions(Object[] wiz_text_params)
      {
      _manual_exported_page.setTitle(_job.getText("manual_export_instructions.title"));
      _manual_exported_page.setDescription(_job.getText("manual_export_instructions.description"));
      _manual_exported_page.setMessage(_job.getText("manual_export_instructions.message"));
      _manual_exported_page.setWizardText(_job.getText(_job.getManualExportInstructionsKey(), wiz_text_params));
      
      // A height text that does not parse is only logged, and the page keeps its default height.
      String height = _job.getText("manual_export_instructions.wiz_text_height");
      try
         {
         _manual_exported_page.suggestTextHeight(Integer.parseInt(height));
         }
      catch (NumberFormatException nfe)
         {
         Debug.log.out("Height suggestion for page " + _manual_exported_page.getName() + " invalid: " + height);
         }
      }

   /**
    * Set in addPages. _auto_export_page and _manual_selection_page stay null when the job leaves
    * those pages out, and the navigation checks depend on that.
    */
   private ToggleWizardPage _type_page = null;
   PlainTextWizardPage _auto_activate_page = null;
   PlainTextWizardPage _manual_exported_page = null;
   FileSelectionPage _auto_export_page = null;
   FileSelectionPage _manual_selection_page = null;
   private final FormToolkitCreator _toolkit_creator;
   public final LicenseActivationJob _job;
   /**
    * Set to true by performFinish only when finishing succeeds and to false on cancel. It is
    * public so callers can read the result after the dialog closes.
    */
   public boolean _successful = false;
   }
