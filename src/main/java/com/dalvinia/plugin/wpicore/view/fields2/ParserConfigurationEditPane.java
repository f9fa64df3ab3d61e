/*
 * Shows the configuration editor for one parser at a time, stacked so only one is visible, and
 * reports edits to a single listener. setParser asks each editor in a fixed order whether it can
 * edit the parser. The first one that can has its widgets built on first use as a child of this
 * pane, gets the configuration loaded, is raised to the top and receives the pane's listener. The
 * other editors keep a null listener. Each editor rebuilds a configuration from its text fields on
 * every modification and hands the constructed parser to the listener. Loading a configuration
 * mutes the listener, so filling fields from code reports no edit.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedDelimitedListParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedNvpParserConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.UserDefinedRegexParserConfiguration;

import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A composite for directly editing the configuration of a specific parser.
 * 
 */
public final class ParserConfigurationEditPane extends Composite {

	/**
	 * Construct an edit pane.
	 * 
	 * @param parent the parent
	 * @param style styles 
	 */
	public ParserConfigurationEditPane(Composite parent, int style) {
		super(parent, style);
		// A StackLayout is required because setParser switches editors by setting its topControl.
		_stack_layout = new StackLayout();
		setLayout(_stack_layout);
	}
	
	/**
	 * Set a listener for events that state the configuration has been changed.
	 * 
	 * @param listener the listener
	 */
	public void setListener(ParserConfigurationEditListener listener) {
		_listener = listener;
		// The editor already on show gets the new listener too, so a listener set after setParser
		// still receives events.
		if(_current_editor != null) { 
			_current_editor._listener = listener;
		}
	}
	
	/**
	 * Each subclass owns one composite, built once by createEditor and reused for later parsers,
	 * plus a listener that the pane sets only while that editor is shown.
	 */
	public abstract static class ParserConfigurationEditor {
		
		/**
		 * Create the editor pane with a particular parent.
		 */
		public abstract void createEditor(Composite parent);
		
		/**
		 * Answer if a particular parser configuration can be edited by the
		 * editor. 
		 */
		public abstract boolean canEdit(Parser config);
		
		/**
		 * Set the parser configuration that should be edited by the editor.
		 */
		public abstract void setConfiguration(Parser config);
		
		/**
		 * the composite that is the editor
		 */
		protected Composite _editor;
		
		/**
		 * a typed listener interface that notifies when some aspect of the 
		 * parser's configuration has been modified
		 */
		protected ParserConfigurationEditListener _listener;
	}
	
	/**
	 * Set the editor to edit the parser's configuration.
	 * 
	 * @param p the parser
	 */
	public void setParser(Parser p) {
		// Order decides: the first editor whose canEdit accepts wins. If none accepts, nothing
		// changes and the previous editor stays visible with its listener.
		for (ParserConfigurationEditor editor : _editors) {
			if(editor.canEdit(p)) {
				if(editor._editor == null) {
					editor.createEditor(this);
				}
				// setConfiguration mutes the editor's own listener while it fills the fields, so
				// loading fires no edit event.
				editor.setConfiguration(p);
				
				_stack_layout.topControl = editor._editor;
				// The listener is taken from the previous editor so that only the visible editor
				// reports edits. If the same editor is chosen again, the next line gives the
				// listener back.
				if(_current_editor != null) { 
					_current_editor._listener = null;
				}
				_current_editor = editor;
				_current_editor._listener = _listener;
				
				// Re-lays out the pane so the StackLayout shows the new top control.
				layout();
				break;
			}			
		} 
	}

	/**
	 * The null-configuration editor must stay first, because it is the only one that accepts a
	 * null parser or one without a configuration.
	 */
	private ParserConfigurationEditor[] _editors = new ParserConfigurationEditor[] {
	    		new NullParserConfigurationEditor(),
	    		new NvpParserConfigurationEditor(),
	    		new RegexParserConfigurationEditor(),
	    		new DelimitedListParserConfigurationEditor(),
	    };
	private StackLayout _stack_layout;
	
	private ParserConfigurationEditListener _listener = null;
	private ParserConfigurationEditor _current_editor = null;

	
    /**
	 * A listener for parser configuration edit events.
	 * 
	 *
	 */
	public interface ParserConfigurationEditListener {
		/**
		 * This event is fired when a parser's configuration has been edited.
		 * 
		 * @param parser the newly edited parser
		 */
		public void parserConfigurationEdited(Parser parser);
	}

