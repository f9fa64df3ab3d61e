/*
 * Builds an SWT pane in which the user picks an extractor type with radio buttons, configures it
 * in one of several stacked panels, and sees the recorded response with highlighted matches and
 * the value found. The constructors store the transaction, repository, test case and any existing
 * extractor, then init builds the type radios, the stacked panels, the response viewer and the
 * samples area, and finally setExtractor loads the extractor into every panel. The panels get this
 * pane as their listener and report back through updateState and updateHttpMessageFilter.
 * updateState merges the panel's verdict with the current specialization's check on the variable
 * names and passes the result to the problem listener. createActor and getVariableNames ask
 * whichever panel matches the selected radio.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.content.ContentViewerFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Editing pane for defining HTTP response content extractors.  Has multiple
 * states, representing different extractor types.  Depending on the correct
 * type for the extractor, it can be populated with data.  This data will be
 * then accessible via {@link #createActor()}.
 */
public class ExtractorEditPane extends Composite implements ExtractorConfigurationListener
{
	/**
	 * The fields must be assigned before init runs, because init reads the transaction,
	 * repository, test case and extractor while it builds the panels.
	 */
	public ExtractorEditPane(final Composite parent, final Repository repo, final HTTPTestCase testcase,
									 final HttpTransaction txn, final EditableHttpExtractor existing_extractor)
	{
		super(parent, SWT.NONE);
		
		_repo = repo;
		_txn = txn;
		_existing_extractor = existing_extractor;
		_testcase = testcase;
		
		init();		
	}
	
	/**
	 * Variant with no existing extractor, so the pane opens on the string-delimited type for a new
	 * extractor.
	 */
	public ExtractorEditPane(final Composite parent, final HttpTransaction txn,
			                 final HTTPTestCase testcase, final Repository repo)
	{
		super(parent, SWT.NONE);
		
		_txn = txn;
		_existing_extractor = null;
		_repo = repo;
		_testcase = testcase;

		init();		
	}
	
