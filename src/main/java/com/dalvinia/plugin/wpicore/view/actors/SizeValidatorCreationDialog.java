/*
 * Provides a dialog for configuring a SizeValidator with up to three optional size constraints,
 * minimum, maximum and exact, each shown as a checkbox with a number field. Values from an
 * existing validator, if one is given, are copied into a new SizeValidator, which createActor
 * fills from the fields and returns, so the passed validator itself is not changed. Every checkbox
 * or text change goes through StatusUpdater to updateSelectedOptions, which enables OK only when
 * at least one constraint is checked and every checked one has text. A negative size stands for an
 * unchecked constraint, both when reading an existing validator and when returning values.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.events.ExclusiveButtonSelection;
import com.dalvinia.swt.text.StringVerifier;

import java.text.NumberFormat;
import java.text.ParseException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Configuration UI for new {@link SizeValidator}-s. The user can specify one or more constraints
 * on the content size.
 */
class SizeValidatorCreationDialog extends ActorCreationDialog<HttpValidator>
	{
	/**
	 * @param response HTTP response object being handled; auto-populate the size options from it.
	 */
	public SizeValidatorCreationDialog( Shell s, HttpResponse response, Repository repo, SizeValidator validator )
		{
		super( s, repo );
		_response = response;
		// Makes the shared formatter read field text as integers only.
		_size_formatter.setParseIntegerOnly( true );
		// -1 for min and max marks no constraint until values are copied in or set by createActor.
		_validator = new SizeValidator( -1,-1 );
		if( validator != null )
			{
			_validator.setMinSize( validator.getMinSize() );
			_validator.setMaxSize( validator.getMaxSize() );
			_validator.setEqualSize( validator.getEqualSize() );
			}
		}
	
	/**
	 * Apply the current options to the {@link SizeValidator} and return it.
	 * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationDialog#createActor()
	 */
	@Override
	protected HttpValidator createActor()
		{
		// An unchecked option yields -1, which clears that constraint.
		_validator.setMinSize( _min_opt.getValue() );
		_validator.setMaxSize( _max_opt.getValue() );
		_validator.setEqualSize( _equal_opt.getValue() );
		return _validator;
		}
	
	void updateSelectedOptions()
		{
		// A fresh state per call: e.g. min checked with 100 and the others unchecked is valid,
		// while no box checked, or a checked box with an empty field, disables OK.
		SelectionVerificationState svs = new SelectionVerificationState();
		_min_opt.update( svs );
		_max_opt.update( svs );
		_equal_opt.update( svs );
		setOkStatus( svs.isValid() );
		}
	
	@Override
	protected Control createDialogAreaControl( Composite parent )
		{
		parent = new Composite( parent, SWT.NONE );
		parent.setLayout( new GridLayout( 1,true ) );
		createValidationOptionsSection( parent );
		createReferenceSection( parent );
		return parent;
		}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents( Composite parent )
		{
		// Runs after the dialog area and its buttons exist, so the initial OK status can be set.
		Control c = super.createContents( parent );
		updateSelectedOptions();
		return c;
		}
	
	private void createValidationOptionsSection( Composite parent )
		{
		Group group = new Group( parent, SWT.NONE );
		group.setLayout( new GridLayout( 2, false ) );
		group.setText( TextFactory.getText( "SizeValidatorCreation.constraints_group" ) );
		group.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		
		VerifyListener size_verifier = new StringVerifier() 
			{
			@Override
			protected boolean approveChangeTo(CharSequence cs)
				{
				try
					{
					// Accepts an empty field so the user can clear it, and any text that parses to
					// a non-negative integer; e.g. -5 is rejected, as is text that fails to parse.
					if( cs.length() == 0 || _size_formatter.parse( cs.toString() ).intValue() >= 0 )
						{
						return true;
						}
					}
				catch( ParseException pe )
					{ // ignored, return false
					}
				return false;
				}
			};
		
		StatusUpdater updater = new StatusUpdater();
		_min_opt = new SizeOption( group, "min_size_constraint", updater, _validator.getMinSize(), size_verifier );
		_max_opt = new SizeOption( group, "max_size_constraint", updater, _validator.getMaxSize(), size_verifier );
		_equal_opt = new SizeOption( group, "equal_size_constraint", updater, _validator.getEqualSize(), size_verifier );
		ExclusiveButtonSelection.makeExclusive( _min_opt._selected_button, _equal_opt._selected_button, true );
		ExclusiveButtonSelection.makeExclusive( _max_opt._selected_button, _equal_opt._selected_button, true );
		}
	
	private void createReferenceSection( Composite parent )
		{
		parent = new Composite( parent, SWT.NONE );
		parent.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );
		RowLayout layout = new RowLayout( SWT.HORIZONTAL );
		layout.fill = true;
		parent.setLayout( layout );
		Label l = new Label( parent, SWT.RIGHT );
		l.setText( TextFactory.getText( "SizeValidatorCreation.recorded_size" ) );
		Text t = new Text( parent, SWT.SINGLE | SWT.READ_ONLY );
		// Shows the response's content length using the formatter's locale grouping, e.g. 12345 as
		// 12,345 in an English locale.
		t.setText( _size_formatter.format( _response.getContentLength() ) );
		}

	/**
	 * Used for both formatting and parsing, so grouped text it writes into a field parses back to
	 * the same number.
	 */
	final NumberFormat _size_formatter = NumberFormat.getIntegerInstance();
	
	private SizeOption _min_opt, _max_opt, _equal_opt;
	private final SizeValidator _validator;
	private final HttpResponse _response;
	
	private static class SelectionVerificationState 
		{
		SelectionVerificationState()
			{
			}
		
		public boolean isValid()
			{
			return _has_selection & _fully_selected;
			}
		
		/**
		 * Each SizeOption.update ORs in its checkbox state; starting false means at least one
		 * check is required.
		 */
		public boolean _has_selection = false;
		/**
		 * ANDed with each checked option's non-empty text; starting true means unchecked options
		 * never count against validity.
		 */
		public boolean _fully_selected = true;
		}
	
	class SizeOption
		{
		SizeOption( Composite parent, String btn_key, StatusUpdater updater, int size_suggestion, VerifyListener vl )
			{
			_selected_button = new Button( parent,SWT.CHECK );
			_selected_button.setText( TextFactory.getText( new StringBuilder( "SizeValidatorCreationDialog." ).append( btn_key ).toString() ) );
			_selected_button.setLayoutData( new GridData( SWT.FILL,SWT.FILL,false,false ) );
			// A non-negative suggestion means the constraint exists and starts checked; a negative
			// one, such as a new validator's -1, leaves it unchecked and shows the recorded
			// content length instead.
			_selected_button.setSelection( size_suggestion >= 0 );
			_number_value = new Text( parent, SWT.BORDER | SWT.SINGLE );
			if( size_suggestion < 0 )
				{ // no constraint given: suggest the recorded content length
				size_suggestion = _response.getContentLength();
				}
			_number_value.setText( _size_formatter.format( size_suggestion ) );
			_number_value.setLayoutData( new GridData( SWT.FILL,SWT.FILL,true,false ) );
			// The verifier and StatusUpdater are added after the initial setText, so that text
			// skips verification and no status update runs while the other options are still null.
			_number_value.addVerifyListener( vl );

			SelectionListener numeric_enabler = new SelectionAdapter()
				{
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					_number_value.setEnabled( _selected_button.getSelection() );
					}
				};
			// Called once with no event to match the field's enabled state to the initial checkbox
			// state.
			numeric_enabler.widgetSelected( null ); // initialization
			_selected_button.addSelectionListener( numeric_enabler );
			_selected_button.addSelectionListener( updater );
			_number_value.addModifyListener( updater );
			}

		/**
		 * Returns -1 when unchecked, otherwise the parsed field text; a ParseException is rethrown
		 * as a RuntimeException.
		 */
		public int getValue()
			{
			if( _selected_button.getSelection() == false )
				{
				return -1;
				}
			try
				{
				return _size_formatter.parse( _number_value.getText() ).intValue();
				}
			catch( ParseException pe )
				{
				throw new RuntimeException( pe );
				}
			}
		
		void update( SelectionVerificationState svs )
			{
			boolean b = _selected_button.getSelection();
			svs._has_selection |= b;
			if( b )
				{
				svs._fully_selected &= _number_value.getText().length() > 0;
				}
			}
		
		final Button _selected_button;
		final Text _number_value;
		}

	/**
	 * Routes both checkbox selection and text modification events to updateSelectedOptions.
	 */
	private class StatusUpdater extends SelectionAdapter implements ModifyListener
		{
		StatusUpdater()
			{
			}	
		
		@Override
		public void widgetSelected( SelectionEvent evt )
			{
			updateSelectedOptions();
			}

		@Override
		public void modifyText( ModifyEvent evt )
			{
			updateSelectedOptions();
			}
		}
	
	}
