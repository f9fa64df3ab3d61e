/*
 * Builds a titled group of clickable help options for a troubleshooting panel, each an icon above
 * a wrapping link. The documentation, support-wizard and assistant-view options are visible as
 * soon as they are created. The chat link and phone number start hidden, and background threads
 * fill them in by querying a permalink service with time, time zone, language and license
 * parameters. A suitable reply hands its update to the UI thread, which sets the text and shows
 * the option; any other reply leaves it hidden. setOptionVisibility keeps the group's column count
 * equal to the number of visible options and hides the whole group when none is visible.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.swt.WPImageCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class TroubleshootingAndSupportOptions
{
   public TroubleshootingAndSupportOptions(Composite parent)
   {
      // The group must exist before any create method runs, since createOption adds each option's
      // composite to it.
      createControl(parent);
   }

   public Control getControl()
   {
      return _parent;
   }

   /**
    * Calling this again replaces the group that later options go into; options created earlier
    * stay in the old group, and setOptionVisibility then rejects them.
    */
   public Control createControl(Composite parent)
   {
      _parent = new Group(parent, 0);
      _parent.setText(TextFactory.getText("TroubleshootingAndSupportOptions.name"));
      _parent.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
      _parent.setLayout(new GridLayout(1, true));

      return _parent;
   }

   public Option createReadManualOption()
   {
      Option option = createOption(WPImageCache.getInstance().getImage("icon-documentation.png"));
      option._link.setText(TextFactory.getText("TroubleshootingAndSupportOptions.read_documentation"));

      // Clicking the link, or releasing the mouse over the icon, opens the documentation page in a
      // workbench browser; failures are only logged.
      option.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent evt)
         {
            try
            {
               PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null).openURL(new URL("https://www.vendor.example/support/"));
            }
            catch (IOException e)
            {
               Debug.log.out("Can't open browser", e);
            }
            catch (PartInitException e)
            {
               Debug.log.out("Can't launch browser", e);
            }
         }
      });

      return option;
   }

   /**
    * The config-error flag only changes the link wording; both variants launch the same support
    * wizard with the given title, message and test case.
    */
   public Option createSupportWizardOption(final String      title, 
                                           final String      message, 
                                           final HTTPTestCase testcase,
                                           final boolean is_config_error)
   {
      Option option = createOption(WPImageCache.getInstance().getImage("icon-support.png"));
      if (is_config_error)
      {
         option._link.setText(TextFactory.getText("TroubleshootingAndSupportOptions.request_assistance"));
      }
      else
      {
         option._link.setText(TextFactory.getText("TroubleshootingAndSupportOptions.open_support"));
      }

      option.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent evt)
         {
            SupportWizard.launchWizard(_parent.getShell(), title, message, testcase);
         }
      });

      return option;
   }

   public Option createAIAssistantOption(final HTTPTestCase testcase)
   {
      Option option = createOption(WPImageCache.getInstance().getImage("lightbulb.png"));
      option._link.setText(TextFactory.getText("TroubleshootingAndSupportOptions.ask_ai"));

      // Clicking opens the assistant view in the active workbench page; a failure to create it is
      // only logged.
      option.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent evt)
         {
            try
            {
               IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
               page.showView("com.dalvinia.trainer.asm.assistant.ui.AsmAssistantView");
            }
            catch (PartInitException e)
            {
               Debug.log.out("Can't open AI Assistant view", e);
            }
         }
      });

      return option;
   }

   /**
    * Adds the chat link and the phone option, both hidden until their background lookups succeed.
    */
   public void createCommonOptions()
   {
      createWebsiteLinkOption(WPImageCache.getInstance().getImage("icon-chat.png"),
            TextFactory.getText("TroubleshootingAndSupportOptions.chat"), "chat");

      createPhoneCallOption();
   }

   public Option createPhoneCallOption()
   {
      final Option option = createOption(WPImageCache.getInstance().getImage("icon-phone.png"));

      // Hidden before the thread starts, so the option never shows with empty text when the lookup
      // fails.
      setOptionVisibility(option, false);

      // The network call runs off the UI thread so that a slow or unreachable server does not
      // block the panel.
      new Thread(new Runnable()
      {
         public void run()
         {
            getPhoneNumber(option);
         }
      }).start();

      return option;
   }

   public Option createWebsiteLinkOption(Image img, final String text, final String permlink)
   {
      final Option link = createOption(img);
      setOptionVisibility(link, false);

      new Thread(new Runnable()
      {
         public void run()
         {
            goToWebsite(link, text, permlink);
         }
      }).start();

      return link;
   }

   /**
    * Builds the query suffix appended to each permalink. Example: for an English locale at UTC+1
    * it yields ?unix=<millis>&tz=3600000&lang=eng&license=<mode>, where the mode is written with
    * its toString.
    */
   private static String assembleRequestQueryParameters()
   {
      final ApplicationMode.Mode license = ApplicationMode.getInstance().getBestLicensedMode();

      // Current time as milliseconds since the epoch
      final long unix_time = System.currentTimeMillis();
      
      // Raw time zone offset from UTC in milliseconds
      final long tz_offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
      
      
      final String   language = Locale.getDefault().getISO3Language();

      String query_params = new StringBuilder().append("?unix=")    .append(unix_time)
                                               .append("&tz=")      .append(tz_offset)
                                               .append("&lang=")    .append(language)
                                               .append("&license=") .append(license)
                                               .toString();
      return query_params;
   }

   private void getPhoneNumber(final Option option)
   {
      String response_body = Transactor.get(SystemProperties.getInstance().getPermlink("phone-number") + assembleRequestQueryParameters());

      // A null body leaves the option hidden.
      if (response_body == null)
      {
         return;
      }

      response_body = response_body.trim();

      // Only replies made entirely of characters the pattern allows are shown; anything else, such
      // as an HTML error page, keeps the option hidden.
      if (!response_body.matches("^[\\d-\\(\\)]+$"))
      {
         return;
      }

      final String phone_number = TextFactory.getText("TroubleshootingAndSupportOptions.call_us", new Object[] { response_body });

      // Checked on the worker thread before posting, so no update is queued once the panel has
      // been disposed.
      if (_parent.isDisposed())
      {
         return;
      }

      // Widgets may only be touched on the UI thread, so the text and the visibility change are
      // posted there.
      _parent.getDisplay().asyncExec(new Runnable()
      {
         public void run()
         {
            option._link.setText(phone_number);

            setOptionVisibility(option, true);
         }
      });
   }

   private void goToWebsite(final Option option, final String text, String permlink)
   {
      String response_body = Transactor.get(SystemProperties.getInstance().getPermlink(permlink) + assembleRequestQueryParameters());

      if (response_body == null)
      {
         return;
      }

      final String response = response_body.trim();

      // matches needs the whole trimmed reply to start with http or https followed by at least one
      // more character; a bare http is rejected.
      if (!response.matches("https?.+"))
      {
         return;
      }

      // Built on the worker thread but attached only inside the UI runnable, so clicking does
      // nothing until the URL is known.
      final SelectionListener listener = new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent event)
         {
            try
            {
               PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null).openURL(new URL(response));
            }
            catch (IOException e)
            {
               Debug.log.out("Can't open browser", e);
            }
            catch (PartInitException e)
            {
               Debug.log.out("Can't launch browser", e);
            }
         }
      };

      if (_parent.isDisposed())
      {
         return;
      }

      _parent.getDisplay().asyncExec(new Runnable()
      {
         public void run()
         {
            option._link.setText(text);
            option.addSelectionListener(listener);

            setOptionVisibility(option, true);
         }
      });
   }

   /**
    * Each option is a one-column composite in the group holding the icon label and a wrapping link
    * with a 150 by 75 size hint. It is registered in _options so that visibility counts include
    * it.
    */
   public Option createOption(Image img)
   {
      Option result = new Option();

      result._composite = new Composite(_parent, SWT.NONE);
      result._composite.setLayout(new GridLayout(1, false));
      result._composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));

      result._label = new Label(result._composite, SWT.NONE | SWT.CENTER);
      result._label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 1, 1));
      result._label.setImage(img);

      result._link = new Link(result._composite, SWT.WRAP | SWT.CENTER);
      GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, false, false, 1, 1);
      gd.widthHint = 150;
      gd.heightHint = 75;
      result._link.setLayoutData(gd);

      _options.add(result);

      return result;
   }

   public void setOptionVisibility(Option option, boolean visible)
   {
      // Rejects options whose composite belongs to another group, because their layout data would
      // not affect this grid.
      if (option._composite.getParent() != _parent)
      {
         throw new IllegalArgumentException();
      }

      ((GridData)option._composite.getLayoutData()).exclude = !visible;
      // Visibility and the grid's exclude flag change together, so a hidden option neither draws
      // nor keeps an empty cell.
      option._composite.setVisible(visible);

      // Example: with three options of which two are visible, the group shows with two columns;
      // with none visible, the group itself is hidden.
      int num_visible = 0;
      for (Option linklet: _options)
      {
         if (linklet._composite.getVisible())
         {
            num_visible++;
         }
      }

      getControl().setVisible(num_visible > 0);
      ((GridLayout)_parent.getLayout()).numColumns = num_visible;

      // Lays out the group and each enclosing composite up the chain, stopping before the topmost
      // one that has no parent, so the surrounding dialog adjusts to options that appear or
      // vanish.
      for (Composite c = _parent; c.getParent() != null; c = c.getParent())
      {
         c.layout();
      }
   }

   /**
    * Handle to one option's widgets; its fields are set by createOption.
    */
   public class Option
   {
      public Link getLink()
      {
         return _link;
      }

      public Label getLabel()
      {
         return _label;
      }

      /**
       * Registers the listener on the link and makes a mouse-up on the icon call it with a null
       * event, so listeners must not read the event. Each call adds another mouse listener, so
       * registering twice fires twice.
       */
      public void addSelectionListener(final SelectionListener listener)
      {
         _link.addSelectionListener(listener);
         _label.addMouseListener(new MouseListener()
         {
            public void mouseUp(MouseEvent e)
            {
               listener.widgetSelected(null);
            }

            public void mouseDown(MouseEvent e)
            {
               ;
            }

            public void mouseDoubleClick(MouseEvent e)
            {
               ;
            }
         });
      }

      private Composite _composite;
      private Label     _label;
      private Link      _link;
   }

   private Group         _parent  = null;
   private List<Option>  _options = new ArrayList<Option>();
}
