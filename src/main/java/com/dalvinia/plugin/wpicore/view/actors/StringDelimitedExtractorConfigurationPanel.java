package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** TODO */
public class StringDelimitedExtractorConfigurationPanel extends AbstractExtractorConfigurationPanel
{
	public StringDelimitedExtractorConfigurationPanel(Composite parent, ExtractorConfigurationListener listener, HttpResponse response)
	{
		super(parent, SWT.NONE);
		_config_listener = listener;
		_response = response;
	}

	public void setExtractorData(HttpExtractor existing)
	{
	}

	public String[] getVariableNames()
	{
		return new String[0];
	}

	public void suggestVariables(String[] variables)
	{
	}

	public void setVariablesOk(boolean ok)
	{
	}

	protected EditableHttpExtractor createActor()
	{
		return null;
	}

	public void activate()
	{
	}

	private final ExtractorConfigurationListener _config_listener;
	private final HttpResponse _response;
}
