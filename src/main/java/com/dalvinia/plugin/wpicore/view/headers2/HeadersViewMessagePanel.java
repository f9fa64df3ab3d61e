/*
 * Shows one side of an HTTP transaction: a heading, a label with the message start line, and a
 * FieldViewer that fills the remaining space. Each public setSelection overload passes the
 * selection to the viewer and then resolves a transaction. The private setSelection renders that
 * transaction's start line. Whether the panel shows the request or the response is fixed in the
 * constructor by _show_request.
 */
package com.dalvinia.plugin.wpicore.view.headers2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewer;
import com.dalvinia.plugin.wpicore.view.fields2.FieldViewerContext;
import com.dalvinia.trainer.playback.fields.HttpMessageFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Layout panel for request or response display in the headers view
 *
 */
public class HeadersViewMessagePanel extends Composite
{
  /** Create the request panel - show_request is true if this should show a request, false if response */
  public HeadersViewMessagePanel(Composite parent, FieldViewerContext settings, IServiceLocator servicelocator, boolean show_request)
  {
    super(parent, SWT.NONE);
    _show_request = show_request;

    // Layout and set data
    this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    GridLayout request_layout = new GridLayout(1, false);
    request_layout.marginHeight = 5;
    request_layout.marginWidth = 5;
    request_layout.verticalSpacing = 0;
    this.setLayout(request_layout);
    // The same factory is reused for every child. grab and span are set again before each
    // create(), so settings from an earlier child don't carry over.
    GridDataFactory gdf = GridDataFactory.fillDefaults();

    // Main heading label
    Label request_label = new Label(this, SWT.NONE);
    request_label.setLayoutData(gdf.grab(true, false).span(1, 1).create());
    if(show_request) request_label.setText(TextFactory.getText("HeadersViewMessagePanel.request"));
    else request_label.setText(TextFactory.getText("HeadersViewMessagePanel.response"));    

    // Label for start line
    _header = new Label(this, SWT.NONE);
    _header.setLayoutData(gdf.grab(true, false).span(1, 1).create());

    // FieldViewer for view of underlying data
    _viewer = new FieldViewer(this, settings, servicelocator, "HeadersView");
    _viewer.getControl().setLayoutData(gdf.grab(true, true).span(1, 1).create());
  }

  private void setSelection(HttpTransaction txn)
  {
    HttpMessageFieldFacade message;

    // The request side wraps the whole transaction in a request facade. The response side wraps
    // only txn.getResponse() in the general message facade.
    if(_show_request) message = new HttpRequestFieldFacade(txn);
    else message = new HttpMessageFieldFacade(txn.getResponse());
    String start_line = message.getStartLine().getDisplayValue();
    // The start line is escaped separately for the label text and for the tooltip. layout() then
    // re-measures the panel, because the label width changes.
    _header.setText(StringUtils.escapeStringForSwtWidget(start_line));
    _header.setToolTipText(StringUtils.escapeStringForSwtTooltip(start_line));
    this.layout();
  }

  /**
   * Which overload runs depends on the declared type of the argument. This one uses the
   * selection's transaction for the start line.
   */
  public void setSelection(iTransactionSelection selection)
  {
    _viewer.show(selection);
    setSelection(selection.getTransaction());
  }

  public void setSelection(PlaybackErrorSelection selection)
  {
    _viewer.show(selection);
    // For playback errors the start line comes from the error transaction rather than
    // getTransaction().
    setSelection(selection.getErrorTransaction());
  }

  public void setSelection(WebPageSelection selection)
  {
    _viewer.show(selection);
    // For web pages the start line comes from the page transaction.
    setSelection(selection.getPageTransaction());
  }

  public void clearSelection()
  {
    // Only the viewer is cleared. The start-line label keeps its last text until the next
    // setSelection.
    _viewer.clear();
  }

  public void setReadOnly(boolean readonly)
  {
    // The read-only flag affects only the field viewer. The labels are never editable.
    _viewer.setReadOnly(readonly);
  }

  // Is this a Request or Response panel?
  private boolean _show_request;

  // The field viewer
  private FieldViewer _viewer;

  // The message label
  private Label _header;
}
