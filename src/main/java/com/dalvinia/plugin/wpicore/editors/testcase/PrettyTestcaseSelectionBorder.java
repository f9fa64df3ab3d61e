/*
 * Wraps caller content in an outer composite whose painted background shows the state of the
 * attached testcase selection, with an optional link bar underneath explaining that state. The
 * constructor builds the outer, inner and optional link composites and registers three listeners:
 * selection changes, application state changes and painting. Selection and state events only call
 * redraw(), which queues at most one asynchronous repaint. The resulting paint calls
 * redraw(PaintEvent), which works out the status, recolours the link bar and fills the outer
 * composite. Disposing the outer composite runs the detach callback returned by the selection
 * attachment.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction;
import com.dalvinia.plugin.wpicore.playback.actions.RewindReplayAction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Draws a border around a composite, appropriate to what the specified selection points to.
 * The three most common kinds of selections are:
 * <ul>
 * <li> The whole testcase
 * <li> A recorded sesssion, likely to be currently replaying
 * <li> A replay.
 * </ul>
 */
public final class PrettyTestcaseSelectionBorder {

  /**
   * True while a repaint is queued through asyncExec, so bursts of selection or state events
   * collapse into one repaint.
   */
  private AtomicBoolean _pending_redraw = new AtomicBoolean( false );
  /**
   * Last selection that was an ISingleTestcaseElementSelection; other kinds of selection leave it
   * unchanged, and it is null until the first matching event.
   */
  private ISingleTestcaseElementSelection _selection;

  private final Composite _border_composite;
  private final Composite _inner_composite;
  private final Composite _explanatory_text_composite;
  private final Link _explanatory_text;
  /**
   * Editor part behind the most recent selection event, or null when that event came from any
   * other part; the link actions and the link's enabled state depend on it.
   */
  private TestcaseEditor2 _selected_editor;

  /**
   * Pixel width of the band left around the inner composite by the outer GridLayout; only this
   * band and the spacing show the painted background.
   */
  public final static int MARGIN_THICKNESS = 2;

  /**
   * @param explain_things adds an explanatory text link below the contents
   */
  public PrettyTestcaseSelectionBorder( Composite parent,
                                        SelectionAttachment selection,
                                        boolean explain_things ) {
    // Composite structure:
    // Outer composite has the "border"
    _border_composite = new Composite( parent, SWT.NONE );

    // Must come after _border_composite exists, because attachTo registers a dispose listener on
    // it and redraw() uses its display.
    attachTo( selection );

    _border_composite.addPaintListener( createPaintListener() );

    // Then there's an inner composite that will host the real contents.
    final GridLayout layout = new GridLayout( 1, false );
    // A 2-pixel margin on each side, with the per-side extra margins zeroed so they add nothing to
    // the band; verticalSpacing 1 separates the content from the link bar.
    layout.marginHeight = MARGIN_THICKNESS;
    layout.marginWidth = MARGIN_THICKNESS;
    layout.verticalSpacing = 1;
    layout.marginBottom = 0;
    layout.marginTop = 0;
    layout.marginLeft = 0;
    layout.marginRight = 0;
    _border_composite.setLayout( layout );

    _inner_composite = new Composite( _border_composite, SWT.NONE );
    _inner_composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

    final FillLayout fl = new FillLayout();
    // Gives the content the default GridLayout margins, so it sits inset as in an ordinary grid
    // composite.
    fl.marginHeight = new GridLayout().marginHeight;
    fl.marginWidth = new GridLayout().marginWidth;
    _inner_composite.setLayout( fl );

    if( explain_things ) {

      // Probably a mix between link / label would be good... Requires some SWT widget that has
      // a label and an optional hyperlink.
      _explanatory_text_composite = new Composite( _border_composite, SWT.BORDER );
      _explanatory_text_composite.setLayout( new GridLayout( 1, false ) );
      // Does not grab space, so the bar takes only its preferred height below the inner composite.
      _explanatory_text_composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false ) );

