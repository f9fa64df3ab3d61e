package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.extractor.HttpMessageFilter;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * Callbacks from an extractor configuration pane to whatever hosts it.
 */
public interface ExtractorConfigurationListener
{
	/**
	 * Notifies of a change to the message filter.
	 * @param alt the new filter
	 */
	public void updateHttpMessageFilter (HttpMessageFilter alt);

	/**
	 * Reports the state of the extractor configuration.
	 * @param issues If issues is null, no problems have been found and the dialog may be
	 * accepted. Otherwise, issues describes the problem as localized text.
	 * @param config_ok whether the configuration is usable
	 * @param text to be displayed for this extractor
	 * @param extracted positions of the extracted values
	 */
	public void updateState (String issues, boolean config_ok, CharSequence text, Position[] extracted);

	/**
	 * Provides the listener with a document to display the response message.
	 * @return the document used to display the response message
	 */
	public IDocument getResponseDisplayDocument ();
}
