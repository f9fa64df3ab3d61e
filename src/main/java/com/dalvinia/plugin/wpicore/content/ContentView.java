/*
 * Shows the request and response content of one selected HTTP transaction in two panels side by
 * side in a horizontal sash. Toolbars pick which panels are visible (request, response, both, or
 * auto by body presence), and toggle hex view, tab locking and export. createView builds the
 * widgets and then restores the saved toggles, mode and sash weights; dispose writes them back
 * under the same keys, so createView must have run first. showSelection is the entry point for new
 * selections, and _show_mode decides which panels receive showTransaction. The inner FindSupport
 * class follows keyboard focus between text viewers so that the global Find action and getAdapter
 * target the focused one.
 */
package com.dalvinia.plugin.wpicore.content;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.PropertiesStore;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * Receives clicks from the auto, lock, hex and export tool items through widgetSelected. The three
 * fixed-mode radio items use ShowModeChanger instead.
 */
public class ContentView extends TestcaseSelectionView implements
      SelectionListener,
      IContentView
{
   public static final String ID = "com.dalvinia.plugin.wpicore.content.ContentView";

   private ContentViewPanel _request_panel;
   private ContentViewPanel _response_panel;
   /**
    * The transaction being shown. It is null after a testcase or repository closes, and the mode
    * switches and export buttons check for that before using it.
    */
   private iTransactionSelection _selection;
   private LiveSashForm _sash;
   private ToolItem _request_button;
   private ToolItem _response_button;
   private ToolItem _both_button;
   private ToolItem _auto_button;
   private ToolItem _hex_button;
   private ToolItem _lock_button;
   private ToolItem _export_request_button;
   private ToolItem _export_response_button;

   private Label _title;
   private ToolBarManager _right_toolbar;
   /**
    * True when the selection is an ErrorSelection; updateTitle then uses the replay-error title
    * prefixes.
    */
   private boolean _isError = false;
   /**
    * One of the SHOW_MODE_ constants. It also serves as the index into _panels_by_mode.
    */
   private int _show_mode = SHOW_MODE_BOTH;
   /**
    * When true, showSelection chooses the mode from which message bodies are present. Any manual
    * mode choice in selectShowMode clears it.
    */
   private boolean _auto_mode = false;
   private boolean _show_hex = false;
   private boolean _lock_tabs = false;
   /**
    * Current sash weights as {request, response}. initSettings allocates them, every resize of the
    * request panel refreshes them, and dispose saves them.
    */
   private int[] _sash_sizes = null;
   private FindSupport _find_support = null;
   private ViewHider _hider = null;
   private IBeautifyAction _format_action;

   /**
    * Returned by getNoDisplayMessage; showSelection resets it whenever a selection has no request.
    */
   private String _no_show_message = TextFactory.getText("ContentView.noselect_message");
   private final String _title_blank = TextFactory.getText("No_Content");
   private final String _title_both = TextFactory.getText("Content_for:");
   private final String _title_request = TextFactory.getText("Request_content_for:");
   private final String _title_response = TextFactory.getText("Response_content_for:");
   private final String _title_replay_error = TextFactory.getText("ContentView.replayError");
   private final String _title_replay_request = TextFactory.getText("ContentView.replayError.request");
   private final String _title_replay_response = TextFactory.getText("ContentView.replayError.response");
   
   private final IAction _show_links_to_hidden_action;

   /**
    * The values 1 to 3 are used directly as array indexes, so they must stay within the bounds of
    * _panels_by_mode.
    */
   private static final int SHOW_MODE_REQUEST = 1;
   private static final int SHOW_MODE_RESPONSE = 2;
   private static final int SHOW_MODE_BOTH = 3;
   
   /**
    * A map from show mode constants to the ContentViewPanels
    * relevant to that mode.
    */
   private final ContentViewPanel[][] _panels_by_mode = new ContentViewPanel[4][];

   protected boolean shouldUseSelectionBorder()
   {
      return true;
   }

   /**
    * The check-box action has no run behaviour of its own. Others read its state through
    * getShowHiddenResourcesAction, and initSettings and dispose persist it.
    */
   public ContentView()
   {
      _show_links_to_hidden_action = new Action(TextFactory.getText("ContentView.showHiddenLinks"), IAction.AS_CHECK_BOX)
      {
         
      };
   }

   public static final String SETTINGS_GROUP = "view.ContentView";
   private static final String SETTING_HEX = "hex";
   private static final String SETTING_LOCK = "lock";
   private static final String SETTING_AUTO = "auto";
   private static final String SETTING_MODE = "mode";
   private static final String SETTING_REQ_WEIGHT = "req_weight";
   private static final String SETTING_RES_WEIGHT = "res_weight";
      
   private static final String SETTING_BEAUTIFY = "beautify";
   private static final String SETTING_SHOW_HIDDEN = "show_hidden";

   /**
    * Saves the toggles, mode, beautify state, sash weights and hidden-links state under the keys
    * initSettings reads, so the next open restores them. It then releases the hider and the right
    * toolbar manager before the superclass disposes.
    */
   @Override
   public void dispose()
   {
      PropertiesStore settings;
      settings = new PropertiesStoreToIDialogSettingsAdapter(
            WpiCore.getDefault().getSettings(SETTINGS_GROUP));

      settings.setBooleanProperty(SETTING_AUTO, _auto_mode);
      settings.setIntProperty(SETTING_MODE, _show_mode);
      settings.setBooleanProperty(SETTING_HEX, _show_hex);
      settings.setBooleanProperty(SETTING_LOCK, _lock_tabs);
      
      if (_format_action != null)
      {
         settings.setBooleanProperty(SETTING_BEAUTIFY, _format_action.isChecked());
      }
      
      // These entries are either the weights loaded by initSettings or the last weights recorded
      // by the resize listener.
      settings.setIntProperty(SETTING_REQ_WEIGHT, _sash_sizes[0]);
      settings.setIntProperty(SETTING_RES_WEIGHT, _sash_sizes[1]);

      settings.setBooleanProperty(SETTING_SHOW_HIDDEN, _show_links_to_hidden_action.isChecked());
      
      if (_hider != null)
      {
         _hider.dispose();
      }

      _right_toolbar.dispose();

      super.dispose();
   }

   @Override
   public String getHelpContextId()
   {
      return "com.dalvinia.analyzer.help.content_view";
   }

   @Override
   public String getToolTipForTitle() 
   {
      return TextFactory.getText("ContentView.tooltip");
   }

   /**
    * The optional global Find action and the beautify action go through a ToolBarManager. The
    * lock, hex and export items are raw ToolItems added afterwards, and all four of them report to
    * this view's widgetSelected.
    */
   private void createRightToolbarItems(
         ToolBar toolbar)
   {
      _right_toolbar = new ToolBarManager(toolbar);

      // The Find action is present only if one was registered as the global handler, for example
      // by attachFindSupport.
      IAction finder = getViewSite().getActionBars().getGlobalActionHandler(
            ActionFactory.FIND.getId());

      if (finder != null)
      {
         _right_toolbar.add(finder);
      }

      if (_format_action != null)
      {
         _right_toolbar.add(_format_action);
      }

      // Creates the widgets for the contributed actions now, before the manual items below are
      // appended to the same toolbar.
      _right_toolbar.update(false);

      _lock_button = new ToolItem(toolbar, SWT.CHECK);
      _lock_button.setImage(WPImageCache.getInstance().getImage("lock.gif"));
      _lock_button.setToolTipText(TextFactory.getText("ContentView.lock_button")); //$NON-NLS-1$
      _lock_button.addSelectionListener(this);

      _hex_button = new ToolItem(toolbar, SWT.CHECK);
      _hex_button.setImage(WPImageCache.getInstance().getImage("content-hex-mode.gif"));
      _hex_button.setToolTipText(TextFactory.getText("ContentView.hex_view_button")); //$NON-NLS-1$
      _hex_button.addSelectionListener(this);

      _export_request_button = new ToolItem(toolbar, SWT.PUSH);
      _export_request_button.setImage(WPImageCache.getInstance().getImage("export-request.gif"));
      _export_request_button.setToolTipText(TextFactory.getText("ContentView.export_req_button")); //$NON-NLS-1$
      _export_request_button.addSelectionListener(this);

      _export_response_button = new ToolItem(toolbar, SWT.PUSH);
      _export_response_button.setImage(WPImageCache.getInstance().getImage("export-response.gif"));
      _export_response_button.setToolTipText(TextFactory.getText("ContentView.export_res_button")); //$NON-NLS-1$
      _export_response_button.addSelectionListener(this);
   }

   /**
    * Adjacent SWT radio items in one toolbar act as a group, so selecting one deselects the
    * others. Three of them switch to a fixed mode through ShowModeChanger; the auto item goes to
    * widgetSelected.
    */
   private ToolBar createLeftTopToolBar(Composite parent)
   {
      ToolBar left_toolbar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);

      _request_button = new ToolItem(left_toolbar, SWT.RADIO);
      _request_button.setImage(WPImageCache.getInstance().getImage("content-show-left.png")); //$NON-NLS-1$ 
      _request_button.setToolTipText(TextFactory.getText("ContentView.request_button")); //$NON-NLS-1$
      _request_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_REQUEST));

      _both_button = new ToolItem(left_toolbar, SWT.RADIO);
      _both_button.setImage(WPImageCache.getInstance().getImage("content-show-both.png")); //$NON-NLS-1$ 
      _both_button.setToolTipText(TextFactory.getText("ContentView.both_button")); //$NON-NLS-1$
      _both_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_BOTH));

      _response_button = new ToolItem(left_toolbar, SWT.RADIO);
      _response_button.setImage(WPImageCache.getInstance().getImage("content-show-right.png")); //$NON-NLS-1$ 
      _response_button.setToolTipText(TextFactory.getText("ContentView.response_button")); //$NON-NLS-1$
      _response_button.addSelectionListener(new ShowModeChanger(SHOW_MODE_RESPONSE));

      _auto_button = new ToolItem(left_toolbar, SWT.RADIO);
      _auto_button.setImage(WPImageCache.getInstance().getImage("content-show-auto.png")); //$NON-NLS-1$ 
      _auto_button.setToolTipText(TextFactory.getText("ContentView.auto_button")); //$NON-NLS-1$
      _auto_button.addSelectionListener(this);
      
      return left_toolbar;
   }

   /**
    * Puts the hidden-links check-box action into the view's drop-down menu.
    */
   private void configureMenuDropDown()
   {
      IMenuManager mgr = getViewSite().getActionBars().getMenuManager();
      mgr.add(_show_links_to_hidden_action);
   }
   
   /**
    * The order of steps matters. _format_action must exist before createRightToolbarItems adds it.
    * attachFindSupport runs before the panels are built, so _find_support is already set when a
    * panel registers viewers through attachControlListeners. initSettings needs the panels, the
    * sash and the toolbar items to exist, because it writes state into them.
    */
   @Override
   public Control createView(Composite parent)
   {
      Composite body = new Composite(parent, SWT.NONE);

      BorderLayout body_layout = new BorderLayout(0, 2);
      body_layout.setInsets(0, 5, 5, 5);
      body.setLayout(body_layout);

      Composite title_bar = new Composite(body, SWT.NONE);
      title_bar.setLayoutData(BorderLayout.NORTH);
      // Three columns hold the left toolbar, the title label and the right toolbar.
      GridLayout title_bar_layout = new GridLayout(3, false);

      title_bar_layout.marginBottom = 0;
      title_bar_layout.marginTop = 0;
      title_bar_layout.marginLeft = 0;
      title_bar_layout.marginRight = 0;
      title_bar_layout.marginHeight = 0;
      title_bar_layout.marginWidth = 0;

      title_bar.setLayout(title_bar_layout);

      createLeftTopToolBar(title_bar)
            .setLayoutData(new GridData(256, 4, false, false));

      _title = new Label(title_bar, SWT.NONE);
      _title.setText(_title_blank);

      // The title label grabs the extra horizontal space, which keeps the two toolbars at the
      // edges.
      _title.setLayoutData(new GridData(4, 2, true, false));

      // The factory may return null; every later use of _format_action checks for that first.
      _format_action = ContentViewerFactory.createBeautifyAction(this);
      
      ToolBar right_toolbar = new ToolBar(title_bar, SWT.FLAT | SWT.HORIZONTAL);
      right_toolbar.setLayoutData(new GridData(256, 4, false, false));

      _sash = new LiveSashForm(body, SWT.HORIZONTAL);
      _sash.setLayoutData(BorderLayout.CENTER);

      attachFindSupport();

      IExtensionRegistry registry = Platform.getExtensionRegistry();

      // Each panel loads its viewers from its own extension point, and setShowReponse tells it
      // which message of the transaction it renders.
      _request_panel = new ContentViewPanel(_sash, this, registry.getExtensionPoint("com.dalvinia.wpicore.requestContentViewer")); //$NON-NLS-1$
      _request_panel.setShowReponse(false);
      _response_panel = new ContentViewPanel(_sash, this, registry.getExtensionPoint("com.dalvinia.wpicore.responseContentViewer")); //$NON-NLS-1$
      _response_panel.setShowReponse(true);

      // SHOW_MODE_BOTH lists the request panel before the response panel, so both panels are
      // loaded in that order.
      _panels_by_mode[SHOW_MODE_REQUEST] = new ContentViewPanel[] { _request_panel };
      _panels_by_mode[SHOW_MODE_RESPONSE] = new ContentViewPanel[] { _response_panel };
      _panels_by_mode[SHOW_MODE_BOTH] = new ContentViewPanel[] { _request_panel, _response_panel };

      _sash.setChildBorder(_request_panel, 16);
      _sash.setChildBorder(_response_panel, 16);

      createRightToolbarItems(right_toolbar);

      initSettings();

      configureMenuDropDown();

      // Any resize of the request panel, whether from dragging the sash or resizing the view,
      // records the current weights so that dispose can save them.
      _request_panel.addControlListener(new ControlListener()
      {
         public void controlMoved(ControlEvent e)
         {
            // nada
         }

         public void controlResized(ControlEvent e)
         {
            _sash_sizes = _sash.getWeights();
         }
      });

      // The hider is registered with BrowserLaunchSynchronizer here and disposed in dispose.
      _hider = new ViewHider(this);
      BrowserLaunchSynchronizer.addListener(_hider);

      // Starts with a built-in example transaction, so the view is never empty on first open.
      setDefaultSelection();

      return body;
   }

   /**
    * Defaults apply when nothing is stored: auto mode on, both panels, lock off, hex on, beautify
    * off, hidden links shown, and weights 1 and 3. With those weights the request panel gets a
    * quarter of the sash width.
    */
   private void initSettings()
   {
      PropertiesStore settings = new PropertiesStoreToIDialogSettingsAdapter(
            WpiCore.getDefault().getSettings(SETTINGS_GROUP));

      _auto_mode = settings.getBooleanProperty(SETTING_AUTO, true);
      _show_mode = settings.getIntProperty(SETTING_MODE, SHOW_MODE_BOTH);

      _lock_tabs = settings.getBooleanProperty(SETTING_LOCK, false);
      _lock_button.setSelection(_lock_tabs);
      _request_panel.setManualMode(_lock_tabs);
      _response_panel.setManualMode(_lock_tabs);

      _show_hex = settings.getBooleanProperty(SETTING_HEX, true);
      _hex_button.setSelection(_show_hex);
      
      if (_format_action != null)
      {
         _format_action.setChecked(settings.getBooleanProperty(SETTING_BEAUTIFY, false));
      }

      _request_panel.setHexView(_show_hex);
      _response_panel.setHexView(_show_hex);
      
      _show_links_to_hidden_action.setChecked(settings.getBooleanProperty(SETTING_SHOW_HIDDEN, true));

      _sash_sizes = new int[2];
      _sash_sizes[0] = settings.getIntProperty(SETTING_REQ_WEIGHT, 1);
      _sash_sizes[1] = settings.getIntProperty(SETTING_RES_WEIGHT, 3);

      _sash.setWeights(_sash_sizes);

      // In auto mode no fixed-mode button is selected and nothing is maximized, because each
      // selection picks its own mode. Otherwise a single-panel mode maximizes that panel. A stored
      // mode outside 1 to 3 matches no case, so no button is selected.
      if (_auto_mode)
      {
         _auto_button.setSelection(true);
      }
      else
      {
         switch (_show_mode)
         {
         case SHOW_MODE_REQUEST:
            _request_button.setSelection(true);
            _sash.setMaximizedControl(_request_panel);
            break;

         case SHOW_MODE_RESPONSE:
            _response_button.setSelection(true);
            _sash.setMaximizedControl(_response_panel);
            break;

         case SHOW_MODE_BOTH:
            _both_button.setSelection(true);
            break;
         }
      }
   }

   /**
    * Called for each viewer a panel creates. It does nothing when find support could not be set
    * up.
    */
   public void attachControlListeners(TypedContentViewer viewer,
         Control viewerControl)
   {
      if (_find_support != null)
         _find_support.attachControlListeners(viewer, viewerControl);
   }

   /**
    * When createFindActions returns null, _find_support stays null, and both
    * attachControlListeners and the IFindReplaceTarget lookup in getAdapter fall through.
    */
   private void attachFindSupport()
   {
      Runnable findupdate = TextEditorPluginBridge.createFindActions(this,
            getViewSite().getActionBars());

      if (findupdate != null)
         _find_support = new FindSupport(findupdate);
   }

   /**
    * Builds a repository, a testcase, a page and a transaction holding a GET request and an OK
    * response with a short body. It then passes them through showSelection like any other
    * selection.
    */
   public void setDefaultSelection()
   {
      Repository repo = new WptRepository();
      HTTPTestCase tc = new HTTPTestCase("Content View");
      HttpTransaction txn = new HttpTransaction();
      WebPage wp = new WebPage(txn);

      tc.add(wp);
      repo.addTestcase(tc);

      txn.setRequest(HttpRequestFactory
            .createGET("http://www.example.com"));
      txn.setResponse(HttpResponseFactory
            .createOkBody(("This is the Content View.".getBytes())));

      showSelection(new TransactionSelection(txn, wp, tc, repo, "example"));
   }

   /**
    * Returns false for objects that are not transaction selections, or when there is no request.
    * Otherwise it returns true, including when the content matches the previous selection.
    * _selection and _isError are replaced before those early returns, so later mode switches and
    * exports use the new object. Only the panels of the current mode get showTransaction; hidden
    * panels keep their old content until selectShowMode loads them.
    */
   public boolean showSelection(Object oselect)
   {
      if (!(oselect instanceof iTransactionSelection))
      {
         return false;
      }

      iTransactionSelection previous_selection = _selection;

      _selection = (iTransactionSelection) oselect;
      _isError = (_selection instanceof ErrorSelection);

      if (_selection.getRequest() == null)
      {
         _no_show_message = TextFactory.getText("ContentView.noselect_message");
         return false;
      }
      else if (isSameContent(previous_selection, _selection))
      {
         return true;	
      }

      if (_auto_mode)
      {
         selectContentPanelsVisibility();
      }

      // then request
      if (_show_mode == SHOW_MODE_REQUEST || _show_mode == SHOW_MODE_BOTH)
      {
         _request_panel.showTransaction(_selection);
      }

      // then response
      if (_show_mode == SHOW_MODE_RESPONSE || _show_mode == SHOW_MODE_BOTH)
      {
         _response_panel.showTransaction(_selection);
      }

      updateTitle();

      return true;
   }

   /**
    * Two nulls count as the same, and a single null does not. Otherwise the request and response
    * are compared by identity, not by equals. For example, two selections that share one request
    * object but hold different response objects return false.
    */
   public static boolean isSameContent(iTransactionSelection first,
         iTransactionSelection second)
   {
      if (first == null) 
      {
         if (second == null)
            return true;
         else
            return false;
      }
      else if (second == null)
      {
         return false;
      }
      else if (first.getRequest() == second.getRequest() && 
            first.getResponse() == second.getResponse())
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * A zero-length body is treated the same as a missing one, so an empty body counts as no
    * content when choosing the auto mode.
    */
   private static MessageBody getBody(HttpMessage message)
   {
      if (message == null)
      {
         return null;
      }

      MessageBody body = message.getBody();

      if (body != null && body.getLength() == 0)
      {
         body = null;
      }

      return body;
   }

   /**
    * Example: a GET with no body has req_body null, so only the response panel shows. When both
    * bodies are missing, the first check wins and the response mode is chosen as well.
    */
   private void selectContentPanelsVisibility()
   {
      MessageBody req_body = getBody(_selection.getRequest());
      MessageBody res_body = getBody(_selection.getResponse());

      // default to one or the other if no content is
      // present of that type.  If both request and response
      // content are present, show them both.
      if (req_body == null)
      {
         _show_mode = SHOW_MODE_RESPONSE;
         updateControlPane(_response_panel);
      }
      else if (res_body == null)
      {
         _show_mode = SHOW_MODE_REQUEST;
         updateControlPane(_request_panel);
      }
      else
      {
         _show_mode = SHOW_MODE_BOTH;
         updateControlPane(null);
      }
   }

   /**
    * Passing null restores the split between both panels; passing a panel maximizes it. Each
    * export button is disabled when its panel is hidden. For example, ctrl set to _response_panel
    * disables request export and enables response export. All three updates go through
    * AsyncUpdater.
    */
   private void updateControlPane(Control ctrl)
   {
      AsyncUpdater updater = AsyncUpdater.getInstance();

      updater.maximizeSashControl(_sash, ctrl);
      updater.updateEnabledState(_export_request_button, ctrl != _response_panel);
      updater.updateEnabledState(_export_response_button, ctrl != _request_panel);
   }

   public String getNoDisplayMessage()
   {
      return _no_show_message;
   }

   /**
    * The prefix depends on the mode and the error flag. The label gets the prefix plus the
    * testcase title for the transaction, and the full URL is passed as a second string, built with
    * the transaction's secure flag. Without a selection, or with an unknown mode, the blank title
    * is used.
    */
   private void updateTitle()
   {
      String start_text = null;

      switch (_show_mode)
      {
      case SHOW_MODE_REQUEST:
         if (_isError)
         {
            start_text = _title_replay_request;
         }
         else
         {
            start_text = _title_request;
         }
         break;

      case SHOW_MODE_RESPONSE:
         if (_isError)
         {
            start_text = _title_replay_response;
         }
         else
         {
            start_text = _title_response;
         }
         break;

      case SHOW_MODE_BOTH:
         if (_isError)
         {
            start_text = _title_replay_error;
         }
         else
         {
            start_text = _title_both;
         }
         break;
      }

      if (start_text == null || _selection == null)
      {
         AsyncUpdater.getInstance().updateLabel(_title, _title_blank);
      }
      else
      {
         AsyncUpdater.getInstance().updateLabel(
               _title,
               start_text + " "
                     + _selection.getRootOrReplayTestcase().getTitle(
                           _selection.getTransaction()), _selection
                     .getRequest().getFullURL(
                           _selection.getTransaction().isSecure()));
      }
   }

   /**
    * Closing the testcase empties both panels and drops the selection.
    */
   @Override
   protected void testcaseClosed()
   {
      clearViewers();
   }

   /**
    * Closing the repository has the same effect as closing the testcase.
    */
   @Override
   protected void repositoryClosed()
   {
      clearViewers();
   }

   /**
    * The title is left as it is; only the panels and _selection are reset.
    */
   private void clearViewers()
   {
      _request_panel.clearViewers();
      _response_panel.clearViewers();
      _selection = null;
   }

   /**
    * SWT radio items also fire a selection event when they are deselected. Checking getSelection
    * ignores that event, so only the newly chosen item switches the mode.
    */
   class ShowModeChanger extends SelectionAdapter
   {
      private final int _target_mode;

      ShowModeChanger(int target)
      {
         _target_mode = target;
      }

      public void widgetSelected(SelectionEvent evt)
      {
         if (((ToolItem) evt.widget).getSelection())
         {
            selectShowMode(_target_mode);
         }
      }
   }
   
   /**
    * Always turns auto mode off, even when the mode is unchanged. Otherwise it works on the
    * difference between the panel sets. Example: going from both to request clears the response
    * panel and leaves the request panel loaded. Going from request to both loads only the response
    * panel. A single-panel target is maximized, and both restores the split.
    */
   void selectShowMode(int target_mode)
   {
      _auto_mode = false;

      if (_show_mode == target_mode)
      {
         return;
      }
      
      ContentViewPanel[] active_panels = _panels_by_mode[_show_mode];
      ContentViewPanel[] target_panels = _panels_by_mode[target_mode];
     
      // Turn off any views that we don't want showing
      for (ContentViewPanel cvp : active_panels)
      {
         if (ArrayUtils.indexOf(target_panels, cvp) < 0)
         {
            cvp.clearViewers();
         }
      }
      
      // Turn on any views that we do want showing
      if (_selection != null)
      {
         for (ContentViewPanel cvp : target_panels)
         {
            if (ArrayUtils.indexOf(active_panels, cvp) < 0)
            {
               cvp.showTransaction(_selection);
            }
         }
      }

      _show_mode = target_mode;
      Control target_panel = null;
      
      if (target_panels.length == 1)
      {
         target_panel = target_panels[0];
      }

      updateControlPane(target_panel);
      updateTitle();
   }
   
   public void widgetDefaultSelected(SelectionEvent e)
   {
      // do nothing
   }

   /**
    * Choosing auto recomputes the mode from the current bodies, then reloads every panel of that
    * mode, including panels already showing. Export needs a selection and uses the toolbar's shell
    * as the dialog parent. Hex and lock copy the item's check state into both panels.
    */
   public void widgetSelected(SelectionEvent e)
   {
      if (e.getSource() == _auto_button)
      {
         _auto_mode = true;
         if (_selection != null)
         {
            selectContentPanelsVisibility();
            for (ContentViewPanel cvp : _panels_by_mode[_show_mode])
            {
               cvp.showTransaction(_selection);
            }
         }
         updateTitle();
      }
      else if (e.getSource() == _export_request_button)
      {
         if (_selection != null)
         {
            _request_panel.exportContent(
                  ((ToolItem)e.widget).getParent().getShell(), _selection);
         }
      }
      else if (e.getSource() == _export_response_button)
      {
         if (_selection != null)
         {
            _response_panel.exportContent(
                  ((ToolItem)e.widget).getParent().getShell(), _selection);
         }
      }
      else if (e.getSource() == _hex_button)
      {
         _show_hex = _hex_button.getSelection();

         _request_panel.setHexView(_show_hex);
         _response_panel.setHexView(_show_hex);
      }
      else if (e.getSource() == _lock_button)
      {
         _lock_tabs = _lock_button.getSelection();

         _request_panel.setManualMode(_lock_tabs);
         _response_panel.setManualMode(_lock_tabs);
      }
   }

   /**
    * Gives the global Find action the find target of the text viewer that last gained focus. With
    * no such viewer, the lookup is left to the superclass.
    */
   @SuppressWarnings("rawtypes")
   @Override
   public Object getAdapter(Class adapterType)
   {
      if (adapterType == IFindReplaceTarget.class && _find_support != null)
      {
         ISourceViewer viewer = _find_support._active_source_viewer;

         if (viewer != null)
            return viewer.getFindReplaceTarget();
      }

      return super.getAdapter(adapterType);
   }

   public IBeautifyAction getBeautifyAction()
   {
      return _format_action;
   }
   
   public IAction getShowHiddenResourcesAction()
   {
      return _show_links_to_hidden_action;
   }

   /**
    * Unknown strings are ignored. A null mode throws a NullPointerException, because a String
    * switch needs a value.
    */
   public void setContentMode(String mode) 
   {
      switch (mode)
      {
      case "request":
         selectShowMode(SHOW_MODE_REQUEST);
         break;
         
      case "response":
         selectShowMode(SHOW_MODE_RESPONSE);
         break;
         
      case "both":
         selectShowMode(SHOW_MODE_BOTH);
         break;
      }
   }

   public ContentViewPanel getResponsePanel()
   {
      return _response_panel;
   }
   
   public ContentViewPanel getRequestPanel()
   {
      return _request_panel;
   }

   @Override
   public iTransactionSelection getSelection()
   {
      return _selection;
   }

   /**
    * Inner class to hide the bits of find/replace support that
    * don't need to be showing in this class.
    */
   private class FindSupport
   {
      /**
       * Run after every change of the active viewer so the find actions can refresh their state.
       */
      private final Runnable _update_task;

      FindSupport(Runnable update)
      {
         _context_service = getSite().getService(
               IContextService.class);

         _update_task = update;
      }

      /**
       * The text-editor key context is activated once when a viewer becomes active and deactivated
       * when it is cleared. Moving focus from one text viewer to another keeps the single
       * activation. The update task runs on every call.
       */
      void changeViewer(ISourceViewer viewer)
      {
         _active_source_viewer = viewer;

         if (viewer == null && _last_activation != null)
         {
            _context_service.deactivateContext(_last_activation);
            _last_activation = null;
         }
         else if (viewer != null && _last_activation == null && _context_service != null)
            _last_activation = _context_service
                  .activateContext(TEXT_EDITOR_KEY_CONTEXT);

         _update_task.run();
      }

      /**
       * Focus inside a non-text viewer clears the active viewer, which disables search. A text
       * viewer becomes active when its widget gains focus. When its widget is disposed, it is
       * cleared, but only if it is still the active viewer.
       */
      public void attachControlListeners(TypedContentViewer viewer,
            Control viewerControl)
      {
         if (!(viewer instanceof TextContentViewer))
         {
            // set up the FocusIn handler to disable search
            // on the whole viewer if no text content viewer
            SwtUtils.addListenerRecursive(viewerControl, SWT.FocusIn, _disable_search_event_listener);
         }
         else
         {
            final ISourceViewer sv = ((TextContentViewer) viewer)._text_viewer;

            Listener sync = new Listener()
            {
               public void handleEvent(Event event)
               {
                  switch (event.type)
                  {
                  case SWT.FocusIn:
                     changeViewer(sv);
                     break;
                  case SWT.Dispose:
                     if (sv == _active_source_viewer)
                        changeViewer(null);
                     break;
                  }
               }
            };

            // The listeners go on the text widget itself rather than on the control that was
            // passed in.
            viewerControl = sv.getTextWidget();
            viewerControl.addListener(SWT.FocusIn, sync);
            // drop the find target when the active text widget goes away
            viewerControl.addListener(SWT.Dispose, sync);

            // For immediate-creation content viewers, there is no "get focus"
            // event that will turn things on so we simulate one here.
            if (viewer.createOnSelect())
            {
               changeViewer(sv);
            }
         }
      }

      /**
       * The text editor of the currently visible tab or null if no tab contains a
       * text viewer.
       */
      ISourceViewer _active_source_viewer = null;
      /**
       * May be null if the site offers no context service; changeViewer then skips activation.
       */
      private final IContextService _context_service;
      /**
       * The single live activation, or null when no text viewer is active; changeViewer
       * deactivates it before clearing it.
       */
      private IContextActivation _last_activation = null;

      /**
       * Added to every control of a non-text viewer, so focus anywhere inside it turns search off.
       */
      private final Listener _disable_search_event_listener = new Listener()
      {
         public void handleEvent(Event event)
         {
            changeViewer(null);
         }
      };

      /**
       * The Eclipse text editor scope, whose key bindings are enabled while a text viewer here has
       * focus.
       */
      static final String TEXT_EDITOR_KEY_CONTEXT = "org.eclipse.ui.textEditorScope"; //$NON-NLS-1$
   }
}
