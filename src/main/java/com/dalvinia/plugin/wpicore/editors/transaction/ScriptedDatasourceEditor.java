/*
 * Hosts a script editor whose text is run in the background as a datasource script, showing the
 * computed value or the error in a read-only result pane below it. Each edit of the script field
 * triggers a run on a single worker thread, and the outcome is posted back to the UI thread, where
 * updateResult stores it, sets the validity flag and notifies change listeners. getSource builds a
 * fresh ScriptedSource from the current text only while that flag is set, so callers see null
 * until the text on screen has run successfully. setSource loads a ScriptedSource's script or,
 * failing that, a template file; loading the text itself triggers the first run.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.novocode.naf.swt.custom.LiveSashForm;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.param.ParameterSetProvider;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.net.http.UserState;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.ScriptedSource;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class ScriptedDatasourceEditor extends DatasourceEditor
{
	/**
	 * Builds a vertical sash with the editable script pane above the result pane, and creates the
	 * executor that runs scripts off the UI thread.
	 */
	public ScriptedDatasourceEditor( DatasourceEditorInitializationContext context, Composite parent )
	{
		super( context, parent );
		
		// Captured once here; every script run builds its parameter provider over this same list.
		_datasets = context._repository.getDatasetList();
		
		_body = new Composite( parent, SWT.NONE );
		_body.setLayout( new GridLayout( 1, false ) );
		LiveSashForm sash = new LiveSashForm( _body, SWT.VERTICAL );
		sash.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		
		Composite script_area = new Composite( sash, SWT.NONE );
		script_area.setLayout( new GridLayout( 1, false ) );
		Label label = new Label( script_area, SWT.NONE );
		label.setText( TextFactory.getText( "Script:" ) );
		label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
		_script_field = new Text( script_area, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		_script_field.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		// In read-only mode the script cannot be edited, but it still runs when setSource loads
		// it. The result pane is never editable.
		_script_field.setEditable( !context._read_only );
		// The listener is attached before any text is set, so the setText in setSource already
		// starts the first run.
		_script_field.addListener( SWT.Modify, _modify_listener );
		
		Composite result_area = new Composite( sash, SWT.NONE );
		result_area.setLayout( new GridLayout( 1, false ) );
		label = new Label( result_area, SWT.NONE );
		label.setText( TextFactory.getText( "Result:" ) );
		label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
		_result_field = new Text( result_area, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL );
		_result_field.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		_result_field.setEditable( false );
		
		sash.setChildBorder( script_area, 0 );
		sash.setChildBorder( result_area, 0 );
		
		// single worker; a newer script run replaces a pending one. The worker ends with the editor.
		_executor = new ThreadPoolExecutor( 1, 1, 1L, TimeUnit.MILLISECONDS, 
			new ArrayBlockingQueue<Runnable>( 1 ), new ThreadPoolExecutor.DiscardOldestPolicy() );
		_body.addDisposeListener( e -> _executor.shutdown() );
	}
	
	public void setSource( DatasourceEditorSelectionContext context )
	{
		String text = null;
		DataSource source = context.getSource();
		
		// Only a ScriptedSource supplies its script. Any other source, no source, or a script
		// whose text is null falls back to the template.
		if ( source != null && source instanceof ScriptedSource )
			text = ( (ScriptedSource)source ).getScript().getScriptText();

		if ( text == null )
		{
			try
			{
				// The template is read from the configuration directory. If it is missing or
				// unreadable, the editor starts empty instead of failing.
				File template = new File( SystemProperties.getConfigFileLocation(),
					"scripts/datasource_template.js" );
				text = FileUtilities.loadTextFile( template );
			}
			catch ( IOException e )
			{
				text = "";
			}
		}

		// Setting the text fires the Modify listener, which queues a run of the loaded script.
		_script_field.setText( text );
	}

	public DataSource getSource()
	{
		// _valid is cleared as soon as a run is queued and set only by a successful run of the
		// current text, so this is null while a run is pending or after a failure.
		if ( !_valid )
			return null;
		
		String script = _script_field.getText();
		return new ScriptedSource( DataSourceInitializer.createUserInitiatedContext(),
			new DatasourceScript( "datasource script", script ) );
	}

	public Control getControl()
	{
		return _body;
	}
	
	private class ScriptChangedListener implements Listener
	{
		ScriptChangedListener(){}
		
		@Override
		public void handleEvent( Event event )
		{
			// Both values are read on the UI thread, because the worker must not touch widgets.
			// script_text is later compared with the field to recognise stale results.
			final String script_text = _script_field.getText();
			final Widget widget = event.widget;
			
			// Shows the running message, clears validity and fires a change event, so listeners
			// see getSource return null until this run reports back.
			updateResult( TextFactory.getText( "script_support.running" ),
					false );
			
			Runnable runnable = new Runnable() {
				public void run()
				{
					try
					{
						DatasourceScript script = new DatasourceScript( "script", script_text );
						ScriptedSource source = new ScriptedSource( DataSourceInitializer.createUserInitiatedContext(), script );
						UserState user_state = new UserState();
						// Each run gets a fresh UserState whose parameters come from the
						// repository datasets. The script initialises that state before the source
						// is assembled against it.
						user_state.setParameterProvider( new ParameterProvider( new ParameterSetProvider( _datasets, false ) ) );
						script.initUserState( user_state );
						
						DataSourceAssembler assembler = new DataSourceAssembler( user_state );
						// The source is assembled with the prepared user state and its value
						// rendered as a string, which is what the Result pane then shows.
						final String result = DataSourceAssembler.getValueAsString( assembler, source );
						
						asyncUpdateResult( result, true );
					}
					catch ( Throwable e )
					{
						// Any throwable, including script errors, shows its message (its name when it
						// has none) and leaves the source invalid.
						asyncUpdateResult( e.getMessage() != null ? e.getMessage() : e.toString(), false );
					}
				}
					
				private void asyncUpdateResult( final String result, final boolean valid )
				{
					// The result is posted back to the UI thread and dropped if the widget was
					// disposed or the script edited in the meantime.
					AsyncUpdater.asyncIfNotDisposed( widget, new Runnable(){
						public void run()
						{
							if ( script_text.equals( _script_field.getText() ) )
								updateResult( result, valid );						
						}
					} );
				}
			};
			
			// A run already executing still finishes, but its result is dropped as the text has
			// changed. Only a queued run is replaced by this one.
			_executor.execute( runnable );
		}
	}
	
	/**
	 * Runs on the UI thread, either directly from the listener or through the async post.
	 * Listeners notified by fireChangeEvent can call getSource and get the new validity.
	 */
	void updateResult( String result, boolean valid )
	{
		_result_field.setText( result );
		_valid = valid;
		fireChangeEvent();
	}
	
	private final Composite _body;
	private final Text _script_field;
	private final Text _result_field;
	private final Listener _modify_listener = new ScriptChangedListener();
	private List<DataSet> _datasets;
	private ThreadPoolExecutor _executor;
	/**
	 * Starts false, so getSource returns null until the first run of the current text succeeds.
	 */
	private volatile boolean _valid = false;
}
