/*
 * The automated origins a source's authorship can name. Each constant's display name comes from
 * the text resources.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.webperfcenter.util.TextFactory;

/**
 * The parts of the program that configure data sources.
 */
public enum AutomatedDataSourceAuthor implements DataSourceAuthor {
	Recorded,
	DynaTrace,
	DatasetOnDemandAssistant,
	AuthenticationWizard;

	@Override
	public String getName() {
		// The key joins the class name and the constant name, for example
		// "AutomatedDataSourceAuthor.Recorded".
		return TextFactory.getText("AutomatedDataSourceAuthor." + name());
	}
}
