package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditorInput;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2Input;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Central place for opening, focusing, renaming and closing the editors of repository elements
 * across workbench windows.
 */
public class EditorManager
{
   private static EditorManager _instance;
   public static boolean _debug_progress = DebugProperties.getDebugState("EditorManager.progress");

   public static final String PLAIN_TEXT_EDITOR_ID = "org.eclipse.ui.DefaultTextEditor";

   /**
    * Singleton member method. Returns an instance of this class.
    */
   public static EditorManager getInstance()
   {
      // Lazy creation is not synchronized, so the first calls must come from a single thread to
      // get one shared instance.
      if (_instance == null)
      {
         _instance = new EditorManager();
      }

      return _instance;
   }

   /**
    * The IWorkbench instance
    */
   private IWorkbench _workbench;

   /**
    * Must be called before any method that reads _workbench, or those methods throw
    * NullPointerException.
    */
   public void setWorkbench(IWorkbench workbench)
   {
      _workbench = workbench;
   }

   /**
    * Init a listener to watch for Repositories being removed from the RepositoryList. When this happens
    * close all editors that are associated with the removed Repository elements.
    * 
    * @param workbench
    *           which may have open editors associated with the specified Repository
    */
   public static void initRepositoryListener(IWorkbench workbench)
   {
      // Listener for removing repositories
      ListObserver repolistener = new ListObserver()
      {
         // Only removals matter here; errors, additions, retains and replacements are ignored.
         public void error(List list, String error_string, int error_type)
         {
         }

         public void elementsRetained(List list, Collection elements)
         {
         }

         // Batch removal: every removed element is treated as a Repository, and any other element
         // type causes ClassCastException.
         public void elementsRemoved(List list, Collection elements)
         {
            Iterator iter = elements.iterator();
            while (iter.hasNext())
            {
               lookForDirtyEditors((Repository) iter.next());
            }
         }

         public void elementsRemoved(List list)
         {
         }

         public void elementsAdded(List list, int start_index, int num_added)
         {
         }

         public void elementReplaced(List list, int index)
         {
         }

         public void elementRemoved(List list, Object element, int index)
         {
            // Single removal, handled the same way as a batch removal.
            lookForDirtyEditors((Repository) element);
         }

         // Find any editors associated with the closed repo and close them without saving.
         private void lookForDirtyEditors(Repository closed)
         {
            IWorkbenchWindow window;
            // Every window and page is searched, not just the active one, since a removed
            // repository may have editors open anywhere.
            for (IWorkbenchWindow window2 : workbench.getWorkbenchWindows())
            {
               window = window2;
               // Look for any open editors from this Repository
               for (IWorkbenchPage page : window.getPages())
               {
                  // Create array for each page
                  Collection<IEditorReference> dirtyeditors = new LinkedList<IEditorReference>();

                  for (IEditorReference editor : page.getEditorReferences())
                  {
                     // An editor whose input cannot be restored throws PartInitException. It is
                     // skipped and stays open.
                     try
                     {
                        IEditorInput input = editor.getEditorInput();
                        if (input instanceof IRepositoryElementEditorInput)
                        {
                           IRepositoryElementEditorInput repoinput = (IRepositoryElementEditorInput) input;

                           // Add it to the list of dirty editors
                           if (closed.getFilePath().equals(repoinput.getRepositoryName()))
                           {
                              dirtyeditors.add(editor);
                           }
                        }
                     }
                     catch (PartInitException e)
                     {
                        // Ignore
                     }

                  }

                  // If there are dirty editors in this page close them
                  if (!dirtyeditors.isEmpty())
                  { // Close all dirtyeditors in this page
                     // Editors are collected first and closed in one call per page. Passing false
                     // discards unsaved changes without prompting.
                     page.closeEditors(dirtyeditors.toArray(new IEditorReference[dirtyeditors.size()]), false);
                  }
               }

            }

         }
      };

      // Wrap the listener so it is called asynchronously on the workbench display
      final ListObserver asyncrepolistener = AsyncProxy.createAsyncProxy(workbench.getDisplay(), repolistener,
            ListObserver.class);

      // Remove when the app shuts down
      workbench.addWorkbenchListener(new IWorkbenchListener()
      {
         // Always returns true, so this listener never vetoes shutdown.
         public boolean preShutdown(IWorkbench workbench, boolean forced)
         {
            return true;
         }

         // Detaches the observer so the repository list holds no reference to the listener after
         // shutdown.
         public void postShutdown(IWorkbench workbench)
         {
            // Remove the repository listener for all cases
            RepositoryManager.getInstance().getRepositoryList().removeObserver(asyncrepolistener);
         }
      });

      // Listen for removed repositories so we can close their open editors
      RepositoryManager.getInstance().getRepositoryList().addObserver(asyncrepolistener);
   }

