/*
 * Shows a table of ErrorItem rows for whatever the parent ErrorView selects, with ten columns
 * whose label providers grey out excluded rows or rows without detailed page information and
 * supply hover tooltips. showSelection drives the panel: it drops any earlier metric subscription,
 * refreshes the title label, sets the table input and, for a ResultsSelection whose load test is
 * still running, listens to that result's summary metric set. Each incoming sample is collapsed
 * into a single queued UI refresh. Row selection is passed up to the parent view, Ctrl+C copies
 * rows as tab-separated text, and disposing the installed content provider ends the metric
 * subscription.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.novocode.naf.swt.custom.FramedComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.status.HttpStatusCodes;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.EdgeSpaceLayout;
import com.dalvinia.swt.FontHelper;

import java.text.DateFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * Acts as a MetricSetListener only while subscribeToMetrics has attached it to a running result's
 * summary set; unsubscribeFromMetrics detaches it again.
 */
public class ErrorListPanel extends Composite implements MetricSetListener
{
  /**
   * The order of the createXxxColumn calls fixes the left-to-right column order: Time, Severity,
   * Description, Details, Transaction, URL, Engine, Dataset, Column, Value.
   */
  public ErrorListPanel(Composite parent, ErrorView parent_view)
  {
    super(parent, SWT.NONE);
    _parent_view = parent_view;
    setLayout(new BorderLayout());
    Composite title_area = new Composite(this, SWT.NONE);
    title_area.setLayout(new EdgeSpaceLayout(3,3,3,3));
    title_area.setLayoutData(BorderLayout.NORTH);
    _title = new Label(title_area, SWT.NONE);

    Composite table_area = new FramedComposite(ErrorListPanel.this, SWT.SHADOW_ETCHED_IN);
    table_area.setLayoutData(BorderLayout.CENTER);
    table_area.setLayout(new FillLayout());
    // VIRTUAL lets SWT create table items lazily as rows scroll into view, and FULL_SELECTION
    // highlights the whole row. The style has no SWT.MULTI, so at most one row can be selected.
    _table_viewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.VIRTUAL);
    _table_viewer.setContentProvider(getContentProvider());

    // Without this call, the getToolTipText overrides in the column label providers would never be
    // shown.
    ColumnViewerToolTipSupport.enableFor(_table_viewer);

    createTimeColumn(_table_viewer);
    createSeverityColumn(_table_viewer);
    createDescriptionColumn(_table_viewer);
    createLongDescriptionColumn(_table_viewer);
    createTitleColumn(_table_viewer);
    createURLColumn(_table_viewer);
    createEngineColumn(_table_viewer);
    createDatasetColumn(_table_viewer);
    createDatasetColumnColumn(_table_viewer);
    createDatasetValueColumn(_table_viewer);

    _table_viewer.getTable().setHeaderVisible(true);