	/**
	 * The order matters: the type radios must exist before the configuration section sets their
	 * selection. Every panel must exist before setExtractor at the end pushes data into them.
	 */
	protected void init()
	{
		setLayout(new GridLayout(1, true));
				
		final SashForm sashy = new SashForm(this, SWT.HORIZONTAL|SWT.SMOOTH);
		sashy.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				
		_scrollable_region = new ScrolledComposite(sashy, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		_scrolled_content = new Composite(_scrollable_region, SWT.NONE);
		_scrolled_content.setLayout(new GridLayout(1, true));

		createExtractorTypeSection(_scrolled_content);
		createConfigurationSection(_scrolled_content);

		_scrollable_region.setContent(_scrolled_content);
		configureScrollableRegion();		
		
		// When the regex panel changes size, the scroll minimum is recomputed so the scrollbars
		// follow its new size.
		_regex_extractor_panel.addControlListener(new ControlListener()
		{
			@Override public void controlMoved(ControlEvent e) {}
			@Override public void controlResized(ControlEvent e)
			{
				configureScrollableRegion();
			}
		});
		_scrollable_region.setExpandHorizontal(true);
		_scrollable_region.setExpandVertical(true);
		
		createResponseSection(sashy);
		// Splits the sash evenly between the configuration side and the recorded response.
		sashy.setWeights(new int[]{1,1});
		createExtractedSamplesSection(this);
		
		// Runs the same path as a later setExtractor call, with the constructor's extractor, which
		// may be null.
		setExtractor(_existing_extractor);
	}
		
	/**
	 * Uses the content's natural size as the minimum, so scrollbars appear only when the visible
	 * region is smaller than that.
	 */
	private void configureScrollableRegion()
	{
		_scrollable_region.setMinSize(_scrolled_content.computeSize(SWT.DEFAULT, SWT.DEFAULT));

	}
	
	@Override
	public IDocument getResponseDisplayDocument()
	{
		return _response_display.getDocument();
	}

	/**
	 * Every panel gets the extractor, including panels of other types, so each can read or ignore
	 * it. activateType then picks the matching radio (string-delimited for null), and
	 * activateTypePanel brings that panel to the top.
	 */
	public void setExtractor(final EditableHttpExtractor extractor)
	{
		_existing_extractor = extractor;
		_sd_extractor_panel.setExtractorData(_existing_extractor);
		_regex_extractor_panel.setExtractorData(_existing_extractor);
		// The scripted panel exists only if scripting is enabled or the first extractor was
		// scripted, so it is null-checked here and everywhere else.
		if (_scripted_extractor_panel != null)
			_scripted_extractor_panel.setExtractorData(_existing_extractor);
		
		_json_array_collector_panel.setExtractorData(_existing_extractor);
	
		activateType();
		activateTypePanel();
		
		if (_scripted_extractor_panel != null)
		{
			_scripted_extractor_panel.enableScriptEvaluation();
			// The script is run only when the loaded extractor is a scripted one, so its results
			// show up straight away.
			if (extractor instanceof ScriptedExtractor)
				_scripted_extractor_panel.runScript();
		}
	}
		
	private void createConfigurationSection(final Composite parent)
	{
		final Section section = new Section(parent, Section.TWISTIE|Section.EXPANDED);
		section.setText(TextFactory.getText("Extractor_Parameters"));
		
		final Composite config_section = new Composite(section, SWT.NONE);
		final BorderLayout section_layout = new BorderLayout();
		section_layout.setInsets(0, 0, 0, 5);
		config_section.setLayout(section_layout);
		_config_area = new Composite(config_section, SWT.NONE);
		_config_area.setLayoutData(BorderLayout.CENTER);
		// A StackLayout shows only its topControl, so just one configuration panel is visible at a
		// time.
		_config_area_layout = new StackLayout();
		_config_area.setLayout(_config_area_layout);
		
		_sd_extractor_panel =
				new StringDelimitedExtractorConfigurationPanel(_config_area, this, _txn.getResponse());
		_regex_extractor_panel = 
				new RegExExtractorConfigurationPanel(_config_area, this, _txn.getResponse(), _repo, _testcase);
		// shown when scripting is enabled, or so that an existing scripted extractor stays editable
		if (SystemProperties.getInstance().isScriptingEnabled() || _existing_extractor instanceof ScriptedExtractor)
			_scripted_extractor_panel = 
					new ScriptedExtractorConfigurationPanel(_config_area, this, _txn, _repo);

		_json_array_collector_panel = 
				new JsonArrayCollectorConfigurationPanel(_config_area, this, _txn.getResponse());
		
		// Picks the first visible panel and radio from the extractor's class. Null or any other
		// type falls through to string-delimited. The scripted branch can only be reached when the
		// scripted panel and radio were created, because both use the same condition.
		if (_existing_extractor instanceof JsonArrayCollectorExtractor)
		{
			_config_area_layout.topControl = _json_array_collector_panel;
			_type_json_array_collector.setSelection(true);
		}
		else if (_existing_extractor instanceof RegExExtractor)
		{
			_config_area_layout.topControl = _regex_extractor_panel;
			_type_regex.setSelection(true);
		}
		else if (_existing_extractor instanceof ScriptedExtractor)
		{
			_config_area_layout.topControl = _scripted_extractor_panel;
			_type_scripted.setSelection(true);
		}
		else
		{
			_config_area_layout.topControl = _sd_extractor_panel;
			_type_string_delimited.setSelection(true);
		}
		
		section.setClient(config_section);
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
	}

	/**
	 * Builds one radio per extractor type inside a collapsible section. The scripted radio follows
	 * the same condition as the scripted panel.
	 */
	private void createExtractorTypeSection(final Composite parent)
	{
		final Section section = new Section(parent, Section.DESCRIPTION|Section.TWISTIE|Section.EXPANDED);
		section.setText(TextFactory.getText("Extractor_Type"));
		section.setDescription(TextFactory.getText("ExtractorCreationDialog.type"));
				
		final Composite parent_comp = new Composite(section, SWT.NONE);
		parent_comp.setLayout(new GridLayout(1, false));

		_type_string_delimited = new Button(parent_comp, SWT.RADIO);
		_type_string_delimited.setText(TextFactory.getText("String_Delimited"));
		_type_string_delimited.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		_type_regex = new Button(parent_comp, SWT.RADIO);
		_type_regex.setText(TextFactory.getText("Regular_Expression"));		
		_type_regex.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// shown when scripting is enabled, or so that an existing scripted extractor stays editable
		if ( SystemProperties.getInstance().isScriptingEnabled() 
				|| _existing_extractor instanceof ScriptedExtractor )
		{
			_type_scripted = new Button(parent_comp, SWT.RADIO);
			_type_scripted.setText(TextFactory.getText("Script"));
			_type_scripted.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}

		_type_json_array_collector = new Button(parent_comp, SWT.RADIO);
		_type_json_array_collector.setText(TextFactory.getText("JSON_Array_Collector"));
		_type_json_array_collector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		activateType();
		
		// SWT sends a selection event to the radio losing selection as well as to the one gaining
		// it. The shared listener reads every radio's state afresh, so handling both events gives
		// the same result.
		final SelectionListener updater = new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				activateTypePanel();
			}
		};
		
