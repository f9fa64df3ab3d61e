/*
 * Check-box action that beautifies every registered structured document when checked, and restores
 * each document's source text when unchecked. register records, per document, the source, the
 * model and a format processor found for the content type. attachTo hooks a source viewer so that
 * the old document's entry is dropped when the viewer's input changes or its control is disposed.
 * The action is enabled only while some document is registered, and ACTION_MAP lets other code
 * find the action attached to a viewer.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.sse.core.internal.format.IStructuredFormatProcessor;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.internal.FormatProcessorsExtensionReader;

/**
 * Toggles text viewer source formatting.
 * 
 *
 */
class FormatSourceAction extends Action implements ITextInputListener, IBeautifyAction
{
	/**
	 * Initializes a new action.
	 */
	public FormatSourceAction(final IViewPart part)
	{
		super(TextFactory.getText("Beautify"), /* AS_CHECK_BOX */ 2);
		_status_line = part.getViewSite().getActionBars().getStatusLineManager();
		// Stays disabled until register adds a document that has a format processor.
		setEnabled(false);
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("beautify.png"));
	}
	
	public void run()
	{
		// The status line may offer no monitor, so a NullProgressMonitor is used instead to keep
		// the calls below uniform.
		IProgressMonitor monitor = _status_line.getProgressMonitor();
		if (monitor == null)
			monitor = new NullProgressMonitor();
		
		// There is one unit of work per registered document, so three documents give three ticks.
		monitor.beginTask(getText(), _document_map.size());
		if (isChecked())
		{
			for (DocumentAttributes attributes : _document_map.values())
			{
				attributes.applyFormatting(monitor);
				// Cancelling returns at once without calling done, and later documents are left
				// untouched.
				if (monitor.isCanceled())
					return;
				
				monitor.worked(1);
			}
		}
		else
		{
			for (Map.Entry<IDocument, DocumentAttributes> entry : _document_map.entrySet())
			{
				entry.getValue().reset(entry.getKey());
				if (monitor.isCanceled())
					return;
				
				monitor.worked(1);
			}
		}
		
		monitor.done();
	}

	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {}

	public void inputDocumentChanged(IDocument oldInput, IDocument newInput)
	{
		// Only an actual removal can change the enabled state; documents that were never
		// registered are ignored.
		if (_document_map.remove(oldInput) != null)
			updateEnabledState();
	}
	
	private void updateEnabledState()
	{
		setEnabled(!_document_map.isEmpty());
	}
	
	public void attachTo(final SourceViewer viewer)
	{
		viewer.getControl().addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e)
			{
				ACTION_MAP.remove(viewer);
				// Passing the viewer's current document as the old input reuses the removal path,
				// which drops its entry and refreshes enablement.
				FormatSourceAction.this.inputDocumentChanged(viewer.getDocument(), null);
				viewer.removeTextInputListener(FormatSourceAction.this);
			}
		});
		
		// If the viewer listeners are ever removed, this mapping will have to be removed as well.
		ACTION_MAP.put(viewer, this);
		viewer.addTextInputListener(this);
	}
	
	/**
	 * Registers a document with this action.
	 * @param document
	 * @param model
	 * @param source
	 * @param ct
	 */
	void register(final IDocument document, final IStructuredModel model, final Object source, final IContentType ct)
	{
		IStructuredFormatProcessor processor = FormatProcessorsExtensionReader.getInstance().getFormatProcessor(ct.getId());
		if (processor != null)
		{
			final DocumentAttributes attributes = new DocumentAttributes(source, model, processor);
			_document_map.put(document, attributes);
			// When the toggle is already on, a newly registered document is formatted immediately
			// rather than waiting for the next run.
			if (isChecked())
			{
				IProgressMonitor monitor = _status_line.getProgressMonitor();
				// No NullProgressMonitor is substituted here, so formatting may receive a null
				// monitor.
				if (monitor != null)
					monitor.beginTask(getText(), IProgressMonitor.UNKNOWN);

				attributes.applyFormatting(monitor);
				if (monitor != null)
					monitor.done();
			}
		}
		else
		{
			// Re-registering a document whose content type has no processor drops any earlier
			// entry for it.
			_document_map.remove(document);
		}
		
		updateEnabledState();
	}
	
	static class DocumentAttributes
	{
		DocumentAttributes(Object source, IStructuredModel model, IStructuredFormatProcessor processor)
		{
			_source = source;
			_model = model;
			_processor = processor;
		}
		
		/**
		 * Resets the document with the text of its source.
		 * @param document
		 */
		void reset(IDocument document)
		{
			// Restores the text from the source object's toString, which discards formatting
			// applied through the model.
			document.set(_source.toString());
		}
		
		/**
		 * Reformats the model based on a formatting processor retrieved previously for
		 * the specified content type.
		 * @param monitor 
		 */
		void applyFormatting(IProgressMonitor monitor)
		{
			_processor.setProgressMonitor(monitor);
			try
			{
				_processor.formatModel(_model);
			}
			catch (Exception ex)
			{
				// Failures are logged rather than thrown, so run keeps going through the other
				// documents and the monitor is still cleared below.
				WstSsePluginBridge.log("Unable to apply source reformatting", ex);
			}
			
			_processor.setProgressMonitor(null);
		}
		
		private final Object _source;
		private final IStructuredFormatProcessor _processor;
		private final IStructuredModel _model;
	}
	
	private final Map<IDocument, DocumentAttributes> _document_map = new HashMap<IDocument, DocumentAttributes>();
	private final IStatusLineManager _status_line;
	
	/**
	 * Maps source viewers to the action attached to them.
	 */
	static final Map<SourceViewer, FormatSourceAction> ACTION_MAP = new HashMap<SourceViewer, FormatSourceAction>();
}
