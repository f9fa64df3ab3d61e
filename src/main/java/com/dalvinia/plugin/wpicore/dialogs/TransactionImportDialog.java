/*
 * Modal dialog that lets the user pick a raw HTTP request file and a raw HTTP response file, plus
 * a secure-connection flag, and can build an HttpTransaction from them when OK is pressed. The
 * constructor reads the last chosen paths from a settings group and shows them in read-only
 * fields. Those paths and the flag are written back only after a successful OK. Each browse click
 * opens a file chooser, then validate() rechecks both files and, through setWarning, shows a red
 * warning and disables OK until both exist. Callers turn on building with
 * setLoadTransactionOnOkPressed, then read getCreatedTransaction or the file getters after OK.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class TransactionImportDialog extends TitleAreaDialog implements SelectionListener
{
   /**
    * Read once at class load; when set, dialog-area creation and OK handling write trace lines to
    * the debug log.
    */
   static public boolean _debug_progress = DebugProperties.getDebugState("TransactionImportDialog.progress");

   private Composite _body;
   private Button _okButton;

   /**
    * Both files start from the paths saved by the last successful OK, or stay null when none was
    * saved; they change only when the user picks a file, because the text fields are read-only.
    */
   private File _requestFile;
   private File _responseFile;

   private ValidatedText _req;
   private ValidatedText _resp;
   private Label _warningLabel;
   private Button _reqButton;
   private Button _respButton;

   private Button _ssl_button;
   /**
    * Copied from the check box only in okPressed, so isSSL and the created transaction reflect the
    * state at OK rather than live toggling; false until then.
    */
   private boolean _ssl;

   /**
    * Keys under which the last request path, response path and secure flag are stored between
    * dialog openings.
    */
   private String SETTINGS_GROUP  = "TransactionImportDialog.SETTINGS";
   private String SSL_KEY         = "TID.SSL";
   private String REQUEST_KEY     = "TID.REQUEST";
   private String RESPONSE_KEY    = "TID.RESPONSE";

   private IDialogSettings _settings;

   /**
    * Stays null unless building was enabled and the build on OK succeeded.
    */
   private HttpTransaction       _transaction;
   private boolean               _create_transaction_on_ok = false;


   public TransactionImportDialog(Shell parentShell)
   {
      super(parentShell);

      setShellStyle(18544);

      // A saved path becomes a File without any check that it still exists; validate() reports a
      // missing file later and keeps OK disabled.
      _settings = WpiCore.getDefault().getSettings(SETTINGS_GROUP);
      String req = _settings.get(REQUEST_KEY);
      if (req != null)
      {
         _requestFile = new File(req);
      }
      String resp = _settings.get(RESPONSE_KEY);
      if (resp != null)
      {
         _responseFile = new File(resp);
      }
   }

   @Override
   protected Control createContents(Composite parent)
   {
      Control contents = super.createContents(parent);

      setTitle(TextFactory.getText("TransactionImportDialog.title"));
      setMessage(TextFactory.getText("TransactionImportDialog.message"), IMessageProvider.INFORMATION);

      return contents;
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      if (_debug_progress) Debug.log.out("TransactionImportDialog.createDialogArea() -");

      Composite parent1 = (Composite)super.createDialogArea(parent);

      _body = new Composite(parent1, SWT.NONE);
      // Two columns: each text field sits beside its browse button, while the labels, the check
      // box and the warning span both columns.
      _body.setLayout(new GridLayout(2, false));
      _body.setLayoutData(new GridData(GridData.FILL_BOTH));

      Label reqLabel = new Label(_body, SWT.NONE);
      reqLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
      reqLabel.setText(TextFactory.getText("TransactionImportDialog.request"));

      _req = new ValidatedText(_body, SWT.BORDER | SWT.READ_ONLY);
      _req.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      if (_requestFile != null)
      {
         _req.setText(_requestFile.getAbsolutePath());
      }
      _reqButton = new Button(_body, SWT.PUSH);
      _reqButton.setText(TextFactory.getText("TransactionImportDialog.fileButton"));
      _reqButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _reqButton.addSelectionListener(this);

      Label respLabel = new Label(_body, SWT.NONE);
      respLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
      respLabel.setText(TextFactory.getText("TransactionImportDialog.response"));

      _resp = new ValidatedText(_body, SWT.BORDER | SWT.READ_ONLY);
      _resp.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
      if (_responseFile != null)
      {
         _resp.setText(_responseFile.getAbsolutePath());
      }
      _respButton = new Button(_body, SWT.PUSH);
      _respButton.setText(TextFactory.getText("TransactionImportDialog.fileButton"));
      _respButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
      _respButton.addSelectionListener(this);

      _ssl_button = new Button(_body, SWT.CHECK);
      _ssl_button.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
      _ssl_button.setText(TextFactory.getText("TransactionImportDialog.secure_button"));
      // Restores the last saved secure flag; getBoolean gives false when the key was never stored.
      _ssl_button.setSelection(_settings.getBoolean(SSL_KEY));

      new Spacer(_body, 10, 15);

      _warningLabel = new Label(_body, SWT.NONE);
      _warningLabel.setForeground(ColorCache.RED);
      _warningLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));

      // Runs before the button bar exists, so _okButton is still null here and only the warning
      // text is set; createButton repeats the check for the OK button.
      validate();
      _body.layout();

      return parent1;
   }

   @Override
   protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
   {
      // Only the OK button is captured, so later validate() calls can toggle it; other buttons
      // pass through unchanged.
      if (id == IDialogConstants.OK_ID)
      {
         _okButton = super.createButton(parent, id, label, defaultButton);
         // Example: opening with a saved request path whose file was deleted makes validate()
         // return false, so OK starts disabled and the warning names that file.
         if (validate())
         {
            _okButton.setEnabled(true);
         }
         else
         {
            _okButton.setEnabled(false);
         }
         return _okButton;
      }
      else
      {
         return super.createButton(parent, id, label, defaultButton);
      }
   }

   public String getTitle()
   {
      return "";
   }

   @Override
   protected void okPressed()
   {
      if (_debug_progress) Debug.log.out("TransactionImportDialog.okPressed() -");

      // read before creating the transaction, which uses the secure flag
      _ssl = _ssl_button.getSelection();

      // Without building, OK just saves the settings and closes, leaving getCreatedTransaction
      // null.
      if (_create_transaction_on_ok)
      {
         try
         {
            // busyCursorWhile runs the work with a busy cursor and may show a progress dialog; IO
            // and parse failures are wrapped in InvocationTargetException, because run may throw
            // no other checked exception besides InterruptedException.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
               new IRunnableWithProgress()
               {
                  public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException
                  {
                     monitor.beginTask(TextFactory.getText("TransactionImportDialog.creating..."), IProgressMonitor.UNKNOWN);
                     try
                     {
                        createTransaction();
                     }
                     catch (IOException ie)
                     {
                        throw new InvocationTargetException(ie);
                     }
                     catch (ParsingException pe)
                     {
                        throw new InvocationTargetException(pe);
                     }
                     monitor.done();
                  } 
               }
            );
         }
         catch (InterruptedException ie)
         {
            // An interrupted build keeps the dialog open and saves nothing.
            return;
         }
         catch (InvocationTargetException ite)
         {
            Debug.log.out("TransactionImportDialog.okPressed - error importing transaction", ite);
            Throwable source = ite.getCause();
            // Shows the cause's message when there is one and the wrapper's otherwise; returning
            // keeps the dialog open so the user can choose other files.
            if (source == null) { source = ite; }
            ErrorDialog.openError(getShell(), null, null, new Status(IStatus.ERROR, "com.dalvinia.wpicore", TextFactory.getText("TransactionImportDialog.create_failed", new Object[] { source.getLocalizedMessage() }), source));
            return;
         }
      }

      // Settings are saved only after a successful build, so a failed import does not overwrite
      // the last good paths.
      if (_requestFile != null)
      {
         _settings.put(REQUEST_KEY, _requestFile.getAbsolutePath());
      }
      if (_responseFile != null)
      {
         _settings.put(RESPONSE_KEY, _responseFile.getAbsolutePath());
      }
      _settings.put(SSL_KEY, _ssl_button.getSelection());

      setReturnCode(OK);
      close();
   }

   public void setLoadTransactionOnOkPressed(boolean loadtxn)
   {
      _create_transaction_on_ok= loadtxn;
   }

   /**
    * Package-private worker run inside the progress runnable; it relies on _ssl having been read
    * on the UI thread first, and it assigns _transaction only after the build succeeds, so a parse
    * failure leaves any earlier value untouched.
    */
   void createTransaction() throws IOException,ParsingException
   {
      HttpTransaction txn = HttpTransactionFactory.buildTransactionFromFiles(_requestFile, _responseFile);

      txn.setSecure(_ssl);

      _transaction = txn;
   }

   public HttpTransaction getCreatedTransaction()
   {
      return _transaction;
   }

   /**
    * Opens a chooser filtered to .txt with an all-files fallback; a pick writes the absolute path
    * into the given field and returns the file, while cancelling returns null and leaves both the
    * field and the caller's file unchanged.
    */
   private File getFile(ValidatedText text)
   {
      FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
      dialog.setText(TextFactory.getText("TransactionImportDialog.title"));
      String[] filterExtensions = new String[] { "*.txt", "*.*" };
      dialog.setFilterExtensions(filterExtensions);

      String selectedFile = dialog.open();

      if (selectedFile == null || selectedFile.equals(""))
      {
         return( null );
      }

      File file = new File(selectedFile);
      text.setText(file.getAbsolutePath());

      return( file );
   }

   /**
    * Checks the request before the response and stops at the first problem, so only one warning
    * shows at a time; with no request and a missing response, only the request warning appears.
    * Returns true only when both files exist.
    */
   public boolean validate()
   {
      if (_requestFile == null)
      {
         setWarning(TextFactory.getText("TransactionImportDialog.req_warning1"));
         return false;
      }

      if (!_requestFile.exists())
      {
         setWarning(TextFactory.getText("TransactionImportDialog.req_warning2", new Object[] { _requestFile.getName() }));
         return false;
      }

      if (_responseFile == null)
      {
         setWarning(TextFactory.getText("TransactionImportDialog.resp_warning1"));
         return false;
      }

      if (!_responseFile.exists())
      {
         setWarning(TextFactory.getText("TransactionImportDialog.resp_warning2", new Object[] { _responseFile.getName() }));
         return false;
      }

      setWarning(null);

      return true;
   }

   /**
    * Null clears the warning and enables OK; any text shows it and disables OK. The OK button is
    * skipped while it does not exist yet, and the body is laid out again so the label resizes to
    * the new text.
    */
   private void setWarning(String warning)
   {
      if (warning == null)
      {
         _warningLabel.setText("");
         if (_okButton != null)
         {
            _okButton.setEnabled(true);
         }
         _body.layout();
      }
      else
      {
         _warningLabel.setText(warning);
         if (_okButton != null)
         {
            _okButton.setEnabled(false);
         }
         _body.layout();
      }
   }

   @Override
   protected void cancelPressed()
   {
      setReturnCode(CANCEL);
      close();
   }

   public File getRequestFile()
   {
      return _requestFile;
   }

   public File getResponseFile()
   {
      return _responseFile;
   }

   public boolean isSSL()
   {
      return _ssl;
   }

   @Override
   public void widgetSelected(SelectionEvent e)
   {
      // Both browse buttons share this listener and are told apart by event source; validation
      // runs after every click, including a cancelled chooser.
      if (e.getSource() == _reqButton)
      {
         File file = getFile(_req);
         if (file != null)
         {
            _requestFile = file;
         }
      }
      else if (e.getSource() == _respButton)
      {
         File file = getFile(_resp);
         if (file != null)
         {
            _responseFile = file;
         }
      }

      validate();
   }

   @Override
   public void widgetDefaultSelected(SelectionEvent e)
   {
   }
}