		_type_string_delimited.addSelectionListener(updater);
		_type_regex.addSelectionListener(updater);
		if (_type_scripted != null)
			_type_scripted.addSelectionListener(updater);
		
		_type_json_array_collector.addSelectionListener(updater);
		
		section.setClient(parent_comp);
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

	}

	/**
	 * The viewer shows the response through the existing extractor's message filter. The
	 * annotation type id it is given is the same one updateState uses for its highlight
	 * annotations.
	 */
	private void createResponseSection(final Composite parent)
	{
		Composite parent_comp = new Composite(parent, SWT.BORDER);
		parent_comp.setLayout(new FillLayout());

		final Section section = new Section(parent_comp, Section.EXPANDED);
		section.setText(TextFactory.getText("Recorded_Response"));

		parent_comp = new Composite(section, SWT.NONE);
		parent_comp.setLayout(new BorderLayout(5, 5));
		section.setClient(parent_comp);			
	
		_response_display = ContentViewerFactory.createResponseViewer(getExistingHttpMessageFilter(), _txn, parent_comp, 
				SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY,
				"com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation");
		_response_display.getControl().setLayoutData(BorderLayout.CENTER);
		
		section.addExpansionListener(SectionLayoutCollapser.INSTANCE);
	}
	
	/**
	 * Read-only text showing the value found. updateState fills it and greys its background when
	 * nothing was found.
	 */
	private void createExtractedSamplesSection(final Composite parent)
	{
		final Section section = new Section(parent, Section.TWISTIE|Section.EXPANDED);
		section.setText(TextFactory.getText("ExtractorConfigurationPanel.response_sec.selected"));
		
		final Composite client = new Composite(section, SWT.NONE);
		section.setClient(client);

		client.setLayout(new GridLayout(1, true));
		
		_located_value = new StyledText(client, SWT.READ_ONLY|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		_located_value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_located_value.setToolTipText(TextFactory.getText("ExtractorConfigurationPanel.response_sec.value_tip"));

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 300;
		section.setLayoutData(gd);
		section.addExpansionListener(SectionLayoutCollapser.INSTANCE);
	}
	
	/**
	 * A new extractor (null) defaults to showing the response content filter.
	 */
	private HttpMessageFilter getExistingHttpMessageFilter()
	{
		if (_existing_extractor != null)
			return _existing_extractor.getHttpMessageFilter();
		else
			return HttpMessageFilters.CONTENT;
	}

	/**
	 * A use of the add-extractor feature is counted only for new extractors, not edits. If no
	 * radio is selected, the regex panel builds the actor.
	 */
	public EditableHttpExtractor createActor()
	{
		if (_existing_extractor == null)
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(
					SessionLog.FEATURE_ADD_EXTRACTOR);

		if (_type_json_array_collector.getSelection())
			return _json_array_collector_panel.createActor();
		else if (_type_string_delimited.getSelection())
			return _sd_extractor_panel.createActor();
		else if ((_type_scripted != null)&&_type_scripted.getSelection())
			return _scripted_extractor_panel.createActor();
		else
			return _regex_extractor_panel.createActor();
	}

	/**
	 * Result of validating variable names against the active specialization.
	 * An error means the configuration is rejected.  A warning means the names
	 * are not what the system would prefer, but they are still accepted.
	 */
	public static class UserStateVariableValidationResult
	{
		private String  _message;
		private boolean _config_ok;
		
		private UserStateVariableValidationResult(final String message,
										 		  final boolean config_ok)
		{
			super();
			_message = message;
			_config_ok = config_ok;
		}

		/**
		 * Driven only by the accepted flag, so a discouraging result with a message is not an
		 * error.
		 */
		public boolean isError()
		{
			return ! _config_ok;
		}
		
		public boolean isWarning()
		{
			return _message != null ? true : false;
		}
		
		public boolean isOk()
		{
			return ! isWarning();
		}
	}
	
	/**
	 * updateState calls clearProblem when there is no message and the configuration is accepted.
	 * Otherwise it calls setProblem with the message and the accepted flag.
	 */
	public interface ProblemListener
	{
		public void setProblem(String message, boolean config_ok);
		public void clearProblem();
	}

	
	/**
	 * Pluggable rule for variable names. validate is run on every state update, suggestVariables
	 * feeds the panels' suggestions, and preferRegex can switch a new extractor to the regex type.
	 */
	public interface ExtractorSpecialization
	{
		public UserStateVariableValidationResult validate(String[] variable_names);
		public String[] suggestVariables();
		public boolean preferRegex();
	}

	/**
	 * Message with the configuration refused, which isError reports.
	 */
	public static UserStateVariableValidationResult reject(final String message)
	{
		return new UserStateVariableValidationResult(message, false);
	}
	
	/**
	 * Message with the configuration still accepted, a warning only.
	 */
	public static UserStateVariableValidationResult discourage(final String message)
	{
		return new UserStateVariableValidationResult(message, true);
	}

	/**
	 * No message and accepted, so updateState clears any shown problem.
	 */
	public static UserStateVariableValidationResult accept()
	{
		return new UserStateVariableValidationResult(null, true);
   	}
	
	/**
	 * Null names are skipped. Any other name must equal value, and only one such name is allowed.
	 * With value "id": {"id", null} is accepted, {"x"} is rejected, and {"id","id"} is rejected at
	 * the second entry because total reaches 2. An empty array is accepted.
	 */
	public static final ExtractorSpecialization singleValueSpecialization(final String value)
	{
		return new ExtractorSpecialization() {
			
			@Override
			public UserStateVariableValidationResult validate(String[] variable_names)
			{
				int total = 0;
				for (final String v: variable_names)
				{
					if (v == null) continue;
					
					total++;
	
					if (!value.equals(v) || total > 1)
						return ExtractorEditPane.reject(TextFactory.getText("ExtractorEditPane.must_be_value", new Object[]{value}));
				}
				
				return ExtractorEditPane.accept();
				
			}
			
			@Override
			public String[] suggestVariables()
			{
				return new String[]{value};
			}

			@Override
			public boolean preferRegex()
			{
				return false;
			}
		};
	}

	
	/**
	 * Default rule. The first empty name accepts at once without checking later names, so {"", "a
	 * b"} is accepted while {"a b", ""} is discouraged. A name with a character outside
	 * [A-Za-z0-9_] only earns a warning.
	 */
	public static final ExtractorSpecialization ALPHANUMERIC =
			new ExtractorSpecialization()
			{
				@Override
				public UserStateVariableValidationResult validate(final String[] variables)
				{
					for (final String v: variables)
					{
						if (v != null)
						{
							if (v.length() == 0)
								return ExtractorEditPane.accept();
							else if ( ! v.matches("\\w+"))
								return ExtractorEditPane.discourage(TextFactory.getText("ExtractorEditPane.bad_variable"));
						}
					}
					
					return ExtractorEditPane.accept();
				}
				
				@Override
				public String[] suggestVariables()
				{
					return new String[0];
				}

				@Override
				public boolean preferRegex()
				{
					return false;
				}
			};
		
	/**
	 * The regex panel gets the full suggestion list, while the other panels get only single-word
	 * suggestions. The validator must not be null, since it is used straight away and again in
	 * every updateState.
	 */
	public void setExtractorSpecialization(final ExtractorSpecialization validator)
	{
		_specialization = validator;
		_sd_extractor_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
		_regex_extractor_panel.suggestVariables(_specialization.suggestVariables());
		if (_scripted_extractor_panel != null)
			_scripted_extractor_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
		_json_array_collector_panel.suggestVariables(filterMultiVariableSuggestions(_specialization.suggestVariables()));
	
		// setSelection does not fire selection events in SWT, so every radio is set by hand and
		// activateTypePanel is called directly. This is done only for new extractors, so an edited
		// extractor keeps its own type.
		if (validator.preferRegex() && _existing_extractor == null)
		{
			_type_string_delimited.setSelection(false);
			_type_regex.setSelection(true);
			
			if (_type_scripted != null)
				_type_scripted.setSelection(false);
				
			_type_json_array_collector.setSelection(false);
			activateTypePanel();
		}
		
	}
	
	static String[] filterMultiVariableSuggestions(final String[] variables)
	{
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
		// reject iterator removal. A null suggestion would fail in split(). Only a mark between two
		// words splits, so "a,b" is dropped while "name" and "*value" are kept.
		final List<String> filter = new ArrayList<String>(Arrays.asList(variables));
		for (Iterator<String> i = filter.iterator(); i.hasNext(); )
		{
			final String s = i.next();
			// A suggestion of three words such as "a b c" splits into three parts and is also
			// dropped. Order among the kept names is preserved in the returned array.
			final String[] p = s.split("\\b\\W+\\b");
			if (p.length != 1)
				i.remove();
		}
		
		return filter.toArray(new String[0]);
	}
	
	/**
	 * Runs activateTypePanel again so the visible panel is activated anew once the listener is
	 * set.
	 */
	public void setProblemListener(final ProblemListener listener)
	{
		_problem_listener = listener;
		activateTypePanel();
	}
	
	
	/**
	 * Asks the panel of the selected type for its names. If no radio is selected, the
	 * string-delimited panel answers.
	 */
	public String[] getVariableNames()
	{
		if (_type_json_array_collector.getSelection())
			return _json_array_collector_panel.getVariableNames();
		else if ((_type_scripted != null)&&_type_scripted.getSelection())
			return _scripted_extractor_panel.getVariableNames();
	 	else if (_type_regex.getSelection())
			return _regex_extractor_panel.getVariableNames();
		else
			return _sd_extractor_panel.getVariableNames();
	}
	
	@Override
	public void updateHttpMessageFilter(final HttpMessageFilter filter)
	{
		// Shows the request and response in the response viewer again, using the new filter.
		ContentViewerFactory.displayMessageIn(_response_display, filter, _txn.getRequest(), _txn.getResponse(), true);
	}
	
	/**
	 * All work happens in the scheduled task, so widgets and the current variable names are read
	 * when the task runs, not when a panel calls this.
	 */
	@Override
	public void updateState(final String message, 
						    final boolean config_ok, 
						    final CharSequence result,
						    final Position[] annotation_positions)
	{
		AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() {
			
			@Override
			public void execute()
			{
				String message_to_show = message;
				boolean config_ok_to_show = config_ok;
				
				if (_specialization != null)
				{
					UserStateVariableValidationResult validation_result = _specialization.validate(getVariableNames());
					// The specialization's result replaces the panel's verdict only when the panel
					// reported no problem, or when the panel accepted and the specialization
					// rejects. Example: the panel sends (null, true) and ALPHANUMERIC discourages
					// "a b", so the warning is shown with accepted true. A panel error ("...",
					// false) is always kept.
					if ((message_to_show == null && config_ok_to_show) ||
							(config_ok_to_show && ! validation_result._config_ok))
					{
						message_to_show = validation_result._message;
						config_ok_to_show = validation_result._config_ok;
					}
					
					// Panels are told their names are fine only when validation produced no
					// message at all, so a warning also marks them.
					_sd_extractor_panel.setVariablesOk(validation_result._message == null);
					_regex_extractor_panel.setVariablesOk(validation_result._message == null);
					if (_scripted_extractor_panel != null)
						_scripted_extractor_panel.setVariablesOk(validation_result._message == null);
					_json_array_collector_panel.setVariablesOk(validation_result._message == null);
				}
				
				if (_problem_listener != null)
				{
					if (message_to_show == null && config_ok_to_show)
						_problem_listener.clearProblem();
					else
						_problem_listener.setProblem(message_to_show, config_ok_to_show);
				}
				

				
				// add annotations until we have the right number
				while (annotation_positions.length > _annotations.size())
				{
					_annotations.add(new Annotation("com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation", true, "annotation"));
				}
				
				// run through existing annotation and move those around
				for (int i = 0; i < _annotations.size(); ++i)
				{
					// Annotations beyond the new positions hit the array bound and are given a
					// null position. Each position is copied into a new Position before it is
					// passed on.
					try
					{
						final Position p = annotation_positions[i];
						ContentViewerFactory.setAnnotationPostion(_response_display, _annotations.get(i), 
								p == null ? null : new Position(p.offset, p.length));
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						ContentViewerFactory.setAnnotationPostion(_response_display, _annotations.get(i), null);
					}
				}				

				// A null result greys the box and empties it. Any other result is shown as text on
				// the default background.
				_located_value.setBackground(result == null ? ColorCache.GREY_BG : null);
				if (result != null)
					_located_value.setText(result.toString());
				else
					_located_value.setText("");
				
				layout(true);

			}});
		
	}
	
	// Internals ===========================================================
	
	/**
	 * Activates the state to bulk out the given type of extractor.
	 */
	private void activateType()
	{
		_type_string_delimited.setSelection(_existing_extractor instanceof StringDelimitedExtractor 
				                               || _existing_extractor == null);
		_type_regex.setSelection(_existing_extractor instanceof RegExExtractor);
		if (_type_scripted != null)
			_type_scripted.setSelection(_existing_extractor instanceof ScriptedExtractor);
		_type_json_array_collector.setSelection(_existing_extractor instanceof JsonArrayCollectorExtractor);
	}
	
	/**
	 * The order of checks is JSON collector, scripted, regex, then string-delimited as fallback.
	 * The config area is laid out before activate so the StackLayout shows the new top panel.
	 */
	void activateTypePanel()
	{
		if (_type_json_array_collector.getSelection())
		{
			_config_area_layout.topControl = _json_array_collector_panel;
			_config_area.layout(true);
			_json_array_collector_panel.activate();
		}
		else if ((_type_scripted != null) && _type_scripted.getSelection())
		{
			_config_area_layout.topControl = _scripted_extractor_panel;
			_config_area.layout(true);
			_scripted_extractor_panel.activate();
		}
		else if (_type_regex.getSelection())
		{
			_config_area_layout.topControl = _regex_extractor_panel;
			_config_area.layout(true);
			_regex_extractor_panel.activate();
		}
		else
		{
			_config_area_layout.topControl = _sd_extractor_panel;
			_config_area.layout(true);
			_sd_extractor_panel.activate();
		}
		
		this.layout();
	}


	private final HttpTransaction _txn;
	/**
	 * Null means a new extractor is being created. setExtractor replaces it, which also changes
	 * how createActor counts usage and whether preferRegex applies.
	 */
	private EditableHttpExtractor _existing_extractor;
	private final Repository _repo;
	private final HTTPTestCase _testcase;
	/**
	 * Annotations placed in the response viewer, reused by position index across updateState
	 * calls.
	 */
	private final ArrayList<Annotation> _annotations = new ArrayList<Annotation>();

	private StringDelimitedExtractorConfigurationPanel _sd_extractor_panel;
	private RegExExtractorConfigurationPanel _regex_extractor_panel;
	/**
	 * Null unless scripting was enabled, or the first extractor was scripted, when the pane was
	 * built. The same holds for the scripted radio.
	 */
	private ScriptedExtractorConfigurationPanel _scripted_extractor_panel;
	private JsonArrayCollectorConfigurationPanel _json_array_collector_panel;
	private Button _type_string_delimited;
	private Button _type_regex;
	private Button _type_scripted;
	private Button _type_json_array_collector;
	private StackLayout _config_area_layout;
	private SourceViewer _response_display;
	private Composite _config_area;
	private ScrolledComposite _scrollable_region;
	private Composite _scrolled_content;
	private StyledText _located_value;
	
	/**
	 * Null until setProblemListener is called, and updateState reports problems only once it is
	 * set.
	 */
	private ProblemListener _problem_listener = null;
	/**
	 * Starts as the alphanumeric rule, so names are checked even if no specialization is ever set.
	 */
	private ExtractorSpecialization _specialization = ALPHANUMERIC;
	
}
