/*
 * Shows the request and response headers of the transaction behind the current test case
 * selection, in two side-by-side panels under a title row. showSelection accepts four selection
 * kinds. For each it sets the title and tooltip, records the repository and whether editing is
 * allowed, rebuilds the chooser for intercepted transactions, and passes the selection to both
 * HeadersViewMessagePanel instances. The chooser's listener turns the picked entry back into a
 * TransactionSelection through _txn_list, which setupHiddenTransactionControl keeps in step with
 * the combo items. createView must run before showSelection, clearSel or updateLabels, because
 * those methods use the widgets it creates.
 */
package com.dalvinia.plugin.wpicore.view.headers2;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.net.WebPageGrouper;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerContext;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Eclipse view for viewing the headers of a given transaction or web page.
 */
@SuppressWarnings("restriction")
public class HeadersView2 extends TestcaseSelectionView implements SelectionListener
{
  //****************************************************************************************************************
  // Public Methods

  public String getToolTipForTitle()
  {
    return TextFactory.getText("FieldsView.tooltip");
  }

  protected boolean shouldUseSelectionBorder()
  {
    return true;
  }

  //****************************************************************************************************************
  // createView()

  public Control createView(Composite parent)
  {
    // Overall layout of the view
    Composite body = new Composite(parent, SWT.NULL);
    // The title row is placed at NORTH and the sash fills CENTER of this BorderLayout.
    BorderLayout body_layout = new BorderLayout(0, 2);
    body_layout.setInsets(0,5,5,5);
    body.setLayout(body_layout);

    // Title area
    _title_area = new Composite(body, SWT.NULL);
    // The three columns hold, in order, the title label, the read-only marker and the transaction
    // chooser. Only the marker grabs spare width, which pushes the chooser to the right edge.
    GridLayout title_layout = new GridLayout(3,false);
    title_layout.marginHeight = 0;
    _title_area.setLayout(title_layout);
    _title_area.setLayoutData(BorderLayout.NORTH);
    _main_label = new Label(_title_area,SWT.NONE);
    _main_label.setText("");
    _main_label.setText(TextFactory.getText("HeadersView.noselection"));
    _main_label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
    _read_only = new Label(_title_area,SWT.NONE);
    _read_only.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
    // The marker stays blank until updateLabels writes text into it, and the red colour only shows
    // once it has text.
    _read_only.setForeground(ColorCache.RED);
    _txn_chooser = new Combo(_title_area,  SWT.DROP_DOWN | SWT.READ_ONLY);
    _txn_chooser.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
    _txn_chooser.setToolTipText(TextFactory.getText("HeadersView.hidden_transaction_tip"));
    _txn_chooser.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent e) { }
      public void widgetSelected(SelectionEvent e)
      {
        // The combo index maps straight into _txn_list: index 0 is the summarized transaction and
        // index i is the i-th intercepted one, as built by setupHiddenTransactionControl.
        HttpTransaction txn = _txn_list.get(_txn_chooser.getSelectionIndex());
        // Both panels get a fresh TransactionSelection using the repository stored by the last
        // showSelection call. The title label and read-only state are left unchanged.
        _request_panel.setSelection(new TransactionSelection(txn, null, _selected_testcase,_selected_repository, null));
        _response_panel.setSelection(new TransactionSelection(txn, null, _selected_testcase,_selected_repository, null));

      }
    });

    // Main areas
    LiveSashForm sash = new LiveSashForm(body, SWT.NONE);
    sash.setLayoutData(BorderLayout.CENTER);

    // Request panel
    FieldViewerContext settings = new FieldViewerContext(false, false, false);
    // The request side shows only header fields, with the name column plus the data source and
    // recorded columns.
    settings.setShowOnlyHeaders(true);
    settings.showOnlyColumn("name");
    settings.setColumnVisible("datasource", true);
    settings.setColumnVisible("recorded", true);
    // Passing true makes the panel show the request start line and the "request" heading.
    _request_panel = new HeadersViewMessagePanel(sash, settings, getSite(), true);
    _request_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    sash.setChildBorder(_request_panel, SWT.SHADOW_ETCHED_IN);

    // Response panel
    settings = new FieldViewerContext(false, false, false);
    // The response side differs from the request side: it hides the request, leaves out the data
    // source column and is always read-only.
    settings.showRequest(false);
    settings.setShowOnlyHeaders(true);
    settings.showOnlyColumn("name");
    settings.setColumnVisible("recorded", true);
    _response_panel = new HeadersViewMessagePanel(sash, settings, getSite(), false);
    _response_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    _response_panel.setReadOnly(true);
    sash.setChildBorder(_response_panel, SWT.SHADOW_ETCHED_IN);

    return body;
  }

  public String getHelpContextId()
  {
    return "com.dalvinia.analyzer.help.headers_view";
  }

  //****************************************************************************************************************
  // Updating Labels

  public void updateLabels()
  {
    // _modifiable is set by showSelection. After the marker text changes, the title area is laid
    // out again so the chooser moves to fit the new label width.
    if( !_modifiable )
      AsyncUpdater.getInstance().updateLabel(_read_only, TextFactory.getText("read_only"));
    else
      AsyncUpdater.getInstance().updateLabel(_read_only, "");
    AsyncUpdater.getInstance().layout(_title_area);
  }

  //****************************************************************************************************************
  // showSelection(Object)

  protected boolean showSelection(Object selection)
  {
    if(selection instanceof TransactionSelection)
    {
      TransactionSelection txn_selection = (TransactionSelection)selection;
      HttpTransaction txn = txn_selection._transaction;
      _selected_repository = txn_selection._repository;
      // Editing is allowed only when the repository accepts writes and the selection carries no
      // replay. For example, a write-enabled repository with a replay gives false, and the red
      // read-only marker appears.
      _modifiable = _selected_repository.isWriteEnabled() && txn_selection._replay == null;

      String tooltip = txn.getRequest().getFullURL(txn.isSecure());
      // Redirect responses get a generic forward title in place of the test case title. Both
      // branches set the same full-URL tooltip.
      if( WebPageGrouper.isRedirection(txn.getResponse()) )
      {
        _main_label.setText(TextFactory.getText("HeadersView.title", TextFactory.getText("<forward>")));
        _main_label.setToolTipText(tooltip);
      }
      else
      {
        _main_label.setText(TextFactory.getText("HeadersView.title", txn_selection.getRootOrReplayTestcase().getTitle(txn)));
        _main_label.setToolTipText(tooltip);
      }
      setupHiddenTransactionControl(txn_selection.getTransaction());

      _request_panel.setSelection(txn_selection);
      // Request editing is locked when the repository is read-only, or when the selection's
      // root-or-replay test case is a different object from the root test case.
      _request_panel.setReadOnly(!txn_selection.getRepository().isWriteEnabled() || txn_selection.getRootOrReplayTestcase() != txn_selection.getRootTestcase() );
      _response_panel.setSelection(txn_selection);
      updateLabels();
      return true;
    }

    // For a page selection the tooltip is the page URL, and the chooser is built from the
    // selection's transaction.
    if(selection instanceof WebPageSelection)
    {
      WebPageSelection page_selection = (WebPageSelection)selection;
      _selected_repository = page_selection._repository;
      WebPage page = page_selection._webpage;
      _main_label.setText(TextFactory.getText("HeadersView.title", page_selection.getRootOrReplayTestcase().getTitle(page)));
      _main_label.setToolTipText(page.getURL());
      _modifiable = _selected_repository.isWriteEnabled() && page_selection._replay == null;
      setupHiddenTransactionControl(page_selection.getTransaction());
      _request_panel.setSelection(page_selection);
      _request_panel.setReadOnly(!page_selection.getRepository().isWriteEnabled() || page_selection.getRootOrReplayTestcase() != page_selection.getRootTestcase() );
      _response_panel.setSelection(page_selection);
      updateLabels();
      return true;
    }

    // Replay errors are never modifiable, and their request panel is always read-only.
    if(selection instanceof ReplayErrorSelection)
    {
      ReplayErrorSelection error_selection = (ReplayErrorSelection)selection;
      _selected_repository = error_selection._repository;
      _modifiable = false;
      HttpTransaction transaction = error_selection.getTransaction();
      _main_label.setText(TextFactory.getText("HeadersView.error_txn", error_selection.getRootOrReplayTestcase().getTitle(error_selection.getTransaction())));
      _main_label.setToolTipText(transaction.getRequest().getFullURL(transaction.isSecure()));
      setupHiddenTransactionControl(transaction);

      _request_panel.setSelection(error_selection);
      _request_panel.setReadOnly(true);
      _response_panel.setSelection(error_selection);
      updateLabels();
      return true;
    }

    if(selection instanceof PlaybackErrorSelection)
    {
      PlaybackErrorSelection error_selection = (PlaybackErrorSelection)selection;
      // When the error has no detailed page information, this returns false before touching any
      // state, so the selection is reported as not shown.
      if(!error_selection._error.hasDetailedPageInformation()) return false;
      _selected_repository = error_selection._repository;
      _modifiable = false;
      _main_label.setText(TextFactory.getText("HeadersView.error_txn", error_selection.getRootOrReplayTestcase().getTitle(error_selection.getTransaction())));
      // The tooltip and chooser use the error transaction, while the title uses getTransaction().
      // A null request leaves the tooltip null.
      HttpTransaction transaction = ((PlaybackErrorSelection)selection).getErrorTransaction();
      String tooltip = null;
      if( transaction.getRequest() != null ) tooltip = transaction.getRequest().getFullURL(transaction.isSecure());
      _main_label.setToolTipText(tooltip);
      setupHiddenTransactionControl(transaction);

      _request_panel.setSelection(error_selection);
      _request_panel.setReadOnly(true);
      _response_panel.setSelection(error_selection);
      updateLabels();
      return true;
    }

    // Any other kind of selection is declined.
    return false;
  }

  //****************************************************************************************************************
  // Utilities

  public void setupHiddenTransactionControl( HttpTransaction txn )
  {
    // A null or empty list hides the chooser and leaves the old _txn_list in place. Otherwise the
    // combo items and _txn_list are rebuilt together. Example: with two intercepted transactions
    // t0 and t1, the items are "Summarized_Transaction", "Transaction_N" for 1 and for 2, and
    // _txn_list is [txn, t0, t1].
    List<HttpTransaction> txn_list = txn.getInterceptedTransactions();
    if( txn_list == null || txn_list.size() == 0 )
    {
      _txn_chooser.setVisible(false);
    }
    else
    {
      _txn_chooser.setVisible(true);
      _txn_list = new ArrayList<HttpTransaction>();

      _txn_list.add(txn);
      _txn_chooser.removeAll();
      _txn_chooser.add(TextFactory.getText("Summarized_Transaction"));
      for(int i = 0; i < txn_list.size(); i++)
      {
        _txn_chooser.add(TextFactory.getText("Transaction_N", i+1));
        _txn_list.add(txn_list.get(i));
      }
      // In SWT, a programmatic select does not fire widgetSelected, so the panels keep the
      // selection that showSelection passes to them next.
      _txn_chooser.select(0);
    }
  }

  //****************************************************************************************************************
  // Control Interface

  public String getNoDisplayMessage()
  {
    return _no_show_message;
  }

  public void clearSel()
  {
    // Only the base state, both field viewers and the title text are cleared. The chooser, the
    // read-only marker and the tooltip keep their last values.
    super.clearSel();
    _request_panel.clearSelection();
    _response_panel.clearSelection();
    AsyncUpdater.getInstance().updateLabel(_main_label, "");
  }

  //****************************************************************************************************************
  // Event Handling
  
  public void widgetDefaultSelected(SelectionEvent e) 
  {
  }

  public void widgetSelected(SelectionEvent e) 
  {
    Debug.log.out("HeadersView2.widgetSelected() - Edit It!");
  }
  
  //****************************************************************************************************************
  // Members

  private String _no_show_message = TextFactory.getText("FieldsView.noselection");
  private Label _main_label;
  private Label _read_only;
  private Combo _txn_chooser;
  /**
   * This list runs parallel to the combo items: entry 0 is the summarized transaction, followed by
   * the intercepted ones in order.
   */
  private List<HttpTransaction> _txn_list;
  private Composite _title_area;
  /**
   * It starts true so the read-only marker is blank before the first selection arrives.
   */
  private boolean _modifiable = true;

  private HeadersViewMessagePanel _request_panel;
  private HeadersViewMessagePanel _response_panel;

	/**
	 * The view's identifier string.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.headers.HeadersView";
}
