/*
 * Builds an SWT panel where a user edits a JavaScript extraction script and a target variable
 * name, and test-runs the script against one recorded HTTP request and response. Edits to the
 * script document, the variable combo or the decoding combo call runScript, which reads the
 * current text on the calling thread and hands a check to a one-thread executor. checkScript then
 * compiles the script, runs the extractor on a fresh UserState, and reports the message, the
 * extracted text and the positions of each extracted value in the response body to the
 * ExtractorConfigurationListener. Nothing is evaluated until enableScriptEvaluation is called, and
 * script edits are only watched after setExtractorData has run, because it registers the document
 * listener. createActor builds the final extractor from the same script text and variable name.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.param.OutOfDataError;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.param.ParameterSetProvider;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.ByteArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.javascript.ExtractorScript;
import com.dalvinia.javascript.Script;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.content.JavascriptSourceViewerFacade;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Actor-configuration panel for {@link ScriptedExtractor} creation. Contains the
 * extraction script text editor, as well as extractor parameters:
 * <li> {@link #_variable_name} - variable name
 * <li> {@link #_always_url_encode} - the always URL-encode option.
 * 
 * Script evaluation is triggered by script or variable-name modification and runs on a
 * single-thread pool that keeps only the most recent pending request.
 */
public class ScriptedExtractorConfigurationPanel extends Composite
	{
	/**
	 * Create the GUI using the provided HTTP request-response transaction and repository.  
	 * @param parent object to attach the extractor configuration UI controls.
	 * @param result_listener listener that responds with the extractor state on configuration changes. 
	 * @param txn HTTP message pair the script is evaluated against.
	 * @param repo repository providing the datasets for script parameters. 
	 */
	public ScriptedExtractorConfigurationPanel( Composite parent, ExtractorConfigurationListener result_listener, HttpTransaction txn, Repository repo )
		{
		super( parent,SWT.NONE );
		_config_listener = result_listener;
		_request = txn.getRequest();
		_response = txn.getResponse();
		// One provider built from the repository's datasets is shared by every trial run; each run
		// wraps it in a new UserState.
		_param_provider = new ParameterProvider( new ParameterSetProvider( repo.getDatasetList(), false ) );
		setLayout( new GridLayout( 2,false ) );
		Label l = new Label( this,SWT.LEFT | SWT.WRAP );
		l.setText( TextFactory.getText( "ScriptedExtractorConfigurationPanel.description" ) );
		l.setLayoutData( new GridData( SWT.LEFT,SWT.FILL,true,false,2,1 ) );
		l = new Label( this,SWT.LEFT );
		l.setText( TextFactory.getText( "Script" ) );
		l.setLayoutData( new GridData( SWT.LEFT,SWT.FILL,true,false,2,1 ) );
		// Shared by the variable-name and decoding combos, so a change to either re-runs the
		// script check.
		ModifyListener check_state_listener = new ModifyListener() 
			{
			@Override
			public void modifyText( ModifyEvent e ) 
				{
				runScript();  
				}
			};
		_script_viewer = new JavascriptSourceViewerFacade( this,SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL );
		_script_viewer.getControl().setLayoutData( new GridData( SWT.FILL,SWT.FILL,true,true,2,1 ) );
		l = new Label( this,SWT.RIGHT );
		l.setText( TextFactory.getText( "ExtractorConfigurationPanel.variable_name" ) );
		l.setLayoutData( new GridData( SWT.FILL,SWT.CENTER,false,false ) );
		_variable_name = new Combo( this,SWT.BORDER );
		_variable_name.setLayoutData( new GridData( SWT.FILL,SWT.CENTER,true,false ) );
		_variable_name.addModifyListener( check_state_listener );
		l = new Label( this,SWT.RIGHT );
		l.setText( TextFactory.getText( "ExtractorConfigurationPanel.apply_content_decoding" ) );
		l.setLayoutData( new GridData( SWT.FILL,SWT.CENTER,false,false ) );
		Combo decode_content = new Combo( this,SWT.DROP_DOWN | SWT.READ_ONLY );
		decode_content.setItems( new String[] { DECODE_OPTION_NONE,DECODE_OPTION_HTML,DECODE_OPTION_JAVASCRIPT } );
		HeaderValueAttributesMap content_type = _response.getHeaders().getHeaderValueMap( HeaderID.CONTENT_TYPE );
		// Preselects the decoding option from the response Content-Type base value: anything
		// containing html or xml picks index 1 (e.g. text/html or application/xhtml+xml),
		// javascript picks index 2, and a missing header or any other type keeps 0, matching the
		// item order set above.
		int decode_selection = 0;
		if( content_type != null )
			{
			String mime = content_type.getBaseValue();
			if( mime != null )
				{
				if( mime.contains( "html" ) || mime.contains( "xml" ) )
					{
					decode_selection = 1;
					}
				else if( mime.contains( "javascript" ) )
					{
					decode_selection = 2;
					}
				}
			}
		decode_content.select( decode_selection );
		decode_content.addModifyListener( check_state_listener );
		decode_content.setLayoutData( new GridData( SWT.LEFT,SWT.CENTER,false,false ) );
		_always_url_encode = new Button( this,SWT.CHECK );
		_always_url_encode.setText( TextFactory.getText( "ExtractorConfigurationPanel.always_url_encode" ) );
		_always_url_encode.setLayoutData( new GridData( SWT.FILL,SWT.FILL,true,false,2,1 ) );
		// The checkbox only refreshes the message filter; it does not re-run the script.
		_always_url_encode.addSelectionListener( new SelectionAdapter() 
			{
			@Override
			public void widgetSelected( SelectionEvent e )
				{
				checkConfiguration();
				}
			} );
		// One core and one maximum thread with a queue of capacity one and DiscardOldestPolicy:
		// while a check runs, each new request replaces the queued one, so typing three characters
		// during a running check leaves only the third one queued to run next.
		_executor = new ThreadPoolExecutor( 1,1,1,TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>( 1 ),new ThreadPoolExecutor.DiscardOldestPolicy() );
		}

	/**
	 * Always a single-element array holding the combo's current text, which may be empty.
	 */
	public String[] getVariableNames()
		{
		return new String[] { _variable_name.getText() };
		}

	public void setExtractorData( HttpExtractor existing_extractor )
		{
		// Both the variable name and script content come from the old extractor being edited; 
		// load the default extractor script text if there's nothing to edit.
		String script_content;
		if( existing_extractor instanceof ScriptedExtractor )
			{
			ScriptedExtractor extractor = ( ScriptedExtractor )existing_extractor;
			script_content = extractor.getScript().getScriptText();
			_variable_name.setText( extractor.getVariableName() );
			}
		else
			{
			// Without an extractor to edit, a later call keeps whatever script the user already
			// has instead of reloading the template.
			if( _script_initialized )
				{
				return;
				}
			try
				{
				// The template is read from scripts/extractor_template.js under the configuration
				// directory; if reading fails, a minimal extract(response) function returning a
				// constant is used instead.
				File template = new File( SystemProperties.getConfigFileLocation(),"scripts/extractor_template.js" );
				script_content = FileUtilities.loadTextFile( template );
				}
			catch( IOException e )
				{
				script_content = "function extract(response)\n\t{\n\treturn 'result';\n\t}";
				}
			_always_url_encode.setSelection( false );
			}
		// On the first call the content is set before the document listener exists, so loading
		// does not itself trigger a check; later calls with an existing extractor do, as does the
		// variable-name setText above through its modify listener.
		_script_viewer.setContent( script_content );
		// The flag makes the listener register only once, however often this method runs.
		if( _script_initialized == false )
			{
			_script_viewer.addListener( new IDocumentListener()
				{
				@Override
				public void documentChanged( DocumentEvent event ) 
					{
					runScript(); 
					}
				@Override
				public void documentAboutToBeChanged( DocumentEvent event ) {}
				} );
			_script_initialized = true;
			}
		}

	/**
	 * Update the extraction-message selection filter. 
	 */
	void checkConfiguration()
		{
		// No filtering for the scripted extractor.
		_config_listener.updateHttpMessageFilter( HttpMessageFilters.EVERYTHING );
		}

	public void runScript()
		{
		// Until enableScriptEvaluation sets the flag, every call returns here, including those
		// coming from the listeners.
		if( !_enable_script_checks )
			{
			return; // script evaluation not enabled yet
			}
		// Both values are read here on the calling thread and passed into the task, so the worker
		// never reads the widgets.
		String script_text = _script_viewer.getContent();
		String variable_name = _variable_name.getText();
		Runnable runnable = new Runnable() 
			{
			@Override
			public void run() 
				{
				checkScript( script_text,variable_name );
				}
			};
		_executor.execute( runnable );
		}
	
	private void checkScript( String script_text, String variable_name )
		{
		CharSequence result = null;
		List<Position> match_locations = new ArrayList<Position>();
		boolean script_valid = false;
		String message;
		try
			{
			// A non-null compile message ends the check early with an invalid state and an empty
			// result.
			message = Script.getCompileError( script_text );
			if( message != null )
				{
				handleScriptEvaluationResult( message,"",new Position[0],false );
				return;
				}
			// Interim state shown while the script runs; the final updateState call replaces it,
			// and both calls run on the executor thread.
			_config_listener.updateState( TextFactory.getText( "script_support.running" ),true,"(waiting for script result...)",new Position[0] );
			
			ExtractorScript script = new ExtractorScript( "extractor", script_text );
			HttpExtractor extractor = new ScriptedExtractor( script,variable_name,true );				
			
			UserState state = new UserState();
			state.setParameterProvider( _param_provider );
			script.initUserState( state );
			Collection<String> initial_variable_names = new ArrayList<String>(); // variables present before extraction are excluded from the result
			initial_variable_names.addAll( state.getUserVariableNames() );
			extractor.extractData( _request, _response, state, null );
			// Set as soon as extractData returns, so an exception thrown after this point still
			// reports the script as valid, together with that exception's message.
			script_valid = true;				
			// Only names that appear after extraction count as extracted; e.g. if the state held x
			// before and x and token after, only token is reported.
			Collection<String> variable_names = state.getUserVariableNames();
			for( String name : initial_variable_names )
				{
				variable_names.remove( name );
				}
			byte[] content = HttpMessageFilters.EVERYTHING.capture( _response ).peekByteArray(); // full response content, searched for the extracted values
			if( variable_names.size() == 0 )
				{
				handleScriptEvaluationResult( TextFactory.getText( "ScriptedExtractorConfigurationPanel.nothing_extracted" ),"", new Position[0],false );
				return;
				}
			else if( variable_names.size() == 1 )
				{ // Special case of a single variable: show the variable value alone, no need to create the dictionary listing 
				// The single value is shown as-is, decoded with the platform default charset by
				// new String(bytes).
				byte[] bytes = state.getVariable( variable_names.iterator().next() );
				findResultInContent( content, bytes, match_locations );
				result = new String( bytes );
				}
			else
				{ // there are at least 2 User variables in the state: create dictionary-like listing
				// Builds name=value lines joined by newlines; e.g. a holding 42 and an empty b
				// give "a=42\nb=", and empty values are neither searched for nor printed.
				StringBuilder buffer = new StringBuilder();
				for( String name : variable_names )
					{
					if( buffer.length() > 0 )
						{
						buffer.append( '\n' );
						}
					buffer.append( name ).append( '=' );
					byte[] value = state.getVariable( name );
					if(  value != null && value.length > 0 )
						{
						findResultInContent( content, value, match_locations );
						buffer.append( new String( value ) );
						}
					}
				result = buffer.toString();
				}
			}
		catch( ExtractorSourceNotFoundException e )
			{
			message = TextFactory.getText( "ScriptedExtractorConfigurationPanel.message_not_found" );
			}
		catch( OutOfDataError oode )
			{
			message = TextFactory.getText( "ScriptedExtractorConfigurationPanel.out_of_data" );
			}
		catch( Throwable t )
			{
			// Script runtime errors are recognized by the simple class name EcmaError and reported
			// with their message; any other throwable is logged and its raw message shown.
			if( t.getClass().getSimpleName().equals( "EcmaError" ) )
				{
				message = TextFactory.getText( "ScriptedExtractorConfigurationPanel.script_error", new Object[] { t.getMessage() } );
				}
			else
				{
				Debug.log.out( "ScriptedExtractorConfigurationPanel.checkScript()",t ); // unexpected exception
				message = t.getMessage();
				}				
			}
		// On success, message still holds the null returned by getCompileError, so the listener
		// receives a null message along with the result and match positions.
		handleScriptEvaluationResult( message,result,match_locations.toArray( new Position[match_locations.size()] ),script_valid );
		}

	private void handleScriptEvaluationResult( String message, CharSequence result, Position[] matches, boolean valid )
		{
		_config_listener.updateState( message, valid, result, matches );
		}
	
	private void findResultInContent( byte[] content, byte[] result, List<Position> match_locations )
		{
		if( result.length == 0 )
			{
			return; // nothing to find for an empty result
			}
		// Each search restarts one byte after the previous hit, and the loop uses the returned
		// index as an offset into the whole content, so overlapping occurrences are each recorded,
		// e.g. "aa" in "aaa" at positions 0 and 1.
		for( int index = ByteArrayUtils.findSubarray( content, 0, content.length, result ); index >= 0; 
			index = ByteArrayUtils.findSubarray( content, index + 1, content.length - ( index + 1 ), result ) )
			{
			match_locations.add( new Position( index, result.length ) );
			}		
		}
	
	public void suggestVariables( String[] variables )
		{
		_variable_name.setItems( variables );
		if( variables.length > 0 )
			{
			_variable_name.select( 0 );
			}
		}

	public void setVariablesOk( boolean ok )
		{
		// A null background restores the control's default color; false paints it with the red
		// highlight.
		_variable_name.setBackground( ok ? null : ColorCache.RED_BG );
		}

	/**
	 * Returns null for an empty script; otherwise builds the extractor with the same arguments as
	 * the trial run in checkScript.
	 */
	protected ScriptedExtractor createActor()
		{
		String content = _script_viewer.getContent();
		if( content.length() <= 0 )
			{
			return null;
			}
		ExtractorScript script = new ExtractorScript( "extractor", content );
		return new ScriptedExtractor( script,_variable_name.getText(),true );
		}

	public void activate()
		{
		// Refreshes the message filter, then queues a new check if evaluation is enabled.
		checkConfiguration();
		runScript();
		}

	@Override
	public void dispose()
		{
		super.dispose();
		// shutdown stops new tasks but lets a running or queued check finish; a runScript call
		// after this is dropped, since DiscardOldestPolicy ignores tasks once the executor is shut
		// down.
		_executor.shutdown();
		}

	public void enableScriptEvaluation()
		{
		if( _enable_script_checks == false )
			{
			_enable_script_checks = true;
			}
		}
	
	private ExtractorConfigurationListener _config_listener;
	private final HttpRequest _request;
	private final HttpResponse _response;
	private JavascriptSourceViewerFacade _script_viewer;
	private Combo _variable_name;
	private Button _always_url_encode;
	/**
	 * Set by the first setExtractorData call; guards both template loading and listener
	 * registration.
	 */
	private boolean _script_initialized = false;
	private ThreadPoolExecutor _executor;
	/**
	 * Gates runScript; starts false and is only ever switched on.
	 */
	private boolean _enable_script_checks = false; 
		
	/**
	 * Combo items in index order 0, 1, 2, which the Content-Type preselection in the constructor
	 * relies on.
	 */
	private static final String DECODE_OPTION_NONE = TextFactory.getText( "None" );
	private static final String DECODE_OPTION_HTML = TextFactory.getText( "HTMLXML" );
	private static final String DECODE_OPTION_JAVASCRIPT = TextFactory.getText( "Javascript" );
	private ParameterProvider _param_provider;
	}
