/*
 * Navigator action that builds a new HTTP testcase in the selected repository from URLs typed into
 * a multi-line text dialog, then opens it in the testcase editor. It is enabled only while exactly
 * one repository is selected and the selection is write-enabled, and run relies on that to pick
 * the repository. The undo history is cleared before anything is built.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.DialogEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PlainTextEditorFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * Creates a new testcase from a newline-separated
 *  list of URLs.
 */
class NewTestcaseFromUrlsAction extends NavigatorSelectionListenerAction {

  public NewTestcaseFromUrlsAction() {
    super( TextFactory.getText( "Testcase_from_Urls" ) );

    this.setImageDescriptor( 
      WPImageCache.getInstance().
        getImageDescriptor( "testcase-empty.gif" ) );
  }

  @Override
  protected boolean updateSelection( IStructuredSelection selection ) {
    // A false from the base class disables the action regardless of the checks below.
    if( super.updateSelection( selection ) == false ) {
      return false;
    }
    
    if( getNavigatorSelection().selectionIsWriteEnabled() ) {
      if( getNavigatorSelection().getSelectedRepositories().size() == 1 ) {
        return true;
      }
    }
    
    return false;
  }

  @Override
  public void run() {
    NavigatorUtils.clearUndoHistory();
    
    // This works only because updateSelection requires exactly one selected repository; with none,
    // next() would throw NoSuchElementException.
    Repository repository =
      getNavigatorSelection().getSelectedRepositories().iterator().next();

    // Existing testcase names are passed to NameManager.synthesizeName together with the default
    // label to derive the new testcase's name.
    Set< String > names = new HashSet< String >();
    for( HTTPTestCase testcase :
         repository.getTestcaseList() ) {
      names.add( testcase.getName() );
    }
    
    // The text entered in the multi-line editor is the newline-separated URL list passed to the
    // builder. Cancel gives back the original, empty text.
    String result =
      DialogEditor.edit( 
        PlatformUI.getWorkbench().getModalDialogShellProvider(),
        EditorFactories.embiggen( PlainTextEditorFactory.createMultiLineTextEditor() ),
        "" );
    
    // Null or empty text, from Cancel or nothing typed, ends the action without creating a
    // testcase.
    if( result == null || result.length() == 0 ) {
      return;
    }
    
    HTTPTestCase tc;
    try {
      String default_name =
        NameManager.synthesizeName( 
          TextFactory.getText( "New_Testcase_from_URLs" ),
          names );
      
      tc = new UrlListTestcaseBuilder( 
                 repository,
                 default_name, 
                 result ).
               build();
    }
    catch( MalformedURLException e ) {
      // A malformed URL surfaces as an unchecked exception, so nothing is opened.
      throw new RuntimeException( "bad url - ", e );
    }
    
    new TestcaseResource( repository, tc ).open( NavigatorResource.OpenWith.TESTCASE_EDITOR );
  }
}
