package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * <p>Handles the toggle-replay command, switching between the testcase and the
 * last replay displayed for it (or its newest replay if none was displayed yet).
 *<p>
 * The command stays enabled while a replay is displayed or remembered; the
 * remembered replay is forgotten once it is no longer among the testcase's
 * replays.
 */
class ToggleReplayHandler extends AbstractHandler
                          implements RefreshManager.Refreshable
{
   private final TestcaseSelectionContext _selection_context;
   public ToggleReplayHandler(TestcaseEditorPane editor_pane,
                              TestcaseSelectionContext context)
   {
      _selection_context = context;
      _selection_context.addListener(_tcchange_listener);
      RefreshManager.getInstance().addRefreshable(this,
                                                  editor_pane._control);
   }
   public static final String COMMAND_ID = "com.dalvinia.editor.toggle-replay";
   @Override
   public Object execute(ExecutionEvent event) throws ExecutionException
   {
      // While a replay is displayed the command goes back to the testcase; otherwise it shows the
      // remembered replay, falling back to the last one.
      if (_selection_context.isReplay())
      {
         _selection_context.showTestcase();
      }
      else
      {
         HTTPTestCaseReplay targetreplay = _last_replay;
         if (targetreplay == null)
         {
            HTTPTestCase roottc = getRootTestcase();
            int replays = roottc.getNumberReplays();
            // Enablement comes from resetState, so with nothing remembered and no replays the
            // command should be disabled. This logs and returns instead of asking for index -1.
            if (replays <= 0)
            {
               Debug.log.out("ToggleReplayHandler - should not have been enabled", new IllegalStateException());
               return null;
            }
            // Replays are indexed from 0, so 3 replays gives index 2, the last one.
            targetreplay = roottc.getReplay(replays - 1);
         }
         _selection_context.showReplay(targetreplay);
      }
      return null;
   }
   private HTTPTestCase getRootTestcase()
   {
      return _selection_context.core_data.testcase;
   }
   /**
    * Updates our state in response to changes to the currently displayed
    * testcase
    */
   void resetState()
   {
      HTTPTestCaseReplay current_replay = _selection_context.getDisplayedReplay();
      if (current_replay != null)
      {
         _last_replay = current_replay;
         setBaseEnabled(true);
      }
      else
      {
         setBaseEnabled(_last_replay != null);
      }
   }
   @Override
   public void dispose()
   {
      _selection_context.removeListener(_tcchange_listener);
      super.dispose();
   }
   /**
    * Directly checks that our last_replay is still valid.
    */
   @Override
   public void refreshNow()
   {
      if (_last_replay != null)
      {
         // Forget a replay that was removed from the testcase before recomputing enablement, so
         // execute never targets a replay that is gone.
         if (!getRootTestcase().getReplays().contains(_last_replay))
         {
            _last_replay = null;
         }
      }
      resetState();
   }
   /**
    * @see resetState
    */
   private final TestcaseSelectionContext.TestcaseChangeListener _tcchange_listener
      = new TestcaseSelectionContext.TestcaseChangeListener()
   {
      @Override
      public void testcaseSelectionChanged(TestcaseSelectionContext context)
      {
         resetState();
      }
   };
   /**
    * Null until a replay has been displayed, and again once that replay is no longer among the
    * testcase's replays.
    */
   private HTTPTestCaseReplay _last_replay;
}
