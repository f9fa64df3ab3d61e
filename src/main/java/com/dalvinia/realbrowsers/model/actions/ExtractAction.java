/*
 * An extraction action: the source text and its accessors come from SourceAction, and this class
 * adds the name of the variable to store into. Both values are editable through the selectors.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

/** Store the text the datasource gives in a user variable. */
public class ExtractAction extends SourceAction {

	private static final long serialVersionUID = 1L;

	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = selector(ExtractAction.class, ExtractAction::getDatasource, ExtractAction::setDatasource);
	public static final Selector<Step, String> VARIABLE_NAME = selector(ExtractAction.class, ExtractAction::getVariableName, ExtractAction::setVariableName);

	/**
	 * New actions start with an empty variable name.
	 */
	private String _variable_name = "";

	public String getVariableName() {
		return _variable_name;
	}

	public void setVariableName(String name) {
		_variable_name = name;
	}
}
