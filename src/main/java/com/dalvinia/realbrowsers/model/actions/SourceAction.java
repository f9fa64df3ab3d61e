/*
 * A package-private base for actions that read one datasource. Because these accessors are shared,
 * StepDescriptor.create can move the source when a step changes between GOTO, EXECUTE_SCRIPT,
 * INJECT_SCRIPT and EXTRACT.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/** An action that reads one text from a datasource. */
abstract class SourceAction extends Action {

	private static final long serialVersionUID = 1L;

	private DataSource<RealBrowser> _source = emptySource();

	public DataSource<RealBrowser> getDatasource() {
		return _source;
	}

	public void setDatasource(DataSource<RealBrowser> source) {
		_source = source;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// The base method adds nothing, so super isn't called.
		sources.add(_source);
	}
}