	/**
	 * An editor for parsers that have no configuration.
	 * 
	 *
	 */
	public static class NullParserConfigurationEditor extends ParserConfigurationEditor {

		private Label _name;
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void createEditor(Composite parent) {
			if(_editor == null) {
				_editor = new Composite(parent, SWT.NONE);
			}
			_editor.setLayout(new GridLayout(1, false));
			
			// A single label telling the user this parser has nothing to customize.
			_name = new Label(_editor, SWT.NONE);
			_name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			_name.setText(TextFactory.getText("ParserConfigurationEditPane.not_customizable"));  //$NON-NLS-1$
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public boolean canEdit(Parser config) {
			// Accepts both a null parser and a parser whose configuration is null.
			if(config == null) { return true; }
			if(config.getConfiguration() == null) {
				return true;
			}
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void setConfiguration(Parser config) {
			
		}
	}
	
	/**
	 * Edit a NVP Parser.
	 * 
	 *
	 */
	public static class NvpParserConfigurationEditor extends ParserConfigurationEditor {
		
		private Text _name_value_text;
		private Text _field_delimiter_text;
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void createEditor(Composite parent) {
			if(_editor == null) {
				_editor = new Composite(parent, SWT.NONE);
			}
			// Three equal columns: each label takes one column and its text field spans the other
			// two.
			_editor.setLayout(new GridLayout(3, true));
			
			Label l = new Label(_editor, SWT.NONE);
			l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			l.setText(TextFactory.getText("ParserConfigurationEditPane.name_value_delimiter")); //$NON-NLS-1$
			
			_name_value_text = new Text(_editor, SWT.BORDER);
			_name_value_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			// The name-value delimiter is limited to one character, because only one byte of it is
			// used.
			_name_value_text.setTextLimit(1);
			
			l = new Label(_editor, SWT.NONE);
			l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			l.setText(TextFactory.getText("ParserConfigurationEditPane.field_delimiters")); //$NON-NLS-1$
			
			_field_delimiter_text = new Text(_editor, SWT.BORDER);
			_field_delimiter_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			
			// Each change in either field reports a fresh configuration built from both fields.
			_name_value_text.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						fireParserEvent();
					}});
			
