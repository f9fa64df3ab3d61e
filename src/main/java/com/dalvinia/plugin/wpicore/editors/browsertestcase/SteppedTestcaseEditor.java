/*
 * Eclipse editor that shows one stepped browser testcase from a repository. init runs browser
 * autodetection once per class load, checks the input type and installs a retargetable selection
 * provider on the site. It also attaches the cut, copy, delete and paste actions. createControl
 * looks the testcase up by name and shows a message if the testcase is missing or not stepped.
 * Otherwise it builds an undo/redo group and a SteppedTestcaseDisplay, which is handed this
 * editor. Its browser selection is pushed to the site provider by notifySelectionChanged, which
 * expects the display to have been created first.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.plugin.wpicore.editors.actions.IEditorActionSupport;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.CutStepAction;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.PasteStepAction;
import com.dalvinia.plugin.wpicore.selections.RetargetableSelectionProvider;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.UndoRedoActionGroup;

public class SteppedTestcaseEditor extends BaseRepositoryElementEditor
       implements IPersistableEditor
{
// *****
// *****  INITIALIZATION
// *****
   public void init(IEditorSite site, IEditorInput input)
          throws PartInitException
   {
               // Force auto detect of browsers
      if (! _has_autodetected_today) {
         // The flag is static, so detection runs on the first init of any editor of this class and
         // is skipped for every later one.
         BrowserConfigurationManager.getInstance().autoDetect();
         _has_autodetected_today = true;
      }

      // A wrong input fails with a PartInitException naming its class, before the site or input
      // are recorded.
      if (! (input instanceof SteppedTestcaseEditorInput)) {
         throw new PartInitException("Wrong Input Type: " + Utils.lookupClass(input));
      }
      final SteppedTestcaseEditorInput tcinput = (SteppedTestcaseEditorInput) input;

      setSite(site);
      setInput(input);
      setPartName(tcinput.getTestcaseName());
      // The site keeps this one provider; notifySelectionChanged later swaps in the display's
      // selection, so other parts see the browser selection of this editor.
      site.setSelectionProvider(_site_selection_provider);
      // The actions are attached here, before any control exists.
      attachActions();

      // The action support reads _undo_actions only when its methods run, so undo/redo appears
      // only once createControl has built the group.
      setEditorActionSupport(createActionSupport());
   }

// *****
// *****  ACTION SUPPORT
// *****
   private void attachActions()
   {
      // These are the same four action instances that fillActionBars registers as global handlers.
      final SelectionAttachment selection = SelectionAttachment.attachedTo(this);

      selection.attach(_cut);
      selection.attach(_copy);
      selection.attach(_delete);
      selection.attach(_paste);
   }

   private IEditorActionSupport createActionSupport()
   {
      return new IEditorActionSupport()
             {
                 @Override
             public void fillActionBars(final IActionBars actions)
                    {
                        // The group is still null if createControl showed a message instead of a
                        // display, so undo and redo handlers are then left out.
                        if (_undo_actions != null) {
                           _undo_actions.fillActionBars(actions);
                        }
                        actions.setGlobalActionHandler(ActionFactory.CUT.getId(),    _cut);
                        actions.setGlobalActionHandler(ActionFactory.COPY.getId(),   _copy);
                        actions.setGlobalActionHandler(ActionFactory.DELETE.getId(), _delete);
                        actions.setGlobalActionHandler(ActionFactory.PASTE.getId(),  _paste);
                    }

                 @Override
             public void init(final IWorkbenchPartSite site)
                    {
                    }

                 @Override
             public void dispose()
                    {
                        // Only the undo group is released here; the step display is released by
                        // the editor's own dispose.
                        if (_undo_actions != null) {
                           _undo_actions.dispose();
                        }
                    }
             };
   }

// *****
// *****  ELEMENT DISPLAY
// *****
   @Override
protected Control createControl(final Composite parent, final Repository repo)
   {
      parent.setLayout(new FillLayout());

      final SteppedTestcaseEditorInput       input          = (SteppedTestcaseEditorInput) getEditorInput();
      // The input carries only the name, so the testcase is looked up fresh; null means the
      // repository has no testcase of that name.
      final BrowserTestcase                  browser_testcase = repo.getBrowserTestcase(input.getTestcaseName());

      if (browser_testcase == null) {
         // The message is filled with the testcase name and the repository's file path.
         return setNoDataMessage(TextFactory.getText("BaseTestcaseEditor.message.not_found",
                                                     new Object[]{input.getTestcaseName(), repo.getFilePath()}));
      }
      else if (! (browser_testcase instanceof SteppedTestcase)) {
         return setNoDataMessage("This testcase cannot be edited");
      }

      final SteppedTestcase testcase = (SteppedTestcase) browser_testcase;
      // This is reached only after both checks, so the association is made only for a stepped
      // testcase.
      initElementAssociation(repo, testcase);

      // The undo context is built from this testcase and repository; true is the pruneHistory flag
      // of UndoRedoActionGroup.
      _undo_actions = new UndoRedoActionGroup(getSite(), UndoContextFactory.createTestcaseContext(testcase, repo),
                                              true);

      // The display gets this editor as its last argument.
      _step_list_display = new SteppedTestcaseDisplay(parent, repo, testcase, this);
      // The first push, so the site's selection matches the display from the start.
      notifySelectionChanged();

      return _step_list_display.getControl();
   }

   @Override
protected String getHelpContextId()
   {
      return "com.dalvinia.analyzer.help.browser_editor";
   }

// *****
// *****  DYNAMIC
// *****
   public SteppedTestcaseDisplay  getStepListDisplay()
   {
      return(_step_list_display);
   }

   @Override
public void dispose()
   {
      // The display is null when createControl returned a message; clearing the field makes
      // getBrowserSpecification return null after dispose.
      if (_step_list_display != null) {
         _step_list_display.dispose();
         _step_list_display = null;
      }
      super.dispose();
   }

// *****
// *****  EDITOR STATE
// *****
   @Override
public void restoreState(final IMemento memento)
   {
   }

   /**
    * Both memento hooks are empty; the repository path and testcase name are persisted by the
    * input's own saveState.
    */
   @Override
