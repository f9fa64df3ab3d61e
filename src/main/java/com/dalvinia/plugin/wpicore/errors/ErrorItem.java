/*
 * Turns errors from a replay, a recorded testcase or a load test result into view rows. The public
 * collect overloads gather raw errors and pass each one through expandForDatasetSubstitutions.
 * That method makes one row per error, or, for a PlaybackError with Dataset-sourced substitutions,
 * one row per such substitution. Only the first row of such a group is primary; the other rows
 * return empty strings, null or -1 from the per-error getters, so they add only dataset columns.
 * Testcase, transaction, request and load test result are found on demand from whatever context
 * was stored, falling back to lookups by the PlaybackError's metric set id, and the engine name is
 * cached after its first lookup.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.ParameterSubstitution;
import com.webperfcenter.trainer.model.ParameterSubstitutionList;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.ValidationError;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.repository.Repository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;

public class ErrorItem
{
    enum Severity
    {
        MINOR,
        VALIDATION,
        SEVERE,
        OTHER;
        
        /**
         * The label comes from localized text keyed by the constant name, e.g.
         * "ErrorItem.Severity.MINOR".
         */
        @Override
        public String toString() { return TextFactory.getText("ErrorItem.Severity." + name());  }
        
    }
    
    public static List<ErrorItem> collect(Repository repository, final HTTPTestCaseReplay replay)
    {
        // Passing the replay's own testcase keeps the constructor's replay/testcase identity check
        // from throwing.
        return collect(repository, replay, replay.getTestcase());
    }
    
    public static List<ErrorItem> collect(Repository repository, final HTTPTestCase testcase)
    {
        return collect(repository, null, testcase);
    }
    
	/**
	 * Replay-result errors come first in the list, followed by recording errors from every
	 * transaction of every page returned by getAllElements(true). A replay without a result
	 * contributes only recording errors.
	 */
	private static List<ErrorItem> collect(Repository repository, final HTTPTestCaseReplay replay_optional, final HTTPTestCase testcase)
	{
	    List<ErrorItem> result = new ArrayList<ErrorItem>();
        
        if (replay_optional != null && replay_optional.getResult() != null)
        {
			// Collect replay errors
            result.addAll(collect(repository, replay_optional.getResult()));
        }
        
		// Collect recording errors
        for (WebPage page : testcase.getAllElements(true))
        {
            for (HttpTransaction transaction : page.getTransactions())
            {
                if (transaction.getError() != null)
                {
                    // Recording errors get no load test result, so they are never marked excluded;
                    // they keep the replay, testcase and transaction for titles, URLs and
                    // selections.
                    result.addAll(expandForDatasetSubstitutions(repository, transaction.getError(), null, replay_optional, testcase, transaction));
                }
            }
        }		
		
		return result;
	}
	
	/**
	 * Each error becomes one or more items holding only the result. Testcase, transaction and
	 * engine are resolved later through the error's metric set id.
	 */
	public static List<ErrorItem> collect(Repository repository, final LoadtestResult loadtest_result)
	{
		List<ErrorItem> result = new ArrayList<ErrorItem>();
		
        List<Error> errors = loadtest_result.getErrors();
        System.out.println("[ErrorItem.collect] LoadtestResult.getErrors() returned: " + errors.size() + " errors");
		
		for (Error error: errors)
		{
			result.addAll(expandForDatasetSubstitutions(repository, error, loadtest_result, null, null, null));
		}
		
		// The count after expansion can exceed the error count when a PlaybackError splits into
		// several dataset rows.
		System.out.println("[ErrorItem.collect] After expansion: " + result.size() + " ErrorItems");
		
		return result;
	}
	
	private ErrorItem(Repository repository, final Error error, final LoadtestResult result_optional, final HTTPTestCaseReplay replay_optional, final HTTPTestCase testcase, final HttpTransaction transaction)
    {
	    // Builds a single primary row with no specific substitution.
	    this(repository, error, result_optional, replay_optional, testcase, transaction, null, true);
    }
	
	private ErrorItem(Repository repository, final Error error, final LoadtestResult result_optional, final HTTPTestCaseReplay replay_optional, final HTTPTestCase testcase, final HttpTransaction transaction, final ParameterSubstitution specific_substitution, boolean is_primary_row)
	{
		_repository = repository;
		
		_error = error;
		_results = result_optional;
		_replay = replay_optional;
		_testcase = testcase;
		_transaction = transaction;
		
		_specific_substitution = specific_substitution;
	    _is_primary_row = is_primary_row;
	    
	    // Exclusion rules exist only on a load test result, so an item without one is never
	    // excluded.
	    _is_excluded = (result_optional != null) && (result_optional.isErrorExcluded(_error));
		
		// The identity check runs only when both replay and testcase are given; a testcase object
		// different from the replay's throws IllegalArgumentException.
		if ((_replay != null) && (_testcase != null) && (_replay.getTestcase() != _testcase))
		{
		    throw new IllegalArgumentException("_testcase does not match _replay.getTestcase()");
		}
	}
	
	/**
	 * Only Dataset-sourced substitutions of a PlaybackError cause expansion. For example, two
	 * Dataset substitutions plus one from another source give two items: the first is primary, the
	 * second is not, and each carries its own substitution. Any other error gives one primary item
	 * with no specific substitution.
	 */
	private static List<ErrorItem> expandForDatasetSubstitutions(final Repository repository, final Error error, final LoadtestResult result_optional, final HTTPTestCaseReplay replay_optional, final HTTPTestCase testcase, final HttpTransaction transaction)
	{
        List<ErrorItem> result = new ArrayList<ErrorItem>();
	    
	    List<ParameterSubstitution> dataset_subs = new ArrayList<ParameterSubstitution>();
	    if (error instanceof PlaybackError)
	    {
	        PlaybackError pe = (PlaybackError)error;
	        ParameterSubstitutionList subs = pe.getSubstitutions();
	        if (subs != null && !subs.isEmpty())
	        {
	            for (ParameterSubstitution sub : subs.asList())
	            {
	                // The source match is exact and case-sensitive; putting the constant first
	                // also tolerates a null source.
	                if ("Dataset".equals(sub.getSource()))
	                {
	                    dataset_subs.add(sub);
	                }
	            }
	        }
	    }
	    
	    if (!dataset_subs.isEmpty())
	    {
	        boolean is_first = true;
            for (ParameterSubstitution sub : dataset_subs)
            {
                result.add(new ErrorItem(repository, error, result_optional, replay_optional, testcase, transaction, sub, is_first));
                is_first = false;
            }

            return result;
	    }
	    
	    result.add(new ErrorItem(repository, error, result_optional, replay_optional, testcase, transaction, null, true));
	    return result;
	}
	
	/**
	 * True for the first row representing the error substitutions element
	 */
	public boolean isPrimaryRow()
	{
	    return _is_primary_row;
	}
	
	public boolean isExcluded() { return _is_excluded; }
	
	public String getTitle()
	{
	    // Secondary rows of an expanded group stay blank so the error's own columns are shown only
	    // once.
	    if (!_is_primary_row)
	    {
	        return "";
	    }
	    
	    if (getTestcase() == null || getTransaction() == null) return "";
	    
	    return getTestcase().getTitle(getTransaction());
	}
	
	public String getSourceURL()
	{
	    if (!_is_primary_row)
        {
            return "";
        }

	    // Preference order: the full URL of the request using the transaction's secure flag, then
	    // host/path/query when there is no transaction, then the transaction's recorded URL
	    // wrapped in the localized Recorded_as text.
	    if (getRequest() != null && getTransaction() != null) return getRequest().getFullURL(getTransaction().isSecure());
	    
	    if (getRequest() != null) return getRequest().getHostPathQuery();
	    
	    if (getTransaction() != null) return TextFactory.getText("Recorded_as", new Object[] { getTransaction().getRequest().getFullURL(getTransaction().isSecure()) });
	    
	    return "";
	}
	
	public String getDescription()
	{
	    if (!_is_primary_row)
        {
            return "";
        }
	    
	    return _error.getDescription();
	}
	
	/**
	 * Retrieves the long description of the error.
	 */
	public String getLongDescription()
	{
	    if (!_is_primary_row)
        {
            return "";
        }
	    
        return _error.getLongDescription();
	}
	
    public boolean hasDetailedPageInformation()
    {
        if (getError() instanceof PlaybackError)
        {
            return ((PlaybackError)getError()).hasDetailedPageInformation();
        }
        
        return false;
    }
	
	public Severity getSeverity()
	{
	    if (!_is_primary_row)
        {
            return null;
        }
	    
	    // Warning-only is tested first, so a warning is MINOR whatever its error type.
	    if (_error.isWarningOnly())
	    {
	        return Severity.MINOR;
	    }
	    
		if (_error instanceof ValidationError) return Severity.VALIDATION;
		if (_error instanceof PlaybackError) return Severity.SEVERE;
		
		return Severity.OTHER;
	}
	
	public long getTimeStamp()
	{
	    if (!_is_primary_row)
        {
            return -1;
        }
	    
	    // When a load test result is known, the error time is added to the result's start time;
	    // e.g. time 5000 with start 1,000,000 gives 1,005,000. Otherwise the error time is
	    // returned unchanged.
	    return _error.getTime() + (getLoadtestResult() != null ? getLoadtestResult().getStartTime() : 0); 
	}
	
	/**
	 * Retrieves the relative time of the item since the start of the loadtest/testcase
	 */
	public long getRelativeTime()
	{
        if (!_is_primary_row)
        {
            return -1;
        }
	    
        // With a load test result the stored time is already relative and is returned as is.
        if (getLoadtestResult() != null) return _error.getTime();
        // Without a result, a time above the threshold is taken as absolute and made relative to
        // the testcase start. Smaller times, or no testcase, fall through to -1.
        if (getTestcase() != null && _error.getTime() > 1*1000*60*60*24*365) return _error.getTime() - getTestcase().getStartTime();
        return -1;
	}
	
	public String getErrorTrace()
	{
	    // Unlike the other per-error getters, this one also fills secondary rows. It returns the
	    // literal text "null" when the error carries no exception.
	    Throwable thrown = _error.getException();
	    if (thrown == null)
	    {
	        return "null";
	    }
	    
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    
	    // The error's own text goes above the stack trace so the trace names which error it
	    // belongs to.
	    pw.println(_error.toString());
	    thrown.printStackTrace(pw);
	    
	    return sw.toString();
	}
	
	public Error getError()
	{
		return _error;
	}
	
	public HTTPTestCaseReplay getReplay()
	{
		return _replay;
	}
	
	public LoadtestResult getLoadtestResult()
	{
	    // A result given explicitly takes precedence over the replay's result.
	    if (_results != null) return _results;
	    if (_replay != null && _replay.getResult() != null) return _replay.getResult();
	    return null;
	}
	
	public HTTPTestCase getTestcase()
	{
	    // The replay's testcase wins over the stored testcase. For load test items, the testcase
	    // is looked up from the result by the PlaybackError's metric set id.
	    if (_replay != null) return _replay.getTestcase();
	    if (_testcase != null) return _testcase;
	    
	    if (getLoadtestResult() != null && getError() instanceof PlaybackError)
	    {
	        return getLoadtestResult().getTestcase(((PlaybackError)getError()).getMetricSetId());
	    }
	    
	    return null;
	}
	
	public HttpTransaction getTransaction()
	{
	    if (_transaction != null) return _transaction;
	    
	    if (getLoadtestResult() != null && getError() instanceof PlaybackError)
	    {
            // Load test items store no transaction, so it is located in the result by metric set
            // id.
            return getLoadtestResult().findTransaction(((PlaybackError)getError()).getMetricSetId());
	    }
	    
	    return null;
	}
	
	public HttpRequest getRequest()
	{
	    // A request stored on the PlaybackError wins. Otherwise only the stored transaction is
	    // used, not one looked up by getTransaction.
	    if (getError() instanceof PlaybackError && ((PlaybackError)getError()).getRequest() != null)
	    {
	        return ((PlaybackError)getError()).getRequest();
	    }
	    
	    if (_transaction != null) return _transaction.getRequest();
	    
	    return null;
	}
	
	public String getEngine()
	{
	    // The name is computed once and cached; "?" is cached too when the error is not a
	    // PlaybackError or no engine matches its metric set id.
	    if (_engine_name == null)
	    {
	        _engine_name = "?";
	        if (getError() instanceof PlaybackError)
	        {
    	        PlaybackError pe = (PlaybackError)getError();
    	        EngineMetricSetDefinition engine = getLoadtestResult() != null ? getLoadtestResult().findEngine(pe.getMetricSetId()) : null;
        
    	        if (engine != null)
    	        {
    	            _engine_name = engine.getName();
    	        }
	        }
	    }

	    return _engine_name;
	}
	
	private ParameterSubstitution getFirstDatasetSubstitution()
	{
	    // An expanded row answers with its own substitution. Otherwise the first Dataset-sourced
	    // substitution of a PlaybackError is used, or null.
	    if (_specific_substitution != null) return _specific_substitution;
	    
	    if (!(_error instanceof PlaybackError)) return null;
	    
        PlaybackError pe = (PlaybackError)_error;
        ParameterSubstitutionList subs = pe.getSubstitutions();
        if (subs != null && !subs.isEmpty())
        {
            for (ParameterSubstitution sub : subs.asList())
            {
                if ("Dataset".equals(sub.getSource()))
                {
                    return sub;
                }
            }
        }
        
        return null;
	}
	
	public String getDatasetName()
	{
	    ParameterSubstitution sub = getFirstDatasetSubstitution();
        // Empty string when there is no substitution or the dataset name is null; the column and
        // value getters below follow the same rule.
        if (sub != null && sub.getDatasetName() != null) return sub.getDatasetName();
        
        return "";
	}

    public String getDatasetColumn()
    {
        ParameterSubstitution sub = getFirstDatasetSubstitution();
        if (sub != null && sub.getColumnName() != null) return sub.getColumnName();
        
        return "";
    }

    public String getDatasetValue()
    {
        ParameterSubstitution sub = getFirstDatasetSubstitution();
        if (sub != null && sub.getSubstitutedValue() != null) return sub.getSubstitutedValue();
        
        return "";
    }
	
   public String getDatasetSummary()
    {
        // Ignores the row's specific substitution, so every row of a group shows the same joined
        // text. For example, two Dataset substitutions give "ds.colA=1, ds.colB=2"; a null name,
        // column or value just leaves its part out.
        if (!(_error instanceof PlaybackError)) return "";
        
        PlaybackError pe = (PlaybackError)_error;
        ParameterSubstitutionList subs = pe.getSubstitutions();
        if (subs != null && !subs.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            
            for (ParameterSubstitution sub : subs.asList())
            {
                if ("Dataset".equals(sub.getSource()))
                {
                    if (sb.length() > 0) sb.append(", ");
                    if (sub.getDatasetName() != null) sb.append(sub.getDatasetName()).append(".");
                    if (sub.getColumnName() != null) sb.append(sub.getColumnName());
                    sb.append("=");
                    if (sub.getSubstitutedValue() != null) sb.append(sub.getSubstitutedValue());
                }
            }
            
            return sb.toString();
        }
        
        return "";
    }
   
   public ISelection getSelection()
   {
       // Load test PlaybackErrors open a PlaybackErrorSelection. Items with a transaction open a
       // ReplayErrorSelection, whose description is empty on secondary rows; any other item gives
       // null.
       if (_results != null && _error instanceof PlaybackError) return new PlaybackErrorSelection(_repository, _results, "com.dalvinia.plugin.wpicore.errors.ErrorView", (PlaybackError)_error);
       if (_transaction != null) return new ReplayErrorSelection(getDescription(), _repository, _replay, _transaction, "com.dalvinia.plugin.wpicore.errors.ErrorView");
       return null;
   }
	
	private final Repository _repository;
	private final LoadtestResult _results;
	private final HTTPTestCaseReplay _replay;
	private HTTPTestCase _testcase;
	private final HttpTransaction _transaction;
	private final Error _error;
	/**
	 * Set only on rows made by dataset expansion.
	 */
	private final ParameterSubstitution _specific_substitution;
	private final boolean _is_primary_row;
	private final boolean _is_excluded;
	
	/**
	 * Cache for getEngine; null means not yet computed.
	 */
	private String _engine_name = null;
}
