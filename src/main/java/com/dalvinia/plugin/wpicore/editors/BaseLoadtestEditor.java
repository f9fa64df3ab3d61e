/*
 * Repository editor for one load test. Once the repository is available it looks up the load test
 * named by the input, then either fills a read-only summary and an editable comment field or shows
 * an error. Comment edits go straight into the input's "comments" property, so they are saved with
 * the input and shown again later.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class BaseLoadtestEditor extends BaseRepositoryEditor implements ModifyListener
{
   public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor";

   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      super.init(site, input);
      _input = (BaseLoadtestInput) input;
   }

   /**
    * Replaces the base user panel, so the base class's own output field stays null and switching
    * to the content panel is left to loadtestAvailable.
    */
   protected void fillUserPanel(Composite user_panel)
   {
      user_panel.setLayout(new FillLayout());
      SashForm sash = new SashForm(user_panel, SWT.VERTICAL);
      _default_ui_output = new Text(sash, SWT.MULTI);
      _default_ui_output.setEditable(false);

      _comment_field = new Text(sash, SWT.MULTI);
      _comment_field.addModifyListener(this);
   }

   public void repositoryAvailable(Repository repository)
   {
      super.repositoryAvailable(repository);

      // super.repositoryAvailable has already stored the repository's file path as the input's
      // repository name; the not-found message reports that path.
      LoadProfile loadtest = repository.getLoadtest(_input.getLoadtestName());
      if (loadtest != null)
         loadtestAvailable(loadtest, repository);
      else
         showErrorMessage(TextFactory.getText("BaseLoadTestEditor.message.not_found", new Object[] { _input.getLoadtestName(), repository.getFilePath() }));
   }

   public void loadtestAvailable(LoadProfile loadtest, Repository repository)
   {
      _loadtest = loadtest;

      // Skipped when the controls were never built. For a test "Checkout" with entries "Login" and
      // "Search", the text reads "Load test: Checkout", then "Testcases:", then each entry on its
      // own indented line.
      if (_default_ui_output != null) {
         StringBuffer buffer = new StringBuffer();
         buffer.append("Load test: ");
         buffer.append(_loadtest.getName());

         buffer.append("\nTestcases:");
         for (LoadProfileEntry entry: loadtest.getEntries())
            buffer.append("\n  ").append(entry.getName());
         _default_ui_output.setText(buffer.toString());

         String comments = _input.getProperties().getString("comments");
         // Setting the field fires modifyText, which writes the same value back into the
         // properties.
         if (comments != null)
            _comment_field.setText(comments);

         showContentPanel();
      }
   }

   public LoadProfile getLoadtest()
   {
      return _loadtest;
   }

   public void setLoadtest(LoadProfile loadtest)
   {
      _loadtest = loadtest;
   }

   public void updateInput()
   {
      // The load test name goes into the input before the base call, which takes the part name
      // from the input, and for this input that name is the load test name.
      if (_loadtest != null)
         ((BaseLoadtestInput)getEditorInput()).setLoadtestName(_loadtest.getName());
      super.updateInput();
   }

   public void modifyText(ModifyEvent e)
   {
      _input.getProperties().setString("comments", _comment_field.getText());
   }

   private Text _default_ui_output;
   private Text _comment_field;

   private BaseLoadtestInput _input;

   private LoadProfile _loadtest;
}
