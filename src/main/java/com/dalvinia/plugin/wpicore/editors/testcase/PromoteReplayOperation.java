package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PromoteReplayOperation
  extends AbstractOperation {

  private final TestcaseEditorPane _editor;
  final HTTPTestCaseReplay _replay_to_promote;

  /**
   * Undo data is held softly and may be reclaimed under memory pressure. Then canUndo() is false
   * and undo() throws.
   */
  private Reference<List<HTTPTestCaseReplay>> _old_replays;
  private Reference<HTTPTestCase.ContentReplacementToken> _old_content;

  private boolean _was_configured;
  private long _old_start_time;
  private long _old_stop_time;

  public PromoteReplayOperation( TestcaseEditorPane editor, HTTPTestCaseReplay replay ) {
    super( TextFactory.getText( "PromoteReplayOperation.label" ) );
    _editor = editor;
    _replay_to_promote = replay;
  }

  public static boolean canPromote( HTTPTestCaseReplay replay ) {
    return true;
  }

  /**
   * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
   *      org.eclipse.core.runtime.IAdaptable)
   */
  @Override
  public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
    // Only the first execution copies user fields into the replay's transactions. Redo reuses what
    // execute already added.
    return doPromote( true );
  }

  /**
   * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
   *      org.eclipse.core.runtime.IAdaptable)
   */
  @Override
  public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
    return doPromote( false );
  }

  /**
   * @see org.eclipse.core.commands.operations.IUndoableOperation#canUndo()
   */
  @Override
  public boolean canUndo() {
    // Undo needs both the saved replay list and the content token to still be reachable.
    if( super.canUndo() && hasValue( _old_replays ) && hasValue( _old_content ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
   *      org.eclipse.core.runtime.IAdaptable)
   */
  @Override
  public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException {
    // If either reference was reclaimed, undo fails before changing anything.
    final List<HTTPTestCaseReplay> replays = getValueOrFail( _old_replays );
    final HTTPTestCase.ContentReplacementToken contenttoken = getValueOrFail( _old_content );
    final HTTPTestCase roottc = _replay_to_promote.getParent();
    // Undo restores the saved replays, then the content, then the times and configured flag.
    roottc.setReplays( replays );
    contenttoken.undo();
    roottc.setStartTime( _old_start_time );
    roottc.setStopTime( _old_stop_time );
    roottc.setConfigured( _was_configured );
    _editor.refreshReplays();
    // After undo the promoted replay is shown again.
    _editor.getTestcaseSelection().showReplay( _replay_to_promote );
    return Status.OK_STATUS;
  }

  /**
   * Convenience method: de-reference <code>ref</code>'s value, throw ExecutionException
   * if null.
   *
   * @param <T> Type of referenced value
   * @param ref Reference to fetch the value from
   * @return Non-null value referenced by <code> ref</code>
   * @throws ExecutionException if <code> ref</code> is null or the referenced value is null.
   */
  private static <T> T getValueOrFail( Reference<T> ref ) throws ExecutionException {
    T value = null;
    if( ref != null ) {
      value = ref.get();
    }
    if( value == null ) {
      throw new ExecutionException( "cannot undo" ); // $NON-NLS-1$
    }
    return value;
  }

  /**
   * Convenience method: de-reference and return <code>true</code> if not null
   *
   * @param ref Reference to fetch the value from
   * @return <code>true</code> if and only if the referenced value is non-null
   */
  private static boolean hasValue( Reference<?> ref ) {
    if( ref != null && ref.get() != null ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Executes a promotion of the replay.
   *
   * @param sync_user_fields If true, promotion will also copy user-entered data from the recording
   *          into the replay before it becomes the testcase content.
   * @return Status.OK_STATUS, for easy chaining in methods that return an IStatus.
   */
  private IStatus doPromote( boolean sync_user_fields ) {
    final HTTPTestCase roottc = _replay_to_promote.getParent();
    final HTTPTestCase replaytc = _replay_to_promote.getTestcase();

    // Remember the parts of the testcase we're about to change.
    _was_configured = roottc.isConfigured();
    _old_start_time = roottc.getStartTime();
    _old_stop_time = roottc.getStopTime();

    // Archives the replays, to undo this change.
    final List<HTTPTestCaseReplay> replays = roottc.getReplays();
    // A copy is saved, not the list returned by getReplays, before removeAllReplays runs below.
    _old_replays = new SoftReference<List<HTTPTestCaseReplay>>( new ArrayList<HTTPTestCaseReplay>( replays ) );

    if( sync_user_fields ) {
      // Copy the user data across.
      new TestCaseEnumerator( replaytc, new TestCaseEnumerationAdapter() {
        @Override
        public void transaction( HttpTransaction replaytxn, int number ) {
          // Copy the untagged actors and the data source from the recording into the
          // replayed transaction, which becomes the main testcase.
          final HttpTransaction srctxn =
                  _replay_to_promote.getParent().findTransactionById( replaytxn.getTransactionId() );
          for( final ActorListAccessor<? extends Actor> accessor : ActorListAccessor.accessors() ) {
            copyActors( srctxn, replaytxn, accessor );
          }
          // The data source also comes from the recording.
          replaytxn.setRequestDataSource( srctxn.getRequestDataSource() );
        }

        private <A extends Actor> void copyActors( HttpTransaction source, HttpTransaction target,
                                                   ActorListAccessor<A> accessor ) {
          final ActorList<A> srclist = accessor.getListFrom( source );
          final ActorList<A> targetlist = accessor.getListFrom( target );
          for( int i = 0; i < srclist.size(); ++i ) {
            final A actor = srclist.get( i );
            // Only non-null, untagged actors are copied; tagged ones stay behind.
            if( actor != null && actor.getTag() == null ) {
              targetlist.addActor( actor );
            }
          }
        }
      } ).enumerate();
    }

    // undo() calls undo() on this token to restore the previous transactions.
    _old_content =
            new SoftReference<HTTPTestCase.ContentReplacementToken>( roottc.importTransactions( replaytc ) );

    roottc.removeAllReplays();
    if( sync_user_fields ) {
      // After user fields are synced, the testcase is marked not configured.
      roottc.setConfigured( false );
    }

    // Force-reset the times so they act as if you recorded it.
    final Date starttime = _replay_to_promote.getStartTime();
    if( starttime != null ) {
      final long starttime_ms = starttime.getTime();
      final long stoptime = starttime_ms + replaytc.getDuration();
      roottc.setStopTime( stoptime );
      roottc.setStartTime( starttime_ms );
    }
    _editor.getTestcaseSelection().showTestcase();
    _editor.refreshReplays();
    return Status.OK_STATUS;
  }
}
