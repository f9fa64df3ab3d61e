/*
 * Editor that binds to a repository by name. It shows a centered opening message, then switches to
 * a content panel or an error panel held in a stack layout. createPartControl ends with
 * setRepository, which either asks RepositoryManager to open the repository with this editor as
 * callback or passes an already open one to repositoryOpened. repositoryAvailable then listens on
 * the repository, fills the default output and records the repository's file path in the input.
 * From construction until dispose the editor also observes the manager's repository list and
 * requests its own close when its repository is removed.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseRepositoryEditor extends BaseEditor implements OpenRepositoryListener, ListObserver,
       RepositoryListener
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor";

   public BaseRepositoryEditor()
   {
      // Registered at construction and removed in dispose, so the repository list is watched for
      // the editor's whole life.
      RepositoryManager.getInstance().getRepositoryList().addObserver(this);
   }

   // top-level method for initializing this editor part
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      _input = (BaseRepositoryInput) input;
   }

   // - WorkbenchPart interface
   public void createPartControl(Composite parent)
   {
      // _body is the container for the entire page, and follows the "deck-of-cards" design pattern.
      // The deck of cards has the following panels, and this class manages the visibility of
      // the cards.
      // * message_panel shows a centered message while the repository is being opened.
      // * _user_panel is the generic panel where specializations of this class build their
      // child controls
      // * _error_panel is a generic panel where this class displays messages when this editor
      // could not be populated for some reason.
      _body = new Composite(parent, SWT.NONE);
      // The stack layout shows only its topControl; the methods below switch panels by changing it
      // and laying out _body again.
      _panel_stack_layout = new StackLayout();
      _body.setLayout(_panel_stack_layout);

      Composite message_panel = new Composite(_body, SWT.NONE);
      message_panel.setLayout(new CenterLayout());

      Label message = new Label(message_panel, SWT.CENTER);
      message.setText(TextFactory.getText("BaseRepositoryEditor.message.opening", new Object[] { _input.getRepositoryName() }));

      _user_panel = new Composite(_body, SWT.NONE);
      // Runs before any repository is known, so overrides can only build controls here.
      fillUserPanel(_user_panel);

      _error_panel = new Composite(_body, SWT.NONE);
      buildErrorPanel(_error_panel);

      // The message panel is shown first; setRepository must come after all panels exist because
      // an already open repository goes straight on to repositoryOpened.
      _panel_stack_layout.topControl = message_panel;
      _body.layout();
      setRepository(_input.getRepositoryName());

      String help_id = getHelpContextId();

      // Help is registered only when a subclass returns a context id.
      if (help_id != null)
         getSite().getWorkbenchWindow().getWorkbench().getHelpSystem().setHelp(_body, help_id);
   }

   public String getHelpContextId()
   {
      return null;
   }

   public void dispose()
   {
      super.dispose();

      // After the superclass drops the page listener, the list observer and the repository
      // listener are removed as well.
      RepositoryManager.getInstance().getRepositoryList().removeObserver(this);

      if (_repository != null)
         _repository.removeRepositoryListener(this);

      _repository = null;
   }

   public void saveState()
   {
   }

   public BaseRepositoryInput getInput()
   {
      return _input;
   }

   protected void fillUserPanel(Composite user_panel)
   {
      user_panel.setLayout(new FillLayout());
      _default_ui_output = new Text(user_panel, SWT.MULTI);
   }

   public void setRepository(String name)
   {
      RepositoryManager manager = RepositoryManager.getInstance();
      Repository repo = manager.getRepository(name);
      // A null result means the repository is not open, so opening is requested with this editor
      // as OpenRepositoryListener; otherwise the open repository is reported directly.
      if (repo == null) {
         manager.openWptRepository(name, this);
      } else {
         repositoryOpened(repo);
      }
   }

   public void repositoryAvailable(Repository repository)
   {
      // The listener is first removed from any previous repository, so switching repositories
      // never leaves this editor registered twice.
      if (_repository != null)
         _repository.removeRepositoryListener(this);

      _repository = repository;
      _repository.addRepositoryListener(this);

      // Only set when the base fillUserPanel built it; subclasses that replace the panel skip this
      // block and switch panels themselves.
      if (_default_ui_output != null) {
         StringBuffer buffer = new StringBuffer(TextFactory.getText("BaseRepositoryEditor.message.repo_available", new Object[] { _input.getRepositoryName() }));
         for (HTTPTestCase testcase: repository.getTestcaseList()) {
            buffer.append("\n  ");
            buffer.append(testcase.getName());
         }
         _default_ui_output.setText(buffer.toString());
         _user_panel.layout();
         showContentPanel();
      }

      // From here on the input names the repository by its file path, which is what the
      // list-removal handlers compare against.
      _input.setRepositoryName(repository.getFilePath());
      updateModifiable();
   }

   protected void close()
   {
      if (getSite() != null && getSite().getPage() != null) {
         // The false argument closes the editor without saving; the guard covers a missing site or
         // page.
         getSite().getPage().closeEditor(this, false);
      }
   }

   public Repository getRepository()
   {
      return _repository;
   }

   public void repositoryOpened(Repository repository)
   {
      // Hands a RepoAvailableRunner for this editor and repository to AsyncUpdater, keyed on
      // _body, instead of touching widgets directly.
      AsyncUpdater.asyncIfNotDisposed(_body, new RepoAvailableRunner(this, repository));
   }

   public void repositoryOpenFailed(String name, int reason)
   {
      // Shows the error panel with the text set in buildErrorPanel, which names the repository.
      _panel_stack_layout.topControl = _error_panel;
      AsyncUpdater.getInstance().layout(_body);
   }

   public void setFocus()
   {
      _body.setFocus();
   }

   protected void buildErrorPanel(Composite error_panel)
   {
      error_panel.setLayout(new CenterLayout());
      _error = new Label(error_panel, SWT.CENTER);
      _error.setText(TextFactory.getText("BaseRepositoryEditor.message.repo_error", new Object[] { _input.getRepositoryName() }));
   }

   protected void showErrorMessage(String message)
   {
      // Skipped once the label is disposed.
      if (!_error.isDisposed()) {
         _error.setText(message);
         _panel_stack_layout.topControl = _error_panel;
         AsyncUpdater.getInstance().layout(_body);
         AsyncUpdater.getInstance().layout(_error_panel);
      }
   }

   protected void showContentPanel()
   {
      _panel_stack_layout.topControl = _user_panel;
      AsyncUpdater.getInstance().layout(_body);
   }

   public Composite getUserPanel()
   {
      return _user_panel;
   }

   private void updateModifiable()
   {
      _isModifiable = true;
      // Modifiable only with an open, write-enabled repository; updateModifyItems then lets
      // subclasses adjust their controls, while the base version only logs.
      if (_repository == null || !_repository.isWriteEnabled())
         _isModifiable = false;
      updateModifyItems();
   }

   public void updateModifyItems()
   {
      Debug.log.out("BaseRepositoryEditor.updateModifyItems() - unhandled method call");
   }

   public boolean isModifiable()
   {
      return _isModifiable;
   }

   private StackLayout _panel_stack_layout;
   private Composite _body;

   // The user panel is the composite that subclasses fill
   private Composite _user_panel;

   // The error panel is the composite which covers the client area during an error
   private Composite _error_panel;

   private Text _default_ui_output;
   private BaseRepositoryInput _input;
   private Label _error;

   // If the repository associated with this editor's input is closed (ie, removed from the
   // repository list), then this editor needs to close itself.
   public void asyncClose()
   {
      // asyncExec runs the close on the UI thread, whichever thread reported the removal.
      _body.getDisplay().asyncExec(new CloseEditorRunner(this));
   }

   /**
    * List observer that closes the editor when its repository leaves the repository list.
    */
   class RepositoryObserver implements ListObserver
   {
      // ListObserver interface
      public void elementsRetained(List list, Collection retained)
      {
      }

      public void elementReplaced(List list, int index)
      {
      }

      public void error(List list, String message, int index)
      {
      }

      public void elementsAdded(List list, int index, int num)
      {
      }

      public void elementRemoved(List list, Object element, int index)
      {
         if (element instanceof Repository) {
            Repository repository = (Repository) element;
            // Compares file paths, the form repositoryAvailable stored as the input's repository
            // name.
            if (repository.getFilePath().equals(_input.getRepositoryName()))
               asyncClose();
         }
      }

      public void elementsRemoved(List list)
      {
         // A removal with no element details closes the editor unconditionally.
         _body.getDisplay().asyncExec(new CloseEditorRunner(BaseRepositoryEditor.this));
      }

      public void elementsRemoved(List list, Collection removed)
      {
         for (Object element: removed) {
            if (element instanceof Repository) {
               Repository repository = (Repository) element;
               if (repository.getFilePath().equals(_input.getRepositoryName())) {
                  _body.getDisplay().asyncExec(new CloseEditorRunner(BaseRepositoryEditor.this));
                  // The break posts at most one close request even if several removed repositories
                  // match.
                  break;
               }
            }
         }
      }
   } // end RepositoryObserver

   // RepositoryListener event handlers
   public void itemAdded(Repository repo, Object item)
   {
   }

   public void itemRemoved(Repository repo, Object item)
   {
   }

   // ListObserver interface
   public void elementsRetained(List list, Collection retained)
   {
   }

   public void elementReplaced(List list, int index)
   {
   }

   public void error(List list, String message, int index)
   {
   }

   public void elementsAdded(List list, int index, int num)
   {
   }

   public void elementRemoved(List list, Object element, int index)
   {
      if (element instanceof Repository) {
         Repository repository = (Repository) element;
         if (repository.getFilePath().equals(_input.getRepositoryName())) {
            try {
               // Any exception while posting the close is caught and ignored, so the list
               // notification carries on.
               _body.getDisplay().asyncExec(new CloseEditorRunner(BaseRepositoryEditor.this));
            }
            catch (Exception e) {
               // do nothing
            }
         }
      }
   }

   public void elementsRemoved(List list)
   {
      // Unlike the inner observer, this variant only logs and leaves the editor open.
      Debug.log.out("BaseRepositoryEditor.elementsRemoved()");
   }

   public void elementsRemoved(List list, Collection removed)
   {
      Debug.log.out("BaseRepositoryEditor.elementsRemoved()");
      for (Object element: removed) {
         if (element instanceof Repository) {
            Repository repository = (Repository) element;
            if (repository.getFilePath().equals(_input.getRepositoryName())) {
               _body.getDisplay().asyncExec(new CloseEditorRunner(BaseRepositoryEditor.this));
               break;
            }
         }
      }
   }

   private Repository _repository;
   /**
    * Set by updateModifiable; it stays false until a write-enabled repository becomes available.
    */
   public boolean _isModifiable;



}
