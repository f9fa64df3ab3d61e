package com.dalvinia.plugin.wpicore.configuration;

import com.dalvinia.net.hostname.HostFileReader;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.IOException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Open the host file in a text editor, after copying it to its
 * destination location.
 */
public class OpenHostFileActionDelegate implements IWorkbenchWindowActionDelegate {

    private IWorkbenchWindow _window;

    public OpenHostFileActionDelegate() {
    }

    /**
     * The window from init serves as both the workbench window and the shell provider. Before init
     * or after dispose it is null, and openOn's assertions reject it.
     */
    public void run(final IAction action) {
        OpenHostFileActionDelegate.openOn(_window, _window);
    }
    
    /**
     * Open the host file in an editor window. The host file is first
     * copied to its destination location, which is then opened.
     * @param active the active workbench window; must not be null
     * @param error_dialog_shell the shell under which error dialogs would be shown
     */
    public static void openOn(final IWorkbenchWindow active, final IShellProvider error_dialog_shell) {
        Assert.isNotNull(active);
        Assert.isNotNull(error_dialog_shell);
        //first, copy host file
        try {
            // The copy must happen first because the editor opens the destination file. If the
            // copy fails, the error is logged and shown, and no editor is opened.
            HostFileReader.HOSTS_FILE.makeDestinationIntoSource();
        }
        catch (final IOException ex) {
            final IStatus status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex);
            WpiCore.getDefault().getLog().log(status);
            ErrorDialog.openError(error_dialog_shell.getShell(), null, null, status);
            return;
        }
        // The editor input wraps a local file store, so the destination can lie outside the
        // workspace.
        final IFileStore fileStore = EFS.getLocalFileSystem().fromLocalFile(HostFileReader.HOSTS_FILE.getDestination());
        final IEditorInput editorInput = new FileStoreEditorInput(fileStore);
        try {
            // The plain text editor is opened by its id, whatever the file's type.
            active.getActivePage().openEditor(editorInput, "org.eclipse.ui.DefaultTextEditor");
        }
        catch (final PartInitException pie) {
            final IStatus status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", pie.getLocalizedMessage(), pie);
            WpiCore.getDefault().getLog().log(status);
            ErrorDialog.openError(error_dialog_shell.getShell(), null, null, status);
        }
    }

    public void selectionChanged(final IAction action, final ISelection selection) {
    }

    public void dispose() {
        // The reference is dropped so a later run cannot use a disposed window.
        _window = null;
    }

    public void init(final IWorkbenchWindow window) {
        _window = window;
    }
}
