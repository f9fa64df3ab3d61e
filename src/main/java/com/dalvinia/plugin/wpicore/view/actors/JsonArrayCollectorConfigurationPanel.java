/*
 * Lets the user set up a JSON array collector extractor and shows a live preview against a sample
 * response. Any edit to the base name, array path or field path reruns checkConfiguration. That
 * method builds an extractor, runs it into a fresh UserState, and reports either an error or a
 * preview to the ExtractorConfigurationListener. The message filter is always the response
 * content. Produced variables are named from the base name, as base_0, base_1 and so on, plus
 * base_count.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.plugin.wpicore.ColorCache;

import java.nio.charset.StandardCharsets;

import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Configuration panel for JsonArrayCollectorExtractor.
 * Allows users to configure how JSON arrays are collected into numbered variables.
 */
public class JsonArrayCollectorConfigurationPanel extends Composite {
	private ExtractorConfigurationListener _config_listener;
	private HttpResponse _response; 
	private Text _variable_base_name;
	private Text _json_array_path;
	private Text _json_field_path;
	private Label _result_label;
	
	/**
	 * resultListener receives every state update, and response is the sample each preview is run
	 * against. Both are kept for the panel's lifetime.
	 */
	public JsonArrayCollectorConfigurationPanel(Composite parent, ExtractorConfigurationListener resultListener, HttpResponse response) {
		super(parent, SWT.NONE);
		_config_listener = resultListener;
		_response = response;
		
		setLayout(new GridLayout(2, false));
		
		Label desc = new Label(this, SWT.WRAP | SWT.LEFT);
		desc.setText(TextFactory.getText("JsonArrayCollectorConfigurationPanel.description"));
		desc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// All three text fields share this one listener, so any change revalidates the whole
		// configuration.
		ModifyListener updateListener = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				checkConfiguration();
			}
		};
		
		Label label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("JsonArrayCollectorConfigurationPanel.variable_base_name"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		_variable_base_name = new Text(this, SWT.BORDER);
		_variable_base_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_variable_base_name.addModifyListener(updateListener);

		label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("JsonArrayCollectorConfigurationPanel.array_path"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		_json_array_path = new Text(this, SWT.BORDER);
		_json_array_path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The hint shows only while the field is empty. A blank path is passed on as null by
		// createActor.
		_json_array_path.setMessage("e.g. data.items (leave blank if root is array)");
		_json_array_path.addModifyListener(updateListener);

		label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText("JsonArrayCollectorConfigurationPanel.field_path"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		_json_field_path = new Text(this, SWT.BORDER);
		_json_field_path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_json_field_path.setMessage("e.g. id (leave blank for simple value arrays)");
		_json_field_path.addModifyListener(updateListener);
		
		_result_label = new Label(this, SWT.WRAP | SWT.LEFT);
		_result_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
	}

	/**
	 * Only a JsonArrayCollectorExtractor fills the fields, and any other type is ignored. A null
	 * array or field path leaves that field as it was.
	 */
	public void setExtractorData(HttpExtractor existingExtractor) {
		if (existingExtractor instanceof JsonArrayCollectorExtractor) {
			JsonArrayCollectorExtractor extractor = (JsonArrayCollectorExtractor) existingExtractor;
			_variable_base_name.setText(extractor.getVariableBaseName());
			if (extractor.getJsonArrayPath() != null) {
				_json_array_path.setText(extractor.getJsonArrayPath());
			}
			if (extractor.getJsonFieldPath() != null) {
				_json_field_path.setText(extractor.getJsonFieldPath());
			}
		}
	}

	/**
	 * Only the count variable is reported; for base "item" the result is {"item_count"}, and
	 * item_0, item_1 are not listed. A blank base gives a single empty name rather than an empty
	 * array.
	 */
	public String[] getVariableNames() {
		String baseName = _variable_base_name.getText().trim();
		if (baseName.isEmpty()) {
			return new String[] {""};
		}
		return new String[] {baseName + "_count"};
	}

	public void suggestVariables(String[] variables) {
		// Don't pre-populate - wait for user to explicitly enter a custom name
	}

	/**
	 * A null background restores the widget's default colour.
	 */
	public void setVariablesOk(boolean ok) {
		_variable_base_name.setBackground(ok ? null : ColorCache.RED_BG);
	}
	
	/**
	 * Returns null when the trimmed base name is blank. Trimmed paths that are blank become null.
	 */
	protected JsonArrayCollectorExtractor createActor() {
		String baseName = _variable_base_name.getText().trim();
		if (baseName.isEmpty()) {
			return null;
		}
		String arrayPath = _json_array_path.getText().trim();
		String fieldPath = _json_field_path.getText().trim();
		
		return new JsonArrayCollectorExtractor(baseName, 
			arrayPath.isEmpty() ? null : arrayPath,
			fieldPath.isEmpty() ? null : fieldPath, 
			HttpMessageFilters.CONTENT);
	}

	/**
	 * Runs the check at once, so the listener gets a state before the user edits anything.
	 */
	public void activate() {
		checkConfiguration();
	}

	private void checkConfiguration() {
		// The filter is reported first, so it reaches the listener even on the early return for a
		// blank base name.
		_config_listener.updateHttpMessageFilter(HttpMessageFilters.CONTENT);
		String baseName = _variable_base_name.getText().trim();
		
		// A blank base name gives an invalid state with a prompt and no extraction.
		if (baseName.isEmpty()) {
			_config_listener.updateState(TextFactory.getText("JsonArrayCollectorConfigurationPanel.enter_base_name"), false, null, new Position[0]);
			return;
		}
		
		try {
			JsonArrayCollectorExtractor extractor = createActor();
			if (extractor == null) {
				return;
			}
			
			UserState state = new UserState();
			// The extraction runs only against _response and writes into a throwaway state, with
			// null for the first and last arguments.
			extractor.extractData(null, _response, state, null);
			
			// Get count and build preview
			int count = Integer.parseInt(new String(state.getVariable(baseName + "_count"), StandardCharsets.UTF_8));
			
			StringBuilder preview = new StringBuilder();
			// At most five entries are shown. With a count of 8, it lists base_0 to base_4, then
			// "... (3 more)", then "base_count = 8".
			int maxToShow = Math.min(count, 5);
			for (int i = 0; i < maxToShow; i++) {
				if (preview.length() > 0) preview.append('\n');
				preview.append(baseName).append('_').append(i).append(" = ");
				preview.append(new String(state.getVariable(baseName + "_" + i), StandardCharsets.UTF_8));
			}
			if (count > 5) {
				preview.append("\n... (").append(count - 5).append(" more)");
			}
			preview.append('\n').append(baseName).append("_count = ").append(count);
			
			_config_listener.updateState(null, true, preview.toString(), new Position[0]);
			
		} catch (Exception e) {
			// Any exception, from the extraction or from reading and parsing the count or an item,
			// becomes an invalid state carrying the exception's message.
			_config_listener.updateState(e.getMessage(), false, null, new Position[0]);
		}
	}
	
}