			_field_delimiter_text.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						fireParserEvent();
					}});
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void setConfiguration(Parser untyped_config) {
			// Mutes the listener so the setText calls below fire no edit event. It is restored at
			// the end.
			ParserConfigurationEditListener save_listener = _listener;
			_listener = null;
			// The cast holds only because canEdit accepted this configuration type before
			// setParser called this method.
			UserDefinedNvpParserConfiguration config = (UserDefinedNvpParserConfiguration) untyped_config.getConfiguration();
			
			// The delimiter is stored as a number and shown as one character, so a value of 61
			// displays as "=".
			String new_nvp = new StringBuilder().append((char) config.getNvpDelimiter()).toString();
			if(!new_nvp.equals(_name_value_text.getText())) {
				_name_value_text.setText(new_nvp);
			}
			
			// The field delimiters are stored as bytes and shown as a string decoded with the
			// platform's default charset.
			if(!new String(config.getFieldDelimiters()).equals(_field_delimiter_text.getText())) {
				_field_delimiter_text.setText(new String(config.getFieldDelimiters()));
			}
			_listener = save_listener;
		}
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public boolean canEdit(Parser config) {
			if(config == null) { return false; }
			if(config.getConfiguration() instanceof UserDefinedNvpParserConfiguration) {
				return true;
			}
			return false;
		}

		/**
		 * Builds a configuration from the field delimiters' bytes and the first byte of the
		 * name-value text, then passes the constructed parser to the listener. An empty
		 * field-delimiter box is passed on as an empty array.
		 */
		final void fireParserEvent() {
			if(_listener == null) { return; }
			
			// An empty name-value field has no first byte, so no event is fired and the listener
			// keeps the last complete configuration.
			if(_name_value_text.getText().length() <= 0) {
				return;
			}
			
			_listener.parserConfigurationEdited(
					new UserDefinedNvpParserConfiguration(
							_field_delimiter_text.getText().getBytes(),
							_name_value_text.getText().getBytes()[0]).construct());
		}
		
	}
	
	/**
	 * Edit a user defined regex parser.
	 * 
	 *
	 */
	public static class RegexParserConfigurationEditor extends ParserConfigurationEditor {
		
		private Text _pattern;
		/**
		 * Holds the compile error for the pattern, or is blank once the pattern compiles.
		 */
		private Label _error_report_line;
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void createEditor(Composite parent) {
			if(_editor == null) {
				_editor = new Composite(parent, SWT.NONE);
			}
			_editor.setLayout(new GridLayout(3, true));
			
			Label l = new Label(_editor, SWT.NONE);
			l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			l.setText(TextFactory.getText("ParserConfigurationEditPane.regex_pattern")); //$NON-NLS-1$
			
			_pattern = new Text(_editor, SWT.BORDER);
			_pattern.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			
			_error_report_line = new Label(_editor, SWT.NONE);
			// Spans all three columns, below the label and the pattern field.
			_error_report_line.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
			
			_pattern.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						fireParserEvent();
					}});
			
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void setConfiguration(Parser untyped_config) {
			// Mutes the listener while the pattern is loaded, then restores it.
			ParserConfigurationEditListener save_listener = _listener;
			_listener = null;
			UserDefinedRegexParserConfiguration config = (UserDefinedRegexParserConfiguration) untyped_config.getConfiguration();
			
			if(!config.getPattern().equals(_pattern.getText())) {
				_pattern.setText(config.getPattern());
			}			
			
			_listener = save_listener;
		}
		

		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public boolean canEdit(Parser config) {
			if(config == null) { return false; }
			if(config.getConfiguration() instanceof UserDefinedRegexParserConfiguration) {
				return true;
			}
			return false;
		}

		/**
		 * With no listener set, nothing is validated and the error line is left as it was.
		 */
		final void fireParserEvent() {
			if(_listener == null) { return; }
		
			try {
				// Building the configuration compiles the pattern, so an invalid regex throws
				// here, before the error line is cleared or any event is fired.
				UserDefinedRegexParserConfiguration config = new UserDefinedRegexParserConfiguration(_pattern.getText());
				_error_report_line.setText(""); //$NON-NLS-1$
				
				_listener.parserConfigurationEdited(config.construct());
			}
			catch (PatternSyntaxException e) {
				// After a failed compile no event is fired, so the listener keeps the last pattern
				// that compiled.
				_error_report_line.setText(TextFactory.getText("ParserConfigurationEditPane.regex_does_not_compile")); //$NON-NLS-1$
			} 
		}		
	}

	/**
	 * Editor for a delimited list.
	 * 
	 *
	 */
	public static class DelimitedListParserConfigurationEditor extends ParserConfigurationEditor {
		
		private Text _delimiter_text;
		
		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void createEditor(Composite parent) {
			if(_editor == null) {
				_editor = new Composite(parent, SWT.NONE);
			}
			_editor.setLayout(new GridLayout(3, true));
			
			Label l = new Label(_editor, SWT.NONE);
			l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
			l.setText(TextFactory.getText("ParserConfigurationEditPane.delimiter_string")); //$NON-NLS-1$
			
			_delimiter_text = new Text(_editor, SWT.BORDER);
			_delimiter_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			
			_delimiter_text.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						fireParserEvent();
					}});
			
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public void setConfiguration(Parser untyped_config) {
			// Mutes the listener while the delimiter is loaded, then restores it.
			ParserConfigurationEditListener save_listener = _listener;
			_listener = null;
			// The cast relies on canEdit having accepted this configuration type.
			UserDefinedDelimitedListParserConfiguration config = (UserDefinedDelimitedListParserConfiguration) untyped_config.getConfiguration();
			
			if(!config.getDelimiter().equals(_delimiter_text.getText())) {
				_delimiter_text.setText(config.getDelimiter());
			}			
			_listener = save_listener;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * 
		 */
		@Override
		public boolean canEdit(Parser config) {
			if(config == null) { return false; }
			if(config.getConfiguration() instanceof UserDefinedDelimitedListParserConfiguration) {
				return true;
			}
			return false;
		}

		final void fireParserEvent() {
			if(_listener == null) { return; }
			
			// An empty delimiter is never reported, so clearing the field leaves the listener
			// holding the last non-empty delimiter.
			if(_delimiter_text.getText().length() <= 0) {
				return;
			}
			
			_listener.parserConfigurationEdited(
					new UserDefinedDelimitedListParserConfiguration(_delimiter_text.getText()).construct());
		}		
	}
}
