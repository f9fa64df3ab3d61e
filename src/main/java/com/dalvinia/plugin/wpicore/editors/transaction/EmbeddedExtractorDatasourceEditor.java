/*
 * Builds and edits an EmbeddedExtractorDataSource, which pairs an HTTP extractor with a data
 * source derived from the extractor's user variable names by a DataSourceRule. Entries made by the
 * static factories hold the originating transaction, specialization, rule and enablement rule;
 * they decide whether a selection can be edited and construct the editor. The editor hosts an
 * ExtractorEditPane. setSource loads the extractor into it, and getSource builds a new data source
 * from the pane's extractor and the rule. Problems reported by the pane are kept as the text
 * returned by isValid, and each report fires a change event.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.plugin.wpicore.view.actors.ExtractorEditPane;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EmbeddedExtractorDatasourceEditor extends DatasourceEditor  {

	/**
	 * Supplies the entry's isEnabled answer; it is asked on every isEnabled call, so the answer
	 * can change after the entry is created.
	 */
	public interface EnabledRule {
		boolean isEnabled();
	}
	public static final class EmbeddedExtractorDatasourceEditorEntry extends DataSourceEditorEntry {
		private EmbeddedExtractorDatasourceEditorEntry(HttpTransaction originating_transaction, ExtractorEditPane.ExtractorSpecialization specialization, DataSourceRule source_rule, String name, EnabledRule enabled_rule ) {
			super( com.dalvinia.trainer.playback.datasource2.EmbeddedExtractorDataSource.class,
					EmbeddedExtractorDatasourceEditor.class,
					name);
			_originating_transaction = originating_transaction;
			_specialization = specialization;
			_source_rule = source_rule;
			_enabled_rule = enabled_rule;
		}
		
		public DatasourceEditor constructEditor(DatasourceEditorInitializationContext initcontext,Composite parent) throws Exception {
			return new EmbeddedExtractorDatasourceEditor(initcontext, _originating_transaction, _specialization, _source_rule, parent);
		}
		
		/**
		 * Accepts a selection only if the base check passes and every selected source is an
		 * EmbeddedExtractorDataSource whose stored source equals what this entry's rule derives
		 * from that source's extractor. Entries with different rules therefore claim different
		 * sources. An empty selection passes whenever the base check does.
		 */
		public boolean canEdit(DatasourceEditorSelectionContext selection) {
			if(!super.canEdit(selection)) return false;
			for(DataSource ds : selection.getSources() ) {
				if(!(ds instanceof EmbeddedExtractorDataSource)) {
					return false;
				} else {
					EmbeddedExtractorDataSource eeds = (EmbeddedExtractorDataSource)ds;
					// Example: with SINGLE_VALUE_DATA_SOURCE the rule ignores the names and
					// returns a UserStateSource for "*value", so a match rests on that source's
					// equals.
					if(!_source_rule.fromVariableNames(eeds.getExtractor().getUserVariableNames().toArray( new String[0])).equals(eeds.getSource())) {
						return false;
					}
				}
			}
			return true;
		}
		
		
		@Override
		public boolean isEnabled() { return _enabled_rule.isEnabled();}
		
		private final HttpTransaction _originating_transaction; 
		private final ExtractorEditPane.ExtractorSpecialization _specialization;
		private final DataSourceRule _source_rule;
		private EnabledRule _enabled_rule;
	}
	
	
	/**
	 * Public factory for entries with a custom specialization, rule and name; the entry
	 * constructor itself is private.
	 */
	public static EmbeddedExtractorDatasourceEditorEntry createDataSourceEditorEntry(
			HttpTransaction originating_transaction,
			ExtractorEditPane.ExtractorSpecialization specialization,
			DataSourceRule source_rule,
			String name,
			EnabledRule enabled_rule ) {
			return new EmbeddedExtractorDatasourceEditorEntry(originating_transaction, specialization, source_rule, name, enabled_rule);
		}


	/*
	 * Create a "Single Value Extractor" Data source editor
	 */
	public static EmbeddedExtractorDatasourceEditorEntry createSingleValueExtractorDataSourceEditorEntry(HttpTransaction originating_transaction, EnabledRule enabled_rule) {
		// Pairs a pane specialization for "*value" with the rule that yields a UserStateSource of
		// the same name, under the text key "Extract_from_Response_Content".
		return createDataSourceEditorEntry(originating_transaction, ExtractorEditPane.singleValueSpecialization("*value"), SINGLE_VALUE_DATA_SOURCE, "Extract_from_Response_Content", enabled_rule);
	}
	
	public EmbeddedExtractorDatasourceEditor(DatasourceEditorInitializationContext initcontext, HttpTransaction originating_transaction, ExtractorEditPane.ExtractorSpecialization specialization, DataSourceRule source_rule, Composite parent) {
		super(initcontext, parent);
		// The rule is checked here because getSource calls it; failing at construction gives a
		// named NullPointerException.
		if(source_rule == null) throw new NullPointerException("source_rule");
		_datasource_rule = source_rule;
		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new GridLayout(1,true));
		// The cast requires the context's testcase to be an HTTPTestCase.
		_editor = new ExtractorEditPane(_body, originating_transaction, (HTTPTestCase)initcontext._testcase, initcontext._repository);
		_editor.setLayoutData(new GridData(GridData.FILL_BOTH));
		_editor.setExtractorSpecialization(specialization);
		_editor.setProblemListener(new ExtractorEditPane.ProblemListener() {

			@Override
			public void setProblem(String p, boolean config_ok) {
				// A null message with config_ok false is replaced by a generic message, so a bad
				// configuration without its own text still reads as invalid.
				if(p == null && !config_ok) {
					p = TextFactory.getText( "EmbeddedExtractorDatasourceEditor.extractor_is_not_valid");
				}
				_validity = p;
				fireChangeEvent();
			}

			@Override
			public void clearProblem() {
				// A null validity makes isValid report no problem.
				_validity = null;
				fireChangeEvent();
			}
	
		});
	}

	public Control getControl() { return _body; }
	/**
	 * Any other source type, including null, clears the pane by passing null.
	 */
	public void setSource(DatasourceEditorSelectionContext context) { 
		DataSource source = context.getSource();
		if(source instanceof EmbeddedExtractorDataSource) {

			_editor.setExtractor((EditableHttpExtractor)((EmbeddedExtractorDataSource)context.getSource()).getExtractor());
		} else {
			_editor.setExtractor(null);
		}
	}
	/**
	 * Returns null when the pane cannot build an extractor. Otherwise it returns a fresh source on
	 * each call, with a user-initiated context and a stored source derived from the extractor's
	 * variable names by the rule given at construction.
	 */
	public DataSource getSource() {

		EditableHttpExtractor extractor = _editor.createActor();
		if(extractor == null) return null;
		return new EmbeddedExtractorDataSource( DataSourceInitializer.createUserInitiatedContext(), extractor, _datasource_rule.fromVariableNames(extractor.getUserVariableNames().toArray( new String[0])));
	}
	
	@Override
	public String isValid() {
		return _validity;
	}
	
	/**
	 * Maps an extractor's user variable names to the data source it stands for; canEdit and
	 * getSource both call it, so an edited source is recognised again only if both derive the same
	 * value.
	 */
	public interface DataSourceRule {
		public abstract DataSource fromVariableNames(String[] variables);
	}
	// A rule to generate a data source given an extractors inputs 
	private static final DataSourceRule SINGLE_VALUE_DATA_SOURCE = new DataSourceRule()  {
		@Override
		public DataSource fromVariableNames(String[] variables) {
			// The variable names are ignored, and every call returns a new UserStateSource for
			// "*value", matching the single-value specialization.
			return new UserStateSource(DataSourceInitializer.createUserInitiatedContext(), "*value");
		}
	};
	
	private final Composite _body;
	private final ExtractorEditPane _editor;
	private final DataSourceRule _datasource_rule;
	/**
	 * Last problem text reported by the pane, or null when there is none; it starts null, so a new
	 * editor reports valid until the pane says otherwise.
	 */
	private String _validity;
	ArrayList<DataSource> _sources = new ArrayList<DataSource>();
}
