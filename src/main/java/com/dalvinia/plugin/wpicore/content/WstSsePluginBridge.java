/*
 * Static helpers that build and configure source viewers with WST structured text and JavaScript
 * tooling. displayMessage loads text into a structured document for a content type and attaches it
 * to the viewer. It then tries the source viewer configurations registered for that type until one
 * applies, and sets up folding when the viewer supports projection. FoldUninstaller ties the
 * folding strategy's lifetime to the viewer's current document and control, and configuration
 * failures are logged as warnings through log().
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.ui.text.JavaScriptSourceViewerConfiguration;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;
import org.eclipse.wst.sse.core.internal.ltk.modelhandler.IModelHandler;
import org.eclipse.wst.sse.core.internal.modelhandler.ModelHandlerRegistry;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.sse.ui.internal.ExtendedConfigurationBuilder;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.projection.AbstractStructuredFoldingStrategy;

class WstSsePluginBridge extends TextEditorPluginBridge {
	

	public static ProjectionViewer createSourceViewer(
			Composite parent,
			IVerticalRuler vert, 
			IOverviewRuler ov, 
			boolean showAnnotations, 
			int styles) {
		// Returns a StructuredTextViewer, which is a ProjectionViewer, so displayMessage can
		// enable folding on it.
		return new StructuredTextViewer(parent, vert, ov, showAnnotations, styles);
	}
	
	
	/**
	 * Uses the JavaScript plugin's shared color manager and combined preference store, with no
	 * editor. The partitioning name must match the one given in configureJavascriptDocument so the
	 * configuration reads the partitions the document was set up with.
	 */
	public static void configureJavascriptFormatting(ISourceViewer viewer) {
		JavaScriptPlugin plugin = JavaScriptPlugin.getDefault();
		JavaScriptTextTools jstt = plugin.getJavaTextTools();
		viewer.configure(new JavaScriptSourceViewerConfiguration(
				jstt.getColorManager(), plugin.getCombinedPreferenceStore(), null /*editor*/ , "___java_partitioning"/*IJavaPartitions.JAVA_PARTITIONING*/));
	}

	public static void configureJavascriptDocument(IDocument document) {
		JavaScriptTextTools jstt = JavaScriptPlugin.getDefault().getJavaTextTools();
		jstt.setupJavaDocumentPartitioner(document, "___java_partitioning"/*IJavaPartitions.JAVA_PARTITIONING*/);
	}
	
	
	/**
	 * Loads the storage text into a structured document of the given content type and configures the viewer
	 * with the first source viewer configuration registered for that content type that applies without error.
	 */
	public static void displayMessage(
			SourceViewer viewer,
			Object storage,
			boolean show_annotations,
			IContentType content_type
	) throws CoreException {
			
		// The handler is found by content type id, the model it creates supplies the structured
		// document, and the document text comes from storage.toString().
		final IModelHandler handler = ModelHandlerRegistry.getInstance().getHandlerForContentTypeId(content_type.getId());
	    final IStructuredModel model = handler.getModelLoader().createModel();
	    final IStructuredDocument document = model.getStructuredDocument();
	    document.set(storage.toString());
	    
	    IAnnotationModel annotation_model = null;
	    // An annotation model is made when annotations are shown or the viewer can fold; otherwise
	    // the document is set without one. AnnotationMovementDamager listens only when annotations
	    // are shown.
	    if (show_annotations || viewer instanceof ProjectionViewer) {
	    	annotation_model = new AnnotationModel();
	    	if (show_annotations) annotation_model.addAnnotationModelListener(new AnnotationMovementDamager(viewer));
	    }

	    viewer.setDocument(document, annotation_model);
	    
		final ExtendedConfigurationBuilder configs = ExtendedConfigurationBuilder.getInstance();
        
        // Configurations are tried in the order returned, and the first that completes without a
        // RuntimeException ends the method. If every one throws, or none is registered, the viewer
        // keeps the document but gets no configuration from this loop.
        for (SourceViewerConfiguration configuration : configs.getConfigurations("sourceViewerConfiguration", content_type.getId())) try {
			viewer.configure(configuration); // this can fail for configurations that do not suit this content
			// The format action registered for this viewer, if there is one, is given the
			// document, model, storage and content type it should format.
			final FormatSourceAction format_action = FormatSourceAction.ACTION_MAP.get(viewer);
			if (format_action != null) format_action.register(document, model, storage, content_type);
			
			if (viewer instanceof ProjectionViewer) {
				// The folding strategy comes from the same registry, keyed by the same content
				// type id.
				AbstractStructuredFoldingStrategy folder = (AbstractStructuredFoldingStrategy)configs.getConfiguration("foldingstrategy", content_type.getId());
				if (folder != null) {
					ProjectionViewer pv = (ProjectionViewer) viewer;
					// make sure to uninstall the fold manager before the viewer loses its document and/or viewer.
					new FoldUninstaller(pv, folder).connect();
					
					pv.enableProjection();
					folder.init(); // a failure here is caught below and the next configuration is tried
				}
			}
			
			return;
        } catch(RuntimeException re) {
        	log( "Error configuring source viewer " + configuration.getClass(), re);
        	// continue to attempt to configure the viewer.
        }
	}
	
	/** Uninstalls the folding strategy when the viewer's input document changes or its control is disposed.
	 */
	static class FoldUninstaller implements ITextInputListener, DisposeListener {

		private final ProjectionViewer _viewer;
		private final AbstractStructuredFoldingStrategy _provider;
		
		FoldUninstaller(ProjectionViewer viewer, AbstractStructuredFoldingStrategy provider) {
			_viewer = viewer;
			_provider = provider;
		}
		
		/**
		 * Must run before the strategy is used: it registers for input changes and disposal, then
		 * hands the viewer to the strategy.
		 */
		void connect() {
			_viewer.addTextInputListener(this);
			_viewer.getControl().addDisposeListener(this);
			_provider.setViewer(_viewer);
		}
	
		public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) { }
	
		/**
		 * Any new input, including null, uninstalls the strategy, because it was set up for the
		 * document that displayMessage attached.
		 */
		public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
			disconnect();
		}

		public void widgetDisposed(DisposeEvent evt) {
			disconnect();
		}

		/**
		 * After the first disconnect both listeners are gone, so a later input change or disposal
		 * does not uninstall again. The dispose listener is removed only while a control exists.
		 */
		void disconnect() {
			_provider.uninstall();
			_viewer.removeTextInputListener(this);
			final Control ctrl = _viewer.getControl();
			if (ctrl != null) ctrl.removeDisposeListener(this);
		}
	}
	
	static void log(String message, Exception ex) {
		// Logged with WARNING severity and code 0 in this plugin's log.
		WpiCore.getDefault().getLog().log(new Status(Status.WARNING, "com.dalvinia.wpicore", 0, message, ex ));
	}
	
	public static IBeautifyAction createBeautifyAction(IViewPart part) {
		return new FormatSourceAction(part);
	}
	
}
