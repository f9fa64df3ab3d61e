/*
 * Contract for one page of the customize dialog. createSection builds its controls,
 * readFromCustomData fills them from a CustomizeData, saveToCustomData writes edits back, and
 * columnVisibilityChanged reacts to columns being shown or hidden.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface CustomizeDialogUISection {

   public String getName();

   public Control createSection(Composite parent);

   public void readFromCustomData(CustomizeData customData);

   public void saveToCustomData(CustomizeData customData);

   public void columnVisibilityChanged(List<XViewerColumn> show, List<XViewerColumn> hide);
}
