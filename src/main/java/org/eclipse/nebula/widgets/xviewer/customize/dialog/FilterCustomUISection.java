/*
 * Builds the dialog page for a single filter text, laid out in one row as a prompt label, a text
 * field and a clear icon. readFromCustomData puts the stored filter text into the field, and
 * saveToCustomData copies whatever the field holds back into the CustomizeData. The field is the
 * page's only state, and because createSection creates it, createSection must run before either of
 * those methods.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLib;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FilterCustomUISection implements CustomizeDialogUISection {

   private Text filterText;

   public FilterCustomUISection() {
      super();
   }

   public Control createSection(Composite parent) {
      Composite body = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout();
      // Three grid columns place the label, text field and clear icon side by side; only the text
      // field grabs extra horizontal space.
      layout.numColumns = 3;
      body.setLayout(layout);
      body.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      Label filterLabel = new Label(body, SWT.NONE);
      filterLabel.setText(XViewerText.get("FilterCustomUISection.prompt"));

      filterText = new Text(body, SWT.BORDER);
      filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      Label clearFilterLabel = new Label(body, SWT.PUSH);
      clearFilterLabel.setImage(XViewerLib.getImage("clear.gif"));
      clearFilterLabel.addMouseListener(new MouseListener() {

         public void mouseDown(MouseEvent e) {
         }

         public void mouseDoubleClick(MouseEvent e) {
         }

         // Clicking the icon only empties the field; the stored filter changes only when
         // saveToCustomData runs.
         public void mouseUp(MouseEvent e) {
            filterText.setText("");
         }
      });

      return body;
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#getName() */
   public String getName() {
      return XViewerText.get("FilterCustomUISection.section.name");
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#readFromCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData) */
   public void readFromCustomData(CustomizeData customData) {
      filterText.setText(customData.getFilterData().getFilterText());
   }

   /* (non-Javadoc)
    * @see org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection#saveToCustomData(org.eclipse.nebula.widgets.xviewer.customize.CustomizeData) */
   public void saveToCustomData(CustomizeData customData) {
      customData.getFilterData().setFilterText(this.filterText.getText());
   }

   /**
    * The field is not tied to any column, so showing or hiding columns leaves it unchanged.
    */
   public void columnVisibilityChanged(List<XViewerColumn> show, List<XViewerColumn> hide) {
      // nothing to do
   }
}
