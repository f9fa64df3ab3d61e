/*
 * Base Eclipse editor part that binds itself to a BaseEditorInput, acts as its own selection
 * provider and listens to its workbench page for part events. init gives the input a reference
 * back to this editor, registers the page listener and installs this editor as the site's
 * selection provider; dispose removes that page listener. When this part closes, saveState runs
 * first and then the input's saveSettings persists the input's properties. Save and dirty handling
 * do nothing, so the editor never reports unsaved changes.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.MethodDispatcher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public abstract class BaseEditor extends EditorPart implements IPartListener, ISelectionProvider
{
   /**
    * Hook for subclasses to write their state into the input; partClosed calls it, and so does the
    * input's memento save while the editor is not disposed.
    */
   public void saveState()
   {

   }

   public boolean isDisposed()
   {
      return _is_disposed;
   }

   public void dispose()
   {
      // The site is read before the superclass dispose runs, and the page listener added in init
      // is removed from that page afterward.
      IEditorSite site = getEditorSite();
      super.dispose();

      _is_disposed = true;
      if (site != null)
         site.getPage().removePartListener(this);
   }


   public String getSettingsGroupName()
   {
      return "BaseEditor";
   }


   public void updateInput()
   {
      setPartName(_input.getName());
   }

   public void doSave(IProgressMonitor monitor)
   {
   }

   public void doSaveAs()
   {
   }

   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      setTitleToolTip(input.getName());
      setSite(site);

      // The cast throws ClassCastException unless the input is a BaseEditorInput; the back
      // reference lets the input ask this editor to save its state.
      _input = (BaseEditorInput) input;
      _input.setEditor(this);

      setInput(input);
      setPartName(input.getName());
      site.getPage().addPartListener(this);
      site.setSelectionProvider(this);
   }

   public boolean isDirty()
   {
      return false;
   }

   public boolean isSaveAsAllowed()
   {
      return false;
   }

   public void partActivated(IWorkbenchPart part)
   {
   }

   public void partBroughtToTop(IWorkbenchPart part)
   {
   }

   public void partDeactivated(IWorkbenchPart part)
   {
   }

   public void partOpened(IWorkbenchPart part)
   {
   }

   public void partClosed(IWorkbenchPart part)
   {
      // The page reports every part that closes, so only this editor's own close triggers the
      // save; saveState comes before saveSettings so the stored properties include the editor's
      // latest state.
      if (part == this) {
         saveState();
         _input.saveSettings();
      }
   }



   // - ISelectionProvider interface
   public void setSelection(ISelection selection)
   {
      if (selection != null)
         _listener.selectionChanged(new SelectionChangedEvent(this, selection));
   }

   public void addSelectionChangedListener(ISelectionChangedListener listener)
   {
      _listener_manger.addTarget(listener);
   }

   public ISelection getSelection()
   {
      return null;
   }

   public void removeSelectionChangedListener(ISelectionChangedListener listener)
   {
      _listener_manger.removeTarget(listener);
   }

   private MethodDispatcher _listener_manger = new MethodDispatcher(ISelectionChangedListener.class);
   /**
    * Single listener object obtained from the dispatcher whose targets are the listeners added and
    * removed above; setSelection reports through it.
    */
   protected ISelectionChangedListener _listener = (ISelectionChangedListener) MethodDispatcher.getImplementation(_listener_manger);

   private BaseEditorInput _input;
   private boolean _is_disposed = false;

}
