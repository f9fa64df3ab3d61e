/*
 * Builds and opens a JFace MessageDialog, or an ErrorDialog when an IStatus is given, as a
 * Runnable for the display thread. The static open methods cover the common cases: they build an
 * instance and hand it to AsyncUpdater.asyncIfNotDisposed with the given shell, or, for the
 * active-window variant, straight to the workbench display. All settings are final. The parent
 * shell is fetched from the shell provider only when run executes.
 */
package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class MessageDialogUpdate implements Runnable
{
    /**
     * Short form: no title image, the first button is the default, and the dialog does not block
     * on open. The button labels come as varargs, so the static helpers pass a single OK label.
     */
    public MessageDialogUpdate(Shell s, String title, String message, int img_type, String ... btn_lbls)
    {
        this(s, title, null, message, img_type, btn_lbls, 0, false);
    }
    
    public MessageDialogUpdate(Shell s, String title, Image title_image, String message, 
            int img_type, String[] btn_lbls, int def_btn, boolean blocking)
    {
        _sheller = new SameShellProvider(s);
        _title = title;
        _message = message;
        _title_image = title_image;
        _image_type = img_type;
        _button_labels = btn_lbls;
        _default_button = def_btn;
        _block = blocking;
        _error_status = null;
        _error_status_mask = 0;
    }
    
    /**
     * Status form: the status must not be null, because its presence is what makes run build an
     * ErrorDialog. The blocking flag and the button fields are not used on that path.
     */
    public MessageDialogUpdate(IShellProvider sheller, String title, String message, 
            IStatus error, int error_status_mask)
    {
        _sheller = sheller;
        _title = title;
        _message = message;
        _title_image = null;
        _image_type = 0;
        _button_labels = null;        
        _default_button = 0;
        _block = true;
        
        Assert.isNotNull(error);
        _error_status = error;
        _error_status_mask = error_status_mask;
    }

    public void run()
    {
        Shell shell = _sheller.getShell();
        Dialog d;
        
        // A null status selects MessageDialog, built from the title image, image type, labels and
        // default button index. Otherwise ErrorDialog shows the status, filtered by the severity
        // mask.
        if(_error_status == null)
        {
            d = new MessageDialog(shell, _title, _title_image, _message, _image_type, _button_labels, _default_button);
            d.setBlockOnOpen(_block);
        } 
        else
        {
            d = new ErrorDialog(shell, _title, _message, _error_status, _error_status_mask);
        }
        
        d.open();
    }
    
    private final IShellProvider _sheller;
    private final String _title;
    private final String _message;
    private final Image _title_image;
    private final String[] _button_labels;
    private final int _image_type;
    private final int _default_button;
    private final IStatus _error_status;
    private final int _error_status_mask;
    private final boolean _block;
    
    public static void openError(Shell s, String title, String message)
    {
        AsyncUpdater.asyncIfNotDisposed(s, new MessageDialogUpdate(s, title, message, MessageDialog.ERROR, IDialogConstants.OK_LABEL));
    }
    
    /**
     * Severity mask passed to ErrorDialog, so status entries of error, warning or info severity
     * are displayed.
     */
    public static final int DEFAULT_ERROR_MASK = IStatus.ERROR | IStatus.WARNING | IStatus.INFO;
    
    public static void openError(Shell s, String title, String message, IStatus status)
    {
        openError(s, title, message, status, DEFAULT_ERROR_MASK);
    }

    public static void openError(Shell s, String title, String message, IStatus status, int error_mask)
    {
        AsyncUpdater.asyncIfNotDisposed(s, new MessageDialogUpdate(new SameShellProvider(s), title, message, status, error_mask));
    }

    /**
     * Error Dialog parented to the active workbench window
     */
    public static void openErrorInActiveWindow(String title, String message, IStatus status)
    {
        // No shell is passed here, so there is no disposal check. The update goes straight to the
        // workbench display, and the dialog takes whatever window is active when it runs as its
        // parent.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new MessageDialogUpdate(ActiveWindowShellProvider.INSTANCE, title, message, status, DEFAULT_ERROR_MASK));
    }

    public static void openInformation(Shell s, String title, String message)
    {
        AsyncUpdater.asyncIfNotDisposed(s, new MessageDialogUpdate(s, title, message, MessageDialog.INFORMATION, IDialogConstants.OK_LABEL));
    }
    
    public static void openWarning(Shell s, String title, String message)
    {
        AsyncUpdater.asyncIfNotDisposed(s, new MessageDialogUpdate(s, title, message, MessageDialog.WARNING, IDialogConstants.OK_LABEL));
    }
}
