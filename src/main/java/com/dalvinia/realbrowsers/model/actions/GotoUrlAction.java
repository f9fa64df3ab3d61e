/*
 * A URL-loading action holding only the inherited SourceAction datasource; its DATASOURCE selector
 * casts to GotoUrlAction, so it fails on steps holding other source actions.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

/** Load the URL the datasource gives. */
public class GotoUrlAction extends SourceAction {

	private static final long serialVersionUID = 1L;

	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = selector(GotoUrlAction.class, GotoUrlAction::getDatasource, GotoUrlAction::setDatasource);
}
