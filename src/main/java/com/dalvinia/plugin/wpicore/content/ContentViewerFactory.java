/*
 * Builds JFace source viewers for HTTP messages and text. They use structured viewers reached by
 * reflection through a bridge class, and fall back to a plain SourceViewer and Document when that
 * bridge or its dependencies cannot be loaded. The bridge lookup runs once and is cached in two
 * static fields; after a failed lookup, the JavaScript configuration, beautify and WST display
 * methods return early. Throwables from reflection go through rethrowNonClassError, so checked
 * exceptions and linkage errors lead to the fallback while other Errors propagate, and
 * RuntimeExceptions are rethrown unchanged. Passing annotation types at creation turns on an
 * annotation ruler, an overview ruler and an annotation painter.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.dalvinia.jface.SimpleAnnotationAccess;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.resource.BufferedTextElementStorage;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.resource.TextElementStorage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.VerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.editors.text.EditorsUI;

/** Creates text content viewers for HTTP messages and plain text, using the WST structured
 * text support when it is available.
 */
abstract public class ContentViewerFactory
{
  /**
   * Pixel width of the annotation column, used for both the composite ruler column and the
   * fallback VerticalRuler.
   */
  static final int ANNOTATION_DECORATION_RULER_WIDTH = 16;
  /**
   * The cached bridge class; null before the lookup and also after a failed lookup.
   */
  private static Class<?> _wstSseBridgeClass;
  /**
   * Set on the first lookup and never reset. When it is true and the class is null, the bridge is
   * known to be unavailable.
   */
  private static boolean _wstSseBridgeLookupAttempted;
  
  public static SourceViewer createResponseViewer(HttpMessageFilter filter,
                                                  HttpTransaction txn,
                                                  Composite parent,
                                                  int swt_style,
                                                  String ...annotation_types)
  {
    // The request goes along with the response so its URL can name the displayed storage.
    return createAndDisplay(parent, swt_style, filter, txn.getRequest(), txn.getResponse(), annotation_types);
  }

  public static SourceViewer createRequestViewer(HttpMessageFilter filter,
                                                 HttpTransaction txn,
                                                 Composite parent,
                                                 int swt_style,
                                                 String ... annotation_types)
  {
    HttpRequest request = txn.getRequest();
    // The request serves both as the source of the URL and as the message whose content is shown.
    return createAndDisplay(parent, swt_style, filter, request, request, annotation_types);
  }

  public static void displayRequestIn(SourceViewer viewer,
                                       HttpMessageFilter filter,
                                       HttpTransaction txn,
                                       boolean enable_annotations)
  {
    HttpRequest request = txn.getRequest();
    displayMessageIn(viewer, filter, request, request, enable_annotations);
  }

  public static void displayResponseIn(SourceViewer viewer,
                                       HttpMessageFilter filter,
                                       HttpTransaction txn,
                                       boolean enable_annotations)
  {
    displayMessageIn(viewer, filter, txn.getRequest(), txn.getResponse(), enable_annotations);
  }

  public static void displayTextIn(SourceViewer viewer, String text, boolean enable_annotations)
  {
    clearContent(viewer);
    displayPlainTextIn(viewer, text, enable_annotations);
  }

  private static void displayPlainTextIn(SourceViewer viewer, String text, boolean annotations)
  {
    // A null model shows the document without annotations; a model is created only when
    // annotations are requested.
    IAnnotationModel model = null;
    if(annotations)
    {
      model = new AnnotationModel();
      model.addAnnotationModelListener(new AnnotationMovementDamager(viewer));
    }
    viewer.setDocument(new Document(text), model);
  }

  private static SourceViewer createAndDisplay(Composite parent,
                               int swt_style,
                               HttpMessageFilter filter,
                               HttpRequest request,
                               BaseMessage message,
                               String annotation_types[])
  {
    SourceViewer viewer = createSourceViewer(parent, swt_style, annotation_types);
    // Annotations are enabled exactly when at least one annotation type was given.
    displayMessageIn(viewer, filter, request, message, annotation_types.length > 0);
    return viewer;
  }