public void saveState(final IMemento memento)
   {
   }

// *****
// *****  HELPER METHODS
// *****
   public BrowserSpecification getBrowserSpecification()
   {
      // This is null before createControl, after dispose, or when only a message is shown.
      if (_step_list_display == null) {
         return null;
      }
      return _step_list_display.getBrowserSpecification();
   }

// *****
// *****  TABLE CONTROL METHODS
// *****
   public void notifySelectionChanged()
   {
      // Calling this before the display is built fails, since it dereferences _step_list_display.
      _site_selection_provider.setSelection(_step_list_display.getBrowserSelection());
   }

// *****
// *****  ATTRIBUTES
// *****
   private SteppedTestcaseDisplay            _step_list_display;
   /**
    * Built in createControl only for a stepped testcase; read by the action support.
    */
   private UndoRedoActionGroup               _undo_actions = null;
   /**
    * Three modes of one action class serve cut, copy and delete; context menus build their own
    * instances.
    */
   private CutStepAction                     _cut = new CutStepAction(CutStepAction.Mode.CUT);
   private CutStepAction                     _copy = new CutStepAction(CutStepAction.Mode.COPY);
   private CutStepAction                     _delete = new CutStepAction(CutStepAction.Mode.DELETE);
   private PasteStepAction                   _paste = new PasteStepAction();
   /**
    * Shared by all instances of this editor.
    */
   private static boolean                    _has_autodetected_today = false;
   /**
    * Set once as the site's selection provider in init and retargeted to the display's browser
    * selection.
    */
   private final RetargetableSelectionProvider<ISelectionProvider>
         _site_selection_provider = new RetargetableSelectionProvider<ISelectionProvider>();

// *****
// *****  CONSTANTS
// *****
   public static final ObjectTransfer        STEP_TRANSFER = new ObjectTransfer(Step[].class);
   /**
    * Editor id string.
    */
   public static final String                ID = "com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor";
}