      _explanatory_text = new Link( _explanatory_text_composite, SWT.NONE );
      _explanatory_text.setLayoutData( new GridData( SWT.CENTER, SWT.CENTER, true, true ) );
      // Starts empty; redraw(PaintEvent) sets the text for each status.
      _explanatory_text.setText( "" );
      // Link clicks arrive as SWT.Selection events with evt.text set to the clicked href.
      _explanatory_text.addListener( SWT.Selection, createLinkSelectionListener() );
    } else {
      // Null fields tell redraw(PaintEvent) to skip all link-bar updates.
      _explanatory_text_composite = null;
      _explanatory_text = null;
    }
  }

  /**
   * Links use a Listener instead of a SelectionListener; the link's href text tells which action
   * to run.
   */
  public Listener createLinkSelectionListener() {
    // Dispatches on the href: "rewind" and "errors" check for a selected editor first; an unknown
    // href does nothing.
    return new Listener() {

      @Override
      public void handleEvent( Event evt ) {
        if( "rewind".equals( evt.text ) ) {
          if( _selected_editor != null ) {
            RewindReplayAction.rewind( _selected_editor );
          }
        } else if( "errors".equals( evt.text ) ) {
          if( _selected_editor != null ) {
            // Republishes the editor's current testcase selection through its selection provider;
            // the Error View is then opened whether or not an editor is selected.
            _selected_editor
              .getEditingPane()
              .getSelectionProvider()
              .setSelection( _selected_editor.getEditingPane().getTestcaseSelection().getSelection() );
          }
          try {
            PlatformUI
              .getWorkbench()
              .getActiveWorkbenchWindow()
              .getActivePage()
              .showView( "com.dalvinia.plugin.wpicore.errors.ErrorView" );
          } catch( PartInitException e ) {
            // A failure to open the view is logged and otherwise ignored.
            Debug.log.out( "Can't display Error View - ", e );
          }
        } else if( "support".equals( evt.text ) ) {
          // Opens the support wizard for the testcase that owns the replay the selected editor is
          // displaying.
          SupportWizard
            .launchWizard( _border_composite.getShell(),
                           TextFactory.getText( "ReplayErrorDialog.support_wizard.title" ),
                           TextFactory.getText( "ReplayErrorDialog.support_wizard.description" ),
                           _selected_editor.getEditingPane().getTestcaseSelection().getDisplayedReplay().getParent() );
        }
      }
    };
  }

  /**
   * This should set the background color, as a side-effect update the components of
   * _explanatory_text_composite.
   */
  public void redraw( PaintEvent evt ) {
    // The status is recomputed on every paint from the current selection and the global
    // application state, so nothing here is cached between paints.
    final PlaybackSelectionListenerAction.TestcaseSelectionStatus status =
      PlaybackSelectionListenerAction.isTestcaseSelectionViable( _selection,
                                                                 AppStateMonitor.getInstance()
                                                                 .getState() );
    Pattern pattern_to_use = null;
    // A null label text hides the link bar through GridData.exclude; an empty string keeps the bar
    // visible with no text.
    String label_text = null;
    Color label_color = null;
    switch( status ) {
      case NOT_VIABLE_FOR_REPLAY:
        evt.gc.setBackground( ColorCache.GREY_BG );
        break;
      // The label colour is set, but the text stays null, so the bar is still excluded.
      case VIABLE_FOR_REPLAY:
        evt.gc.setBackground( ColorCache.GREY_BG );
        label_color = ColorCache.GREY_BG;
        break;
      case CURRENTLY_PAUSED:
      case CURRENTLY_REPLAYING:
        evt.gc.setBackground( ColorCache.PALE_GREEN );
        label_color = ColorCache.GREEN_BG;

        label_text = TextFactory.getText( "PrettyTestcaseSelectionBorder.replay_in_progress" );
        break;
      // The empty, non-null text keeps the bar visible as a blank white strip while recording.
      case CURRENTLY_RECORDING:
        evt.gc.setBackground( ColorCache.RECORDING_LIGHT_RED );
        label_text = "";
        label_color = ColorCache.WHITE;
        break;
      case DONE_REPLAYING:
        // A finished replay is drawn red when its result has a serious error and green otherwise,
        // each with its own message.
        if( _selection.getReplay().getResult().hasSeriousError() ) {
          evt.gc.setBackground( ColorCache.PALE_RED );

          label_color = ColorCache.RED_BG;
          label_text = TextFactory.getText( "PrettyTestcaseSelectionBorder.this_is_a_failed_replay" );
        } else {
          evt.gc.setBackground( ColorCache.PALE_GREEN );
          label_color = ColorCache.GREEN_BG;
          label_text = TextFactory.getText( "PrettyTestcaseSelectionBorder.this_is_a_replay" );
        }
    }

    if( _explanatory_text != null ) {

      if( label_text != null ) {
        // A null text keeps the previous text, which is harmless because the bar is excluded
        // below.
        _explanatory_text.setText( label_text );
      }
      // A null label colour restores the widget's default background.
      _explanatory_text_composite.setBackground( label_color );
      _explanatory_text.setBackground( label_color );
      final GridData gd = (GridData)_explanatory_text_composite.getLayoutData();
      gd.exclude = label_text == null;

      // Disabled when no editor is selected, so the rewind and errors links cannot be clicked
      // without an editor.
      _explanatory_text.setEnabled( _selected_editor != null );

      // Lays the bar out again because its text and exclusion may have changed.
      _explanatory_text_composite.layout();
    }

    // redraw in case we changed layouts..
    _border_composite.layout();

    // now draw the current composite bounds in the specified color.
    evt.gc.setAdvanced( true );
    evt.gc.setForeground( ColorCache.BLACK );
    // Fills the whole outer area with the background chosen by the switch; the inner composite
    // covers all of it except the margins and spacing.
    evt.gc.fillRectangle( 0, 0, _border_composite.getSize().x, _border_composite.getSize().y );
    evt.gc.setBackgroundPattern( pattern_to_use );
    evt.gc.fillRectangle( 0, 0, _border_composite.getSize().x, _border_composite.getSize().y );
    if( pattern_to_use != null ) {
      evt.gc.setAlpha( 0x7F );
      evt.gc.drawRectangle( 0, 0, _border_composite.getSize().x - 1, _border_composite.getSize().y - 1 );
    }
  }

  /**
   * The wrapper object is not returned; it stays reachable only through the listeners it
   * registered on its widgets.
   */
  public static Composite createPrettyTestcaseSelectionBorder( Composite parent,
                                                               SelectionAttachment selection,
                                                               boolean explain_things ) {
    return new PrettyTestcaseSelectionBorder( parent, selection, explain_things )._inner_composite;
  }

  private PaintListener createPaintListener() {
    return new PaintListener() {

      @Override
      public void paintControl( PaintEvent evt ) {
        redraw( evt );
      }
    };
  }

  /**
   * Attaches dynamic selection update listener
   */
  private void attachTo( SelectionAttachment selection ) {

    // attach returns a Runnable that removes this listener; it is kept so the dispose listener can
    // run it.
    final Runnable detatch = selection.attach( new ISelectionListener() {
      @Override
      public void selectionChanged( IWorkbenchPart part, ISelection selection ) {
        // A selection of another kind keeps the previous _selection, but _selected_editor is still
        // updated from the part.
        if( selection instanceof ISingleTestcaseElementSelection ) {
          _selection = (ISingleTestcaseElementSelection)selection;
        }
        if( part instanceof TestcaseEditor2 ) {
          _selected_editor = (TestcaseEditor2)part;
        } else {
          _selected_editor = null;
        }
        redraw();
      }
    } );

    AppStateMonitor
      .getInstance()
      .addAsyncAppStateListener( new AppStateListener() {
        @Override
        public void applicationStateChanged( AppState apstate ) {
          // The status depends on the application state, so any state change needs a repaint.
          redraw();
        }
      },
                                 _border_composite );

    // Once the top-level composite goes away, remove the currentSelectionService listener.
    _border_composite.addDisposeListener( new DisposeListener() {
      @Override
      public void widgetDisposed( DisposeEvent event ) {
        // Detaches the selection listener once the outer composite is disposed.
        detatch.run();
      }
    } );
  }

  /**
   * @return the composite that has the border that you can set layout and layout data on.
   */
  public Control getControl() {
    // The outer composite is the one a parent's layout positions.
    return _border_composite;
  }

  public Composite getComposite() {
    return _inner_composite;
  }

  /**
   * Redraws with state on the SWT event thread.
   */
  public void redraw() {
    // Only the first caller after the last run queues work; later callers are dropped, because the
    // paint reads the current state anyway.
    if( _pending_redraw.compareAndSet( false, true ) ) {

      _border_composite.getDisplay().asyncExec( new Runnable() {
        @Override
        public void run() {
          // The flag is cleared before repainting, so a request that arrives during the paint
          // queues a new one.
          _pending_redraw.set( false );
          // The composite may be disposed between queuing and running.
          if( !_border_composite.isDisposed() ) {
            _border_composite.redraw();
          }
        }
      } );
    }
  }
}
