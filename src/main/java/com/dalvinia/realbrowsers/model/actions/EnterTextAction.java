/*
 * A typing action: an element locator from ElementAction plus its own text datasource and a
 * clear-first flag. It is no SourceAction, so StepDescriptor.create keeps only its locator when
 * the step switches kinds, not its text.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/** Type the text the datasource gives into an element. */
public class EnterTextAction extends ElementAction {

	private static final long serialVersionUID = 1L;

	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = selector(EnterTextAction.class, EnterTextAction::getDatasource, EnterTextAction::setDatasource);
	public static final Selector<Step, Boolean> CLEAR_FIELD_CONTENTS_BEFORE_TYPING = selector(EnterTextAction.class, EnterTextAction::getClearFieldContentsBeforeTyping, EnterTextAction::setClearFieldContentsBeforeTyping);

	private DataSource<RealBrowser> _source = emptySource();
	/**
	 * New actions clear the field before typing.
	 */
	private boolean _clear_first = true;

	public DataSource<RealBrowser> getDatasource() {
		return _source;
	}

	public void setDatasource(DataSource<RealBrowser> source) {
		_source = source;
	}

	public Boolean getClearFieldContentsBeforeTyping() {
		return Boolean.valueOf(_clear_first);
	}

	public void setClearFieldContentsBeforeTyping(Boolean clear_first) {
		// Null, as well as FALSE, turns clearing off.
		_clear_first = Boolean.TRUE.equals(clear_first);
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// The locator's sources come first, then the text source.
		super.getDatasources(sources);
		sources.add(_source);
	}
}
