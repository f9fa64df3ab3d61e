/*
 * Supplies the datasource editor with the URL field of the request visible in a row. It asks the
 * viewer whether the row is expanded, which is false for any viewer that is not a tree, and lets
 * RecordedUrlColumn.elementToVisibleTransaction pick the transaction for that state. That
 * transaction's request URL field is returned as a one-element collection.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Item;

class UrlDatasourceEditingSupport extends AbstractDatasourceEditingSupport
{
   public UrlDatasourceEditingSupport(ColumnViewer viewer, Item column,
                                      TestcaseEditorPane tceditor)
   {
      super(viewer, column, tceditor);
   }
   @Override
   protected Collection<? extends FieldFacade> getFields(Object element)
   {
      ColumnViewer viewer = getViewer();
      boolean expanded = viewer instanceof AbstractTreeViewer
            && ((AbstractTreeViewer) viewer).getExpandedState(element);
      HttpTransaction txn = RecordedUrlColumn.elementToVisibleTransaction(expanded, element);
      if (txn == null)
      {
         // Rows without a visible transaction report null rather than an empty collection.
         return null;
      }
      else
      {
         return Collections.singleton(new HttpRequestFieldFacade(txn).getUrl());
      }
   }
}