  private static IAnnotationAccess createAnnotationAccess()
  {
    try
    {
      // Loading by name means that a missing class, or a class whose dependencies are missing,
      // falls back to SimpleAnnotationAccess instead of failing.
      return (IAnnotationAccess)Class.forName("org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess").
        getDeclaredConstructor().newInstance();
    }
    catch(Throwable t)
    {
      // Checked exceptions and LinkageErrors reach the fallback return; any other Error is thrown
      // from here.
      rethrowNonClassError(t);
      return new SimpleAnnotationAccess();
    }
  }

  /**
   * Returns normally for any Exception and for LinkageError such as NoClassDefFoundError, so the
   * caller falls back. Any other Error, for example OutOfMemoryError, is thrown.
   */
  private static void rethrowNonClassError(Throwable t)
  {
    // Class.forName() is correct to throw a ClassNotFoundException, but if the class is found, and
    // its dependencies are not, it throws a NoClassDefFoundError that we need to catch in the
    // generic way below. This ensure return types are consistent, and no messing with
    // NoClassDefFoundErrors in the calling functions must be done on the return value.
    if(t instanceof Error && (! (t instanceof LinkageError)))
      throw (Error)t;
  }

  public static SourceViewer createSourceViewer(Composite parent,
                                                int swt_style,
                                                String ...annotation_types)
  {
    IAnnotationAccess annotation_access = createAnnotationAccess();
    IOverviewRuler overview_ruler = null;
    ISharedTextColors color_cache = EditorsUI.getSharedTextColors();
    boolean use_annotations = annotation_types.length > 0;
    
    // The overview ruler stays null without annotations and is passed as null to whichever viewer
    // is built.
    if(use_annotations)
      overview_ruler = new OverviewRuler(annotation_access, 15, color_cache);

    SourceViewer viewer;
    try
    {
      // The composite ruler is passed to the bridge even when it has no columns, that is, without
      // annotations.
      CompositeRuler projection_ruler = new CompositeRuler();
      if(use_annotations)
      {
        // Annotation decoration ruler at the left:
        AnnotationRulerColumn annotation_display =
          new AnnotationRulerColumn(ANNOTATION_DECORATION_RULER_WIDTH,
                                    annotation_access);
        for(String annotation_type : annotation_types)
          annotation_display.addAnnotationType(annotation_type);
        projection_ruler.addDecorator(0, annotation_display);
      }

      // If the bridge is unavailable, getWstSseBridge throws ClassNotFoundException, which the
      // catch below turns into the fallback. Exceptions thrown inside the bridge method arrive
      // wrapped in InvocationTargetException and fall back too, while a failed cast to
      // ProjectionViewer is a RuntimeException and propagates.
      ProjectionViewer pv = (ProjectionViewer)getWstSseBridge().
          getDeclaredMethod("createSourceViewer",
                            Composite.class,
                            IVerticalRuler.class,
                            IOverviewRuler.class,
                            boolean.class,
                            int.class).
          invoke(null, parent, projection_ruler, overview_ruler, use_annotations, swt_style);

      // Projection support is installed only on the bridge-built viewer; the fallback SourceViewer
      // gets none.
      new ProjectionSupport(pv, annotation_access, color_cache).install();
      viewer = pv;
    }
    // Don't convert RuntimeException into Throwable or Error
    catch(RuntimeException re)
    {
      // Caught first so that the Throwable branch below does not turn programming errors into a
      // silent fallback.
      throw re;
    }
    catch(Throwable t)
    {
      rethrowNonClassError(t);
      // Create a basic source viewer instead:
      VerticalRuler ruler = null;
      // The fallback ruler is created only for annotations; a null ruler gives a viewer without a
      // vertical ruler.
      if(use_annotations)
        ruler = new VerticalRuler(ANNOTATION_DECORATION_RULER_WIDTH, annotation_access);

      viewer = new SourceViewer(parent, ruler, overview_ruler, use_annotations, swt_style);
    }
    
    // Both the bridge path and the fallback path share this painter setup.
    if(use_annotations)
    {
      // Create an annotation painter for drawing message markers embedded in the text:
      AnnotationPainter painter = new AnnotationPainter(viewer, annotation_access);
      // Types are configured from editor preferences through the bridge; if that fails, each type
      // gets the simple default color.
      configureAnnotations(overview_ruler, painter, color_cache, viewer.getControl(), annotation_types);
      viewer.addPainter(painter);
      // The painter is registered both as a painter and as a text presentation listener on the
      // same viewer.
      viewer.addTextPresentationListener(painter);
    }
      
    return viewer;
  }
  
