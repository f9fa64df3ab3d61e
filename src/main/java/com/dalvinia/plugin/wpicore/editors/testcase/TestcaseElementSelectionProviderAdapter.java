package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Wraps an inner post-selection provider. Its post selections are republished here as testcase
 * element selections, and selections set here are passed back to it.
 */
public class TestcaseElementSelectionProviderAdapter extends TestcaseElementSelectionAdapter
  implements ISelectionProvider {

  /** Post selections published by the inner selection provider are
       translated to testcase element selections and published by this provider.
   */
  public TestcaseElementSelectionProviderAdapter(
    TestcaseSelectionContext testcaseselection,
    boolean exact_matches, boolean promote_empty_to_tc,
    final IPostSelectionProvider provider) {
    super(testcaseselection, exact_matches, promote_empty_to_tc);

    if (provider == null)
      throw new NullPointerException("provider");

    _inner_selection_provider = provider;

    // Only post selections are adapted; plain selection changes of the inner provider are not seen
    // here.
    _inner_selection_provider.addPostSelectionChangedListener(new ISelectionChangedListener () {
      public void selectionChanged(SelectionChangedEvent event) {
        adaptAndSetSelection(event.getSelection());
      }
    });

    // UI_REACT priority makes this run after the context's default-priority listeners.
    testcaseselection.addListener(new TestcaseSelectionContext.TestcaseChangeListener(
      TestcaseSelectionContext.LISTENER_PRIORITY_UI_REACT) {
      public void testcaseSelectionChanged(TestcaseSelectionContext context) {

        //keep our selection if it already belongs to the displayed replay
        ISelection selection = getSelection();
        if (selection instanceof ISingleTestcaseMultipleElementsSelection) {
          ISingleTestcaseMultipleElementsSelection tcselect = (ISingleTestcaseMultipleElementsSelection) selection;
          // Replays are compared by identity. When both are null the testcase is shown, so the
          // current selection is kept.
          if (tcselect.getReplay() == context.getDisplayedReplay())
            return;
        }

        //otherwise re-adapt the inner provider's selection
        initSelection();
      }
    });

    //adapt the inner provider's current selection
    initSelection();
  }

  /**
   * Reads the inner provider afresh, so the result reflects the replay displayed now.
   */
  void initSelection() {
    adaptAndSetSelection(_inner_selection_provider.getSelection());
  }

  //org.eclipse.jface.viewers.ISelectionProvider

  /**
   * Returns an adapted form of the selection...
   *
   * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
   */
  public ISelection getSelection() {
    return _selection;
  }

  void adaptAndSetSelection(ISelection selection) {
    replaceSelection(convertToElementsSelection(selection));
  }

  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    if (listener == null)
      throw new NullPointerException("listener");

    _listeners = ArrayUtils.addTo(_listeners,listener);
  }

  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    _listeners = ArrayUtils.removeFrom(_listeners,listener);
  }

  private void fireSelectionChanged() {
    SelectionChangedEvent event = new SelectionChangedEvent(this, _selection);
    // A failing listener is logged and the remaining listeners are still notified.
    for (ISelectionChangedListener listener : _listeners)
      try { listener.selectionChanged(event); }
      catch (RuntimeException re) {
        Debug.log.out("TestcaseElementSelectionAdapter.fireSelectionChanged - error dispatching listener:",re);
      }
  }

  /**
   * Replace old selection with new, firing an event.
   * @param selection - the new selection.
   */
  protected void replaceSelection(ISingleTestcaseMultipleElementsSelection selection) {
    _selection = selection;
    fireSelectionChanged();
  }

  private static ISingleTestcaseElementSelection filterSetSelection(ISingleTestcaseElementSelection selection) {
    //error selections are shown as a selection of their transaction
    if (selection instanceof ErrorSelection) {
      ErrorSelection err = (ErrorSelection) selection;
      return new TransactionSelection(err);
    }
    else return selection;
  }

  private boolean processSetSelection(
    ISingleTestcaseElementSelection selection,
    List<ISingleTestcaseElementSelection> validselections,
    Set<HTTPTestCaseReplay> replays) {

    // Selections for another testcase are dropped and logged with a stack trace. Returning true
    // forces the composite to be rebuilt without them.
    if (selection.getRootTestcase() != _testcase_selection.core_data.testcase) {
      Debug.log.out("TestcaseElementSelectionProviderAdapter - asked to show testcase content for another editor",
        new Exception());
      return true;
    }
    else {
      // A null replay (the testcase itself) counts as its own entry, so a mix of testcase and
      // replay elements counts as two.
      replays.add(selection.getReplay());
      ISingleTestcaseElementSelection filtered = filterSetSelection(selection);
      validselections.add(filtered);
      return (selection != filtered);
    }
  }

  /** @param selection - element selections not for this editor's testcase are dropped and error
   * selections are replaced by their transactions. The replay (or testcase) of the selected elements
   * is shown; if the selection spans more than one replay, only the first one is shown.
   */
  public void setSelection(ISelection selection) {
    if (selection == null)
      throw new NullPointerException("selection");

    // Other selection kinds pass through unchanged and do not switch the displayed replay.
    if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {

      List<ISingleTestcaseElementSelection> validselections = new ArrayList<ISingleTestcaseElementSelection>();
      Set<HTTPTestCaseReplay> replays = new HashSet<HTTPTestCaseReplay>();
      boolean changed = false;
      for (ISingleTestcaseElementSelection elementselect : ((IMultipleTestcasesMultipleElementsSelection) selection).getSelectedElements())
        changed |= processSetSelection(elementselect,validselections,replays);

      // When nothing was dropped or replaced, the original selection object is passed on.
      if (changed)
        selection = toCompositeSelection(validselections);

      //SHOW replay/testcase corresponding to adjusted selection:
      switch (replays.size()) {
        case 0: break;
        default:
          Debug.log.out("TestcaseElementSelectionAdapter - received selections spanning "+
            replays.size()+" replays - will only show first replay.");
          //fall through: show the first replay
        case 1:
          HTTPTestCaseReplay replay = CollectionUtils.first(replays);
          // A null replay means the elements belong to the testcase itself.
          if (replay != null)
            _testcase_selection.showReplay(replay);
          else
            _testcase_selection.showTestcase();
          break;
      }
    }

    // Assigned after the replay switch, so any re-adaptation that switch triggered is overwritten
    // by the requested selection. No change event is fired here.
    _selection = selection;
    _inner_selection_provider.setSelection(selection);
  }

  private ISelectionChangedListener[] _listeners = new ISelectionChangedListener[0];
  private final IPostSelectionProvider _inner_selection_provider;
  private ISelection _selection;
}
