/*
 * Applies a message and an error message to a TitleAreaDialog when execute runs; either, both or
 * neither may be set beforehand.
 */
package com.dalvinia.swt.async;

import com.dalvinia.jface.SimpleMessageProvider;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;

class DialogMessageUpdate implements AsyncUpdateTarget
{

    public DialogMessageUpdate(TitleAreaDialog dialog)
    {
        Assert.isNotNull(dialog);        
        _dialog = dialog;
    }
    
    public void setMessage(String message, int type)
    {
        // Text and type are stored together, so execute can tell a message that was never set from
        // one that was by a single null check.
        _message = new SimpleMessageProvider(message, type);
    }
    
    public void setErrorMessage(String error)
    {
        _error_message = error;
        // A separate flag is kept because null is a valid error message: after
        // setErrorMessage(null), execute still applies it, which clears the dialog's error line.
        _error_set = true;
    }

    public void execute()
    {
        if(_message != null)
            _dialog.setMessage(_message.getMessage(), _message.getMessageType());
        
        if(_error_set)
            _dialog.setErrorMessage(_error_message);
    }
    
    private IMessageProvider _message;
    private String _error_message;
    private boolean _error_set = false;
    
    private final TitleAreaDialog _dialog;
    
}
