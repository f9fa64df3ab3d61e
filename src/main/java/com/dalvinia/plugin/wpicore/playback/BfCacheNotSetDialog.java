package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * Asks whether the BF cache setting should be changed or left as it is.
 */

public class BfCacheNotSetDialog extends DontShowMessageDialog
{

   // CONSTRUCTION ********************************************************************************
   
   
   /**
    * Constructs the dialog using the resources passed.
    */
   public BfCacheNotSetDialog( IShellProvider window )
   {
      super( window.getShell(), "c.w.p.w.p.BfCacheNotSetDialog" );
   }
   
   
   
   
   // UI CREATION ********************************************************************************
   
   
   /**
    * Creates the button bar.
    */
   protected void createButtonsForButtonBar(Composite parent) 
   { 
       // Both buttons ask to be the default. The later call wins, so LEAVE_IT ends up as the
       // default button.
       createButton( parent, CHANGE_IT, TextFactory.getText("BfCacheNotSetDialog.change_it"), true );       
       createButton( parent, LEAVE_IT, TextFactory.getText("BfCacheNotSetDialog.leave_it"), true);
   }
   
   
   
   
   // TYPE CONSTANTS ****************************************************************************** 
   
   
   /**
    * The change it button id.
    */
   public static int CHANGE_IT = 101;
   
   
   /**
    * The leave it button id.
    */
   public static int LEAVE_IT = 102;
   

   
   
   
   // POLYMORPHISM ********************************************************************************
   

   /**
    * Called when a button is pressed. Sets the return code to the button pressed, and closes.
    */
    protected void buttonPressed(int button_id)
    {
       // Replaces the JFace handling, which maps only the OK and Cancel ids. Either button now
       // closes the dialog with its own id, 101 or 102, as the return code.
       setReturnCode( button_id );
       close();
    }
    

   /**
    * Unused method.
    */
   protected void performOkAction()
   {
   }
}
