package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.ITestcaseElementTreeSelection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *<p>Represents a selection of testcase (sub)elements, as chosen by the user.
 * Provides methods for checking that the selection is complete, inferring any
 * parent selections that might not have been explicitely chosen (and thus
 * not in the selection per se but which are implied by the selection of
 * their subelements), that no ancestors of selected elements are also selected
 * and hence implicated by their selection.
 */
public class UserIntentSelection
{
   /**
    * Prepares a UserIntentSelection wrapping the provided selection, ensuring
    * that no parent has been selected without ALL of it's children.
    * @param selection the selection to wrap 
    * @throws IllegalArgumentException if the provided selection is illegal
    * eg contains some but not all of a parent element's children
    */
   public UserIntentSelection(IMultipleTestcasesMultipleElementsSelection selection)
         throws IllegalArgumentException
   {
      this(selection.getSelectedElements());
   }
   public UserIntentSelection(Collection<? extends ISingleTestcaseElementSelection> elements)
         throws IllegalArgumentException
   {
      // Keeps the insertion order and collapses duplicates before promotion.
      _targets = new LinkedHashSet<ISingleTestcaseElementSelection>(elements);
      promoteParents();
   }
   /**
    * Repeats passes until nothing changes, so promotions cascade upward. If p has children a and b
    * and both are targets, {a, b} becomes {p}. If p's siblings are also present, a later pass
    * promotes them all to their parent.
    */
   private void promoteParents()
         throws IllegalArgumentException
   {
      boolean changed = false;
      do
      {
         changed = false;
         Iterator<ISingleTestcaseElementSelection> it = _targets.iterator();
         while (it.hasNext())
         {
            ISingleTestcaseElementSelection target = it.next();
            ISingleTestcaseElementSelection parent = getPossiblePromotion(target);
            if (parent != null)
            {
               Collection<? extends ISingleTestcaseElementSelection> children = parent.getInherentSelections();
               if (_targets.containsAll(children))
               {
                  _targets.removeAll(children); // we're promoting these children to the parent
                  _targets.add(parent);
                  changed = true;
                  // The scan restarts because _targets was just modified. Continuing with this
                  // iterator would throw ConcurrentModificationException.
                  break;
               }
            }
            // Reached for every target that was not promoted. Throws if any ancestor is also a
            // target, for example a parent selected with only some of its children.
            verifyNoAncestorySelected(target);
         }
      }
      while (changed);
   }
   /**
    * Subclasses can override this to restrict promotion. Returning null keeps the child as it is.
    */
   protected ISingleTestcaseElementSelection getPossiblePromotion(
         ISingleTestcaseElementSelection child)
   {
      return getParent(child);
   }
   private void verifyNoAncestorySelected(ISingleTestcaseElementSelection parent)
         throws IllegalArgumentException
   {
      while ((parent = getParent(parent)) != null)
      {
         if (_targets.contains(parent))
         {
            throw new IllegalArgumentException("Cannot select a "
                  + parent.getClass().getSimpleName()
                  + " with only some of it's children");
         }
      }
   }
   /**
    * Computed lazily and cached: the targets plus everything they inherently select, recursively.
    * The cache never goes stale because _targets only changes during construction.
    */
   protected Set<ISingleTestcaseElementSelection> getInherentSelections()
   {
      if (_inherent_selections == null)
      {
         _inherent_selections = new HashSet<ISingleTestcaseElementSelection>();
         for (ISingleTestcaseElementSelection target : _targets)
         {
            addInherentSelection(target);
         }
      }
      return _inherent_selections;
   }
   private void addInherentSelection(ISingleTestcaseElementSelection selection)
   {
      // Selections already visited are skipped, so shared descendants are expanded once and the
      // recursion ends.
      if (!_inherent_selections.add(selection))
      {
         return;
      }
      for (ISingleTestcaseElementSelection child : selection.getInherentSelections())
      {
         addInherentSelection(child);
      }
   }
   public Set<ISingleTestcaseElementSelection> getTargets()
   {
      return Collections.unmodifiableSet(_targets);
   }
   private Set<ISingleTestcaseElementSelection> _inherent_selections;
   /**
    * Only tree selections have a parent. A parent that is not a single testcase element yields
    * null, which ends both promotion and the ancestor walk.
    */
   protected static ISingleTestcaseElementSelection getParent(ISingleTestcaseElementSelection selection)
   {
      if (selection instanceof ITestcaseElementTreeSelection)
      {
         ITestcaseElementTreeSelection treesel = (ITestcaseElementTreeSelection) selection;
         IRepositoryElementSelection repselect = treesel.getParentSelection();
         if (repselect instanceof ISingleTestcaseElementSelection)
         {
            return (ISingleTestcaseElementSelection) repselect;
         }
         else
         {
            return null;
         }
      }
      else
      {
         return null;
      }
   }
   private final Set<ISingleTestcaseElementSelection> _targets;
}
