/*
 * Builds one menu contribution per default actor type for the testcase editor. Each contribution
 * offers an Add submenu, with one action per creation option, plus an Edit... action that shows
 * the actors view. Selection events flow from selectionChanged into the Add submenu, which keeps
 * the selected transaction and re-tests every Add action against it. Running an Add action opens
 * the provider's edit dialog for that transaction and, unless canceled, records the result as an
 * operation on the editor and schedules a refresh.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.actors.ActorCreationOption;
import com.dalvinia.plugin.wpicore.view.actors.ActorListProvider;
import com.dalvinia.plugin.wpicore.view.actors.ActorsView;
import com.dalvinia.plugin.wpicore.view.actors.EditedActor;
import com.dalvinia.plugin.wpicore.view.actors.SourceActorAssignment;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class ActorsOptions<A extends Actor>
    extends ContributionFactory
    implements Disposable, ISelectionChangedListener
{
  final ActorListProvider<A>  _actor_provider;
  final TestcaseEditorPane _editor;
  private final AddActorMenuAction _add_action;
  private final ShowInViewAction _show_action;

  public ActorsOptions( TestcaseEditorPane editor, ActorListProvider<A> alp )
  {
    super( alp.getActionText(), alp.getBaseIconImageDescriptor() );
    _actor_provider = alp;
    _editor = editor;
    _show_action = ShowInViewAction.showActorsViewAction( editor.getEditor(), alp );
    _show_action.setText( TextFactory.getText( "Edit..." ) );
    _add_action = new AddActorMenuAction();

    // Starts disabled; selectionChanged is what turns it on.
    setEnabled( false );
  }

  @Override
  protected List<? extends IContributionItem> createContributionItems()
  {
    List<IContributionItem> result = new ArrayList<>(2);
    result.add( _add_action.asSubMenu() );
    result.add( new ActionContributionItem( _show_action ) );
    return result;
  }

  /**
   * Generic helper that lets a wildcard ActorListProvider<?> be captured as a concrete A and yield
   * a typed ActorsOptions.
   */
  private static<A extends Actor> ActorsOptions<A> create(
                                                      TestcaseEditorPane editor, ActorListProvider<A> alp )
  {
    return new ActorsOptions<>( editor, alp );
  }

  public static Collection<ActorsOptions<?>> createActions( TestcaseEditorPane editor )
  {
    // One entry per provider in ActorsView.DEFAULT_ACTOR_TYPES, in that collection's iteration
    // order.
    List<ActorsOptions<?>> actions = new ArrayList<>( ActorsView.DEFAULT_ACTOR_TYPES.size() );
    for( ActorListProvider<?> alp : ActorsView.DEFAULT_ACTOR_TYPES )
    {
      actions.add( create( editor, alp ) );
    }
    return actions;
  }

  @Override
  public void dispose()
  {
    super.dispose();
    _show_action.dispose();
    _add_action.dispose();
  }

  public void selectionChanged( SelectionChangedEvent event )
  {
    ISelection selection = event.getSelection();
    // The Add submenu always receives the selection, even when the outer contribution ends up
    // disabled, so its own state stays current.
    _add_action.setSelection( selection );
    // Enabled only for a single testcase element selection that is not a replay; the Add submenu
    // applies its own, separate test.
    setEnabled( ( selection instanceof ISingleTestcaseElementSelection )
                && ! ( (ISingleTestcaseElementSelection) selection ).isReplay() );
  }


  /**
   * Submenu holding one AddActorAction per creation option of the provider, built once in the
   * constructor.
   */
  private class AddActorMenuAction
      extends ContributionFactory
  {
    public AddActorMenuAction()
    {
      super( TextFactory.getText( "Add" ), null );
      for( ActorCreationOption<A> opt : _actor_provider.getCreationOptions() )
      {
        _add_actions.add( new AddActorAction( opt ) );
      }
      setEnabled( false );
    }

    public void setSelection( ISelection selection )
    {
      // Cleared first so that any selection failing the tests below drops the transaction kept
      // from a previous call.
      _selected_transaction = null;
      HttpTransaction mod_txn = null;
      if( selection instanceof iTransactionSelection )
      {
        iTransactionSelection ts = (iTransactionSelection) selection;
        // A transaction qualifies only if it is not from a replay and its repository is write
        // enabled; for example, a recording in a read-only repository leaves mod_txn null and
        // disables every Add action and the submenu.
        if( ! ts.isReplay()
            && ts.getRepository().isWriteEnabled() )
        {
          _selected_transaction = ts;
          mod_txn = ts.getTransaction();
        }
      }
      for( AddActorAction aaa : _add_actions )
      {
        aaa.retestEnabled( mod_txn );
      }
      setEnabled( mod_txn != null );
    }

    iTransactionSelection getSelectedTransaction()
    {
      return _selected_transaction;
    }

    @Override
    protected List<? extends IContributionItem> createContributionItems()
    {
      return toContributionItems( _add_actions );
    }


    final class AddActorAction
        extends Action
    {
      private final ActorCreationOption<A> _option;

      public AddActorAction( ActorCreationOption<A> option )
      {
        super( option.getDescription().toString() );
        _option = option;
        setEnabled( false );
      }

      /**
       * A null transaction disables the action; otherwise the creation option decides whether it
       * applies to this transaction.
       */
      public void retestEnabled( HttpTransaction txn )
      {
        setEnabled( ( txn != null )
                      && _option.isEnabledFor( txn ) );
      }

      @Override
      public void run()
      {
        // Relies on the transaction selection stored by setSelection, the same call that enables
        // this action.
        iTransactionSelection selection = getSelectedTransaction();
        final HttpTransaction txn = selection.getTransaction();
        // The option picks a default edit target from the provider's current assignments for this
        // transaction; that target is handed to the dialog below.
        SourceActorAssignment<A> edit = _option.findDefaultEditTarget(
                                                      _actor_provider.getAssignments( txn )
                                                      , txn );
        EditedActor<A> rc = _actor_provider.openEditDialog(
                                         _editor.getEditor().getSite().getShell()
                                         , selection.getTransaction()
                                         , selection.getRootTestcase()
                                         , selection.getRepository()
                                         , _option, edit );
        // A null result is a canceled dialog: nothing is recorded and no refresh is requested.
        if( rc == null )
          return;  // canceled

        // The edited actor is wrapped as a single-element ConfigureActorOperation, labelled with
        // the actor name, and registered through the editor's operation helper via
        // addPreExecutedOperation.
        _editor.getOperationHelper().addPreExecutedOperation(
                new ConfigureActorOperation(
                      TextFactory.getText( "Add_X", _actor_provider.getActorName() )
                      , Collections.singleton( rc ) ) );

        RefreshManager.getInstance().refreshSoon();
      }
    }// ADD ACTOR ACTION

    private final List<AddActorAction> _add_actions = new ArrayList<>();
    private iTransactionSelection _selected_transaction;
  }  // ADD ACTOR MENU ACTION
}
