/*
 * Asks the user a yes/no question when no engines are enabled, using the prompts and form built by
 * RememberChoiceDialog. _cancelled starts true and is cleared only in performOkAction, so after
 * the dialog closes isCancelled reports whether that action ran.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Shows a dialog if no engines are enabled
 */

public class EnginesNotEnabledDialog extends RememberChoiceDialog
{
   
   
   // CONSTRUCTION *****************************************************************************
   
   
   /**
    * Constructs the message from the shell provided.
    */
    public EnginesNotEnabledDialog( Shell s )
    {
       // The fixed string is handed to the superclass to identify this particular dialog.
       super( s, "c.w.p.w.p.EnginesNotEnabledDialog" );
    }
    
    
    
    
    // POLYMORPHISM ******************************************************************************
    
    
    /**
     * @see RememberChoiceDialog#getDetailedMessage()
     */
    @Override
    protected String getDetailedMessage()
    {
       // Each text is looked up by key through TextFactory, so the wording lives outside this
       // class.
       return TextFactory.getText( "EnginesNotEnabledDialog.detail" );
    }

    
    /**
     * @see RememberChoiceDialog#getDefaultMessage()
     */
    @Override
    protected String getDefaultMessage()
    {
       return TextFactory.getText( "EnginesNotEnabledDialog.prompt" );
    }
    

    
    /**
     * @see RememberChoiceDialog#getDefaultWindowTitle()
     */
    @Override
    protected String getDefaultWindowTitle()
    {
       return TextFactory.getText( "Attention!" );
    }
 
    
    /**
     * @see RememberChoiceDialog#getDefaultFormTitle()
     */
    @Override
    protected String getDefaultFormTitle()
    {
       return TextFactory.getText( "EnginesNotEnabledDialog.message" );
    }

    
    /**
     * @see RememberChoiceDialog#isYesNo()
     */
    @Override
    protected boolean isYesNo()
    {
       // Returning true asks the base dialog for a yes/no question rather than its other button
       // style.
       return true;
    }

    
    /**
     * @see RememberChoiceDialog#isRememberCancelAllowed()
     */
    @Override
    protected boolean isRememberCancelAllowed()
    {
       // Returning false means the user is not offered the option to remember a cancel choice.
       return false;
    }

    
    /**
     * Sets the cancelled flag to false
     */
    @Override
    protected void performOkAction()
    {
       // This is the only place the flag changes, so any path that does not run this action leaves
       // the dialog reported as cancelled.
       _cancelled = false;
    }
    
    
    
    
    // ACCESSORS *********************************************************************************
    
    
    /**
     * Returns the cancelled flag.
     */
    public boolean isCancelled()
    {
       // Meant to be read once the dialog has closed. It returns true until performOkAction has
       // run.
       return _cancelled;
    }
    
    
    
    
    
    // MEMBERS ***********************************************************************************
    
    /** The cancelled flag */
    private boolean _cancelled = true;
}
