/*
 * Exports either the request or the response of the selected transaction to a file the user picks,
 * as raw bytes. updateSelection enables the action only for a transaction selection that holds the
 * chosen message. run asks for a destination, writes the start line, headers and body in that
 * order under a busy cursor, and then reports success or shows an error dialog built from the
 * underlying cause. A single flag fixed at construction chooses the message, the labels and the
 * icon.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.WPImageCache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Save the request or response of a transaction to a file
 */
public class ExportTransactionAction extends BaseSelectionListenerAction {

   /**
    * Save a message to a file
    * @param request true for request, false for response
    * @param shell_provider for getting the shell used for dialogs
    */
   public ExportTransactionAction(
         boolean request, IShellProvider shell_provider) {
      super(TextFactory.getText(request?"Request...":"Response..."));
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(
            request? "export-request.gif": "export-response.gif"));
      _request = request;
      _shell_provider = shell_provider;      
      // An empty StructuredSelection is not an iTransactionSelection, so the action starts
      // disabled until a matching selection arrives.
      selectionChanged(StructuredSelection.EMPTY);
   }

   @Override
   public void run() {      
      // The cast relies on updateSelection having accepted only iTransactionSelection. A null
      // selection is logged and ignored.
      iTransactionSelection selection = (iTransactionSelection) getStructuredSelection();
      if (selection == null) {
         Debug.log.out("ExportTransactionAction - should not have been enabled");
         return;
      }
      
      FileDialog dialog = new FileDialog(_shell_provider.getShell(), SWT.SAVE);
      dialog.setFilterExtensions(new String[] { "*.txt" });
      // SWT asks the user to confirm before an existing file is replaced.
      dialog.setOverwrite(true);
      dialog.setText(TextFactory.getText("Save_X_As", new Object[]{getTypeDescription()}));
      // A null result means the user cancelled, so nothing is written.
      final String destination = dialog.open();
      if (destination == null)
         return;
      
      // The message is read on the UI thread before the runnable starts, and the runnable only
      // writes its bytes.
      final BaseMessage message = getMessage(selection);
      try {
         PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
            new IRunnableWithProgress() {
               public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                  monitor.beginTask(
                        TextFactory.getText("ExportTransactionAction.task", new Object[]{destination}),
                        IProgressMonitor.UNKNOWN);
                  try {                     
                     // Copy the raw content to the file.
                     FileOutputStream out = new FileOutputStream(destination);
                     try {
                        
                        StartLine start = message.getStartLine();
                        // Each part writes only its reported length from the start of its byte
                        // array, and the start line includes its line terminators.
                        out.write(start.peekBytes(), 0, start.getLengthWithLineTerminators());

                        HeaderSet headers = message.getHeaders();
                        out.write(headers.peekBytes(), 0, headers.getLength());

                        byte[] bodybts = null;
                        int bodylen=0;
                        
                        // A null body, or a body with no bytes, leaves a file holding just the
                        // start line and headers.
                        MessageBody body = message.getBody();
                        if(body!=null)
                        {
                           bodybts = body.peekBytes();
                           bodylen = body.getLength();
                        }
                        if(bodybts != null)
                           out.write(bodybts, 0, bodylen);
                     } finally {
                        // The stream is closed in finally even when a write fails part way
                        // through.
                        out.close();
                     }
                  } catch(IOException ex) {
                     // The IOException is wrapped so it can cross the runnable boundary and reach
                     // the error dialog below.
                     throw new InvocationTargetException(ex);
                  }
                  monitor.done();
               }
            } );
         MessageDialog.openInformation(
               _shell_provider.getShell(), null,
               TextFactory.getText("ExportTransactionAction.export_complete", new Object[]{getTypeDescription(), destination}));
      } catch(InterruptedException ie) {
         // An interruption is only logged, and no dialog is shown.
         Debug.log.out("ExportTransactionAction.run - user interrupted?", ie);         
      } catch(InvocationTargetException ite) {
         Debug.log.out("ExportTransactionAction.run() - unable to export file", ite);
         // The dialog shows the cause's message and falls back to the wrapper when there is no
         // cause.
         Throwable source = ite.getCause();
         if (source == null)
            source = ite;
         ErrorDialog.openError(_shell_provider.getShell(), null, null,
            new Status(IStatus.ERROR, "com.dalvinia.wpicore", 
               TextFactory.getText("ExportTransactionAction.export_failed",new Object[]{ destination, source.getLocalizedMessage()}),
               source));
      }
   }
   
   @SuppressWarnings("unchecked")
   @Override
   protected boolean updateSelection(IStructuredSelection selection) {
      // The action is enabled only when the selection type matches and the chosen message exists.
      // For example, a selection whose getResponse returns null leaves "Response..." disabled.
      if (selection instanceof iTransactionSelection &&
          getMessage((iTransactionSelection)selection) != null)
         return true;
      return false;
   }
   
   private String getTypeDescription() {
      return TextFactory.getText(_request?"Request":"Response");
   }
   
   private BaseMessage getMessage(iTransactionSelection selection) {
      return (_request ? selection.getRequest() : selection.getResponse());
   }
   
   private final boolean _request;
   private final IShellProvider _shell_provider;
}
