/*
 * A workbench view that shows the fields of a selected transaction, web page, testcase or
 * playback/replay error in a FieldViewer. Above the viewer sits a title row with a read-only
 * marker, expand/collapse buttons, three radio buttons for flat, abbreviated or full structure,
 * and a combo of customizations. createView builds the widgets, creates the viewer, fills the
 * combo from the viewer's customizations and then restores the customization name that dispose
 * saved in the view settings. showSelection hands each accepted selection to the viewer and
 * records whether it may be edited; the title waits in _title_string until the viewer calls
 * displayComplete, which pushes it to the widgets through AsyncUpdater.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIDialogSettingsAdapter;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.util.PropertiesStore;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManagerListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Acts as the listener for customization saves and removals, for structure changes of the current
 * customization, and for the viewer's field events, all registered on the viewer in createView.
 */
public class FieldsView2 extends TestcaseSelectionView
	implements CustomizeManagerListener, FieldViewerListener, CustomizationChangeListener
{
	@Override
	public String getToolTipForTitle ()
	{
		return TextFactory.getText ("FieldsView.tooltip");
	}

	@Override
	public String getHelpContextId ()
	{
		return "com.dalvinia.analyzer.help.fields_view";  //$NON-NLS-1$
	}

	@Override
	public Control createView (Composite parent)
	{
		// Create the top-level control that holds everything...
		Composite body = new Composite (parent, SWT.NONE);
		// One column: the title row on top, then the viewer, whose layout data grabs all remaining
		// space.
		body.setLayout (new GridLayout (1, false));

		{ // Title Area
			_title_area = new Composite (body, SWT.NONE);
			// Four columns, filled in creation order: title label, read-only label, toolbar,
			// customization combo.
			GridLayout title_layout = new GridLayout (4, false);
			title_layout.marginTop    = 0;
			title_layout.marginBottom = 0;
			_title_area.setLayout (title_layout);
			_title_area.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, false));
	
			_title = new Label (_title_area, SWT.NONE);
			_title.setLayoutData (new GridData (GridData.FILL, GridData.FILL, false, false));
	
			_readonly = new Label (_title_area, SWT.NONE);
			// Only the read-only label grabs horizontal space, which pushes the toolbar and combo
			// to the right edge.
			_readonly.setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, false));
			_readonly.setForeground (ColorCache.RED);
			_readonly.setText (TextFactory.getText ("read_only"));
	
			ToolBar toolbar = new ToolBar (_title_area, SWT.FLAT | SWT.HORIZONTAL);
			toolbar.setLayoutData (new GridData (GridData.FILL, GridData.FILL, false, false));
	
			ToolItem expand_all = new ToolItem (toolbar, SWT.PUSH);
			expand_all.setImage (WPImageCache.getInstance ().getImage ("tree_expand.gif")); //$NON-NLS-1$
			expand_all.setToolTipText (TextFactory.getText ("Expand_all_Fields")); //$NON-NLS-1$
			expand_all.addSelectionListener (new SelectionListener ()
			{
				public void widgetDefaultSelected (SelectionEvent e)
				{}
	
				public void widgetSelected (SelectionEvent e)
				{
					// _viewer is assigned later in createView; this is safe only because the
					// listener runs on a click, after createView has returned.
					_viewer.expandAll ();
				}
			});
	
			ToolItem collapse_all = new ToolItem (toolbar, SWT.PUSH);
			collapse_all.setImage (WPImageCache.getInstance ().getImage ("tree_collapse.gif")); //$NON-NLS-1$
			collapse_all.setToolTipText (TextFactory.getText ("Collapse_all_Fields")); //$NON-NLS-1$
			collapse_all.addSelectionListener (new SelectionListener ()
			{
				public void widgetDefaultSelected (SelectionEvent e)
				{}
	
				public void widgetSelected (SelectionEvent e)
				{
					_viewer.collapseAll ();
				}
			});
	
			// Add a bit of space between the expand/collapse tool items and the structure items...
			new ToolItem (toolbar, SWT.SEPARATOR);
	
			// The three radio items share one toolbar, so picking one turns the others off.
			_flat_button = new ToolItem (toolbar, SWT.RADIO);
			_flat_button.setImage (WPImageCache.getInstance ().getImage ("tree_flat.gif")); //$NON-NLS-1$
			_flat_button.setToolTipText (TextFactory.getText ("Flat")); //$NON-NLS-1$
			_flat_button.addSelectionListener (new SelectionListener ()
			{
				public void widgetDefaultSelected (SelectionEvent e)
				{}
	
				public void widgetSelected (SelectionEvent e)
				{
					// Only the item that is now selected acts, so a selection event on an item
					// being turned off changes nothing.
					if (_flat_button.getSelection ())
					{
						// Changes the structure inside the current customization data and
						// reapplies that same customization object to the viewer.
						FieldViewerCustomizeData custom_config = _viewer.getFieldCustomizeMgr ().getCurrentCustData ();
						custom_config.getFieldData ().setStructure (FieldViewerData.FieldStructure.FLAT);
						_viewer.setCustomization (custom_config);
					}
				}
			});
	
			_abbreviated_button = new ToolItem (toolbar, SWT.RADIO);
			_abbreviated_button.setImage (WPImageCache.getInstance ().getImage ("tree_abbreviated.gif")); //$NON-NLS-1$
			_abbreviated_button.setToolTipText (TextFactory.getText ("Abbreviated_Hierarchy")); //$NON-NLS-1$
			_abbreviated_button.addSelectionListener (new SelectionListener ()
			{
				public void widgetDefaultSelected (SelectionEvent e)
				{}
	
				public void widgetSelected (SelectionEvent e)
				{
					if (_abbreviated_button.getSelection ())
					{
						FieldViewerCustomizeData custom_config = _viewer.getFieldCustomizeMgr ().getCurrentCustData ();
						custom_config.getFieldData ().setStructure (FieldViewerData.FieldStructure.SHORT_HIERARCHY);
						_viewer.setCustomization (custom_config);
					}
				}
			});
	
			_full_button = new ToolItem (toolbar, SWT.RADIO);
			_full_button.setImage (WPImageCache.getInstance ().getImage ("tree_full.gif")); //$NON-NLS-1$
			_full_button.setToolTipText (TextFactory.getText ("Full_Hierarchy")); //$NON-NLS-1$
			_full_button.addSelectionListener (new SelectionListener ()
			{
				public void widgetDefaultSelected (SelectionEvent e)
				{}
	
				public void widgetSelected (SelectionEvent e)
				{
					if (_full_button.getSelection ())
					{
						FieldViewerCustomizeData custom_config = _viewer.getFieldCustomizeMgr ().getCurrentCustData ();
						custom_config.getFieldData ().setStructure (FieldViewerData.FieldStructure.HIERARCHICAL);
						_viewer.setCustomization (custom_config);
					}
				}
			});
	
			_style_chooser = new Combo (_title_area, SWT.READ_ONLY);
			_style_chooser.setLayoutData (new GridData (GridData.FILL, GridData.FILL, false, false));
			_style_chooser.setToolTipText (TextFactory.getText ("FieldsView.customization_chooser_tip")); //$NON-NLS-1$
			_style_chooser.addSelectionListener (new SelectionListener ()
			{
				public void widgetDefaultSelected (SelectionEvent e)
				{}
	
				public void widgetSelected (SelectionEvent e)
				{
					int index = _style_chooser.getSelectionIndex ();
					// Indices at or past the customization count are the separator and the
					// "Customize..." entry appended by populateCustomizationChooser; both open the
					// dialog. For example, with the default plus two saved customizations the size
					// is 3, index 3 is the separator and index 4 is "Customize...".
					if (index >= _customizations.size ())
					{
						_viewer.launchCustomizeDialog ();
						_viewer.getControl ().setFocus ();
					}
					else
					{
						// Combo index i maps straight to _customizations index i because both are
						// filled in the same order.
						_viewer.setCustomization (_customizations.get (index));
						_viewer.refresh ();  // Force an update
						_viewer.getControl ().setFocus ();
					}
				}
			});
			// The "populate" happens later, after _viewer is set up
		}
		{ // Viewer area
			// Create the viewer that will be used to display the Fields
			FieldViewerContext context = new FieldViewerContext (true);
			// Shows every field type and hides four columns by key before the viewer is built from
			// this context.
			context.showAllFieldTypes (true);
			context.setColumnVisible ("author", false); //$NON-NLS-1$
			context.setColumnVisible ("timestamp", false); //$NON-NLS-1$
			context.setColumnVisible ("pagetitle", false); //$NON-NLS-1$
			context.setColumnVisible ("url", false); //$NON-NLS-1$
			context.setShowInEditorMenuEnabled (true);
			_viewer = new FieldViewer (body, context, getSite (), "FieldsView");
			_viewer.getControl ().setLayoutData (new GridData (GridData.FILL, GridData.FILL, true, true, 1, 1));
			// Makes this view hear customization saves and removals, which refill the combo.
			_viewer.addCustomizeManagerListener (this);
			// Lets customizationChanged keep the radio buttons and combo in step with whatever the
			// viewer applies.
			_viewer.getFieldCustomizeMgr ().addCustomizationChangeListener (this);
			// Lets the viewer call onShowInEditor and displayComplete on this view.
			_viewer.addFieldViewerListener (this);
			// Must follow viewer creation, since it reads the viewer's customizations, and must
			// precede loadLastUsedCustomization, which searches the list it builds.
			populateCustomizationChooser ();
			_viewer.getControl ().setFocus ();  // Set the focus now
		}
		loadLastUsedCustomization ();
		return body;
	}

	private void loadLastUsedCustomization ()
	{
		// Reads the same settings group and key that dispose writes.
		PropertiesStore settings = new PropertiesStoreToIDialogSettingsAdapter (WpiCore.getDefault ().getSettings(SETTINGS_GROUP));
		String customization_name = settings.getStringProperty(SETTING_CUSTOMIZATION, null);
		if (customization_name == null)
		{
			// Only moves the combo to the default entry; the viewer keeps the customization it
			// started with.
			_style_chooser.select(0);  // Pick the default setting
		}
		else
		{
			try
			{
				// The first customization whose name matches wins; if none matches, nothing is
				// applied and nothing is selected.
				for (int i = 0 ; i < _customizations.size() ; i++)
				{
					CustomizeData customization = _customizations.get(i);
					if (customization.getName().equals(customization_name))
					{
						_viewer.setCustomization(customization);
						_style_chooser.select(i);
						return;  // Found it and selected it
					}
				}
			}
			catch(Exception e)
			{
				Debug.log.out("FieldsView2.loadLastUsedCustomization()", e);
			}
		}
	}

	private void populateCustomizationChooser ()
	{
		try
		{
			// Rebuilds both the combo and the list from scratch, so the combo items and the list
			// stay index-aligned after any save or removal.
			_style_chooser.removeAll ();
			_customizations = new ArrayList<CustomizeData> ();

			// The default first...
			_customizations.add (_viewer.getTableDefaultCustomization ());

			// Then all of the custom ones...
			_customizations.addAll (_viewer.getCustomizations ());
			for (CustomizeData customization : _customizations)
			{
				_style_chooser.add (customization.getName ());
			}

			// These two entries always sit last, after every customization; customizationChanged
			// relies on "Customize..." being the final item.
			_style_chooser.add ("------------"); //$NON-NLS-1$
			_style_chooser.add (TextFactory.getText ("Customize...")); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			Debug.log.out ("FieldsView2.createView()", e); //$NON-NLS-1$
		}
	}

	@Override
	protected boolean showSelection (Object selection)
	{
		// A selection this view published itself, marked by a source equal to ID, is accepted
		// without redisplaying anything.
		if (selection instanceof ISingleTestcaseElementSelection)
		{
			if (((ISingleTestcaseElementSelection) selection).getSource ().equals (ID))	// We are the source
			{
				return true;
			}
		}
		// Repeating the last shown selection also returns true without new work.
		if (_last_selection != null)
		{
			if (_last_selection.equals (selection))
			{
				return true;
			}
		}

		// Each accepted branch sets title; any selection type not listed is rejected with false.
		String title;
		if (selection instanceof TransactionSelection)
		{
			TransactionSelection txn_selection = (TransactionSelection) selection;
			_viewer.show (txn_selection);
			// Editable only when the repository allows writes and the testcase shown is the very
			// same object as the root testcase, compared by reference.
			_selection_editable = txn_selection.getRepository ().isWriteEnabled () && (txn_selection.getRootOrReplayTestcase () == txn_selection.getRootTestcase ());
			title = TextFactory.getText ("FieldsView.txn", new Object[]
			{ txn_selection.getRootOrReplayTestcase ().getTitle (txn_selection.getTransaction ()) });
		}
		else if (selection instanceof WebPageSelection)
		{
			WebPageSelection page_selection = (WebPageSelection) selection;
			_viewer.show (page_selection);
			_selection_editable = page_selection.getRepository ().isWriteEnabled () && (page_selection.getRootOrReplayTestcase () == page_selection.getRootTestcase ());
			title = TextFactory.getText ("FieldsView.webpage", new Object[]
			{ page_selection.getRootOrReplayTestcase ().getTitle (page_selection.getWebPage ()) });
		}
		else if (selection instanceof TestcaseSelection)
		{
			TestcaseSelection testcase_selection = (TestcaseSelection) selection;
			_viewer.show (testcase_selection);
			_selection_editable = testcase_selection.getRepository ().isWriteEnabled () && (testcase_selection.getRootOrReplayTestcase () == testcase_selection.getRootTestcase ());
			title = TextFactory.getText ("FieldsView.testcase", new Object[]
			{ testcase_selection.getRootOrReplayTestcase ().getName () });
		}
		else if (selection instanceof PlaybackErrorSelection)
		{
			PlaybackErrorSelection error_selection = (PlaybackErrorSelection) selection;
			// Errors without detailed page information are rejected like unknown selection types.
			if (!error_selection._error.hasDetailedPageInformation ())
			{
				return false;
			}

			_viewer.show (error_selection);
			// Error selections are always shown read-only.
			_selection_editable = false;
			title = TextFactory.getText ("FieldsView.error_txn", new Object[]
			{ error_selection.getRootOrReplayTestcase ().getTitle (error_selection.getTransaction ()) });
		}
		else if (selection instanceof ReplayErrorSelection)
		{
			ReplayErrorSelection error_selection = (ReplayErrorSelection) selection;
			_viewer.show (error_selection);
			_selection_editable = false;
			title = TextFactory.getText ("FieldsView.error_txn", new Object[]
			{ error_selection.getRootOrReplayTestcase ().getTitle (error_selection.getTransaction ()) });
		}
		else
		{
			return false;
		}
		// Recorded only after a successful display, so a rejected selection is never treated as a
		// repeat.
		_last_selection = (ISelection) selection;
		_viewer.setReadOnly(!_selection_editable);
		// Until displayComplete runs, the title shows the no-selection text and the read-only
		// marker is hidden; the real title waits in _title_string.
		AsyncUpdater.getInstance ().updateLabel (_title, TextFactory.getText ("(no_selection)")); //$NON-NLS-1$
		AsyncUpdater.getInstance ().updateVisibility (_readonly, false);
		_title_string = title;
		return true;
	}

	private void updateLabels (String selection_label)
	{
		AsyncUpdater.getInstance ().updateLabel (_title, StringUtils.escapeStringForSwtWidget (selection_label));
		// The read-only marker becomes visible only for selections that showSelection judged not
		// editable.
		AsyncUpdater.getInstance ().updateVisibility (_readonly, !_selection_editable);
		// The title row is laid out again because the label text and the marker's visibility may
		// both have changed.
		AsyncUpdater.getInstance ().layout (_title_area);
	}

	@Override
	public String getNoDisplayMessage ()
	{
		return _no_show_message;
	}

	/**
	 * Refills the combo so its entries match the viewer's saved customizations.
	 */
	public void customizationSaved (CustomizeData customization)
	{
		populateCustomizationChooser ();
	}

	/**
	 * Refills the combo so the removed customization no longer has an entry.
	 */
	public void customizationRemoved (CustomizeData customization)
	{
		populateCustomizationChooser ();
	}

	@Override
	public void setFocus ()
	{
		_viewer.getControl ().setFocus ();
	}

	@Override
	public void dispose ()
	{
		super.dispose ();

		// Save the current customization, so that we can reload it (later)
		PropertiesStore settings = new PropertiesStoreToIDialogSettingsAdapter (WpiCore.getDefault ().getSettings(SETTINGS_GROUP));
		// Stores the name of the customization in use, which loadLastUsedCustomization looks up by
		// name on the next createView.
		settings.setStringProperty (SETTING_CUSTOMIZATION, _viewer.getCustomizeMgr().getCurrentCustomization().getName());
	}

	@Override
	public void clearSel ()
	{
		super.clearSel ();
		_viewer.clear ();
		// Empties the title and the viewer together.
		AsyncUpdater.getInstance ().updateLabel (_title, ""); //$NON-NLS-1$
	}

	// FieldViewerListener methods ...
	public void onOpen (StructuredSelection selection, Repository repository, HTTPTestCase testcase)
	{
		// Nothing to do here ...
	}

	public void onSelection (StructuredSelection selection, Repository repository, HTTPTestCase testcase)
	{
		// Nothing to do here ...
	}

	public void onShowInEditor (StructuredSelection selection, Repository repository, HTTPTestCase testcase)
	{
		// Uses only the first selected element and expects it to be a FieldElement; its field's
		// request transaction is what the testcase editor opens, with this view passed along.
		FieldElement element = (FieldElement) selection.getFirstElement ();
		HttpTransaction selected_txn = FieldFacades.getRequest (element.getField ()).getTransaction ();
		EditorManager.getInstance ().showTxnInTestcaseEditor (selected_txn, repository, testcase, this);
	}

	/**
	 * Called by the viewer when a display finishes; only then does the title stored by
	 * showSelection reach the label.
	 */
	public void displayComplete ()
	{
		updateLabels (_title_string);
	}

	// CustomizationChangeListener methods ...
	@Override
	public void customizationChanged (FieldViewerCustomizeData customizations)
	{
		// At most one radio item ends up selected, the one matching the structure; any other
		// structure value leaves all three unselected.
		FieldViewerData.FieldStructure structure = customizations.getFieldData ().getStructure ();

		_flat_button.setSelection (structure == FieldViewerData.FieldStructure.FLAT);
		_abbreviated_button.setSelection (structure == FieldViewerData.FieldStructure.SHORT_HIERARCHY);
		_full_button.setSelection (structure == FieldViewerData.FieldStructure.HIERARCHICAL);

		// A customization not in the list selects the last combo item. For example, with three
		// customizations there are five items, so index 4, "Customize...", is selected.
		int index = _customizations.indexOf (customizations);
		if (index >= 0)
		{
			_style_chooser.select (index);
		}
		else
		{
			_style_chooser.select (_style_chooser.getItemCount () - 1); // Select the special "Customize..." option
		}
	}

	@Override
	protected boolean shouldUseSelectionBorder ()
	{
		return true;
	}

	/**
	 * Returned by getNoDisplayMessage.
	 */
	private String _no_show_message = TextFactory.getText ("FieldsView.noselection"); //$NON-NLS-1$
	private FieldViewer _viewer;
	/**
	 * Title text for the selection being shown, written by showSelection and read by
	 * displayComplete.
	 */
	private String _title_string = ""; //$NON-NLS-1$
	private Label _title;
	private Label _readonly;
	private Composite _title_area;
	private ToolItem _flat_button;
	private ToolItem _abbreviated_button;
	private ToolItem _full_button;
	private Combo _style_chooser;
	/**
	 * The default customization at index 0, then the viewer's saved ones, in the same order as the
	 * combo items.
	 */
	private List<CustomizeData> _customizations;
	/**
	 * Set by showSelection for each displayed selection; read both for the viewer's read-only mode
	 * and for the marker's visibility.
	 */
	private boolean _selection_editable;
	/**
	 * The last selection displayed, used to skip repeats in showSelection.
	 */
	private ISelection _last_selection;

	/**
	 * Settings group and key under which the last customization name is kept between sessions.
	 */
	public static final String SETTINGS_GROUP = "view.FieldsView";
	public static final String SETTING_CUSTOMIZATION = "customization_name";
	/**
	 * Compared with a selection's source so this view can recognize selections it published.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.view.fields.FieldsView";
}
