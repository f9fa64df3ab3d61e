/*
 * An option-choosing action: an element locator from ElementAction, a datasource naming the
 * option, and an Interpretation that tells whether that name is the option's text, value or index.
 * Both settings have selectors for editors, and getDatasources reports the locator's sources
 * before the option source.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/** Select an option of a list element, named by the datasource. */
public class SelectOptionAction extends ElementAction {

	private static final long serialVersionUID = 1L;

	/** How the option text names the option. */
	public enum Interpretation {
		TEXT,
		VALUE,
		INDEX
	}

	public static final Selector<Step, DataSource<RealBrowser>> OPTION = selector(SelectOptionAction.class, SelectOptionAction::getOption, SelectOptionAction::setOption);
	public static final Selector<Step, Interpretation> INTERPRETATION = selector(SelectOptionAction.class, SelectOptionAction::getInterpretation, SelectOptionAction::setInterpretation);

	private DataSource<RealBrowser> _option = emptySource();
	/**
	 * New actions use TEXT.
	 */
	private Interpretation _interpretation = Interpretation.TEXT;

	public DataSource<RealBrowser> getOption() {
		return _option;
	}

	public void setOption(DataSource<RealBrowser> option) {
		_option = option;
	}

	public Interpretation getInterpretation() {
		return _interpretation;
	}

	public void setInterpretation(Interpretation interpretation) {
		_interpretation = interpretation;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		super.getDatasources(sources);
		sources.add(_option);
	}
}
