/*
 * Converts JFace viewer selections, either tree paths or flat element lists, into testcase element
 * selections for the editor's testcase. A tree path is resolved from its leaf upward: a
 * transaction under a page becomes a TransactionSelection, a transaction under a transaction
 * becomes a CanTransactionSelection, and a page under a testcase becomes a WebPageSelection.
 * Elements that cannot be placed this way, such as bare transactions and URL groups, add their
 * transactions to a set. findSelections then resolves that set by walking the displayed testcase
 * to find each transaction's page. toCompositeSelection merges the results, reading repository,
 * root testcase and displayed replay from the shared TestcaseSelectionContext.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.CanTransactionSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.SingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;

public class TestcaseElementSelectionAdapter {

  /**
   * Supplies the repository, root testcase and displayed replay for every selection built here;
   * the constructor rejects null.
   */
  protected final TestcaseSelectionContext _testcase_selection;
  /**
   * When true, a UrlGroup adds only a UrlMatchGroup's exact matches, and any other group adds
   * nothing.
   */
  private final boolean _use_exact_matches;
  /**
   * Decides the result for null, empty or non-structured input: the whole current testcase, or an
   * empty composite.
   */
  private final boolean _promote_empty_to_testcase;

  /**
   * @param exactmatches - for match groups, use only their exact matches rather than all grouped transactions
   * @param promote_empty_to_testcase - if the given input selection is empty, return a selection of
   * the displayed testcase rather than an empty testcase element selection.
   */
  public TestcaseElementSelectionAdapter(
    TestcaseSelectionContext testcaseselection,
    boolean             exactmatches,
    boolean             promote_empty_to_testcase) {

    if (testcaseselection == null)
      throw new NullPointerException("testcase");

    _testcase_selection = testcaseselection;
    _use_exact_matches = exactmatches;
    _promote_empty_to_testcase = promote_empty_to_testcase;
  }

  //
  // TESTCASE ELEMENT SELECTION CONVERSION
  //

  public ISingleTestcaseMultipleElementsSelection createTestcaseElementSelection(TreePath path) {

    // The set is filled only when the path's own result is null, so discarding that result below
    // loses nothing.
    Set<HttpTransaction> tofind = new HashSet<HttpTransaction>();
    ISingleTestcaseElementSelection selection = createSelection(path, tofind);
    if (tofind.isEmpty())
      return selection;

    List<ISingleTestcaseElementSelection> selections =
      new ArrayList<ISingleTestcaseElementSelection>(tofind.size());
    // For example, a path ending in a UrlGroup yields null here plus its transactions, which are
    // resolved and combined into one composite.
    findSelections(tofind, selections);
    return toCompositeSelection(selections);
  }

  /**
   * Convert a regular selection object from a viewer into a selection that identifies exact transactions and/or pages
   * and/or the testcase from inside the WPI Editor.
   */
  public ISingleTestcaseMultipleElementsSelection convertToElementsSelection(ISelection selection) {

    if (selection == null || selection.isEmpty() || !(selection instanceof IStructuredSelection)) {

      if (_promote_empty_to_testcase) {
        //just select whole testcase
        return createCurrentTestcaseSelection();
      }
      else return toCompositeSelection(Collections.<ISingleTestcaseElementSelection>emptyList());
    }

    IStructuredSelection ss = (IStructuredSelection) selection;
    Set<HttpTransaction> txnstofind = new HashSet<HttpTransaction>();

    List<ISingleTestcaseElementSelection> results = new ArrayList<ISingleTestcaseElementSelection>();

    // Only tree selections carry parent segments, so only they can place pages and transactions
    // under their parents; flat lists give leaf objects alone.
    if (ss instanceof ITreeSelection) {
      //if we're tree-paths selection, then parents could be WebPages or Testcase
      ITreeSelection treeselect = (ITreeSelection) selection;
      for (TreePath path : treeselect.getPaths()) {
        // A null result means the element fed txnstofind or matched nothing in this editor.
        ISingleTestcaseElementSelection matched = createSelection(path, txnstofind);
        if (matched != null) results.add(matched);
      }
    }
    else {
      for (Object obj : ss.toList()) {
        ISingleTestcaseElementSelection matched = createSelection(obj, txnstofind);
        if (matched != null) results.add(matched);
      }
    }

    // Transactions are resolved once after all elements, so a single iterator pass serves them
    // all; their selections follow the directly built ones.
    findSelections(txnstofind, results);
    return toCompositeSelection(results);
  }

  protected ISingleTestcaseMultipleElementsSelection toCompositeSelection(
    List<ISingleTestcaseElementSelection> selections) {

    // A lone result is returned unwrapped; zero or several results are wrapped with the root
    // testcase and displayed replay.
    if (selections.size() == 1)
      return selections.get(0);

    TestcaseEditorData coredata = _testcase_selection.core_data;
    return new SingleTestcaseMultipleElementsSelection(
      coredata.repository,
      coredata.testcase,
      _testcase_selection.getDisplayedReplay(),
      selections);
  }

  private ISingleTestcaseElementSelection createSelection(
    TreePath path,
    Set<HttpTransaction> objstofind) {

    Object element = path.getLastSegment();

    // The parent is resolved with a throwaway set, so transactions met among the ancestors never
    // reach the caller's set.
    if (element instanceof HttpTransaction) {
      //if we have a txn- we're either a canChangeTxn or a regular txn
      ISingleTestcaseElementSelection parentselect =
        createSelection(path.getParentPath(), new HashSet<HttpTransaction>());
      if (parentselect instanceof WebPageSelection)
        return new TransactionSelection(
          (WebPageSelection) parentselect,
          (HttpTransaction) element);
      if (parentselect instanceof TransactionSelection)
        return new CanTransactionSelection(
          (TransactionSelection) parentselect,
          (HttpTransaction) element);
      //else, parent page in some other selection.
    }
    else if (element instanceof WebPage) {
      // A page counts only when its parent resolves to a TestcaseSelection, meaning that segment
      // is this editor's testcase or the testcase of its displayed replay.
      ISingleTestcaseElementSelection parentselect =
        createSelection(path.getParentPath(), new HashSet<HttpTransaction>());
      if (parentselect instanceof TestcaseSelection)
        return new WebPageSelection(
          (TestcaseSelection) parentselect,
          (WebPage) element);
      //else, parent testcase in some other selection.
    }

    // A leaf that could not be placed under its parent is handled like a flat element.
    return createSelection(element, objstofind);
  }

  private ISingleTestcaseElementSelection createSelection(
    Object element,
    Set<HttpTransaction> objstofind) {

    if (element instanceof HTTPTestCase)
      return createTestcaseSelection((HTTPTestCase) element);

    if (element instanceof UrlGroup) {
      UrlGroup group = (UrlGroup) element;
      // Example: a match group grouping 5 transactions with 2 exact matches adds 2 here, but 5
      // when exact matching is off.
      if (_use_exact_matches) {
        if (group instanceof UrlMatchGroup)
          objstofind.addAll(((UrlMatchGroup) group).getExactMatches());
      }
      else objstofind.addAll(group.getGroupedTransactions());
    }
    else if (element instanceof HttpTransaction)
      objstofind.add((HttpTransaction) element);

    // Null is returned even after adding transactions, so the caller resolves them through
    // findSelections.
    return null;
  }

  public TestcaseSelection createCurrentTestcaseSelection() {
    TestcaseEditorData coredata = _testcase_selection.core_data;
    return new TestcaseSelection(
      coredata.repository,
      coredata.testcase,
      _testcase_selection.getDisplayedReplay(),
      "com.dalvinia.plugin.wpicore.editor.WPEditor");
  }

  private TestcaseSelection createTestcaseSelection(HTTPTestCase testcase) {
    HTTPTestCaseReplay replay = _testcase_selection.getDisplayedReplay();
    // The displayed replay is kept only if it replays exactly this testcase object.
    if (replay != null && replay.getTestcase() != testcase)
      replay = null;

    HTTPTestCase roottc = _testcase_selection.core_data.testcase;
    // With no matching replay, a testcase other than the editor's root belongs elsewhere. The
    // result always names the root testcase, even when the match came through the replay.
    if (replay == null && roottc != testcase)
      return null;

    Repository repo = _testcase_selection.core_data.repository;
    return new TestcaseSelection(repo, roottc, replay, "com.dalvinia.plugin.wpicore.editor.WPEditor");
  }

  private void findSelections(
    Set<HttpTransaction> txns,
    Collection<? super TransactionSelection> selections) {

    if (txns.isEmpty()) return;

    // The root carries the displayed replay, so every transaction selection belongs to what is
    // shown.
    TestcaseSelection root = _testcase_selection.getSelection();
    TransactionIterator ti =
      new TransactionIterator(_testcase_selection.getDisplayedTestcase());
    ti.seekToBeginningOfTestcase();
    while (ti.next()) {
      HttpTransaction txn = ti.getTransaction();
      // Removing from the set gives each transaction at most one selection; any transaction never
      // met in the testcase is dropped.
      if (txns.remove(txn))
        selections.add(new TransactionSelection(
          root, ti.getPage(), txn));
      // Stops as soon as every requested transaction has been placed.
      if (txns.isEmpty()) break;
    }
  }
}
