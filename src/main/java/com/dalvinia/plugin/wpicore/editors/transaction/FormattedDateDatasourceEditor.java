/*
 * Edits a FormattedDateDataSource that renders the current Unix time as whole seconds, as
 * milliseconds, or through a date pattern and locale. Three radio buttons choose the format, and
 * the pattern and locale combos belong to the pattern option. getSource reads the widgets through
 * getFormat and getLocale, builds a new source and stores it back through the private setSource,
 * so the widgets and the last stored value stay in step. A background thread keeps asking the UI
 * thread to show that stored value in the read-only example field until the field is disposed.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.net.http.UserState;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormattedDateDatasourceEditor extends DatasourceEditor {

	public FormattedDateDatasourceEditor(DatasourceEditorInitializationContext initcontext,Composite parent) { 
		super(initcontext,parent);

		
		// The display is captured on the constructing thread because the background thread below
		// needs it for syncExec.
		final Display this_display = Display.getCurrent();
		
		// Create main body
		_body = new Composite(parent, SWT.NONE);
		// Three equal columns: full-width rows span all three, and the pattern option takes one
		// column beside the pattern combo, which spans two.
		_body.setLayout(new GridLayout(3, true));
		
		// Generic Events for all SelectionListeners
		SelectionListener listener = new SelectionListener() {

			// Any radio or locale selection fires a change event; default selection does nothing.
			public void widgetSelected(SelectionEvent e) {
				fireChangeEvent();
			}

			public void widgetDefaultSelected(SelectionEvent e) {				
			}
			
		};
		
		// Example Field
		_example_field = new Text(_body, SWT.CENTER | SWT.BORDER | SWT.READ_ONLY);
		_example_field.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));
		// Options for the various formats
		_unix_timestamp = new Button(_body, SWT.RADIO);
		_unix_timestamp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
		_unix_timestamp.setText(TextFactory.getText( "FormattedDateDataSourceEditor.unix_timestamp"));
		_unix_timestamp.addSelectionListener(listener);
		// Seconds starts selected; SWT radio buttons sharing a parent deselect each other when the
		// user clicks one.
		_unix_timestamp.setSelection(true);
		_unix_milliseconds = new Button(_body, SWT.RADIO);
		_unix_milliseconds.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));
		_unix_milliseconds.setText(TextFactory.getText( "FormattedDateDataSourceEditor.unix_milliseconds"));
		_unix_milliseconds.addSelectionListener(listener);
		_date_format = new Button(_body, SWT.RADIO);
		_date_format.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		_date_format.setText(TextFactory.getText( "FormattedDateDataSourceEditor.formatted_timestamp"));
		_date_format.addSelectionListener(listener);
		
		// The date format field sits in a container that provides context help
		ContextHelpContainer help = new ContextHelpContainer(_body, "com.dalvinia.analyzer.help.date_formatting_syntax");
		_date_format_field = new Combo(help, SWT.NONE);
		help.setLayoutData(new GridData(GridData.FILL, SWT.BEGINNING, true, false, 2, 1));
		_date_format_field.add( "EEE, dd MMM yyyy HH:mm:ss z");
		_date_format_field.add( "yyyyMMddHHmmss");
		// The first pattern is preselected; the combo is editable, so any pattern can be typed in.
		_date_format_field.select(0);
		
		// Locale selection
		Label locale_l = new Label(_body, SWT.NONE);
		locale_l.setText(TextFactory.getText("Locale:"));
		locale_l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_locale_field = new Combo(_body, SWT.READ_ONLY);
		_locale_field.setLayoutData(new GridData(GridData.FILL, SWT.BEGINNING, true, false, 2, 1));
		_locale_field.add(TextFactory.getText(  "US_United_States" ));
		// The operating system entry is added only when the default locale differs from US, so the
		// combo holds one or two items; getLocale and setSource treat index 1 as the default
		// locale.
		if(!Locale.getDefault().equals(Locale.US)) {
			_locale_field.add(TextFactory.getText("Operating_System_Locale"));
		}
		_locale_field.addSelectionListener(listener);
		_locale_field.select(0);
		
		// A background thread keeps refreshing the example field until it is disposed
		Thread example_updater = new Thread(new Runnable() {
					public void run() {
						while(!_example_field.isDisposed()) {
							// syncExec runs setExampleField on the UI thread and blocks this
							// thread until it finishes; the sleep of 0 to 99 ms between rounds
							// stops the loop from spinning.
							this_display.syncExec( new Runnable() {
								public void run() {
									FormattedDateDatasourceEditor.this.setExampleField();
								}
							});
							try {
								Thread.sleep( (int)(Math.random() * 100 ) );
							} catch(InterruptedException ie) {}
						}
					}
		});
		example_updater.start();
		// Notify listeners when the date format text changes
		_date_format_field.addModifyListener(new ModifyListener() { 
			public void modifyText(ModifyEvent e) {
				fireChangeEvent();
			}
		});
	}
	
	/**
	 * Evaluates the last stored source against a new, empty UserState; any exception during
	 * evaluation shows the unknown-result text instead.
	 */
	private void setExampleField() {
		if(_example_field.isDisposed()) return;
		com.dalvinia.trainer.playback.datasource2.DataSourceAssembler assembler = new com.dalvinia.trainer.playback.datasource2.DataSourceAssembler(new UserState());
		String result;
		try {
			result = new String(com.dalvinia.trainer.playback.datasource2.DataSourceAssembler.getValueAsByteArray(assembler, _most_recent_valid));
		}catch(Exception e) { 
			result = TextFactory.getText( "FormattedDateDataSourceEditor.result_unknown" );
		}
		// The text is set only when it differs, so repeated refreshes of the same value leave the
		// field alone.
		if(!_example_field.getText().equals(result)) _example_field.setText(result);
	}
	
	public void setSource(DatasourceEditorSelectionContext context) {
		// Sources of other types are ignored, and the widgets keep their current state.
		if(!(context.getSource() instanceof FormattedDateDataSource)) return;
		setSource((FormattedDateDataSource)context.getSource());
	}

	/**
	 * Stores the source as the last good value, then mirrors its format onto the radio buttons and
	 * enables the pattern and locale combos only for a pattern format.
	 */
	private void setSource(FormattedDateDataSource source) {
		_most_recent_valid = source;
		boolean is_date_format = source.getFormat() instanceof FormattedDateDataSource.FormattedTime;
		_unix_timestamp.setSelection( source.getFormat() == FormattedDateDataSource.UnixTime.SECONDS );
		_unix_milliseconds.setSelection( source.getFormat() == FormattedDateDataSource.UnixTime.MILLISECONDS );
		_date_format.setSelection(is_date_format);
		_date_format_field.setEnabled(is_date_format);
		_locale_field.setEnabled(is_date_format);
		if(is_date_format) {
			FormattedDateDataSource.FormattedTime formatted = (FormattedDateDataSource.FormattedTime)source.getFormat();
			if(!_date_format_field.getText().equals(formatted._format)) _date_format_field.setText(formatted._format);
			// US maps to index 0 and the default locale to index 1; any other locale clears the
			// selection, which getLocale later reads as US. When the default locale is US, the
			// first branch wins.
			if(formatted._locale.equals(Locale.US)) {
				_locale_field.select(0);
			} else if(formatted._locale.equals(Locale.getDefault())){
				_locale_field.select(1);
			} else {
				_locale_field.deselectAll();
			}
		}
	}
	
	/**
	 * Checks in order: the pattern, if its radio is on and FormattedTime accepts the text; then
	 * seconds or milliseconds by radio; then the last stored format; then seconds. Example: with
	 * the pattern radio on and FormattedTime throwing IllegalArgumentException, the combo turns
	 * red, and since neither other radio is on, the last stored format is returned.
	 */
	public FormattedDateDataSource.TimestampFormat getFormat() {
		
		// if everything goes well, it's date format
		try{
			if(_date_format.getSelection()) {
				// A null background restores the default colour after an earlier error.
				_date_format_field.setBackground(null);
				return new FormattedDateDataSource.FormattedTime(_date_format_field.getText(), getLocale());
			}
		} catch(IllegalArgumentException iae) {
			_date_format_field.setBackground(ColorCache.RED_BG);
		}
		
		// Otherwise check the others
		if(_unix_timestamp.getSelection()) return FormattedDateDataSource.UnixTime.SECONDS;
		if(_unix_milliseconds.getSelection()) return FormattedDateDataSource.UnixTime.MILLISECONDS;
		
		// Last, if the Date Format field has an error... at least use the most recent
		if(_most_recent_valid != null) {
			return _most_recent_valid.getFormat();
		}
		
		// If all else fails, return the default
		return FormattedDateDataSource.UnixTime.SECONDS;
	}
	
	/**
	 * The formatted date always takes its input from a new CurrentUnixTimeDataSource.
	 */
	public com.dalvinia.trainer.playback.datasource2.DataSource getParameter() { return new com.dalvinia.trainer.playback.datasource2.CurrentUnixTimeDataSource(com.dalvinia.trainer.playback.datasource2.DataSourceInitializer.createUserInitiatedContext()); }
	
	/**
	 * A cleared selection gives index -1, which falls to the default branch and yields US.
	 */
	public Locale getLocale() {
		switch(_locale_field.getSelectionIndex()) {
		case 0 : return Locale.US;
		case 1 : return Locale.getDefault();
		default : return Locale.US;
		}
	}
	
	public com.dalvinia.trainer.playback.datasource2.DataSource getSource() {
		FormattedDateDataSource result = new FormattedDateDataSource(com.dalvinia.trainer.playback.datasource2.DataSourceInitializer.createUserInitiatedContext(), getParameter(), getFormat());
		// Storing the built source makes it the value the example field shows and syncs the
		// widgets again, for instance enabling the combos when the pattern option is chosen.
		setSource(result);
		return result;
	}
		
	public Control getControl() {
		return _body;
	}

	private final Composite _body;
	private final Button _unix_timestamp;
	private final Button _unix_milliseconds;
	private final Button _date_format;
	private final Combo _date_format_field;
	private final Combo _locale_field;
	
	private final Text _example_field;
	
	/**
	 * Null until the first setSource or getSource; the background refresh reads it on the UI
	 * thread through syncExec.
	 */
	private FormattedDateDataSource _most_recent_valid;
}