  public static void configureJavascriptFormatting(ISourceViewer viewer)
  {
    // After one failed bridge lookup, the call returns at once and leaves the viewer unconfigured.
    if(_wstSseBridgeLookupAttempted && _wstSseBridgeClass == null)
      return; // Short-cut sub-sequent calls if didn't find first time
    
    try
    {
      getWstSseBridge().
          getDeclaredMethod("configureJavascriptFormatting", ISourceViewer.class).
          invoke(null, viewer);
    }
    // Don't convert RuntimeException into Throwable or Error
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Throwable t)
    {
      rethrowNonClassError(t);
      // The failure is only logged, and the viewer keeps its current configuration.
      Debug.log.out("ContentViewerFactory - error configuring WST Javascript support, " +
                    "returning viewer without enhanced configuration", t);
    }
  }
  
  public static void configureJavascriptDocument(IDocument document)
  {
    if(_wstSseBridgeLookupAttempted && _wstSseBridgeClass == null)
      return; // Short-cut sub-sequent calls if didn't find first time
    
    try
    {
      getWstSseBridge().
          getDeclaredMethod("configureJavascriptDocument", IDocument.class).
          invoke(null, document);
    }
    // Don't convert RuntimeException into Throwable or Error
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Throwable t)
    {
      rethrowNonClassError(t);
      Debug.log.out("ContentViewerFactory - error configuring WST Javascript support, " +
                    "returning document without javascript partitioning", t);
    }
  }
  
  public static IBeautifyAction createBeautifyAction(IViewPart part)
  {
    // Returns null when the bridge is unavailable or the call fails, so callers must handle a
    // missing action.
    if(_wstSseBridgeLookupAttempted && _wstSseBridgeClass == null)
      return null;
    
    try
    {
      return (IBeautifyAction)getWstSseBridge().
          getDeclaredMethod("createBeautifyAction", IViewPart.class).
          invoke(null, part);
    }
    // Don't convert RuntimeException into Throwable or Error
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Throwable t)
    {
      rethrowNonClassError(t);
      return null;
    }
  }
  
  private static void configureAnnotations(IOverviewRuler overview,
                                           AnnotationPainter painter,
                                           ISharedTextColors color_cache,
                                           Control control,
                                           String annotation_types[])
  {
    try
    {
      // Unlike the WST bridge, this class is looked up by name on every call and is not cached.
      getTextEditorBridge().
        getDeclaredMethod("configureAnnotationsFromPreferences",
                          IOverviewRuler.class,
                          AnnotationPainter.class,
                          ISharedTextColors.class,
                          Control.class,
                          String[].class).
        invoke(null, overview, painter, color_cache, control, annotation_types);
    }
    // Don't convert RuntimeException into Throwable or Error
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Throwable t)
    {
      rethrowNonClassError(t);
      
      // Can't get editor annotation configuration, fall back to simple defaults for each type
      for(String annotation_type : annotation_types)
        configureAnnotationWithSimpleDefaults(overview, painter, control, annotation_type);
    }
  }

  static void configureAnnotationWithSimpleDefaults(IOverviewRuler overview, AnnotationPainter painter,
                                      Control control, String annotation_type)
  {
    // Every annotation type gets the same color, on overview layer 0.
    Color color = createDefaultAnnotationColor(control);
    overview.addAnnotationType(annotation_type);
    overview.setAnnotationTypeColor(annotation_type, color);
    overview.setAnnotationTypeLayer(annotation_type, 0);
    painter.addAnnotationType(annotation_type);
    painter.setAnnotationTypeColor(annotation_type, color);
  }

  static Color createDefaultAnnotationColor(Control c)
  {
    // The same constant color is used for every annotation type
    return ColorCache.SELECT_BG;
  }
  
  public static void clearContent(SourceViewer viewer)
  {
    // Removes the document and annotation model, then unconfigures the viewer, so each display
    // starts from a blank viewer.
    viewer.setDocument(null, null);
    viewer.unconfigure();
  }
  
  public static void displayMessageIn(SourceViewer viewer,
                                      BufferedTextElementStorage storage,
                                      boolean annotations)
  {
    clearContent(viewer);
    // The WST path is taken only when the runtime class is exactly StructuredTextViewer, compared
    // by name; subclasses and the fallback SourceViewer go straight to plain text.
    boolean wst_configuration = viewer.getClass().getName().
      equals("org.eclipse.wst.sse.ui.internal.StructuredTextViewer");
    if(wst_configuration)
      wst_configuration = wstDisplayMessage(viewer, storage, new TextStorageAccess(storage), annotations);
    if(! wst_configuration)
    {
      // Fall back to a plain text document
      displayPlainTextIn(viewer, storage.getTextContent(), annotations);
    }
    else
    {
      // A redraw follows only the WST display; the plain path sets a new document instead.
      viewer.getControl().redraw();
    }
  
    // Both paths end read-only.
    viewer.setEditable(false);
  }

  public static void displayMessageIn(SourceViewer viewer,
                                      TextElementStorage storage,
                                      String content,
                                      boolean annotations)
  {
    clearContent(viewer);
    boolean wst_configuration = viewer.getClass().getName().
      equals("org.eclipse.wst.sse.ui.internal.StructuredTextViewer");
    if(wst_configuration)
      wst_configuration = wstDisplayMessage(viewer, storage, content, annotations);
    if(! wst_configuration)
    {
      // Fall back to a plain text document
      displayPlainTextIn(viewer, content, annotations);
    }
    else
    {
      viewer.getControl().redraw();
    }
  
    viewer.setEditable(false);
  }
  
  /** Delegates toString() to the _storage.getTextContent() method, so the storage can be passed
   * as a string like object to the displayMessage(...) method in WstSsePluginBridge.
   */
  private static class TextStorageAccess
  {
    private final BufferedTextElementStorage _storage;
    
    TextStorageAccess(BufferedTextElementStorage storage)
    {
      // A null storage is rejected at construction rather than when toString is later called.
      Assert.isNotNull(storage);
      _storage = storage;
    }
    
    @Override
    public String toString()
    {
      return _storage.getTextContent();
    }
  }

  public static void displayMessageIn(SourceViewer viewer,
                                      HttpMessageFilter filter,
                                      HttpRequest request,
                                      BaseMessage message,
                                      boolean annotations)
  {
    // The storage is built from the request line URL, the filter and the message to show.
    displayMessageIn(viewer, new HttpMessageStorage(request.getRequestLine().getUrl(), filter, message),
                     annotations);
  }

  /** Returns true if the content was displayed through the WST structured text support.
   */
  private static boolean wstDisplayMessage(SourceViewer viewer,
                                           TextElementStorage storage,
                                           Object storageaccess,
                                           boolean annotations)
  {
    // Returning false sends the caller to the plain text fallback.
    if(_wstSseBridgeLookupAttempted && _wstSseBridgeClass == null)
      return false; // Short-cut sub-sequent calls if didn't find first time
    
    // Checked on every call and not cached; a missing WST editor configuration point means plain
    // text.
    IExtensionPoint extension_point = Platform.getExtensionRegistry().getExtensionPoint("org.eclipse.wst.sse.ui.editorConfiguration");
    if(extension_point == null)
      return false;

    try
    {
      // The content type is detected from the storage's limited input of 1024 and its name.
      IContentType content_type = Platform.getContentTypeManager().findContentTypeFor(storage.getLimitedInput(1024), storage.getName());

      /* If the content type was not identified, or it is plain text, then don't use
       * the structured text support.
       */
      if(content_type == null || "org.eclipse.core.runtime.text".equals(content_type.getId()))
        return false;
    
      // Returns true only when the bridge call completes; any caught failure returns false so the
      // caller shows plain text.
      getWstSseBridge().
          getDeclaredMethod("displayMessage",
                            SourceViewer.class,
                            Object.class,
                            boolean.class,
                            IContentType.class).
          invoke(null, viewer, storageaccess, annotations, content_type);
      
      return true;
    }
    // Don't convert RuntimeException into Throwable or Error
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Throwable t)
    {
      rethrowNonClassError(t);
      return false;
    }
  }
  
  /** Modifies the position of the annotation a in the annotations model to match the
   *  specified location, either by modifying it in place, or deleting it and adding
   *  it in the new position.
   * @param annotations The annotations model containing a
   * @param a The annotation to modify
   * @param location The new position for a
   */
  public static void setAnnotationPosition(IAnnotationModel annotations, Annotation a, Position location)
  {
    // Models implementing IAnnotationModelExtension can move the annotation in place:
    if(annotations instanceof IAnnotationModelExtension)
    {
      ((IAnnotationModelExtension)annotations).modifyAnnotationPosition(a, location);
    }

    // For others, just delete the annotation and add it again at the new position:
    else if(annotations != null)
    {
      // Without in-place modification the annotation is removed and then re-added, and a null
      // location leaves it removed. A null model does nothing.
      annotations.removeAnnotation(a);
      if(location != null)
        annotations.addAnnotation(a, location);
    }
  }

  private static Class<?> getTextEditorBridge() throws ClassNotFoundException, LinkageError
  {
    // Resolved anew on each call; a missing class surfaces as ClassNotFoundException or
    // LinkageError in the caller.
    return Class.forName("com.dalvinia.plugin.wpicore.content.TextEditorPluginBridge");
  }
  
  private static Class<?> getWstSseBridge() throws ClassNotFoundException, LinkageError
  {
    if(! _wstSseBridgeLookupAttempted)
    {
      // Marked before the attempt, so a failed lookup is not retried on later calls.
      _wstSseBridgeLookupAttempted = true;
      try
      {
        _wstSseBridgeClass = Class.forName("com.dalvinia.plugin.wpicore.content.WstSsePluginBridge");
      }
      catch(ClassNotFoundException | LinkageError e)
      {
        // Logged only on the first failed lookup, since the lookup runs once.
        Debug.log.out("ContentViewerFactory - WST Javascript support not available, " +
                      "enhanced formatting disabled");
      }
    }
      
    // Every call after a failed lookup throws ClassNotFoundException, which the callers' Throwable
    // handlers treat as the fallback case.
    if(_wstSseBridgeClass == null)
      throw new ClassNotFoundException("WstSsePluginBridge (WST SSE UI not available)");
    
    return _wstSseBridgeClass;
  }

  public static void setAnnotationPostion(SourceViewer viewer, Annotation a, Position location)
  {
    // Uses the viewer's current annotation model; if the viewer has none, nothing changes.
    setAnnotationPosition(viewer.getAnnotationModel(), a, location);
  }
}