    // Initialize the table
    _table_viewer.setInput(new Object());
    _table_viewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      @Override
      public void selectionChanged(SelectionChangedEvent evt)
      {
        // We want to inform the parent ErrorView that our selection has changed.
        // If the user selected something, we will send up that ErrorItem.  If the user
        // unselected, then we will send up an empty selection so that the
        // appropriate viewer can be updated.
        if (((IStructuredSelection)evt.getSelection()).isEmpty())
        {
          _parent_view.setSelectedError(new StructuredSelection());
        }
        else
        {
          // Only the first element is forwarded, and it must be an ErrorItem; what is passed up is
          // the item's own selection object, not the row.
          _parent_view.setSelectedError(((ErrorItem)((IStructuredSelection)evt.getSelection()).getFirstElement()).getSelection());
        }
      }
    });

    // Ctrl+C on the error table copies the selected rows (or all rows if none are selected)
    // to the system clipboard as tab-separated severity / description / long description / URL.
    _table_viewer.getTable().addKeyListener(new KeyAdapter()
    {
      @Override
      public void keyPressed(KeyEvent e)
      {
        // The equality test on stateMask matches MOD1 (Ctrl, or Command on macOS) with no other
        // modifier held, so Ctrl+Shift+C does not copy.
        if (e.stateMask == SWT.MOD1 && e.keyCode == 'c')
        {
          copySelectedErrorsToClipboard();
        }
      }
    });

    FontHelper.applyTableFont(_table_viewer.getTable());
    _title.forceFocus();

    createContextMenu();
  }


  // -------------------------------------------------------------------------
  // Context menu
  // -------------------------------------------------------------------------

  /**
   * Attaches the parent ErrorView's context menu to the error table.
   */
  public void createContextMenu()
  {
    Control ctrl = _table_viewer.getControl();
    // The menu widget belongs to the parent view; this panel only attaches it to the table
    // control.
    ctrl.setMenu(_parent_view.getContextMenuWidget());
  }


  /**
   * Each call returns a new provider. Only the instance installed in the constructor is owned by
   * the viewer, which calls its dispose and so unsubscribes from metrics. updateTextField creates
   * a separate instance that it uses only for getText.
   */
  private ErrorItemProvider getContentProvider()
  {
    return new ErrorItemProvider()
    {
      @Override
      public void dispose()
      {
        super.dispose();
        unsubscribeFromMetrics();
      }
    };
  }


  /**
   * Rows with a non-negative relative time show it as minutes, seconds and milliseconds, followed
   * by the absolute time in parentheses when one is known; a negative relative time shows an empty
   * cell.
   */
  private static TableViewerColumn createTimeColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Time"));
    result.getColumn().setWidth(150);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getToolTipText(Object element)
      {
        // A negative timestamp means no absolute time, and returning null suppresses the tooltip.
        // Otherwise the date and time are formatted in the default locale's style.
        long timestamp = ((ErrorItem) element).getTimeStamp();
        if (timestamp < 0)
          return null;

        DateFormat formatter = DateFormat.getDateTimeInstance();
        return formatter.format(timestamp);
      }


      @Override
      public String getText(Object element)
      {
        // Worked example: 125300 ms gives s=125 and m=2; then m%60=2, s%60=5 and ms%1000=300, so
        // the cell reads "2m 5s 300ms".
        if (((ErrorItem) element).getRelativeTime() >= 0)
        {
          long ms = ((ErrorItem) element).getRelativeTime();
          long s = ms / 1000;
          long m = s / 60;
          long h = m / 60;
          m = m % 60;
          s = s % 60;
          ms = ms % 1000;
          String tooltip = getToolTipText(element);
          if (tooltip != null)
            return "" + m + "m " + s + "s " + ms + "ms" + " (" + tooltip + ")";
          else
            return "" + m + "m " + s + "s " + ms + "ms";
        }
        else
          return "";
      }
    });
    return result;
  }


  /**
   * The Severity text is the enum's toString, and its tooltip is the item's error trace.
   */
  private static TableViewerColumn createSeverityColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Severity"));
    result.getColumn().setWidth(75);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public String getText(Object element)
      {
        ErrorItem.Severity severity = ((ErrorItem) element).getSeverity();
        if (severity == null)
          return "";
        return severity.toString();
      }


      @Override
      public Color getForeground(Object element)
      {
        // Colour is chosen in this order: excluded rows are grey, a null severity returns null so
        // the table's default colour applies, VALIDATION is blue, SEVERE is red, and any other
        // severity is grey.
        ErrorItem item = (ErrorItem) element;
        // Excluded rows are shown in grey regardless of severity.
        if (item.isExcluded())
          return ColorCache.GOUCH_GREY;
        ErrorItem.Severity severity = item.getSeverity();
        if (severity == null)
          return null;
        if (severity == ErrorItem.Severity.VALIDATION)
          return ColorCache.GOUCH_BLUE;
        else if (severity == ErrorItem.Severity.SEVERE)
          return ColorCache.RECORDING_LIGHT_RED;
        else
          return ColorCache.GOUCH_GREY;
      }


      @Override
      public String getToolTipText(Object element)
      {
        return ((ErrorItem) element).getErrorTrace();
      }
    });
    return result;
  }


  /**
   * This column is headed "Transaction", but its cells show the item's title.
   */
  private static TableViewerColumn createTitleColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Transaction"));
    result.getColumn().setWidth(150);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getTitle();
      }
    });
    return result;
  }


  /**
   * The widest column. Its tooltip is shared with the Details column through buildErrorTooltip.
   */
  private static TableViewerColumn createDescriptionColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Description"));
    result.getColumn().setWidth(500);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getDescription();
      }


      @Override
      public String getToolTipText(Object element)
      {
        return buildErrorTooltip((ErrorItem) element);
      }
    });
    return result;
  }


  private static TableViewerColumn createLongDescriptionColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Details"));
    result.getColumn().setWidth(250);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        // A null description is treated as "" for the comparison. When the long description equals
        // the description, the cell is empty, so the same text never appears twice. For example,
        // "Timeout"/"Timeout" gives "". If both are null, the null long description itself is
        // returned.
        ErrorItem e = (ErrorItem) element;
        String d = e.getDescription() == null ? "" : e.getDescription();
        if (!d.equals(e.getLongDescription()))
          return e.getLongDescription();
        else
          return "";

      }


      @Override
      public String getToolTipText(Object element)
      {
        return buildErrorTooltip((ErrorItem) element);
      }
    });
    return result;
  }


  /**
   * Shows the item's source URL, greyed like the other plain columns.
   */
  private static TableViewerColumn createURLColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("URL"));
    result.getColumn().setWidth(250);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getSourceURL();
      }
    });
    return result;
  }


  /**
   * Shows the item's engine name, with the shared grey/black foreground rule.
   */
  private static TableViewerColumn createEngineColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Engine"));
    result.getColumn().setWidth(125);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getEngine();
      }
    });
    return result;
  }


  /**
   * The Dataset, Column and Value columns all use getDatasetSummary as their tooltip, so hovering
   * any of the three gives the same text.
   */
  private static TableViewerColumn createDatasetColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Dataset"));
    result.getColumn().setWidth(100);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getDatasetName();
      }


      @Override
      public String getToolTipText(Object element)
      {
        return ((ErrorItem) element).getDatasetSummary();
      }
    });
    return result;
  }


  /**
   * Shows the dataset column name for the row, not a table column.
   */
  private static TableViewerColumn createDatasetColumnColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Column"));
    result.getColumn().setWidth(100);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getDatasetColumn();
      }


      @Override
      public String getToolTipText(Object element)
      {
        return ((ErrorItem) element).getDatasetSummary();
      }
    });
    return result;
  }


  /**
   * Shows the dataset value that was in use for the row.
   */
  private static TableViewerColumn createDatasetValueColumn(TableViewer viewer)
  {
    TableViewerColumn result = new TableViewerColumn(viewer, SWT.NONE);
    result.getColumn().setText(TextFactory.getText("Value"));
    result.getColumn().setWidth(150);
    result.setLabelProvider(new ColumnLabelProvider()
    {
      @Override
      public Color getForeground(Object element)
      {
        ErrorItem item = (ErrorItem) element;
        if (item.isExcluded() || !item.hasDetailedPageInformation())
          return ColorCache.GOUCH_GREY;
        return ColorCache.BLACK;
      }


      @Override
      public String getText(Object element)
      {
        return ((ErrorItem) element).getDatasetValue();
      }


      @Override
      public String getToolTipText(Object element)
      {
        return ((ErrorItem) element).getDatasetSummary();
      }
    });
    return result;
  }


  /**
   * Left empty; replay start does not change this panel.
   */
  public void replayStarting()
  {
    // No-op
  }


  /**
   * Left empty; replay stop does not change this panel.
   */
  public void replayStopped()
  {
    // No-op
  }

  /**
   * This flag is static, so it is shared by every ErrorListPanel instance. It is true while a
   * refresh posted by sampleAdded is still waiting to run.
   */
  private static final AtomicBoolean SAMPLE_ADDED_ONCE = new AtomicBoolean(false);

  /**
   * Samples may arrive faster than the UI can redraw. While one refresh is pending, further
   * samples return at once. Only the sample that posted the refresh is checked for errors, and
   * _subscribed_results is read when the runnable runs, not when it is posted.
   */
  @Override
  public void sampleAdded(IMetricSet metrics, ISample sample)
  {
    // Only one refresh is queued on the UI thread at a time.
    if (SAMPLE_ADDED_ONCE.get())
    {
      return;
    }
    SAMPLE_ADDED_ONCE.set(true);
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
    {
      @SuppressWarnings("unchecked")
      @Override
      public void run()
      {
        // The flag is cleared before the work, so a sample arriving during this refresh posts a
        // new one instead of being dropped.
        SAMPLE_ADDED_ONCE.set(false);
        // The error-list metric is looked up by its index in the test summary definition; -1 means
        // this result defines no error list, and nothing is refreshed.
        int error_list_index = _subscribed_results.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        if (error_list_index != -1)
        {
          List<com.webperfcenter.util.Error> error_list;
          error_list = (List<com.webperfcenter.util.Error>) sample.getMetric(error_list_index);
          if ((error_list != null) && (error_list.size() > 0))
          {
            // The title is updated before the refresh so that the label text and the rows both
            // come from the same current input.
            updateTextField(_table_viewer.getInput());
            _table_viewer.refresh();
          }
        }
      }
    });
  }


  /**
   * The method unsubscribes first, so at most one summary set holds this panel as a listener. The
   * result is recorded even when it is complete, but only an incomplete result gets a listener. A
   * missing summary set is only logged.
   */
  private void subscribeToMetrics(LoadtestResult results)
  {
    unsubscribeFromMetrics();
    _subscribed_results = results;
    if (!_subscribed_results.isComplete())
    {
      // The result is still in-work, so add us as a listener to the summary
      // metric set.
      IMetricSet summary_set = _subscribed_results.getMetricSetMap().getSet(_subscribed_results.getDefinition().getTestSummaryDefinition().getSetId());
      if (summary_set == null)
      {
        Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - unable to find summary set for un-subscription.");
      }
      else
        summary_set.addMetricSetListener(this);
    }
  }


  /**
   * Safe to call repeatedly: with no recorded result it returns at once. It is called from
   * showSelection, from subscribeToMetrics and from the content provider's dispose. The field is
   * cleared even when the summary set cannot be found.
   */
  void unsubscribeFromMetrics()
  {
    if (_subscribed_results == null)
      return;

    // Remove us as a listener from the summary metric set.
    IMetricSet set = _subscribed_results.getMetricSetMap().getSet(_subscribed_results.getDefinition().getTestSummaryDefinition().getSetId());
    if (set == null)
      Debug.log.out("LoadtestErrorsPanel.widgetDisposed() - unable to find summary set for un-subscription.");
    else
      set.removeMetricSetListener(this);
    _subscribed_results = null;
  }


  /**
   * Order matters here: the old subscription is dropped before the input changes, and the new one
   * is made only after the table holds the new selection.
   */
  public void showSelection(Object selection)
  {
    unsubscribeFromMetrics();
    updateTextField(selection);
    _table_viewer.setInput(selection);
    if (selection instanceof ResultsSelection)
      subscribeToMetrics(((ResultsSelection) selection).getResult());
  }


  /**
   * The title text comes from ErrorItemProvider.getText for the given selection object.
   */
  private void updateTextField(Object selection)
  {
    _title.setText(getContentProvider().getText(selection));
  }


  /**
   * Returns null when no row is selected, because getFirstElement gives null on an empty
   * selection.
   */
  public Object getSelectedItem()
  {
    return ((IStructuredSelection) _table_viewer.getSelection()).getFirstElement();
  }


  /**
   * The first selected element is cast to HttpTransaction and located in the parent view's
   * selected test case. If no page contains it, the index is negative and nothing is sent;
   * otherwise a TransactionSelection for that page is passed to the parent view.
   */
  public void handleEvent(Event e)
  {
    if (_debug_table)
      Debug.log.out("RecordingErrorsPanel.handleEvent() - ");

    Object[] ti = ((IStructuredSelection) _table_viewer.getSelection()).toArray();
    if (ti.length <= 0)
      return;
    HttpTransaction txn = (HttpTransaction) ti[0];
    HTTPTestCase tc = _parent_view._selected_testcase;
    int index = tc.findContainingPageIndex(txn);
    if (index < 0)
      return;

    WebPage page = (WebPage) tc.childAt(index);
    // The last argument identifies the errors view as the source of this selection.
    _parent_view.setSelectedError(new TransactionSelection(txn, page, tc, _parent_view._selected_repository,
            "com.dalvinia.plugin.wpicore.errors.ErrorView"));
  }

  // -------------------------------------------------------------------------
  // Clipboard support
  // -------------------------------------------------------------------------

  /**
   * Copies the currently selected error rows to the system clipboard as tab-separated
   * text (severity \t description \t long-description \t URL).
   * If no rows are selected, all errors in the table are copied instead.
   * Called from the Ctrl+C key handler on the error table.
   */
  void copySelectedErrorsToClipboard()
  {
    IStructuredSelection selection = (IStructuredSelection) _table_viewer.getSelection();
    if (selection.isEmpty())
    {
      // Fall back to copying all errors when none are explicitly selected.
      copyAllErrorsToClipboard();
      return;
    }

    StringBuilder sb = new StringBuilder();
    // Elements that are not ErrorItems are skipped here, and appendErrorText also skips
    // non-primary rows.
    for (Object obj : selection.toList())
    {
      if (obj instanceof ErrorItem)
        appendErrorText(sb, (ErrorItem) obj);
    }
    copyTextToClipboard(sb.toString());
  }


  /**
   * Copies all errors in the table to the system clipboard.
   */
  void copyAllErrorsToClipboard()
  {
    // If the viewer's provider is not an ErrorItemProvider, nothing is copied and no message is
    // shown.
    IContentProvider cp = _table_viewer.getContentProvider();
    if (!(cp instanceof ErrorItemProvider))
      return;

    ErrorItemProvider provider = (ErrorItemProvider) cp;
    // Rows are taken from the provider for the current input, not from the table items. This
    // matters because a VIRTUAL table may not have created every item yet.
    Object[] elements = provider.getElements(_table_viewer.getInput());
    if (elements == null || elements.length == 0)
      return;

    StringBuilder sb = new StringBuilder();
    for (Object obj : elements)
    {
      if (obj instanceof ErrorItem)
        appendErrorText(sb, (ErrorItem) obj);
    }
    copyTextToClipboard(sb.toString());
  }


  /**
   * Appends a single primary-row error item as tab-separated text to the given builder,
   * preceded by a newline if the builder is not empty.
   */
  private void appendErrorText(StringBuilder sb, ErrorItem item)
  {
    // Only primary rows produce a line, so any secondary rows of an error are left out of the
    // copied text.
    if (!item.isPrimaryRow())
      return;
    // The newline goes only between rows, so the text has no trailing newline. For example, a null
    // severity, the description "x" and null long description and URL give "\tx\t\t".
    if (sb.length() > 0)
      sb.append("\n");
    ErrorItem.Severity sev = item.getSeverity();
    sb.append(sev != null ? sev.toString() : "").append("\t");
    sb.append(nullSafe(item.getDescription())).append("\t");
    sb.append(nullSafe(item.getLongDescription())).append("\t");
    sb.append(nullSafe(item.getSourceURL()));
  }


  /** Writes {@code text} to the system clipboard; no-op if the text is empty or null. */
  private void copyTextToClipboard(String text)
  {
    if (text == null || text.isEmpty())
      return;
    // Clipboard holds an operating-system resource, so it is disposed in finally even if
    // setContents throws.
    Clipboard clipboard = new Clipboard(getDisplay());
    try
    {
      clipboard.setContents(new Object[]{text}, new Transfer[]{TextTransfer.getInstance()});
    }
    finally
    {
      clipboard.dispose();
    }
  }


  private static String nullSafe(String s)
  {
    return s != null ? s : "";
  }


  /**
   * Builds a multi-line hover tooltip for an error item.  Used by the Description and
   * Details columns.  Concatenates the short description, the long description (when
   * different from the short one), and any status-code explanation from
   * {@link HttpStatusCodes#getTooltipExplanation(int)}.  The status code is looked for
   * in the short description first, then in the long description.
   */
  static String buildErrorTooltip(ErrorItem item)
  {
    // nullSafe turns null into "", so the equality and isEmpty checks below never see null.
    String desc = nullSafe(item.getDescription());
    String longDesc = nullSafe(item.getLongDescription());

    StringBuilder sb = new StringBuilder();
    sb.append(desc);
    // The long description is added only when it is non-empty and differs from the short one,
    // which avoids showing the same line twice.
    if (!longDesc.isEmpty() && !longDesc.equals(desc))
      sb.append("\n").append(longDesc);

    // Try the short description first; fall through to the long description.
    int statusCode = extractValidatorStatusCode(desc);
    if (statusCode < 0)
      statusCode = extractValidatorStatusCode(longDesc);
    // A parsed code of 0 is treated like no code and adds no explanation.
    String explanation = (statusCode > 0)
            ? HttpStatusCodes.getTooltipExplanation(statusCode)
            : "";
    // The explanation is set off by a blank line. The two newlines become an empty paragraph that
    // wrapForTooltip keeps.
    if (!explanation.isEmpty())
      sb.append("\n\n").append(explanation);

    if (_debug_tooltip)
    {
      Debug.log.out("ErrorListPanel.buildErrorTooltip: desc=[" + desc
              + "] longDesc=[" + longDesc
              + "] statusCode=" + statusCode
              + " explanation=[" + explanation + "]");
    }

    // Wrapping is the last step, so the description, long description and explanation are each
    // wrapped as separate paragraphs.
    return wrapForTooltip(sb.toString(), TOOLTIP_WRAP_WIDTH);
  }

  /**
   * Soft-wraps long paragraphs to roughly {@code width} characters, breaking at
   * whitespace.  Paragraph breaks ({@code \n}) are preserved.
   *
   * <p>A paragraph that contains no whitespace at all is emitted as-is rather than
   * chopped mid-word.</p>
   */
  static String wrapForTooltip(String text, int width)
  {
    // Null text, or a width of zero or less, is returned unchanged.
    if (text == null || width <= 0)
      return text;
    // The -1 limit keeps trailing empty strings, so "a\n\n" stays three paragraphs and blank lines
    // survive the wrap.
    String[] paragraphs = text.split("\n", -1);
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < paragraphs.length; i++)
    {
      if (i > 0)
        out.append('\n');
      appendWrapped(out, paragraphs[i], width);
    }
    return out.toString();
  }

  /**
   * The method walks the paragraph and remembers the last whitespace. Once the current line
   * reaches width characters and a whitespace lies after lineStart, it emits the text up to that
   * whitespace, drops the whitespace and starts a new line after it. A word longer than width runs
   * on until the next whitespace.
   */
  private static void appendWrapped(StringBuilder out, String paragraph, int width)
  {
    // Paragraphs no longer than width are copied as they are; the loop runs only for longer ones.
    if (paragraph.length() <= width)
    {
      out.append(paragraph);
      return;
    }
    int lineStart = 0;
    int lastBreak = -1;
    for (int i = 0; i < paragraph.length(); i++)
    {
      char c = paragraph.charAt(i);
      // Remember the last whitespace as a candidate break point.
      if (Character.isWhitespace(c))
        lastBreak = i;
      // Worked example with width 10 and "aaaa bbbb cccc dddd": at i=10 the last break is 9, so
      // "aaaa bbbb" is emitted and lineStart becomes 10. The tail "cccc dddd" is only 9 characters
      // long and is appended after the loop.
      if (i - lineStart >= width && lastBreak > lineStart)
      {
        out.append(paragraph, lineStart, lastBreak).append('\n');
        lineStart = lastBreak + 1;
        lastBreak = -1;
      }
    }
    // Whatever follows the last break is appended without a trailing newline.
    if (lineStart < paragraph.length())
      out.append(paragraph, lineStart, paragraph.length());
  }

  /**
   * Line width, in characters, used when wrapping error tooltips.
   */
  private static final int TOOLTIP_WRAP_WIDTH = 100;

  /**
   * Pattern matching {@code "The status code of the response (NNN)"}.  Group 1 captures
   * the numeric code.
   */
  private static final Pattern STATUS_CODE_PATTERN =
          Pattern.compile("The status code of the response \\((\\d+)\\)");

  /**
   * Pulls the integer status code out of a description like
   * {@code "The status code of the response (403) ..."}.
   *
   * @return the parsed status code, or -1 if none found / not parseable.
   */
  private static int extractValidatorStatusCode(String desc)
  {
    // find() takes the first match anywhere in the text, so the phrase need not start the
    // description.
    if (desc == null) return -1;
    Matcher m = STATUS_CODE_PATTERN.matcher(desc);
    if (!m.find()) return -1;
    try
    {
      // Digits that overflow int raise NumberFormatException, which is reported as -1, the same as
      // no match.
      return Integer.parseInt(m.group(1));
    }
    catch (NumberFormatException nfe)
    {
      return -1;
    }
  }

  /**
   * Receives selection changes and supplies the context menu, the selected test case and the
   * selected repository.
   */
  private ErrorView _parent_view;
  /**
   * Non-null from subscribeToMetrics until unsubscribeFromMetrics; sampleAdded's refresh reads it
   * when it runs.
   */
  private LoadtestResult _subscribed_results;
  private Label _title;
  private TableViewer _table_viewer;
  public static final int TYPE_COL = 0;
  public static final int DESC_COL = 1;
  public static final int URL_COL = 2;
  /**
   * These flags are read once from DebugProperties when the class loads. They are public and not
   * final, so other code can change them at run time.
   */
  public static boolean _debug_progress = DebugProperties.getDebugState("RecordingErrorsPanel.progress");
  /**
   * Turns on the log line at the start of handleEvent.
   */
  public static boolean _debug_table = DebugProperties.getDebugState("RecordingErrorsPanel.table");
  /**
   * Turns on logging of each tooltip's description, long description, status code and explanation
   * in buildErrorTooltip.
   */
  public static boolean _debug_tooltip = DebugProperties.getDebugState("ErrorListPanel.tooltip");
}
