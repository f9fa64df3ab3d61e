/*
 * Carries out one agent log merge into a load test result as an undoable operation. execute writes
 * a new server metric definition through the parser, first removing an existing definition when
 * one is being replaced and reusing its set ID. undo and redo then swap the new and old
 * definitions and their metric sets back and forth. Changes to the result are made while holding
 * MetricStorageService's modification lock. The sets taken out are kept in _old_metrics and
 * _undone_metrics, which pass state from execute to undo to redo, so redo is only meaningful after
 * undo.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class wraps the user selected settings for the AgentLogMergeOperation.
 * It can execute them, undo them, redo them and can report on what they do.
 */
public class AgentLogMergeOperationImplementation extends AbstractOperation {

    /**
     * creates the operation in advanced mode, which keeps all of the metrics.
     */
    public AgentLogMergeOperationImplementation(AgentLogParser parser, LoadtestResult result, ServerMetricDefinition olddef, String newname) {
        // Delegates with advanced_mode set to true.
        this(parser, result, olddef, newname, true);
    }

    public AgentLogMergeOperationImplementation(AgentLogParser parser, LoadtestResult result, ServerMetricDefinition olddef, String newname, boolean advanced_mode) {
        super("(Import_Server_Monitor_Log){Missing Text Resource}"); 
        _parser = parser;
        _results = result; 
        _old_definition = olddef;
        _new_def_name = newname;
        _advanced_mode = advanced_mode;
    }
    private final boolean _advanced_mode;

    /**
     * True when the operation was given an existing definition to replace, which is what execute,
     * undo and redo check before swapping definitions.
     */
    public boolean replacesExisting() {
        if (_old_definition != null) {
            return true;
        }
        return false;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        if (monitor != null) {
            monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.execute"), IProgressMonitor.UNKNOWN);
        }

        // changes to the loadtest result are made while holding the modification lock.
        int setid;
        synchronized (MetricStorageService.getModificationLock()) {
            if (_old_definition != null) {
                // When replacing, the new definition takes over the old set ID, and the removed
                // sets are kept in _old_metrics so that undo, or the failure path below, can put
                // them back.
                setid = _old_definition.getSetId();
                _results.getDefinition().getServerDefinition().removeSetDefinition(_old_definition);
                _old_metrics = _results.getMetricSetMap().removeSets(_old_definition);
            }
            else {
                setid = _results.getDefinition().getNextSetID();
            }
            // The definition is created inside the lock, but the slow merge below runs outside it.
            _parser.createDefinition(_new_def_name, setid);
        }

        try {
            _parser.mergeManualTestResults();
        }
        catch (IOException ex) {
            Debug.log.out("AgentLogMergeOperation.execute", ex);
            // On failure the old definition and its sets are put back, and an ERROR status is
            // returned.
            if (_old_definition != null) {
                // Rolls the replacement back: the parser's new definition and its sets are
                // removed, and the old sets and definition are restored. When nothing was being
                // replaced, no rollback is done here.
                synchronized (MetricStorageService.getModificationLock()) {
                    ServerMetricDefinition addeddef = _parser.getDefinition();
                    _results.getMetricSetMap().removeSets(addeddef);
                    _results.getDefinition().getServerDefinition().removeSetDefinition(addeddef);
                    _results.getMetricSetMap().restoreSets(_old_metrics);
                    _results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_old_definition);
                    _old_metrics = null;
                }
            }
            return new Status(Status.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex);
        }
        finally {
            if (monitor != null) {
                // Runs on both the success and the error path, so the monitor is always finished
                // once execute has begun it.
                monitor.done();
            }
        }

        // Outside advanced mode, the new set definition found by its set ID is cut down to the
        // license-independent counters, and the matching metric set is passed along with it.
        if (!_advanced_mode) {
            // not in advanced mode?  you get just the license independent metrics.
            MetricSetDefinition new_metric_set_definition = _results.getDefinition().getServerDefinition().findDefinition(setid);
            IMetricSet metric_set = _results.getMetricSetMap().getSet(new_metric_set_definition.getSetId());
            new_metric_set_definition.removeDefinitionsExcept(PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS, metric_set);
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        if (monitor != null) {
            monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.redo"), IProgressMonitor.UNKNOWN);
        }

        // The parser still holds the definition it created in execute, so redo adds that same
        // object back instead of parsing again.
        ServerMetricDefinition readd = _parser.getDefinition();
        synchronized (MetricStorageService.getModificationLock()) {
            if (_old_definition != null) {
                // remove data from oldest definition.
                _old_metrics = _results.getMetricSetMap().removeSets(_old_definition);
                _results.getDefinition().getServerDefinition().removeSetDefinition(_old_definition);
            }

            // Restores the sets that undo removed and adds them to _old_metrics.
            Set<IMetricSet> restored = _results.getMetricSetMap().restoreSets(_undone_metrics);
            if (_old_metrics != null) {
                _old_metrics.addAll(restored);
            }
            else {
                _old_metrics = restored;
            }
            _results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(readd);
            // Cleared once used, so the saved sets are held by only one of the two fields at a
            // time.
            _undone_metrics = null;
        }
        if (monitor != null) {
            monitor.done();
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        if (monitor != null) {
            monitor.beginTask(TextFactory.getText("AgentLogMergeOperation.undo"), IProgressMonitor.UNKNOWN);
        }

        ServerMetricDefinition addeddef = _parser.getDefinition();

        // if replacing a file, we have to re add the old one.
        synchronized (MetricStorageService.getModificationLock()) {
            // Saves the new definition's sets for redo. When a definition was replaced, the old
            // sets restored here are added to the same saved set, and _old_metrics is cleared
            // because those sets are back in the result.
            _undone_metrics = _results.getMetricSetMap().removeSets(addeddef);
            _results.getDefinition().getServerDefinition().removeSetDefinition(addeddef);
            if (_old_definition != null) {
                _undone_metrics.addAll(_results.getMetricSetMap().restoreSets(_old_metrics));
                _results.getDefinition().getServerDefinition().getServerMetricDefinitions().add(_old_definition);
                _old_metrics = null;
            }
        }
        if (monitor != null) {
            monitor.done();
        }
        return Status.OK_STATUS;
    }

    /**
     * The name given to the new definition, used by the grouping operation as its undo label when
     * only one merge is run.
     */
    public String getServerName() {
        return _new_def_name;
    }

    private final ServerMetricDefinition _old_definition;
    private final String _new_def_name;
    private Set<IMetricSet> _old_metrics;
    private Set<IMetricSet> _undone_metrics;

    private final AgentLogParser _parser;
    private final LoadtestResult _results;

}
