/*
 * Shows two editable ignore lists, one of field names and one of field values, on one preference
 * page, and saves them when the user presses OK. Each list is read from its own preference file
 * through a shared FieldAssignmentDetectorContext, which `createContents` creates before either
 * `EditableListSaver` is built. Each saver pairs a list widget with its file and writes the file
 * back only if the list changed. On OK, both lists are saved first and then
 * `ASMPreferencePageFamily` is asked to run ASM for this page. `createContents` reads
 * `_workbench`, which `init` sets.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.prefs.HelperControls;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.helpers.EditableList;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IgnoredFieldsPreferencePage
    extends PreferencePage
    implements IWorkbenchPreferencePage
{
    public static final String ID = "com.dalvinia.plugin.wpicore.prefs.asm.IgnoredFieldsPreferencePage";

    /**
     * Created in `createContents` and read by both savers through the enclosing instance, so it
     * must be set before any saver is constructed.
     */
    FieldAssignmentDetectorContext _context;


    public IgnoredFieldsPreferencePage() {
        super( TextFactory.getText( "IgnoredFieldsPreferencesPage.title" ),
               WPImageCache.getInstance().getImageDescriptor( "logo16.png" ) );
        // Without Restore Defaults and Apply buttons, the lists are written only from `performOk`.
        noDefaultAndApplyButton();
    }

    @Override
    protected Control createContents( Composite parent ) {
        parent = new Composite( parent, SWT.NULL );
        parent.setLayout( new GridLayout() );

        // Must come before the two saver constructors, which call `getPreferenceFile` and
        // `loadIgnoreSet` on this context.
        _context = new FieldAssignmentDetectorContext();

        _name_saver = new EditableListSaver(
            "ignored_field_names.txt" );

        createSectionFor(
            _name_saver, parent, "ignored_names" );

        _value_saver = new EditableListSaver(
            "ignored_field_values.txt" );

        createSectionFor(
            _value_saver, parent, "ignored_values" );

        // Uses the workbench stored by `init`; if `init` has not run, `_workbench` is still null
        // here.
        _workbench.getHelpSystem().setHelp(
            parent, "com.dalvinia.analyzer.help.asm_ignored_fields" );

        return parent;
    }

    private EditableListSaver _name_saver;
    private EditableListSaver _value_saver;

    /**
     * Owns one list widget and the preference file it was loaded from, so that a later save goes
     * back to the same file.
     */
    class EditableListSaver
    {
        public EditableListSaver( String name ) {
            _prefs = _context.getPreferenceFile( name );
            // The TreeSet removes duplicate entries from the file and hands them to the list in
            // sorted order.
            Set<String> ignore_set = new TreeSet<String>();
            _context.loadIgnoreSet( _prefs, ignore_set );
            _list = new ASMEditableList( ignore_set, IgnoredFieldsPreferencePage.this );
            _list.setKeepBlankFields( true );
        }

        /**
         * Writes the list only when its `_changed` flag is set, and returns true when nothing
         * needed saving. The flag is cleared only after a successful write. On an IOException the
         * error is logged and shown in a dialog, false is returned, and the flag stays set, so the
         * next OK tries again.
         */
        public boolean checkSave() {
            if ( _list._changed ) {
                try {
                    _context.saveIgnoreSet( _prefs, _list.getItems() );
                    _list._changed = false;
                } catch ( IOException ie ) {
                    Debug.log.out( "TransactionBlockPerferencePage - error saving block lists", ie );
                    ErrorDialog.openError( getShell(), null, null,
                        new Status( IStatus.ERROR, "com.dalvinia.wpicore", 0, 
                                    TextFactory.getText( "IgnoredFieldsPreferencesPage.error_saving" ),
                                    ie ) );
                    return false;
                }
            }
            return true;
        }

        final EditableList _list;
        private final PreferenceFile _prefs;
    }


    private ColumnData createColumnData( String key ) {
        // The same width of 50 average characters is passed as both size arguments of the column.
        int size = convertWidthInCharsToPixels( 50 );
        // The title key is built from the section key; for example, "ignored_names" becomes
        // "IgnoredFieldsPreferencesPage.ignored_names_column_title".
        return new ColumnData(
              TextFactory.getText(
                    new StringBuilder().append( "IgnoredFieldsPreferencesPage." )
                        .append( key ).append( "_column_title" ).toString() ),
              false,
              size,
              true,
              true,
              false,
              SWT.LEFT,
              true,
              size );
    }

    private void createSectionFor(
        EditableListSaver saver,
        Composite parent,
        String text_key )
    {
        ColumnData coldata = createColumnData( text_key );

        // The section's text key has no suffix; for example, "ignored_values" becomes
        // "IgnoredFieldsPreferencesPage.ignored_values".
        HelperControls.createSectionFor(
              saver._list, coldata, parent, null,
              new StringBuilder().append( "IgnoredFieldsPreferencesPage." )
                  .append( text_key ).toString(),
              194 );
    }

    @Override
    public void init( IWorkbench workbench ) {
        _workbench = workbench;
    }

    @Override
    public boolean performOk() {
        // `&&` short-circuits, so if the names list fails to save, the values list is not saved
        // and `super.performOk` is not called. A false result keeps the preference dialog open.
        boolean result = _name_saver.checkSave() && _value_saver.checkSave() && super.performOk();
        // The non-short-circuit `&=` means ASM runs even when a save failed, and the page reports
        // failure if either step failed.
        result &= ASMPreferencePageFamily.getInstance().runASM( this );
        return result;
    }

    protected IWorkbench _workbench = null;
}
