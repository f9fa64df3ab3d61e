package com.peltanor.plugin.wpicore.navigator2;

import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.swt.widgets.Shell;

public class RBSupportDiscontinuedDialog extends DontShowMessageDialog
{
   public RBSupportDiscontinuedDialog(Shell shell)
      {
      // A fixed identifier string is passed to the base dialog; keep it stable.
      super(shell, "c.w.p.w.n.RBSupportDiscontinuedDialog"); //$NON-NLS-1$
      }


   @Override
   /** This is intentionally blank so that the OK button doesn't do anything. */
   protected void performOkAction()
      {
      }
}
