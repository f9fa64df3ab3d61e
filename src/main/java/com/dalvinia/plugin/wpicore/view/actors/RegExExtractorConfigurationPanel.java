/*
 * Edits a RegExExtractor through an expression field, an occurrence spinner, a filter combo and a
 * CaptureGroupEditor that binds each capture group to a variable, a datasource or nothing. Every
 * edit runs checkConfiguration, which reports the chosen filter, validates the expression and the
 * group names, then runs the built extractor on the recorded response with a fresh UserState and
 * hands the extracted values and the group positions to the ExtractorConfigurationListener.
 * setExtractorData loads an existing extractor into the fields; createActor and createOccurrences
 * turn the fields back into an occurrence list in which only the last entry carries the group
 * bindings. The decoder is carried over unchanged from the loaded extractor.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Configuration panel for RegExExtractor: the expression, which match of it, what each capture
 * group does (group 0 is the whole match: stored in a variable, matched against a datasource or
 * unused) and the part of the response that is searched. Every change is tried on the recorded
 * response and reported to the listener.
 */
public class RegExExtractorConfigurationPanel extends AbstractExtractorConfigurationPanel
{
	public RegExExtractorConfigurationPanel(Composite parent, ExtractorConfigurationListener listener, HttpResponse response,
		Repository repo, HTTPTestCase testcase)
	{
		super(parent, SWT.NONE);
		_config_listener = listener;
		_response = response;
		setLayout(new GridLayout(2, false));

		Label description = new Label(this, SWT.WRAP | SWT.LEFT);
		description.setText(TextFactory.getText("RegExExtractorConfigurationPanel.description"));
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		ModifyListener update_listener = new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) { checkConfiguration(); }
		};
		createLabel("RegExExtractorConfigurationPanel.expression");
		_expression = new Text(this, SWT.BORDER);
		_expression.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_expression.addModifyListener(update_listener);

		createLabel("RegExExtractorConfigurationPanel.occurrence");
		_occurrence = new Spinner(this, SWT.BORDER);
		// Selection 1, minimum 1, maximum Integer.MAX_VALUE, no digits, step 1, page 10: matches
		// count from 1 and the spinner cannot go below it.
		_occurrence.setValues(1, 1, Integer.MAX_VALUE, 0, 1, 10);
		_occurrence.addModifyListener(update_listener);

		createLabel("RegExExtractorConfigurationPanel.search_in");
		_filter = new Combo(this, SWT.READ_ONLY);
		for (HttpMessageFilters filter : HttpMessageFilters.values())
			_filter.add(filter.toString());
		// Items are added in HttpMessageFilters.values() order, so a filter's ordinal is also its
		// combo index; CONTENT is the default.
		_filter.select(HttpMessageFilters.CONTENT.ordinal());
		_filter.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { checkConfiguration(); }
		});

		Label groups = new Label(this, SWT.LEFT);
		groups.setText(TextFactory.getText("RegExExtractorConfigurationPanel.capture_groups"));
		groups.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Edits in the group table re-run the same check as the other fields.
		_groups = new CaptureGroupEditor(this, repo, testcase);
		_groups.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		_groups.addListener(new Listener() {
			@Override public void handleEvent(Event event) { checkConfiguration(); }
		});
	}

	private void createLabel(String key)
	{
		Label label = new Label(this, SWT.RIGHT);
		label.setText(TextFactory.getText(key));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	}

	/** Shows a regular expression extractor: its expression, match, groups and filter. */
	public void setExtractorData(HttpExtractor existing)
	{
		if (!(existing instanceof RegExExtractor))
			return;
		RegExExtractor extractor = (RegExExtractor)existing;
		_decoder = extractor.getDecoder();
		_expression.setText(extractor.getPattern().pattern());
		List<List<?>> occurrences = extractor.getOccurrences();
		// The occurrence number is the length of the list: three entries mean the third match, and
		// an empty list shows 1.
		_occurrence.setSelection(Math.max(1, occurrences.size()));
		_filter.select(StringDelimitedExtractorConfigurationPanel.indexOfFilter(extractor.getHttpMessageFilter()));
		// Only the last entry holds bindings, since createOccurrences puts empty lists before it;
		// an empty list loads no groups.
		List<?> groups = occurrences.isEmpty() ? Collections.emptyList() : occurrences.get(occurrences.size() - 1);
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<DataSource> sources = new ArrayList<DataSource>();
		for (Object group : groups)
		{
			// Each group fills both parallel lists at its own index, with a variable name or a
			// datasource and null in the other, so group n stays at position n even when it is
			// unused.
			names.add(group instanceof RegExExtractor.CaptureParameter ? ((RegExExtractor.CaptureParameter)group).getVariableName() : null);
			sources.add(group instanceof DataSource ? (DataSource)group : null);
		}
		_groups.setAllUnused();
		_groups.setVariableNames(names);
		_groups.setDataSources(sources);
	}

	public String[] getVariableNames()
	{
		return _groups.getVariableNames();
	}

	/** Offers the suggestions as the variables of the groups while no name is entered. */
	public void suggestVariables(String[] variables)
	{
		// Suggestions are applied only while every group name is blank; one filled name keeps all
		// of them.
		if (variables.length == 0)
			return;
		for (String name : _groups.getVariableNames())
			if (name != null && name.trim().length() > 0)
				return;
		ArrayList<String> names = new ArrayList<String>();
		Collections.addAll(names, variables);
		_groups.setVariableNames(names);
	}

	public void setVariablesOk(boolean ok)
	{
		// The mark goes on the expression field; null restores the default background.
		_expression.setBackground(ok ? null : ColorCache.RED_BG);
	}

	/**
	 * The configured extractor, or null while the expression is missing or invalid. The groups of
	 * the chosen match hold their variable (or datasource); earlier matches keep nothing.
	 */
	protected RegExExtractor createActor()
	{
		Pattern pattern = compile();
		if (pattern == null)
			return null;
		return new RegExExtractor(pattern, createOccurrences(_occurrence.getSelection(), _groups.getVariableNames(), _groups.getDatasources()),
			_decoder, getFilter(), null);
	}

	static List<List<?>> createOccurrences(int occurrence, String[] variables, DataSource[] sources)
	{
		List<Object> groups = new ArrayList<Object>();
		for (int group = 0; group < variables.length; group++)
		{
			// A variable name takes precedence over a datasource for the same group, and a group
			// with neither becomes null, so the list always has one entry per variable; sources
			// must be at least as long as variables.
			if (variables[group] != null && variables[group].trim().length() > 0)
				groups.add(new RegExExtractor.CaptureParameter(variables[group].trim()));
			else if (sources[group] != null)
				groups.add(sources[group]);
			else
				groups.add(null);
		}
		List<List<?>> occurrences = new ArrayList<List<?>>();
		// Occurrence 3 with variables [null, "id"] gives [[], [], [null, CaptureParameter("id")]];
		// occurrence 1 or less gives just the group list.
		for (int i = 1; i < occurrence; i++)
			occurrences.add(Collections.emptyList());
		occurrences.add(groups);
		return occurrences;
	}

	private Pattern compile()
	{
		// A blank expression yields null without compiling.
		if (!verifyFieldFilled(_expression))
			return null;
		try
		{
			return Pattern.compile(_expression.getText());
		}
		catch (PatternSyntaxException e)
		{
			// Invalid syntax also yields null; checkConfiguration compiles on its own so it can
			// report the reason.
			return null;
		}
	}

	private HttpMessageFilters getFilter()
	{
		// Math.max turns the -1 of an empty selection into the first filter.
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
		// while the configuration is incomplete.
		_config_listener.updateHttpMessageFilter(getFilter());
		if (!verifyFieldFilled(_expression))
		{
			_config_listener.updateState(TextFactory.getText("RegExExtractorConfigurationPanel.enter_expression"), false, null, new Position[0]);
			return;
		}
		Pattern pattern;
		try
		{
			// Compiled here instead of through compile() to get the syntax error's description for
			// the message.
			pattern = Pattern.compile(_expression.getText());
		}
		catch (PatternSyntaxException e)
		{
			_config_listener.updateState(TextFactory.getText("RegExExtractorConfigurationPanel.bad_expression", e.getDescription()), false, null, new Position[0]);
			return;
		}
		if (!_groups.verifyVariableNamesFilled())
		{
			_config_listener.updateState(TextFactory.getText("RegExExtractorConfigurationPanel.enter_variable"), false, null, new Position[0]);
			return;
		}
		// Not null here: the expression was just checked filled and compiled, and createActor
		// compiles the same text.
		RegExExtractor extractor = createActor();
		try
		{
			UserState state = new UserState();
			// A fresh UserState per check keeps values from earlier attempts out of the result.
			extractor.extractData(null, _response, state, null);
			StringBuilder result = new StringBuilder();
			for (String name : extractor.getUserVariableNames())
			{
				byte[] value = state.getVariable(name);
				if (result.length() > 0)
					result.append('\n');
				// One "name = value" line per variable, with bytes read as ISO-8859-1, one
				// character per byte; a variable left unset shows an empty value.
				result.append(name).append(" = ").append(value == null ? "" : new String(value, StandardCharsets.ISO_8859_1));
			}
			// Positions are found in the text the listener displays, not in the response bytes,
			// and no more are asked for than the editor has groups.
			_config_listener.updateState(null, true, result, findGroups(getDocumentText(), pattern, _occurrence.getSelection(), _groups.getVariableNames().length));
		}
		catch (Exception e)
		{
			// An extraction failure is reported as not found, but unlike the input errors above it
			// still passes true.
			_config_listener.updateState(TextFactory.getText("RegExExtractorConfigurationPanel.not_found"), true, null, new Position[0]);
		}
	}

	private String getDocumentText()
	{
		IDocument document = _config_listener.getResponseDisplayDocument();
		// With no displayed document the text is empty and no match is found.
		return document == null ? "" : document.get();
	}

	/**
	 * Where the groups (0 to count-1) of the given match (1 for the first) lie in the shown text;
	 * a group that matched nothing gets a null position. No positions when there is no such match.
	 */
	static Position[] findGroups(String text, Pattern pattern, int occurrence, int count)
	{
		Matcher matcher = pattern.matcher(text);
		// An occurrence below 1 is treated as 1; each find continues after the previous match, so
		// occurrence 2 of a(\d) in "a1 a2" stops on "a2".
		for (int i = 0; i < Math.max(1, occurrence); i++)
			if (!matcher.find())
				return new Position[0];
		// Capped by both the editor's count and the pattern's groups plus group 0: count 3 with a
		// one-group pattern gives 2 positions.
		Position[] positions = new Position[Math.min(count, matcher.groupCount() + 1)];
		for (int group = 0; group < positions.length; group++)
			if (matcher.start(group) >= 0)
				positions[group] = new Position(matcher.start(group), matcher.end(group) - matcher.start(group));
		return positions;
	}

	private final ExtractorConfigurationListener _config_listener;
	private final HttpResponse _response;
	private final Text _expression;
	private final Spinner _occurrence;
	private final Combo _filter;
	private final CaptureGroupEditor _groups;
	/** Kept from the extractor being edited: the panel offers no decoder of its own. */
	private IVariableDecoder _decoder = IVariableDecoder.NULL_DECODER;
}
