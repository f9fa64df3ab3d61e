package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** provides multiple url viewing options. Creates selection action objects for each of the passed in viewer factories
 * to switch between the viewers, which are stacked so that only the selected one is shown. */

public
class StackedSelectableUrlViewer
        extends AbstractSelectableUrlViewer
{
    private final Composite         _control;
    private final StackLayout       _layout;
    private final ViewerSelectionAction[] _selection_actions;

    /**
     * With no factories the default index is -1, so no viewer is activated; otherwise the first
     * factory is shown.
     */
    public StackedSelectableUrlViewer(Composite parent, int style, UrlViewerFactory... viewers)
    { this(parent, style, viewers, viewers.length>0 ? 0 : -1); }

    public StackedSelectableUrlViewer(Composite parent, int style, UrlViewerFactory[] viewers, int active_viewer)
    {
        super(style, viewers);
        _control = new Composite(parent, SWT.NONE);
        _layout = new StackLayout();
        _control.setLayout(_layout);

        // One radio action per factory, in factory order; setActiveViewer(int) uses the same index
        // for both arrays. All start unchecked until an active viewer is chosen below.
        _selection_actions = new ViewerSelectionAction[viewers.length];
        for (int i=0; i<viewers.length; i++)
        { ViewerSelectionAction vsa = new ViewerSelectionAction(viewers[i]); vsa.setChecked(false);
          _selection_actions[i] = vsa; }

        // A negative index leaves no viewer on top and every action unchecked.
        if ( active_viewer>=0 )
            setActiveViewer(active_viewer);
    }

    public void setActiveViewer(UrlViewerFactory viewer)
    {
        // An unknown factory is rejected before any viewer or action state changes.
        int index = ArrayUtils.indexOf(_viewer_factories, viewer);
        if ( index<0 )
            throw new IllegalArgumentException("no such viewer: " + viewer);
        setActiveViewer(index);
    }
    /** set the active viewer by index. the checked state of each selection action is set to true for the selected
     * element and false for the rest. */
    public void setActiveViewer(int index)
    { selectViewer(_viewer_factories[index]);

      for (int i=0; i<_selection_actions.length; i++)
      { _selection_actions[i].setChecked(i==index); } }

    protected Composite getContainer()
    { return _control; }

    /**
     * Puts the selected viewer's control on top of the stack; a null viewer leaves the stack
     * showing nothing. The relayout is needed for the new topControl to appear.
     */
    protected UrlViewer selectViewer(UrlViewerFactory factory)
    { UrlViewer viewer = super.selectViewer(factory);
      Control ctrl = null;
      if ( viewer!=null )
          ctrl = viewer.getControl();
      _layout.topControl = ctrl;
      _control.layout();

      return viewer; }

    /**
     * Lists the factories whose action is checked, so it is empty when no action is checked.
     */
    public Collection<UrlViewerFactory> getSelectedViewer()
    { Collection<UrlViewerFactory> viewers = new ArrayList<UrlViewerFactory>(_selection_actions.length);

      for (ViewerSelectionAction vsa : _selection_actions)
      { if ( vsa.isChecked() )
            viewers.add(vsa._factory); }

      return viewers; }

    /** returns a copy of the selection actions, one for each viewer of this composite. */
    public IAction[] getSelectionActions()
    { return _selection_actions.clone(); }

    public void addViewerSelectionListener(final ViewerSelectionListener listener, final UrlViewerFactory factory)
    { for (ViewerSelectionAction vsa : _selection_actions)
      { if ( vsa._factory!=factory )
            continue;

        // Only CHECKED changes are forwarded. The new value may be a Boolean or text; text other
        // than "true" in any case counts as unchecked.
        vsa.addPropertyChangeListener
        ( new IPropertyChangeListener()
          { public void propertyChange(PropertyChangeEvent event)
            { if ( !IAction.CHECKED.equals(event.getProperty()) )
                  return;
              Object value = event.getNewValue();
              boolean checked;
              if ( value instanceof Boolean )
                  checked = (Boolean) value;
              else
                  checked = Boolean.parseBoolean(value.toString());
              listener.viewerSelectionChanged(factory, checked); } }); } }

    /**
     * Example: id "x" gives
     * "com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer.ViewerSelectionAction#x".
     */
    public static String toActionId(String viewerid)
    { return StackedSelectableUrlViewer.class.getName()+".ViewerSelectionAction#"+viewerid; }

    /**
     * Keeps the action enabled only while targetviewer's selection action is checked, starting
     * from the current checked state.
     */
    public void synchronizeActionWithViewer(final IAction action, UrlViewerFactory targetviewer)
    { addViewerSelectionListener
      ( new ViewerSelectionListener()
        { public void viewerSelectionChanged(UrlViewerFactory viewer, boolean visible)
          { action.setEnabled(visible); } }
      , targetviewer );
      action.setEnabled(getSelectedViewer().contains(targetviewer)); }

    /** notified of changes to the selection states of the selection actions of a StackedSelectableUrlViewer */

    public
    interface ViewerSelectionListener
    { void viewerSelectionChanged(UrlViewerFactory viewer, boolean selected); }

    /** UrlViewerFactory specific radio action that shows the associated viewer when run */

    class ViewerSelectionAction
            extends Action
    {
        final UrlViewerFactory _factory;

        ViewerSelectionAction(UrlViewerFactory uvf)
        { super(uvf.getName(), AS_RADIO_BUTTON);
          setImageDescriptor(uvf.getImageDescriptor());
          // Factories without an id give an action without an id.
          String id = uvf.getId();
          if ( id!=null )
              setId(toActionId(id));
          _factory = uvf; }

        /**
         * Only switches the shown viewer; it does not change the checked state of the other
         * actions.
         */
        public void run()
        { StackedSelectableUrlViewer.this.selectViewer(_factory); } }
}
