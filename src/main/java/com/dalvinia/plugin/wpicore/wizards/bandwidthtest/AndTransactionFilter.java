/*
 * Combines transaction filters into a logical AND that can be called directly or used as a JFace
 * viewer filter, which routes through selectType into select. Filters are checked in the order
 * they were added, and an empty list accepts every transaction.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.jface.viewers.TypedViewerFilter;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

class AndTransactionFilter extends TypedViewerFilter<HttpTransaction> implements TransactionFilter
  {
  public AndTransactionFilter()
    {
    super(HttpTransaction.class, true);
    }
    
  protected boolean selectType(Viewer viewer, Object parentElement, HttpTransaction element)
    {
    return select(element);
    }

  public boolean select(HttpTransaction txn)
    {
    for (TransactionFilter f : _filters)
      {
      // Stops at the first rejection, so later filters are not consulted for that transaction.
      if (f.select(txn) == false)
        {
        return false;
        }
      }
    return true;
    }

  /** Provides an unmodifiable view of the current filter list. */
  public List<TransactionFilter> getFilters()
    {
    return Collections.unmodifiableList(_filters);
    }
  
  /** Add a filter to the conjunction of filters. */
  public void addFilter(TransactionFilter filter)
    {
    // A null filter is refused here so that select never calls through a null entry.
    Assert.isNotNull(filter);
    _filters.add(filter);
    }
  
  /** Remove a filter from the conjunction. */
  public void removeFilter(TransactionFilter filter)
    {
    _filters.remove(filter);
    }
  
  /**
   * Duplicates are allowed, and removeFilter drops only the first equal entry.
   */
  private final List<TransactionFilter> _filters = new LinkedList<TransactionFilter>();
  }
