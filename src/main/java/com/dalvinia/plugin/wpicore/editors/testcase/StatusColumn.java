/*
 * Shows each row's HTTP status code, and a tooltip with the full status line, for URL match
 * groups, web pages and single transactions. A web page is reduced to its page transaction, and a
 * match group to its exact matches. When the editor's selection context is a replay with a
 * displayed replay, the replay result's playback errors are searched first. The first error tied
 * to the same transaction id supplies the code. Otherwise the transaction's own recorded response
 * is used. The cell value and the tooltip follow the same lookup order in two parallel method
 * pairs, so a change to one pair usually needs the same change in the other.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.plugin.wpicore.editors.testcase.status.StatusValidatorEditingSupport;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;

import java.util.Iterator;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;

/**
 * Displays the HTTP status code of a transaction, preferring the status code
 * from the displayed replay when it recorded an error for that transaction.
 */
class StatusColumn extends AbstractSummaryOnCollapseColumn<String>
{
	/** property for status code */
	public static final String PROPERTY_STATUS = "HttpStatusCode";
	
	/**
	 * Constructor
	 * @param editor
	 */
	public StatusColumn( TestcaseEditorPane editor )
	{
		// The property name links this column's value and its editing support to the status code
		// property.
		super( TextFactory.getText( "Status" ), String.class, PROPERTY_STATUS );
		setWidth( 50 );
		_style |= SWT.CENTER;
		_editor = editor;
	}
	
	@Override
	protected String getProperty( Object element ) throws PropertyColumn.MultipleValuePropertyException
	{
		// A match group is resolved through the superclass helper over its exact matches rather
		// than as one transaction.
		if ( element instanceof UrlMatchGroup ) {
			return selectPropertyFromElements(( (UrlMatchGroup) element ).getExactMatches() );
		}
		
		HttpTransaction txn = null;
		if ( element instanceof WebPage ) {
			WebPage page = ( (WebPage) element );
			// The page transaction is read under the page's modification lock so it is not read
			// while the page is being changed.
			synchronized ( page.getModificationLock() ) {
				txn = page.getPageTransaction();				
			}
		} else if ( element instanceof HttpTransaction ) {
			txn = (HttpTransaction) element;
		}
		// Elements of any other type, and pages without a page transaction, give a null value.
		if ( txn == null ) {
			return null;
		}
		return getStatusCode( txn );
	}

    private String getStatusCode( HttpTransaction txn )
    {
        // The selection is read on every call, so switching between recorded and replay display
        // changes the value the next time the cell is drawn.
        TestcaseSelectionContext context = _editor.getTestcaseSelection();
        if ( context.isReplay() ) {
            HTTPTestCaseReplay replay = context.getDisplayedReplay();
            if ( replay != null ) {
                String replaycode = getReplayStatusCode( replay, txn );
                if ( replaycode != null ) {
                    return replaycode;
                }
            }
        }
        
		// This fallback is also reached when replay is active but no error matches. For example, a
		// transaction recorded as 200 with no replay error still shows "200".
		HttpResponse response = txn.getResponse();
		if ( response == null ) return null;
		
		return response.getStatusLine().getStatusCodeString();
    }

    /**
     * Returns the code from the first playback error that maps to this transaction, or null when
     * the replay has no result or no error matches.
     */
    private String getReplayStatusCode( HTTPTestCaseReplay replay, HttpTransaction txn )
    {
        LoadtestResult result = replay.getResult();
        if ( result == null ) return null;
        
        // Matching is by transaction id, not by object identity, because the error's transaction
        // comes from the result definition.
        int txnid = txn.getTransactionId();
        for( com.webperfcenter.util.Error error : result.getErrors() ) {
            if ( !( error instanceof PlaybackError ) ) continue;
            
            PlaybackError pe = (PlaybackError) error;
            int metricsetid = pe.getMetricSetId();
            // A negative metric set id means the error has no metric set definition to follow.
            if ( metricsetid < 0 ) continue;
            
            LoadtestResultDefinition resultdef = result.getDefinition();
            MetricSetDefinition def = resultdef.findDefinition( metricsetid );
            if ( !( def instanceof TransactionMetricSetDefinition ) ) continue;
            
            HttpTransaction errorTxn = ( (TransactionMetricSetDefinition) def ).getTransaction();
            // For example, if the error's metric set definition holds a transaction with the same
            // id as this one and its response has status 500, the cell shows "500" instead of the
            // recorded code.
            if ( errorTxn.getTransactionId() != txnid ) continue;            
            
            HttpResponse errorResponse = pe.getResponse();
            // Errors without a response or status line are skipped, so a later error for the same
            // transaction can still supply the code.
            if ( errorResponse == null || errorResponse.getStatusLine() == null ) continue;
            
            return errorResponse.getStatusLine().getStatusCodeString();
        }
        return null;
    }
	
