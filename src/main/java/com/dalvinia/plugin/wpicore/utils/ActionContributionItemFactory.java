package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * <p>Constructs contribution items from actions, with appropriate selection
 * attachments if necessary.  When these items are disposed, their selection
 * attachments are detached.</p>
 */
public class ActionContributionItemFactory
{

  /**
   * <p>Wraps an action and selection listener in a contribution item,
   * along with the appropriate selection attachment, if provided.</p>
   * 
   * <p>If a selection attachment is associated with this factory, and if the
   * action is not a basic selection listener (or if the action implements ISelectionListener),
   * the ISelectionListener given will be attached using the selection attachment appropriately,
   * and that attachment will be detached when the item is disposed.</p>
   * 
   * <p>Basic selection listeners can be attached automatically, as appropriate,
   * using the wrap(BaseSelectionListenerAction) method.</p>
   * 
   * @param action - the action to be wrapped
   * @param selection_listener - the selection listener to attach (if any);
   *                             optional, but should be provided by actions
   *                             with selectable ranges the framework cannot
   *                             see
   * @return a properly configured action contribution item
   */
  public IContributionItem wrap(IAction action,ISelectionListener selection_listener)
  {
    // Detach handle from the attachment. It is null when no listener is given or no attachment is
    // set.
    final Runnable r = ((selection_listener!=null) && (getSelectionAttachment()!=null))
                            ?getSelectionAttachment().attach(selection_listener)
                            :null;
                            
    // Hides the item only when nothing could re-enable it later. That means no attachment or a
    // fixed one, the hide flag is set, and the action is disabled right now.
    if (((getSelectionAttachment()==null) || (getSelectionAttachment().isFixed())) && shouldHidePermanentlyDisabled() && !action.isEnabled())
    {
      return new ContributionItem()
                    {
                      @Override
                      public boolean isVisible()
                      {
                        return false;
                      }
                    };
    }
    
    // Disposing the item runs the detach handle, so the listener is removed along with the item.
    ActionContributionItem result =
              new ActionContributionItem(action)
                  {
                    @Override
                    public void dispose()
                    {
                      if (r!=null)
                      {
                        r.run();
                      }
                      super.dispose();
                    };                    
                  };
    // Every item takes the factory's current mode at the time it is wrapped.
    result.setMode(getMode());
    return result;
  }
  
  public final IContributionItem wrapWithoutSelection(IAction action)
  {
    // The cast selects the ISelectionListener overload; a bare null would be ambiguous among the
    // wrap overloads.
    return wrap(action,(ISelectionListener)null);
  }
  
  public final IContributionItem wrap(IAction action,BaseSelectionListenerAction selection_listener)
  {
    // SelectionAttachment adapts the base action into an ISelectionListener for the general wrap.
    return wrap(action,SelectionAttachment.constructSelectionListenerFor(selection_listener));
  }
  
  public final <T extends IAction & ISelectionListener> IContributionItem wrap(T action)
  {
    // The cast routes to the two-argument overload instead of recursing into this one.
    return wrap(action,(ISelectionListener)action);
  }
  
  public final IContributionItem wrap(BaseSelectionListenerAction action)
  {
    return wrap(action,SelectionAttachment.constructSelectionListenerFor(action));
  }

  public SelectionAttachment getSelectionAttachment()
  {
    return _selection;
  }

  public void setSelectionAttachment(SelectionAttachment selection)
  {
    _selection = selection;
  }
  
  public int getMode()
  {
    return _mode;
  }

  public void setMode(int mode)
  {
    _mode = mode;
  }

  /**
   * @return true if the action is disabled, the selection attachment is fixed
   *         (i.e. will not provide a change notification if the action's enabled
   *         state should change), and this flag is set to true, we will
   *         use a contribution item that is always hidden, rather than the
   *         actual action.
   */
  
  public boolean shouldHidePermanentlyDisabled()
  {
    return _hide_permanently_disabled;
  }

  /**
   * Whether or not to hide actions that are disabled if we won't get a chance
   * to reenable them.
   */
  
  public void setShouldHidePermanentlyDisabled(boolean hide)
  {
    _hide_permanently_disabled = hide;
  }
  
  private SelectionAttachment _selection;
  private int _mode;
  private boolean _hide_permanently_disabled;
}
