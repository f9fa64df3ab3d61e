/*
 * Edits a StringDelimitedExtractor through prefix, suffix, occurrence, variable name and filter
 * fields. Every edit runs checkConfiguration, which reports the chosen filter, requires a prefix
 * and a variable name, then runs the built extractor on the recorded response with a fresh
 * UserState and hands the extracted value and its position in the displayed text to the
 * ExtractorConfigurationListener. setExtractorData loads an existing extractor into the fields,
 * createActor builds a new one from them, and the decoder is carried over unchanged from the
 * loaded extractor. indexOfFilter is also used by the regular expression panel to place a filter
 * in the combo.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.plugin.wpicore.ColorCache;

import java.nio.charset.StandardCharsets;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Configuration panel for StringDelimitedExtractor: the text before and after the value, which
 * occurrence of the prefix, the variable that keeps the value and the part of the response that
 * is searched. Every change is tried on the recorded response and reported to the listener.
 */
public class StringDelimitedExtractorConfigurationPanel extends AbstractExtractorConfigurationPanel
{
	public StringDelimitedExtractorConfigurationPanel(Composite parent, ExtractorConfigurationListener listener, HttpResponse response)
	{
		super(parent, SWT.NONE);
		_config_listener = listener;
		_response = response;
		setLayout(new GridLayout(2, false));

		Label description = new Label(this, SWT.WRAP | SWT.LEFT);
		description.setText(TextFactory.getText("StringDelimitedExtractorConfigurationPanel.description"));
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		ModifyListener update_listener = new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) { checkConfiguration(); }
		};
		_prefix = createText("StringDelimitedExtractorConfigurationPanel.prefix", update_listener);
		_suffix = createText("StringDelimitedExtractorConfigurationPanel.suffix", update_listener);

		createLabel("StringDelimitedExtractorConfigurationPanel.occurrence");
		_occurrence = new Spinner(this, SWT.BORDER);
		// Selection 1, minimum 1, maximum Integer.MAX_VALUE, no digits, step 1, page 10:
		// occurrences count from 1 and cannot go below it.
		_occurrence.setValues(1, 1, Integer.MAX_VALUE, 0, 1, 10);
		_occurrence.addModifyListener(update_listener);

		_variable_name = createText("StringDelimitedExtractorConfigurationPanel.variable_name", update_listener);

		createLabel("StringDelimitedExtractorConfigurationPanel.search_in");
		_filter = new Combo(this, SWT.READ_ONLY);
		for (HttpMessageFilters filter : HttpMessageFilters.values())
			_filter.add(filter.toString());
		// Items are added in HttpMessageFilters.values() order, so a filter's ordinal is also its
		// combo index; CONTENT is the default.
		_filter.select(HttpMessageFilters.CONTENT.ordinal());
		_filter.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { checkConfiguration(); }
		});
	}

	private void createLabel(String key)
	{
		Label label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText(key));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	private Text createText(String key, ModifyListener listener)
	{
		createLabel(key);
		Text text = new Text(this, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addModifyListener(listener);
		return text;
	}

	public void setExtractorData(HttpExtractor existing)
	{
		if (!(existing instanceof StringDelimitedExtractor))
			return;
		StringDelimitedExtractor extractor = (StringDelimitedExtractor)existing;
		_decoder = extractor.getDecoder();
		_prefix.setText(extractor.getPrefix());
		_suffix.setText(extractor.getSuffix());
		_occurrence.setSelection(extractor.getOccurrence());
		// Takes the first of the extractor's variable names, which requires the extractor to have
		// at least one.
		_variable_name.setText(extractor.getUserVariableNames().iterator().next());
		_filter.select(indexOfFilter(extractor.getHttpMessageFilter()));
	}

	static int indexOfFilter(HttpMessageFilter filter)
	{
		// A filter that is not one of the HttpMessageFilters constants has no combo item and is
		// shown as CONTENT.
		return filter instanceof HttpMessageFilters ? ((HttpMessageFilters)filter).ordinal() : HttpMessageFilters.CONTENT.ordinal();
	}

	public String[] getVariableNames()
	{
		// The raw text, untrimmed and possibly empty.
		return new String[] {_variable_name.getText()};
	}

	/** Offers the first suggestion as the variable name while none is entered. */
	public void suggestVariables(String[] variables)
	{
		// getCharCount is zero only for a truly empty field, so even spaces count as an entered
		// name and block the suggestion.
		if (variables.length > 0 && _variable_name.getCharCount() == 0)
			_variable_name.setText(variables[0]);
	}

	public void setVariablesOk(boolean ok)
	{
		_variable_name.setBackground(ok ? null : ColorCache.RED_BG);
	}

	/** The configured extractor, or null while the prefix or the variable name is missing. */
	protected StringDelimitedExtractor createActor()
	{
		// Prefix and suffix are kept untrimmed, so spaces can be part of a delimiter; an empty
		// suffix is allowed, while the variable name is trimmed.
		if (!verifyFieldFilled(_prefix) || _variable_name.getText().trim().length() == 0)
			return null;
		return new StringDelimitedExtractor(_prefix.getText(), _suffix.getText(), _occurrence.getSelection(),
			_variable_name.getText().trim(), _decoder, getFilter());
	}

	private HttpMessageFilters getFilter()
	{
		return HttpMessageFilters.values()[Math.max(0, _filter.getSelectionIndex())];
	}

	/** Re-runs the check so the listener reflects this panel when it becomes the active one. */
	public void activate()
	{
		checkConfiguration();
	}

	private void checkConfiguration()
	{
		// The filter is reported before any validation, so the listener follows the combo even
		// while the fields are incomplete.
		_config_listener.updateHttpMessageFilter(getFilter());
		if (!verifyFieldFilled(_prefix))
		{
			_config_listener.updateState(TextFactory.getText("StringDelimitedExtractorConfigurationPanel.enter_prefix"), false, null, new Position[0]);
			return;
		}
		if (_variable_name.getText().trim().length() == 0)
		{
			_config_listener.updateState(TextFactory.getText("StringDelimitedExtractorConfigurationPanel.enter_variable"), false, null, new Position[0]);
			return;
		}
		// Not null here, because both conditions createActor checks have just passed.
		StringDelimitedExtractor extractor = createActor();
		try
		{
			UserState state = new UserState();
			extractor.extractData(null, _response, state, null);
			byte[] value = state.getVariable(extractor.getUserVariableNames().iterator().next());
			// The bytes are read as ISO-8859-1, one character per byte; a variable left unset
			// shows as empty text.
			String text = value == null ? "" : new String(value, StandardCharsets.ISO_8859_1);
			// The position is found in the text the listener displays, not in the response bytes.
			_config_listener.updateState(null, true, text, findValue(getDocumentText(), _prefix.getText(), _suffix.getText(), _occurrence.getSelection()));
		}
		catch (Exception e)
		{
			// An extraction failure is reported as not found, but unlike the missing-field errors
			// above it still passes true.
			_config_listener.updateState(TextFactory.getText("StringDelimitedExtractorConfigurationPanel.not_found"), true, null, new Position[0]);
		}
	}

	private String getDocumentText()
	{
		IDocument document = _config_listener.getResponseDisplayDocument();
		// With no displayed document the text is empty and no position is found.
		return document == null ? "" : document.get();
	}

	/**
	 * Where the value lies in the shown text: after the given occurrence (1 for the first) of the
	 * prefix, up to the next suffix (or the end for an empty suffix). No position when not found.
	 */
	static Position[] findValue(String text, String prefix, String suffix, int occurrence)
	{
		int pos = -1;
		int from = 0;
		// An occurrence below 1 is treated as 1; each pass searches from just after the previous
		// prefix.
		for (int i = 0; i < Math.max(1, occurrence); i++)
		{
			pos = text.indexOf(prefix, from);
			if (pos < 0)
				return new Position[0];
			// Math.max keeps an empty prefix advancing by one character, so occurrence 3 of ""
			// lands at index 2 instead of staying at 0; for "id=1&id=2" with prefix "id=" and
			// occurrence 2, the first hit is 0, from becomes 3 and the second hit is 5.
			from = pos + Math.max(prefix.length(), 1);
		}
		int start = pos + prefix.length();
		// Continuing that example, the value starts at 8; with suffix "&" no later "&" exists and
		// nothing is found, while an empty suffix ends at 9 and gives Position(8, 1).
		int end = suffix.length() == 0 ? text.length() : text.indexOf(suffix, start);
		if (end < 0)
			return new Position[0];
		return new Position[] {new Position(start, end - start)};
	}

	private final ExtractorConfigurationListener _config_listener;
	private final HttpResponse _response;
	private final Text _prefix;
	private final Text _suffix;
	private final Spinner _occurrence;
	private final Text _variable_name;
	private final Combo _filter;
	/** Kept from the extractor being edited: the panel offers no decoder of its own. */
	private IVariableDecoder _decoder = IVariableDecoder.NULL_DECODER;
}
