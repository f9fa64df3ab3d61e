/*
 * Wraps a projection source viewer with JavaScript formatting and creates its document lazily on
 * the first setContent. Later calls reuse that document, and document listeners attach to it.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.util.ListenerManager;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JavascriptSourceViewerFacade implements ListenerManager<IDocumentListener>{

	public JavascriptSourceViewerFacade(Composite parent, int style){
		_viewer = new ProjectionViewer(parent,null,null,false,style);
		ContentViewerFactory.configureJavascriptFormatting(_viewer);
	}
	
	public Control getControl(){
		return _viewer.getControl();
	}
	
	public void setContent(String script){
		if(_document != null){
			// Replacing the text, rather than the document, keeps listeners that are already
			// attached.
			_document.set(script);
			return;
		}
		
		_document = new Document(script);
		ContentViewerFactory.configureJavascriptDocument(_document);
		_viewer.setDocument(_document);
	}
	
	/**
	 * Returns an empty string until content has been set.
	 */
	public String getContent(){
		if(_document == null)
			return "";
		return _document.get();
	}
	
	/**
	 * Requires setContent to have run first, because _document stays null until then.
	 */
	@Override
	public void addListener(IDocumentListener listener) {
		_document.addDocumentListener(listener);
	}

	@Override
	public void removeListener(IDocumentListener listener) {
		_document.removeDocumentListener(listener);
	}
	
	private IDocument _document;
	private final SourceViewer _viewer;
}
