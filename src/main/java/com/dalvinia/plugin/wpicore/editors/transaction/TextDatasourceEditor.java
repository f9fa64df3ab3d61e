/*
 * Edits a constant datasource as plain text in a source viewer. setSource decodes the source's
 * content with a chosen charset and loads it without reporting a change. Any later text edit drops
 * the held source and fires a change event. getSource then builds a FixedValueSource from the
 * current document text and charset, and keeps returning it until the next edit.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.content.SourceViewerProxy;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TextDatasourceEditor extends DatasourceEditor {
	public TextDatasourceEditor( DatasourceEditorInitializationContext context, Composite parent )
	{
		super( context, parent );
		_viewer = SourceViewerProxy.createProxy( parent, SWT.H_SCROLL | SWT.V_SCROLL );
		_viewer.setDocument( "" );
		ISourceViewer viewer = _viewer.getViewer();
		viewer.setEditable( !context._read_only );
		viewer.addTextListener( _change_listener );
	}
	
	public void setSource( DatasourceEditorSelectionContext context )
	{
		ConstantDataSource source = context.getTextSource();
		// Receiving the same source object again returns early, so the viewer is not reloaded.
		if ( source == _source )
			return;
		_source = source;
		if ( _source instanceof FixedValueSource )
			_charset = ( (FixedValueSource) _source ).getCharsetName();
		else
			_charset = context.getTextCharsetName();

		RegionReader reader = new RegionReader( context.getName(), _source, _charset );
		reader.decode();
		_charset = reader.getCharset().name();
		
		ISourceViewer viewer = _viewer.getViewer();
		// The listener is detached while the document is loaded, so this programmatic change
		// neither clears _source nor fires a change event. The finally block re-attaches it even
		// if loading fails.
		viewer.removeTextListener( _change_listener );
		try
		{
			_viewer.setDocument( reader.getDecodedContent().toString() );
		}
		finally
		{
			viewer.addTextListener( _change_listener );
		}
	}
	
	public DataSource getSource()
	{
		// Built lazily from the viewer text after any edit, and cached until the next edit.
		if ( _source == null )
		{
			_source = new FixedValueSource(
				DataSourceInitializer.createUserInitiatedContext(),
				_viewer.getViewer().getDocument().get(),
				_charset );
		}
		return _source;
	}
	
	public Control getControl()
	{
		return _viewer.getControl();
	}

	private final SourceViewerProxy _viewer;
	ConstantDataSource _source;
	private String _charset;
	
	private final ITextListener _change_listener =
		new ITextListener()
		{
			public void textChanged( TextEvent event )
			{
				// Drops the held source so that getSource rebuilds it from the edited text.
				_source = null;
				fireChangeEvent();
			}
		};
}