   /**
    * Visits every editor in every window and page of PlatformUI's workbench, not only _workbench's
    * active window. With restore_editors false, editors not yet restored come through as a null
    * part, so callbacks must allow null.
    */
   public void doToEachEditor(DoToEachEditor do_to_each_editor, boolean restore_editors)
   {
      for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
      {
         for (IWorkbenchPage page : window.getPages())
         {
            for (IEditorReference reference : page.getEditorReferences())
            {
               IEditorPart part = reference.getEditor(restore_editors);
               do_to_each_editor.doToEditor(window, page, part);
            }
         }
      }
   }

   public IEditorPart openTestcaseEditor(Repository repo, ITestcase tc) throws PartInitException
   {
      // Opens in the active window of the workbench set through setWorkbench.
      return openTestcaseEditor(_workbench.getActiveWorkbenchWindow(), repo, tc);
   }

   public IEditorPart openTestcaseEditor(IWorkbenchWindow window, Repository repo, ITestcase tc)
         throws PartInitException
   {
      EditorParams editorparams = createEditorParameters(repo, tc);
      // A null window falls back to the active window.
      if (window == null)
      {
         window = _workbench.getActiveWorkbenchWindow();
      }
      // Eclipse reuses an open editor whose input is equal, so an existing testcase editor is
      // brought to front rather than duplicated.
      return window.getActivePage().openEditor(editorparams.getEditorInput(), editorparams.getEditorId(), true);


   }

   /**
    * Finds the appropriate editor ID and input for the testcase passed in
    *
    * @param repo
    *           the repository for the testcase
    * @param tc
    *           the testcase for which an editor and input is being generated
    * @return a container that holds the editor ID and input combination
    */
   public static EditorParams createEditorParameters(Repository repo, ITestcase tc)
   {
      // Any testcase that is not an HTTPTestCase is cast to SteppedTestcase. Another ITestcase
      // type would cause ClassCastException.
      if (tc instanceof HTTPTestCase)
      {
         return new EditorParams(new TestcaseEditor2Input(repo, (HTTPTestCase) tc),
               "com.dalvinia.plugin.wpicore.editor.WPEditor");
      }
      else
      {
         return new EditorParams(new SteppedTestcaseEditorInput(repo, (SteppedTestcase) tc),
               "com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor");
      }
   }

   /**
    * Immutable pair of editor input and editor ID, passed together to openEditor.
    */
   public static final class EditorParams
   {
      private final IEditorInput _input;
      private final String       _id;

      EditorParams(IEditorInput input, String id)
      {
         _input = input;
         _id = id;
      }

      public IEditorInput getEditorInput()
      {
         return _input;
      }

      public String getEditorId()
      {
         return _id;
      }
   }

   /**
    * Callback for doToEachEditor. part may be null when editors are not being restored.
    */
   public interface DoToEachEditor
   {
      void doToEditor(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart part);
   }

