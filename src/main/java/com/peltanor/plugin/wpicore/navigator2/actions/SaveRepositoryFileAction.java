package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveCompletionOperation;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.util.Set;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Navigator action that either saves the selected repositories in place or, when `as` is true,
 * writes one repository to a new file and reopens it from there.
 */
public class SaveRepositoryFileAction extends NavigatorSelectionListenerAction
{
  private boolean _as;

  /**
   * `size` picks the icon size for the Save icon. Only the Save variant gets an id and command id,
   * so only it can show a key binding.
   */
  public SaveRepositoryFileAction(boolean as, int size)
  {
    super(TextFactory.getText(as ? "Save_Repository_As..." : "Save_Repository"));

    _as = as;
    if (_as)
    {
      // use the Eclipse icon for the Save As action
      ISharedImages sharedImages = 
        PlatformUI.getWorkbench().getSharedImages();
      setImageDescriptor(sharedImages.getImageDescriptor(
          ISharedImages.IMG_ETOOL_SAVEAS_EDIT));
    }
    else
    {
      // use the WPI icon for the Save action
      setId("com.peltanor.plugin.wpicore.navigator2.actions.SaveRepositoryFileAction");
      // This must be set before the binding lookup below, which reads it back through
      // getActionDefinitionId().
      setActionDefinitionId("com.peltanor.plugin.wpicore.navigator2.actions.SaveRepositoryFileAction");

      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "save.png"));

      // Add keybinding to menu text.
      IBindingService bindingService = PlatformUI.getWorkbench().getService(IBindingService.class);
      if (bindingService != null)
      {
        TriggerSequence ts = bindingService.getBestActiveBindingFor(getActionDefinitionId());
        if (ts != null && !ts.isEmpty())
        {
          // The tab separates the label from the formatted key binding in the menu text.
          setText(getText() + '\t' + ts.format());
        }
      }
    }
  }

  /**
   * Save As needs exactly one selected repository, writable or not. Save needs at least one
   * writable repository.
   */
  protected boolean updateSelection(IStructuredSelection selection)
  {
    if (!super.updateSelection(selection))
    {
      return false;
    }

    if (_as)
    {
      // Enable Save As if exactly one repository is selected.
      if (getNavigatorSelection().getSelectedRepositories().size() == 1)
      {
        return true;
      }

      return false;
    }

    // Enable Save if at least one writable repository is selected.
    if (getNavigatorSelection().getWritableRepositorySelection().size() > 0)
    {
      return true;
    }

    return false;
  }

  public void run()
  {
    Set<WptRepository> repo_selection = getNavigatorSelection().getSelectedRepositories();
    // Save As with other than one selected repository falls back to a plain save. In a plain save,
    // read-only repositories are skipped without notice.
    if (!_as || repo_selection.size() != 1)
    {
      // save

      // save each selected writable repository using the repository manager
      for(WptRepository repository : repo_selection)
      {
        if (repository.isWriteEnabled())
        {
          RepositoryManager.getInstance().saveWptRepository(repository);
        }
      }

      return;
    }

    // save as

    // get the selected repository
    final WptRepository repository = repo_selection.iterator().next();

    // create a save dialog
    FileDialog fd = new FileDialog(
        PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
        SWT.SAVE);

    // set the current filename and extension
    fd.setFileName(repository.getShortName());
    fd.setFilterExtensions(new String[] {
        "*.wpt",
        "*.wptx"});

    // add the filter names
    fd.setFilterNames(new String[] {
        TextFactory.getText("Single-file_Repository"),
        TextFactory.getText("Extended_Repository")});

    // set the current extension
    if (((Object)repository) instanceof ExtendedWptRepository)
    {
      // set the extended extension current
      fd.setFilterIndex(1);
    }
    else
    {
      // set the default extension current
      fd.setFilterIndex(0);
    }

    // allow overwriting
    fd.setOverwrite(true);

    // get the save filename
    String user_supplied_path = fd.open();
    // Null means the dialog was cancelled, and nothing is changed.
    if (user_supplied_path == null)
    {
      return;
    }

    // check if the extended flag is set
    boolean is_extended = fd.getFilterIndex() == 1;

    // strip the extension (if any)
    String base_path = user_supplied_path;
    // Only a known extension is stripped, and other extensions are kept: "notes.txt" becomes
    // "notes.txt.wpt". ".wptx" does not end with ".wpt", so testing ".wpt" first is harmless.
    if (base_path.endsWith(".wpt"))
    {
      base_path = base_path.substring(0, base_path.length() - ".wpt".length());
    }
    else if (base_path.endsWith(".wptx"))
    {
      base_path = base_path.substring(0, base_path.length() - ".wptx".length());
    }

    // generate a file name based off these choices
    final String target_path;
    if (is_extended)
    {
      // create an extended extension
      target_path = base_path + ".wptx";
    }
    else
    {
      // create an default extension
      target_path = base_path + ".wpt";
    }

    // create a repository of the corect type
    final Repository newRepository;
    File new_location = new File(target_path);
    if (is_extended)
    {
      newRepository = new ExtendedWptRepository(new_location);
    }
    else
    {
      newRepository = new WptRepository(new_location);
    }

    // copy the repository contents to the updated repository
    RepositoryTools.copyContents(repository, newRepository);

    // schedule a save on the other thread
    RepositoryManager.getInstance().getSaveManager().scheduleSave(
        RepositorySaveOperation.createSaveOperation(
            newRepository, 
            new File(target_path),
            new RepositorySaveCompletionOperation()
            {
              // This runs once the copy is saved. The original is closed without saving, so its
              // unsaved edits survive only in the new file. The recently used list tracks the
              // switch.
              @Override
              public void repositorySaved(Repository new_repo)
              {
                // close the original repo
                RepositoryManager.getInstance().closeWithoutSave(repository);
                RecentlyUsedSupport.justClosed(repository.getFilePath());

                // open the newly saved repository
                RepositoryManager.getInstance().openWptRepository(
                    new_repo.getSource().getAbsolutePath(), 
                    NavigatorUtils.getOpenRepositoryListener());
                RecentlyUsedSupport.justOpened(new_repo.getFilePath());

                RefreshManager.getInstance().refreshSoon();
              }
            }, 
            null));

    // update any Eclipse editors for this repository to use the new name
    EditorManager.getInstance().doToEachEditor(
        new EditorManager.DoToEachEditor()
        {
          @Override
          public void doToEditor(
              IWorkbenchWindow window, 
              IWorkbenchPage page, 
              IEditorPart part)
          {
            // Editors are told about the new path right away, before the scheduled save has
            // completed.
            if (part instanceof INavigatorRenameListener)
            {
              ((INavigatorRenameListener)part).repositoryRenamed(
                  repository, 
                  target_path);
            }
          }
        }, 
        true);
  }
}