	@Override
	protected EditingSupport createEditingSupport( ColumnViewer viewer, Item column_widget )
	{
		// Editing of status validation is delegated to a separate support class that is given the
		// editor.
		return new StatusValidatorEditingSupport( viewer, column_widget, _editor );
	}
	
	@Override
	protected CellLabelProvider getLabelProvider( ColumnViewer viewer )
	{
		return new StatusLabelProvider();
	}

	/** handle to the editor */
    private final TestcaseEditorPane _editor;

	/**
	 * Label provider that shows the full status line as the tooltip.
	 */
	private class StatusLabelProvider extends AbstractSummaryOnCollapseColumn<String>.SpecificElementLabelProvider 
	{
		@Override
		public String getToolTipText( Object element )
		{
			StatusLine statline = null;
			// For a match group the tooltip is shown only when every match yields an equal status
			// line, and an empty group gives no tooltip.
			if ( element instanceof UrlMatchGroup ) {
				// Only show a tooltip when all matches share the same status line
				Iterator<HttpTransaction> it = ( (UrlMatchGroup) element ).getExactMatches().iterator();
				if ( ! it.hasNext() ) return null;
				statline = getStatusLineForDisplay( it.next() );
				while ( it.hasNext() ) {
					StatusLine nextline = getStatusLineForDisplay( it.next() );
					if ( !StartLine.isEqual( statline, nextline ) ) return null;
				}
				
			} else if ( element instanceof WebPage ) {
				WebPage page = ( (WebPage) element );
				synchronized ( page.getModificationLock() ) {
					HttpTransaction pageTxn = page.getPageTransaction();
					if ( pageTxn != null ) statline = getStatusLineForDisplay( pageTxn );
				}
				
			} else if ( element instanceof HttpTransaction ) {
			    statline = getStatusLineForDisplay( (HttpTransaction) element );
			}		
			if ( statline == null ) return null;
			return statline.toString();
		}

        /**
         * Applies the same replay-first lookup as the cell value, but returns the whole status
         * line for the tooltip text.
         */
        private StatusLine getStatusLineForDisplay( HttpTransaction txn )
        {
            TestcaseSelectionContext context = _editor.getTestcaseSelection();
            if ( context.isReplay() ) {
                HTTPTestCaseReplay replay = context.getDisplayedReplay();
                if ( replay != null ) {
                    // A null replay line falls through to the recorded response, just as a null
                    // replay code does for the cell value.
                    StatusLine replayStatus = getReplayStatusLine( replay, txn );
                    if ( replayStatus != null ) return replayStatus;
                }
            }
            
            HttpResponse resp = txn.getResponse();
            if ( resp == null ) {
                return null;
            }
            return resp.getStatusLine();
        }

        private StatusLine getReplayStatusLine( HTTPTestCaseReplay replay, HttpTransaction txn )
        {
            LoadtestResult result = replay.getResult();
            if ( result == null ) return null;
            
            int txnid = txn.getTransactionId();
            for( com.webperfcenter.util.Error error : result.getErrors() ) {
                if ( !( error instanceof PlaybackError ) ) continue;
                
                PlaybackError pe = (PlaybackError) error;
                int metricsetid = pe.getMetricSetId();
                if ( metricsetid < 0 ) continue;
                
                LoadtestResultDefinition resultdef = result.getDefinition();
                MetricSetDefinition def = resultdef.findDefinition( metricsetid );
                if ( !( def instanceof TransactionMetricSetDefinition ) ) continue;
                
                HttpTransaction errorTxn = ( (TransactionMetricSetDefinition) def ).getTransaction();
                if ( errorTxn.getTransactionId() != txnid ) continue;            
                
                HttpResponse errorResponse = pe.getResponse();
                // This check skips errors without a response; a response with a null status line
                // still returns null here, and the caller then falls back to the recorded
                // response.
                if ( errorResponse == null ) continue;
                return errorResponse.getStatusLine();
            }
            return null;
        }
	}
}