   /**
    * Open a LoadTestReportEditor or focus an existing one
    * 
    * @param repo
    *           the repository in which the LoadtestResult is stored
    * @param result
    *           the LoadtestResult that should be reported
    * @throws PartInitException
    */
   public void openLoadTestReportEditor(Repository repo, LoadtestResult result) throws PartInitException
   {
      // Only the active window is searched. getEditor(true) restores every editor on its pages
      // while looking for a match.
      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int j = 0; j < editors.length; j++)
         {
            IEditorPart ed = editors[j].getEditor(true);

            if (ed instanceof LoadTestReportEditor)
            {
               LoadTestReportEditorInput input = (LoadTestReportEditorInput) ed.getEditorInput();
               // Matched on repository file path and result name. A match is focused instead of
               // opening a second editor.
               if (input.getRepositoryName().equals(repo.getFilePath())
                     && input.getTestResultName().equals(result.getName()))
               {
                  setActivePage(window, pages[i], ed);
                  return;
               }
            }
         }
      }

      // If execution reaches this point, we didn't find an existing editor,
      // and we will open one
      window.getActivePage().openEditor(
            new LoadTestReportEditorInput(repo.getFilePath(), result.getName(), result.getMetadata()),
            "com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditor");
   }

   public void openLoadtestConfigEditor(Repository repo, LoadProfile loadtest, boolean open_step_editor)
         throws PartInitException
   {
      // When open_step_editor is true, the returned part is cast to LoadtestConfigEditor, so the
      // ID must name that editor class.
      IEditorPart editor = _workbench.getActiveWorkbenchWindow().getActivePage().openEditor(
            new LoadtestConfigEditorInput(repo.getFilePath(), loadtest.getName()),
            "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor");

      if (open_step_editor)
      {
         ((LoadtestConfigEditor) editor).activateTestPlanEditorDialog();
      }
   }

   /**
    * Open a LoadtestResultEditor or focus an existing one
    * 
    * @param repo
    *           the repository in which the LoadtestResult is stored
    * @param result
    *           the LoadTestResult that should be edited
    * @throws PartInitException
    */
   public void openLoadtestResultsEditor(Repository repo, LoadtestResult result) throws PartInitException
   {
      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int j = 0; j < editors.length; j++)
         {
            // First pass restores every editor on the page. The second pass then reads them with
            // getEditor(false) and gets the restored parts.
            editors[j].getEditor(true);
         }

         for (int j = 0; j < editors.length; j++)
         {
            IEditorPart ed = editors[j].getEditor(false);

            if (ed instanceof LoadtestResultEditor)
            {
               LoadtestResultEditorInput edin = (LoadtestResultEditorInput) ed.getEditorInput();
               if (edin.getRepositoryName().equals(repo.getFilePath())
                     && edin.getTestResultName().equals(result.getName()))
               {
                  setActivePage(window, pages[i], ed);
                  return;
               }
            }
         }
      }

      // If execution reaches this point, we didn't find an existing editor,
      // and we will open one
      window.getActivePage().openEditor(
            new LoadtestResultEditorInput(repo.getFilePath(), result.getName(), !result.isComplete(),
                  result.getMetadata()),
            "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor");
   }

   public void openBaselineReportEditor(Repository repo, LoadProfile lp) throws PartInitException
   {
      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int j = 0; j < editors.length; j++)
         {
            IEditorPart ed = editors[j].getEditor(true);

            if (ed instanceof BaselineReportEditor)
            {
               BaselineReportEditorInput input = (BaselineReportEditorInput) ed.getEditorInput();
               if (input.getRepositoryName().equals(repo.getFilePath())
                     && input.getLoadtestName().equals(lp.getName()))
               {
                  setActivePage(window, pages[i], ed);
                  return;
               }
            }
         }
      }

      // If execution reaches this point, we didn't find an existing editor,
      // and we will open one
      window.getActivePage().openEditor(new BaselineReportEditorInput(repo.getFilePath(), lp.getName()),
            "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor");
   }

   public void openTestcaseReportEditor(Repository repo, HTTPTestCase testcase, HTTPTestCaseReplay replay)
         throws PartInitException
   {
      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int j = 0; j < editors.length; j++)
         {
            IEditorPart ed = editors[j].getEditor(true);

            if (ed instanceof TestcaseReportEditor)
            {
               TestcaseReportEditorInput input = (TestcaseReportEditorInput) ed.getEditorInput();
               // The replay is not part of the match, so an open report for the same testcase is
               // focused even when a different replay was requested.
               if (input.getRepositoryName().equals(repo.getFilePath())
                     && input.getTestcaseName().equals(testcase.getName()))
               {
                  setActivePage(window, pages[i], ed);
                  return;
               }
            }
         }
      }

      // If execution reaches this point, we didn't find an existing editor,
      // and we will open one
      String replay_name = null;
      // A null replay opens the report with a null replay name.
      if (replay != null)
      {
         replay_name = replay.getTestcase().getName();
      }

      window.getActivePage().openEditor(new TestcaseReportEditorInput(repo.getFilePath(), testcase.getName(), replay_name),
            "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor");
   }

   public void openReplaysReportEditor(Repository repo, HTTPTestCaseReplay[] replays)
         throws PartInitException
   {
      String[] replay_names = null;
      String[] testcase_names = null;
      // Null replays leave both name arrays null, and they are matched and stored as null.
      if (replays != null)
      {
         replay_names = new String[replays.length];
         testcase_names = new String[replays.length];
         for (int i = 0; i < replay_names.length; i++)
         {
            // The arrays stay parallel: index i in each describes replays[i], so their order
            // follows the order of replays.
            replay_names[i] = replays[i].getTestcase().getName();
            testcase_names[i] = replays[i].getParent().getName();
         }
      }

      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int j = 0; j < editors.length; j++)
         {
            IEditorPart ed = editors[j].getEditor(true);

            if (ed instanceof ReplaysReportEditor)
            {
               ReplaysReportEditorInput input = (ReplaysReportEditorInput) ed.getEditorInput();
               if (input.getRepositoryName().equals(repo.getFilePath())
                     && ArrayUtils.equals(input.getTestcaseNames(), testcase_names)
                     && ArrayUtils.equals(input.getReplayNames(), replay_names))
               {
                  setActivePage(window, pages[i], ed);
                  return;
               }
            }
         }
      }

      // If execution reaches this point, we didn't find an existing editor,
      // and we will open one
      window.getActivePage().openEditor(new ReplaysReportEditorInput(repo.getFilePath(), testcase_names, replay_names),
            "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor");
   }



   /**
    * Implementation that responds to a renaming of a resource in the navigator
    * 
    * @param resource
    *           the resource that was renamed
    * @param new_name
    *           the new name for the resource
    */
   public void updateEditorName(final NavigatorResource resource, final String new_name)
   {
      // Passes true so that editors not yet restored are created and also receive the rename.
      doToEachEditor(new DoToEachEditor()
      {
         public void doToEditor(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart ed)
         {
            if (ed instanceof INavigatorRenameListener)
            {
               ((INavigatorRenameListener) ed).resourceRenamed(resource, new_name);
            }
         }
      }, true);
   }

   /**
    * Very slightly different implementation of updateEditorName() for updating the editor placard when you change the
    * name of a testcase in the project navigator
    */
   @Deprecated
   public void updateWPEditorName(Repository repo, HTTPTestCase tc, String newname)
   {
      // Wraps the testcase as a TestcaseResource so the general rename path handles it.
      updateEditorName(new TestcaseResource(repo, tc), newname);
   }

   /**
    * Updates the editor placard when a loadtest is renamed in the project navigator
    */
   public void updateLoadtestConfigEditorName()
   {
      // Only the active window is searched. Each LoadtestConfigEditor rereads its own input.
      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int k = 0; k < editors.length; k++)
         {
            IEditorPart ed = editors[k].getEditor(true);

            if (ed instanceof LoadtestConfigEditor)
            {
               ((LoadtestConfigEditor) ed).updateInput();
            }
         }
      }
   }

   /**
    * Updates the editor placard of all BaseTestResultEditors when a loadtest is renamed in the project navigator
    */
   public void updateBaseTestResultEditorName()
   {
      // Only the active window is searched. Each BaseTestResultEditor rereads its own input.
      IWorkbenchWindow window = _workbench.getActiveWorkbenchWindow();

      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int k = 0; k < editors.length; k++)
         {
            IEditorPart ed = editors[k].getEditor(true);

            if (ed instanceof BaseTestResultEditor)
            {
               ((BaseTestResultEditor) ed).updateInput();
            }
         }
      }
   }

   private void setActivePage(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart part)
   {
      // The page is made active first, so the part is activated within the page now on show.
      window.setActivePage(page);
      page.activate(part);
   }

   /**
    * Find and close all open editors for the given repository
    * 
    * @param repo
    */
   public void findAndCloseEditors(IWorkbenchWindow window, Repository repo)
   {
      if (_debug_progress)
      {
         Debug.log.out("EditorManager.findAndCloseEditors() -");
      }

      // Only the given window is searched, and getEditor(true) restores every editor there.
      IWorkbenchPage[] pages = window.getPages();

      for (int i = 0; i < pages.length; i++)
      {
         IEditorReference[] editors = pages[i].getEditorReferences();

         for (int j = 0; j < editors.length; j++)
         {
            IEditorPart ed = editors[j].getEditor(true);

            if (ed instanceof BaseRepositoryEditor)
            {
               // Identity comparison: only editors holding this same Repository object are closed.
               // Another object with the same file path does not match.
               if (((BaseRepositoryEditor) ed).getRepository() == repo)
               {
                  // Closed without saving, so unsaved changes are dropped.
                  pages[i].closeEditor(ed, false);
               }
            }
         }
      }
   }

   /**
    * @deprecated Implicitly set to active window
    */
   @Deprecated
   public void showTxnInTestcaseEditor(HttpTransaction selected_txn, Repository repository, HTTPTestCase testcase,
         IWorkbenchPart source)
   {
      try
      {
         // A transaction that cannot be located raises IllegalArgumentException. It is logged and
         // nothing is shown.
         TransactionSelection selection = TransactionSelection.findTransaction(selected_txn, testcase, repository, source.getSite().getId());
         showInTestcaseEditor(selection);
      }
      catch (IllegalArgumentException iae)
      {
         Debug.log.out("EditorManager.showTxnInTestcaseEditor() - could not find transaction to show", iae);
      }
   }

   /**
    * Shows a selection of a single element in a testcase.
    * Implicitly restricted to the current active window
    * 
    * @param selection
    *           the selection to be shown
    */
   public void showInTestcaseEditor(ISingleTestcaseElementSelection selection)
   {
      showInTestcaseEditor(_workbench.getActiveWorkbenchWindow(), selection);
   }

   /**
    * Shows a selection of a single element in a testcase
    * 
    * @param window
    *           the window in which the testcase editor should be opened
    * @param selection
    *           the selection to be shown
    */
   public void showInTestcaseEditor(IWorkbenchWindow window, ISingleTestcaseElementSelection selection)
   {
      try
      {
         // Opening reuses an existing editor for the same testcase. The selection is then pushed
         // through that editor's selection provider.
         IEditorPart testcase_editor = openTestcaseEditor(window, selection.getRepository(), selection.getRootTestcase());
         ISelectionProvider provider = testcase_editor.getEditorSite().getSelectionProvider();
         provider.setSelection(selection);
      }
      catch (PartInitException e)
      {
         // An open failure is logged, not rethrown, so callers see no error.
         Debug.log.out("EditorManager.showTxnInTestcaseEditor() - unable to open testcase editor", e);
      }
   }

   /**
    * Pack columns in all open testcase editors whose testcase passed matches the testcase of the editor
    * 
    * @param testcase
    */
   public void packTestcaseEditorColumns(ITestcase testcase)
   {
      // A null testcase does nothing.
      if (testcase == null)
         return;

      // Matching is by testcase name only, so same-named testcases in other repositories have
      // their columns packed too.
      final String testcaseName = testcase.getName();

      // Passes false so editors not yet restored are left alone. Their null part fails the
      // instanceof check.
      doToEachEditor(new DoToEachEditor()
      {
         public void doToEditor(IWorkbenchWindow window, IWorkbenchPage page, IEditorPart part)
         {
            if (part instanceof TestcaseEditor2)
            {
               TestcaseEditor2 editor = (TestcaseEditor2) part;
               IEditorInput input = editor.getEditorInput();
               if (input instanceof TestcaseEditor2Input)
               {
                  TestcaseEditor2Input tcInput = (TestcaseEditor2Input) input;
                  if (testcaseName.equals(tcInput.getTestcaseName()))
                  {
                     editor.packColumns();
                  }
               }
            }
         }
      }, false);
   }
}
