package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.URLEncoder;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.swt.text.CharacterVerifier;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preferences page for transaction blocking.
 */
public class TransactionBlockPreferencePage extends PreferencePage implements IWorkbenchPreferencePage
{
   public void init(IWorkbench workbench)
   {
      // Kept for createContents, which uses it to register help. init runs before the contents are
      // created.
      _workbench = workbench;
   }

   /**
    * Constructor for TransactionBlockPreferencePage.
    */
   public TransactionBlockPreferencePage()
   {
      super(TextFactory.getText("TransactionBlockPrefPage.title"), WPImageCache.getInstance().getImageDescriptor(
            "logo16.png"));
   }

   /**
    * Creates a Composite containing the list editors.
    * @param parent Parent SWT composite
    * @return new composite
    * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
    */
   protected Control createContents(Composite parent)
   {
      parent = new Composite(parent, SWT.NONE);
      parent.setLayout(new GridLayout());

      // Build an editable list for each block list
      _host_handler = createList(parent, "host", _block_list.getDomainList());
      // Both handlers edit the Properties tables of the shared GlobalBlockList directly. The edits
      // stay in memory until performOk saves them or performCancel reloads the lists.
      _url_handler = createList(parent, "url", _block_list.getURLList());
      // Validating once here makes entries that were already invalid on disk show an error as soon
      // as the page opens.
      validate();
      _workbench.getHelpSystem().setHelp(getControl(), "com.dalvinia.analyzer.help.txnblock_prefs_help");
      return parent;
   }

   @Override
   public boolean performOk()
   {
      try
      {
         // Save only the lists that were changed.
         if (_host_handler._changed)
         {
            // If this save throws, the URL list is not saved either, and OK fails so the page
            // stays open.
            _block_list.saveDomainList();
            // Cleared only after a successful save, so a later OK does not write an unchanged list
            // again.
            _host_handler._changed = false;
         }
         if (_url_handler._changed)
         {
            _block_list.saveUrlList();
            _url_handler._changed = false;
         }
      }
      catch (IOException ie)
      {
         // Not sure if can get this error, but if we do, gently punch the user in the nose.
         Debug.log.out("TransactionBlockPerferencePage - error saving block lists", ie);
         ErrorDialog.openError( getShell(), null, null, new Status(IStatus.ERROR,
               "com.dalvinia.wpicore", 0, TextFactory.getText("TransactionBlockPrefPage.error_saving"), ie));
         return false;
      }      
      return super.performOk();
   }

   @Override
   public boolean performCancel()
   {
      // Reloading both lists from disk discards unsaved edits, since those edits went straight
      // into the shared lists.
      _block_list.loadFromFile();
      return super.performCancel();
   }

   /**
    * Restores the default preferences.
    */
   protected void performDefaults()
   {
      _block_list.revertToDefaults();
      // The handlers must re-read their tables after the revert; otherwise they keep showing the
      // old entries.
      _host_handler.updateElements();
      _url_handler.updateElements();
      super.performDefaults();
   }

   private ColumnData createColumnData(String column_id)
   {
      // Column width of 50 average characters
      int size = convertWidthInCharsToPixels(50);
      // The title key is built from column_id. For example, "host" gives
      // "TransactionBlockPrefPage.host_column_title".
      return new ColumnData(TextFactory.getText(new StringBuilder("TransactionBlockPrefPage.").append(column_id)
            .append("_column_title").toString()), false, size, true, true, false,
            SWT.LEFT, true, size);
   }

   /**
    * Creates a control handler for one of the lists.
    * @param parent parent composite
    * @param column_name id of the column
    * @param props user table for the list content
    * @return new list handler
    */
   private ListHandler createList(Composite parent, String column_name, Properties props)
   {
      ListHandler handler = new ListHandler(props);
      // column_name also forms the section's text key prefix, for example
      // "TransactionBlockPrefPage.url".
      HelperControls.createSectionFor(handler, createColumnData(column_name), parent, null, new StringBuilder(
            "TransactionBlockPrefPage.").append(column_name).toString(), 194);
      return handler;
   }

   /**
    * Revalidates the list contents and sets an error message if any entry is
    * invalid.
    */
   void validate()
   {
      // Stays null when every entry passes, which clears any earlier error message.
      String err_message = null;

      Enumeration en = _block_list.getDomainList().keys();
      while (en.hasMoreElements())
      {
         String host = en.nextElement().toString();
         if (!CharacterVerifier.HOST_NAME_VERIFIER.revalidate(host))
         {
            err_message = TextFactory.getText("TransactionBlockPrefPage.validation_bad_host", new Object[] { host });
            // Only the first invalid entry is reported. Hosts are checked before URLs, and a host
            // error skips the URL scan.
            break;
         }
      }
      en = _block_list.getURLList().keys();
      while (err_message == null && en.hasMoreElements())
      {
         String url_text = en.nextElement().toString();
         boolean fail = false;
         try
         {
            HttpUrl url = new HttpUrl(url_text);
            // Validate by parsing the elements and screening them
            // for characters that require URL encoding.
            if (url.getProtocol() == null || url.getHost() == null)
               fail = true;
            // Path segments are checked from last to first. The loop stops at the first segment
            // that needs encoding.
            for (int i = url.getNumberPathSegments() - 1; !fail && i >= 0; i--)
            {
               String seg = url.getPathSegment(i);
               // Skip the root path segment
               if (i > 0 || !seg.equals("/"))
                  fail |= URLEncoder.PATH_SEGMENT_ENCODER.encodingRequiredForContent(seg.getBytes());
            }
            for (int i = url.getNumberQueryParameters() - 1; !fail && i >= 0; i--)
            {
               fail |= URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent(url.getQueryParameterName(i)
                     .getBytes())
                     || URLEncoder.URI_QUERY_PARAMETER_COMPONENT.encodingRequiredForContent(url.getQueryParameterValue(i)
                     .getBytes());
            }
         }
         catch (Exception e)
         {
            Debug.log.out(new StringBuilder("Unable to parse URL: ").append(url_text).toString(), e);
            // Any exception while parsing or checking counts as an invalid URL instead of leaving
            // validate.
            fail = true;
         }
         if (fail)
         {
            err_message = TextFactory.getText("TransactionBlockPrefPage.validation_bad_url", new Object[] { url_text });
         }
      }
      setErrorMessage(err_message);
   }

   // Member variables
   final GlobalBlockList _block_list = GlobalBlockList.getInstance();

   // Initial workbench passed to init
   private IWorkbench _workbench;

   private ListHandler _host_handler;

   private ListHandler _url_handler;

   // This list handler runs validation whenever the list is edited.
   private final class ListHandler extends EditableList
   {
      final Properties _props;

      ListHandler(Properties props)
      {
         // The list is built over the table's key set, which for Properties is a live view, so
         // keys added through addItem belong to it.
         super(props.keySet());
         _props = props;
      }

      /**
       * @param newitem item to add to the user table
       * @return true if the item was added
       */
      public boolean addItem(String newitem)
      {
         // Adding an existing key only rewrites its value, so duplicates never appear. The method
         // always reports success.
         _props.setProperty(newitem, "BLOCK");
         return true;
      }

      /**
       * Runs the revalidate method when data changes
       */
      public void dataChanged()
      {
         // Revalidates before notifying the base class, so the error message already matches the
         // edit.
         validate();
         super.dataChanged();
      }
   }
}
