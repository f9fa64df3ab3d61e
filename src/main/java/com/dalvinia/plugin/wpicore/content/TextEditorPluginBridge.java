/*
 * Static helpers that wire Eclipse text-editor infrastructure into a SourceViewer. displayDocument
 * connects a document provider to a storage input, applies the storage charset and sets the
 * document and optional annotation model on the viewer. After that, the connection is left with an
 * attached DisconnectionListener. configureAnnotationsFromPreferences styles annotation types on a
 * ruler and painter from workbench preferences, and uses simple defaults for types without
 * preferences. createFindActions registers find/replace, find-next and find-previous as global
 * action handlers.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import java.util.ResourceBundle;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.FindNextAction;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

/**
 * Source editor/viewer plugin bridge
 */
class TextEditorPluginBridge {

    /**
     * Displays <code>input</code> in <code>viewer</code> using a normal style document

     * @param viewer
     * @param input
     * @param annotations
     * @param docprovider
     * @throws CoreException
     */
    public static void displayDocument(SourceViewer viewer, IStorageEditorInput input, boolean annotations, IDocumentProvider docprovider) throws CoreException {
        // connect must precede getAnnotationModel and getDocument. Every connect needs a matching
        // disconnect.
        docprovider.connect(input);
        // Stays null until the listener is attached. Any exception before that leaves it null, so
        // the finally block disconnects.
        DisconnectionListener listener = null;
        try {
            IAnnotationModel annotation_model = null;

            // A projection viewer gets the provider's annotation model even when annotations were
            // not requested.
            if ( annotations || viewer instanceof ProjectionViewer ) {
                annotation_model = docprovider.getAnnotationModel(input);
                if (annotations) {
                    // The listener is added only when annotations were explicitly requested.
                    annotation_model.addAnnotationModelListener(new AnnotationMovementDamager(viewer));
                }
            }

            // Apply the storage charset to the document provider
            IStorage storage = input.getStorage();
            // The charset is applied only when the storage reports one and the provider accepts
            // encodings. It is set before the document is fetched and set on the viewer.
            if (storage instanceof IEncodedStorage && docprovider instanceof IStorageDocumentProvider) {
                String encoding = ((IEncodedStorage)storage).getCharset();
                if (encoding != null) {
                    ((IStorageDocumentProvider)docprovider).setEncoding(input, encoding);
                }
            }

            viewer.setDocument(docprovider.getDocument(input), annotation_model);

            // Assigned only after attach returns. From then on this method no longer disconnects
            // the input.
            DisconnectionListener dl = new DisconnectionListener (viewer, docprovider, input);
            dl.attach();
            listener = dl;
        } finally {
            if (listener == null) {
                docprovider.disconnect(input);
            }
        }
    }

    /**
     * Configure annotations from preferences
     * @param overview
     * @param painter
     * @param color_cache
     * @param control
     * @param annotation_types
     */
    public static void configureAnnotationsFromPreferences(IOverviewRuler overview, AnnotationPainter painter, ISharedTextColors color_cache, Control control, String[] annotation_types){
        // Unlike a plain skip, types without a preference entry still get simple defaults.
        AnnotationPreferenceLookup pref_lookup = new AnnotationPreferenceLookup();
        for (String annotation_type : annotation_types) {
            AnnotationPreference prefs = pref_lookup.getAnnotationPreference(annotation_type);
            if (prefs == null) {
                ContentViewerFactory.configureAnnotationWithSimpleDefaults(overview, painter, control, annotation_type);
            } else {
                RGB rgb = prefs.getColorPreferenceValue();

                Color color;
                if (rgb != null) {
                    color = color_cache.getColor(rgb);
                } else {
                    // Used when the preference carries no RGB value.
                    color = ContentViewerFactory.createDefaultAnnotationColor(control);
                }

                // The overview ruler and painter must be non-null whenever a type's preferences
                // enable them.
                if (prefs.getOverviewRulerPreferenceValue()) {
                    overview.addAnnotationType(annotation_type);
                    overview.setAnnotationTypeColor(annotation_type, color);
                    overview.setAnnotationTypeLayer(annotation_type, prefs.getPresentationLayer());
                }
                if (prefs.getTextPreferenceValue()) {
                    if (prefs.getHighlightPreferenceValue()) {
                        painter.addHighlightAnnotationType(annotation_type);
                    } else {
                        // No text style is passed here, so the painter's default style applies.
                        painter.addAnnotationType(annotation_type);
                    }
                    painter.setAnnotationTypeColor(annotation_type, color);
                }
            }
        }
    }


    /**
     * Creates the find/replace actions and adds them to the Edit Action Bars. It also returns a
     * runnable to be invoked on update of the global actions.
     * @param part
     * @param bars
     * @return Returns a runnable which can be invoked on update of the actions
     */
    public static Runnable createFindActions(IWorkbenchPart part, IActionBars bars) {
        // Bundle keys are prefixed with the part's simple class name. A part class MyView reads
        // keys starting with "MyView.FindReplace.".
        String prefix = part.getClass().getSimpleName();
        ResourceBundle bundle  = TextFactory.getDefaultFactory().getUnifiedBundle();

        FindReplaceAction findreplace = new FindReplaceAction(bundle, prefix + ".FindReplace.", part); //$NON-NLS-1$
        findreplace.setActionDefinitionId(ITextEditorActionDefinitionIds.FIND_REPLACE);
        findreplace.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("find.gif")); //$NON-NLS-1$
        // Installed as the FIND global handler, so the workbench's Find command runs this action
        // for the part.
        bars.setGlobalActionHandler(ITextEditorActionConstants.FIND, findreplace);

        FindNextAction findnext = new FindNextAction(bundle, prefix + ".FindNext.", part, true); //$NON-NLS-1$
        findnext.setActionDefinitionId(ITextEditorActionDefinitionIds.FIND_NEXT);
        bars.setGlobalActionHandler(ITextEditorActionConstants.FIND_NEXT, findnext);

        // The last argument selects the direction: true searches forward, false searches backward.
        FindNextAction findprev = new FindNextAction(bundle, prefix + ".FindPrevious.", part, false); //$NON-NLS-1$
        findprev.setActionDefinitionId(ITextEditorActionDefinitionIds.FIND_PREVIOUS);
        bars.setGlobalActionHandler(ITextEditorActionConstants.FIND_PREVIOUS, findprev);

        // The returned runnable receives all three actions, so the caller can update them together
        // when global actions change.
        return new UpdateDispatchRunner(findreplace, findnext, findprev);
    }
}
