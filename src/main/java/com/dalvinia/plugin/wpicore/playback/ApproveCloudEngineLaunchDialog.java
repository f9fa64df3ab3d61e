package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks if the user wants to start up the Cloud engines.
 */

final class ApproveCloudEngineLaunchDialog extends DontShowMessageDialog
{
   
   
   // CONSTRUCTION *******************************************************************************
   
   
   /**
    * Constructs the dialog using the resources passed.
    */
   public ApproveCloudEngineLaunchDialog( Shell s, int cloud_engine_count )
   {
      super( s, "c.w.p.w.p.ApproveCloudEngineLaunchDialog" );
      _cloud_engine_count = cloud_engine_count;
   }
   
   
   
   
   // POLYMORPHISM *******************************************************************************

   
   /**
    * Empty methods.
    */
   protected void performOkAction()
   {
   } 
    
   
   /**
    * Returns the width of the detail message.
    */
   protected int getDetailMessageWidth()
   {
      // Fixed width for the detail text, whatever the engine count.
      return 450;
   }
   
    
   /**
    * Returns the message.
    */
   protected String getDetailedMessage()
   {
      // The engine count is the single argument passed to the localized detail text.
      return TextFactory.getText( "ApproveCloudEngineLaunchDialog.detail", new Object[] {Integer.valueOf(_cloud_engine_count)} );
   }

   
   /**
    * Creates the button bar.
    */
   protected void createButtonsForButtonBar( Composite parent )
   {
      // OK is the default button, so Enter approves the launch. Cancel is not the default.
      createButton( parent, OK, IDialogConstants.OK_LABEL, true );
      createButton( parent, CANCEL, IDialogConstants.CANCEL_LABEL, false );
   }

   
   
   
   // MEMBERS ************************************************************************************
   
   
   /** The number of cloud engines to launch. */
   private final int _cloud_engine_count;   
}
