/*
 * Builds a JFace SourceViewer and, when annotation types are given, adds annotation display to it.
 * With one or more types, it creates an annotation access, an overview ruler, a vertical ruler and
 * an AnnotationPainter, and styles each type from the workbench annotation preferences. With no
 * types, those parts are null and documents are set without an annotation model. The constructor
 * order matters: the fields that createViewer reads are assigned before it is called, and
 * configureAnnotations runs last because it needs the viewer's control.
 */
package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.AnnotationPreferenceLookup;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;

/**
 * Proxy around a source viewer
 */
public class SourceViewerProxy {

    /**
     * Constructor
     * @param parent
     * @param style
     * @param annotationtypes
     */
    SourceViewerProxy(Composite parent, int style, String...annotationtypes) {
        // Must be assigned before createViewer, because useAnnotations reads it there.
        _annotation_types = annotationtypes;
        // An empty type list yields a plain viewer with no rulers and no painter.
        boolean useannotations = annotationtypes.length > 0;

        if (useannotations) {
            _annotation_access = new DefaultMarkerAnnotationAccess();
            // Overview ruler 15 pixels wide. _color_cache is already set because field
            // initializers run before the constructor body.
            _overview_ruler = new OverviewRuler(_annotation_access, 15, _color_cache);
        } else {
            _annotation_access = null;
            _overview_ruler = null;
        }

        // createViewer is protected and can be overridden. It relies on _annotation_access and
        // _overview_ruler already being assigned.
        _viewer = createViewer(parent, style);
        if (useannotations) {
            // The painter needs the finished viewer, so it is created after createViewer.
            _painter = new AnnotationPainter (_viewer, _annotation_access);
            // Box strategies are registered before configureAnnotations so that box and dashed-box
            // text styles resolve.
            initializePainter();
            _viewer.addPainter(_painter);
            _viewer.addTextPresentationListener(_painter);
        } else {
            _painter = null;
        }


        // With no types the loop in configureAnnotations never runs, so the null ruler and null
        // painter are never touched.
        configureAnnotations();
    }

    /**
     * Initializes the text painter
     */
    private void initializePainter() {
        // Maps the two box style keys to solid and dashed outline strategies.
        _painter.addTextStyleStrategy(AnnotationPreference.STYLE_BOX, new AnnotationPainter.BoxStrategy(SWT.LINE_SOLID));
        _painter.addTextStyleStrategy(AnnotationPreference.STYLE_DASHED_BOX, new AnnotationPainter.BoxStrategy(SWT.LINE_DASH));
    }

    /**
     * Sets the color of type
     * @param type
     * @param color
     */
    public void setAnnotationColor(String type, Color color) {
        // Both are null when no annotation types were given, so this call then does nothing.
        if (_overview_ruler != null) {
            _overview_ruler.setAnnotationTypeColor(type, color);
        }
        if (_painter != null) {
            _painter.setAnnotationTypeColor(type, color);
        }
    }

    /**
     * Configure annotations from preferences
     */
    private void configureAnnotations(){
        Control ctrl = getControl();
        AnnotationPreferenceLookup pref_lookup = new AnnotationPreferenceLookup();
        // Types without a preference entry are skipped entirely.
        for (String annotation_type : _annotation_types) {
            AnnotationPreference prefs = pref_lookup.getAnnotationPreference(annotation_type);
            if (prefs != null) {
                RGB rgb = prefs.getColorPreferenceValue();

                Color color;
                if (rgb != null) {
                    color = _color_cache.getColor(rgb);
                } else {
                    // Used when the preference carries no RGB value.
                    color = ContentViewerFactory.createDefaultAnnotationColor(ctrl);
                }

                // The ruler and painter are non-null here, because this loop only runs when types
                // were given.
                if (prefs.getOverviewRulerPreferenceValue()) {
                    _overview_ruler.addAnnotationType(annotation_type);
                    _overview_ruler.setAnnotationTypeColor(annotation_type, color);
                    _overview_ruler.setAnnotationTypeLayer(annotation_type, prefs.getPresentationLayer());
                }
                if (prefs.getTextPreferenceValue()) {
                    if (prefs.getHighlightPreferenceValue()) {
                        _painter.addHighlightAnnotationType(annotation_type);
                    } else {
                        // Passes the preference's text style. Box and dashed-box map to the
                        // strategies registered in initializePainter.
                        _painter.addAnnotationType(annotation_type, prefs.getTextStyleValue());
                    }
                    _painter.setAnnotationTypeColor(annotation_type, color);
                }
            }
        }
    }

    /**
     * @return Returns the annotation painter
     */
    public AnnotationPainter getPainter() {
        return _painter;
    }

    /**
     * Creates the viewer
     * @param parent
     * @param style
     * @return Returns the source viewer control
     */
    protected SourceViewer createViewer(Composite parent, int style) {
        // Vertical ruler 16 pixels wide, only with annotations. Otherwise both rulers passed below
        // are null.
        VerticalRuler ruler = null;
        if (useAnnotations()) {
            ruler = new VerticalRuler(16, _annotation_access);
        }

        SourceViewer viewer = new SourceViewer(parent, ruler, _overview_ruler, true, style);
        // A presentation reconciler is installed without any damager or repairer set here.
        IPresentationReconciler reconciler = new PresentationReconciler();
        reconciler.install(viewer);
        return viewer;
    }

    /**
     * @return Returns the source viewer
     */
    public ISourceViewer getViewer() {
        return _viewer;
    }

    /**
     * @return Returns the current source selection
     */
    public ITextSelection getSelection() {
        // Returns null when the viewer's selection is not a text selection.
        ISelection selection = _viewer.getSelection();
        if (!(selection instanceof ITextSelection)) {
            return null;
        }
        return (ITextSelection)selection;
    }


    /**
     * @return Returns the control
     */
    public Control getControl(){
        return _viewer.getControl();
    }

    /**
     * Sets the source to be displayed
     * @param content
     * @param model
     */
    public void setDocument(String content, IAnnotationModel model) {
        // Wraps the content in a new Document each time, replacing the previous document and
        // model.
        _viewer.setDocument(new Document(content), model);
        if (_painter != null) {
            // Repaints right after the document and model are swapped. The painter exists only
            // when annotation types were given.
            _painter.paint(8);
        }
    }

    private boolean useAnnotations() {
        if (_annotation_types.length > 0)
            return true;
        return false;
    }

    /**
     * Creates the annotation model and attaches it to the source viewer
     * @param content
     */
    public void setDocument(String content) {
        // Stays null without annotation types, so the viewer gets no model.
        IAnnotationModel model = null;

        if (useAnnotations()) {
            model = createAnnotationModel();
        }
        setDocument(content, model);
    }

    /**
     * Creates an annotation model.  Derived classes that need an external annotation model manager must override this method
     * @return Returns the annotation model
     */
    public IAnnotationModel createAnnotationModel() {
        // Returns a new, empty model on each call.
        return new AnnotationModel();
    }

    private final ISharedTextColors _color_cache = EditorsUI.getSharedTextColors();
    private final AnnotationPainter _painter;
    private final IOverviewRuler _overview_ruler;
    private final IAnnotationAccess _annotation_access;
    protected final SourceViewer _viewer;
    private final String[] _annotation_types;

    /**
     * Creates a source viewer proxy with an overview ruler for annotations of the
     * specified type
     * @param parent
     * @param style
     * @param annotation_types
     * @return Returns the created proxy
     */
    public static SourceViewerProxy createProxy(Composite parent, int style, String...annotation_types){
        // Passing no types gives a viewer without annotation support.
        return new SourceViewerProxy(parent, style, annotation_types);
    }

}
