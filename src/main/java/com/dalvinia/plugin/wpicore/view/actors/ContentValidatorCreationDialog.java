/*
 * Builds a dialog that creates or edits a ContentValidator against one recorded HTTP transaction.
 * The dialog area has three sections: must-find and must-not-find radio buttons, a data source
 * editor with a regex checkbox and a grab-from-selection button, and a response viewer with a
 * message filter picker. Every input widget reports changes through the one shared Revalidator,
 * which calls updateValidationMessage. For a fixed-value source, that method searches the text
 * shown in the viewer, highlights the first match, sets an information or warning message and
 * enables or disables OK. createContents prefills the editors from the validator being edited, and
 * createActor reads the widget states into a new ContentValidator.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.content.ContentViewerFactory;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Section;

class ContentValidatorCreationDialog extends ActorCreationDialog<HttpValidator>
{
	/**
	 * Supplies the response that is displayed and searched, and the response charset given to
	 * every FixedValueSource built here.
	 */
	private final HttpTransaction _transaction;
	private final HTTPTestCase _testcase;
	private Button _must_find;
	private Button _must_not_find;
	private Button _interpret_as_regex;
	private InlineDatasourceEditor _source_selector;
	private HttpMessageFilterPicker _message_filter_picker;
	private SourceViewer _response_content;
	/**
	 * One annotation, reused for the whole dialog: each validation moves it to the current match
	 * or removes it, so at most one highlight is shown.
	 */
	private Annotation _matched_text;
	/**
	 * Null when creating a new validator; otherwise it sets the initial radio state, the prefill
	 * in createContents, and whether createActor counts a new feature use.
	 */
	private final ContentValidator _old_validator;
	public ContentValidatorCreationDialog (Shell shell,
	                                       HttpTransaction txn,
	                                       HTTPTestCase testcase,
	                                       Repository repo,
	                                       ContentValidator editing)
	{
		super (shell, repo);
		_transaction = txn;
		_testcase = testcase;
		_old_validator = editing;
	}

	public ContentValidatorCreationDialog (Shell shell,
	                                       HttpTransaction txn,
	                                       HTTPTestCase testcase,
	                                       Repository repo)
	{
		this (shell, txn, testcase, repo, null);
	}


	@Override
	protected Control createDialogAreaControl (Composite parent)
	{
		// Wraps the sections in a fresh one-column grid composite so the three sections stack
		// vertically at equal width.
		parent =new Composite (parent, SWT.NONE);
		final GridLayout pane_layout =new GridLayout (1, true);
		parent.setLayout (pane_layout);
		// "What to look for": radio buttons for must-find/must-not-find,
		// followed by the data source to search for.
		createVerifySection (parent);
		createContentSourceSection (parent);
		createResponseContentSection (parent);
		// Deferred with asyncExec, so the first validation runs after the current build finishes,
		// when the viewer, the buttons and the createContents prefill are all in place.
		final Runnable runner =new Runnable ()
		{
			@Override
			public void run ()
			{
				updateValidationMessage ();
			}
		};
		// Check the initial data source once the dialog has been built
		parent.getDisplay ().asyncExec (runner);
		return parent;
	}
	
	
	@Override
	protected Control createContents (Composite parent)
	{
		// The base call builds the dialog area first, so the widgets exist before they are
		// overwritten with the old validator's source, filter and regex flag; the radio buttons
		// were already set while building the verify section.
		final Control c =super.createContents (parent);
		if (_old_validator != null)
		{
			_source_selector.setDataSource (_old_validator.getContentSource ());
			_message_filter_picker.setSelection (_old_validator.getHttpMessageFilter ());
			_interpret_as_regex.setSelection (_old_validator.getTreatAsRegularExpression ());
		}
		return c;
	}
	

	
	/**
	 * Validates the case where we're looking for a string and gives feedback to the user
	 * via toolip and the response-message pane.
	 * @return whether the OK button may be enabled
	 */
	private boolean validateFixedValue ()
	{
		// Searches whatever the viewer currently shows, so changing the message filter changes
		// what can match.
		final String response_text =_response_content.getDocument ().get ();
		String findthis ="";
		if (_source_selector.getDataSource () instanceof FixedValueSource)
		{
			findthis = ((FixedValueSource)_source_selector.getDataSource ()).getContent ();
		}
		// An empty search value clears the feedback and disables OK; this is also the state right
		// after the dialog opens, because the source starts as an empty fixed value.
		if (findthis.length () ==0)
		{
			restoreDefaultMessage ();
			// Nothing to search for yet
			return false;	
		}
		int found;
		int length;
		if (_interpret_as_regex.getSelection ())
		{
			Matcher m =null;
			try
			{
				m = Pattern.compile (findthis).matcher (response_text);
			}
			catch (PatternSyntaxException e)
			{
				// A bad pattern marks the source field and puts the syntax error in its tooltip; m
				// stays null, so the result is handled as "not found" and the method still returns
				// true.
				_source_selector.getDisplayControl ().setForeground (ColorCache.RED_BG);
				_source_selector.getDisplayControl ().setBackground (ColorCache.RED_DARK);
				_source_selector.getDisplayControl ().setToolTipText (e.getLocalizedMessage ());
			}
			if (m !=null && m.find ())
			{
				found =m.start ();
				// The length comes from the actual match and can be zero, for example the pattern
				// "a*" matches an empty string at offset 0.
				length =m.group ().length ();
			}
			else
			{
				found =-1;
				length =0;
			}
		}
		else
		{
			// Literal search finds the first occurrence only, for example "abc" in "xxabc" gives
			// offset 2 and length 3.
			found = response_text.indexOf (findthis);
			length =findthis.length ();
		}
		// A hit moves the single annotation onto the matched range; a miss takes it out of the
		// viewer's model.
		if (found >= 0 && length >=0)
		{
			ContentViewerFactory.setAnnotationPostion (_response_content, _matched_text, new Position (found, length));
		}
		else
		{
			_response_content.getAnnotationModel ().removeAnnotation (_matched_text);
		}
		final String msg;
		if (found >= 0)
		{
			msg = TextFactory.getText ("ContentValidatorCreation.fixed_value_found");
		}
		else
		{
			msg = TextFactory.getText ("ContentValidatorCreation.fixed_value_not_found");
		}
		final int type;
		// Because >= binds tighter than ^, this is a warning exactly when the result contradicts
		// the chosen mode: must-find with no match gives true^false, and must-not-find with a
		// match gives false^true.
		if (_must_find.getSelection () ^ found >=0)
		{
			type =DialogPage.WARNING;
		}
		else
		{
			type =DialogPage.INFORMATION;
		}
		setMessage (msg, type);
		// OK is allowed whenever a non-empty search value exists, whether or not it matched.
		return true;
	}


	/**
	 * Clears the regex-error colors and tooltip first, so a corrected pattern loses the old
	 * marking; sources other than FixedValueSource skip the search and simply enable OK.
	 */
	void updateValidationMessage ()
	{
		_source_selector.getDisplayControl ().setForeground (null);
		_source_selector.getDisplayControl ().setBackground (null);
		_source_selector.getDisplayControl ().setToolTipText (null);
		final DataSource<Http> source = _source_selector.getDataSource ();
		final boolean ok_enable;
		if (source instanceof FixedValueSource)
		{
			ok_enable =validateFixedValue ();
		}
		else
		{
			restoreDefaultMessage ();
			ok_enable =true;
		}
		setOkStatus (ok_enable);
	}

	@Override
	protected HttpValidator createActor ()
	{
		// Counts the feature use only when creating; editing an existing validator is not counted.
		if (_old_validator == null)
		{
			UsageLoggingManager.getInstance ().getSessionLog ().incrementFeatureCount (SessionLog.FEATURE_ADD_VALIDATOR);
		}
		final ContentValidator validator =new ContentValidator ();
		validator.setContentSource (_source_selector.getDataSource ());
		// The stored flag is the inverse of the must-find radio button.
		validator.setMatchIsError (!_must_find.getSelection ());
		validator.setHttpMessageFilter (_message_filter_picker.getSelection ());
		validator.setTreatAsRegularExpression (_interpret_as_regex.getSelection ());
		return validator;
	}


	/**
	 * Radio buttons created in the same composite form one exclusive group in SWT, so only one of
	 * must-find and must-not-find can be selected.
	 */
	private Button createSelectionButton (Composite parent, String key, boolean init_select)
	{
		final Button b =new Button (parent, SWT.RADIO);
		b.setText (TextFactory.getText (key));
		b.setSelection (init_select);
		b.addSelectionListener (_revalidator);
		return b;
	}
	
	private void createVerifySection (Composite parent)
	{
		final Section sec =new Section (parent, Section.TWISTIE | Section.EXPANDED);
		sec.setText (TextFactory.getText ("ContentValidatorCreation.verify_section_title"));
		parent =new Composite (sec, SWT.NONE);
		final RowLayout rl =new RowLayout (SWT.HORIZONTAL);
		rl.fill =true;
		rl.wrap =false;
		rl.pack =true;
		parent.setLayout (rl);
		// Must-find is preselected for a new validator, or when the edited one does not treat a
		// match as an error; must-not-find takes the opposite, so exactly one starts selected.
		_must_find = createSelectionButton (parent, "ContentValidatorCreationDialog.must_find", (_old_validator == null) || !_old_validator.isMatchIsError ());
		_must_not_find = createSelectionButton (parent, "ContentValidatorCreationDialog.must_not_find", !_must_find.getSelection ());
		sec.setClient (parent);
		sec.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true,false));
	}
	


	private void createContentSourceSection (Composite parent)
	{
		final Section sec =new Section (parent, Section.TWISTIE | Section.EXPANDED);
		sec.setText (TextFactory.getText ("ContentValidatorCreation.content_section_title"));
		parent =new Composite (sec, SWT.NONE);
		parent.setLayout (new GridLayout (2, false));
		sec.setClient (parent);
		_source_selector = new InlineDatasourceEditor (parent, new DatasourceEditorInitializationContext (_repository, 
				                                                                                          _testcase, 
				                                                                                          DataSourceEditorEntries.byAttributes (DataSourceEditorEntry.Attribute.CONTEXTLESS),
				                                                                                          false));
		// Any edit to the data source re-runs validation.
		_source_selector.addEditListener (_revalidator);
		_source_selector.getControl ().setLayoutData (new GridData (SWT.FILL, SWT.FILL, true,false,2,1));
		// Starts with an empty fixed value in the response charset; createContents may replace it
		// when editing.
		_source_selector.setDataSource (new FixedValueSource (DataSourceInitializer.createUserInitiatedContext (), "", _transaction.getResponse ().getContentTextCharset ()));
		_interpret_as_regex =new Button (parent, SWT.CHECK);
		_interpret_as_regex.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false, 1,1));
		_interpret_as_regex.setText (TextFactory.getText ("ContentValidatorCreation.treat_as_regular_expression"));
		_interpret_as_regex.addListener (SWT.Selection, _revalidator);
		// Grab replaces the source with the text selected in the viewer, forces a literal
		// must-find search, then revalidates explicitly, because setSelection on SWT buttons does
		// not send selection events.
		final Button grab =new Button (parent, SWT.PUSH);
		grab.setImage (WPImageCache.getInstance ().getImage ("cut.gif"));
		grab.setText (TextFactory.getText ("ContentValidatorCreation.grab_from_selection"));
		grab.setLayoutData (new GridData (SWT.END, SWT.CENTER, false, false, 1,1));
		grab.addListener (SWT.Selection, new Listener ()
					{
						@Override
						public void handleEvent (Event event)
						{
							// An empty selection yields an empty value, which validation treats as
							// nothing to search for and disables OK.
							final ITextSelection selection =(ITextSelection)_response_content.getSelection ();
							_source_selector.setDataSource (new FixedValueSource (DataSourceInitializer.createUserInitiatedContext (), selection.getText (), _transaction.getResponse ().getContentTextCharset ()));
							_interpret_as_regex.setSelection (false);
							_must_find.setSelection (true);
							_must_not_find.setSelection (false);
							updateValidationMessage ();
						}
					});
		sec.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, false));
	}
	

	private void createResponseContentSection (Composite parent)
	{
		final Section sec =new Section (parent, Section.TWISTIE | Section.EXPANDED);
		sec.setText (TextFactory.getText ("ContentValidatorCreation.response_section_title"));
		parent =new Composite (sec, SWT.NONE);
		parent.setLayout (new GridLayout (1, false));
		_message_filter_picker = new HttpMessageFilterPicker (Arrays.asList (HttpMessageFilters.values ()));
		_message_filter_picker.createControl (parent).setLayoutData (new GridData (SWT.BEGINNING, SWT.CENTER, false, false));
		_message_filter_picker.addListener (new Listener ()
		{
			@Override
			public void handleEvent (Event event)
			{
				// Redisplays the transaction using the newly picked filter before revalidating, so
				// the search and the annotation apply to the new text.
				ContentViewerFactory.displayMessageIn (_response_content, 
						                               _message_filter_picker.getSelection (), 
						                               _transaction.getRequest (), 
						                               _transaction.getResponse (),
						                               true);
				_revalidator.handleEvent (event);
			}
		});
		// The viewer first shows the CONTENT filter and uses the same annotation type string as
		// _matched_text below.
		_response_content = ContentViewerFactory.createResponseViewer (HttpMessageFilters.CONTENT, _transaction, parent, 2840, "com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation");
		_response_content.getControl ().setLayoutData (new GridData (SWT.FILL, SWT.FILL, true,true));
		_matched_text =new Annotation ("com.dalvinia.plugin.wpicore.view.actors.ActorsView.ActorAnnotation", true, null);
		sec.setClient (parent);
		final GridData gd =new GridData (SWT.FILL, SWT.FILL, true, true);
		gd.heightHint =100;
		gd.widthHint =300;
		sec.setLayoutData (gd);
	}
	

	/**
	 * Revalidates the search and updates the ok/problem state whenever a setting changes.
	 */
	private class Revalidator extends SelectionAdapter implements Listener
	{
		/**
		 * One object serves both listener styles: typed selection events from the radio buttons,
		 * and untyped events from the checkbox, the source editor and the filter picker.
		 */
		Revalidator ()
		{
			super ();
		}
		
		
		@Override
		public void widgetSelected (SelectionEvent evt)
		{
			updateValidationMessage ();
		}
		
		@Override
		public void handleEvent (Event event)
		{
			ContentValidatorCreationDialog.this.updateValidationMessage ();
		}
	}

	/**
	 * Created during instance initialization; the section builders register this single instance
	 * on every input widget.
	 */
	private final Revalidator _revalidator =new Revalidator ();

	
}
