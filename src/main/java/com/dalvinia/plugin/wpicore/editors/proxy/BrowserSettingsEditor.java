/*
 * Lets the user manage the configured browsers on a preference page: it lists them, shows the
 * read-only details of the selected one, and acts on them through three buttons. initialize builds
 * the list, the buttons and the detail fields, fills the table from BrowserConfigurationManager
 * and then shows empty details. Every button press goes through the manager, after which
 * itemSelected rebuilds the table, selects the same browser again if it still exists and refreshes
 * the details and button states. Because the manager stores each change at once, applyPressed has
 * nothing to do.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Preference widget for the browsers: the configured browsers (the one real-browser replays use
 * marked), the type, path and version of the selected one, and buttons that find the installed
 * browsers, remove one and make one the browser real-browser replays use. The browser list saves
 * each change as it is made.
 */
public class BrowserSettingsEditor extends PreferenceWidget
{
	public BrowserSettingsEditor(WPPreferencePage page, Composite parent)
	{
		super(parent);
		_page = page;
		mySubclass = this;
		// The table comes from the page, so this widget fills and reads a table it doesn't create.
		_table = _page.getTable();
		_default_image = WPImageCache.getInstance().getImage("defaultProxy.gif");
		_empty_image = WPImageCache.getInstance().getImage("empty.gif");
	}

	@Override public void addButtons()
	{
		ArrayList<String[]> buttons = new ArrayList<String[]>();
		// The buttons are stored in the order they are added here, which gives the indexes
		// DETECT_BUTTON, DELETE_BUTTON and DEFAULT_BUTTON.
		buttons.add(new String[] {"BrowserSettingsEditor.detect", "true"});
		buttons.add(new String[] {"Delete", "false"});
		buttons.add(new String[] {"Make_Default", "false"});
		addButtons(buttons);
	}

	@Override public void initialize()
	{
		createList();
		addButtons();
		Group details = _page.getDetailsArea();
		details.setLayout(new GridLayout(2, false));
		_type = createField(details, "BrowserSettingsEditor.type");
		_path = createField(details, "BrowserSettingsEditor.path");
		_version = createField(details, "BrowserSettingsEditor.version");
		fillList();
		// With no browser given, the fields are cleared and the Delete and Make Default buttons
		// start out disabled until a row is selected.
		showDetails(null);
		mainComposite.layout();
	}

	private Text createField(Composite parent, String key)
	{
		new Label(parent, SWT.NONE).setText(TextFactory.getText(key));
		Text text = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private void fillList()
	{
		BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
		Browser replay_browser = manager.getWebDriverDefaultBrowser();
		// Redraw is turned off while the table is rebuilt so the rows don't flicker. The rows
		// follow the manager's browser order, which itemSelected relies on to select a browser
		// again by its index.
		_table.setRedraw(false);
		_table.removeAll();
		for (Browser browser : manager.getBrowsers())
		{
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(browser.getName());
			item.setData(browser);
			// The replay browser is found by identity, and every other row gets an empty image so
			// all rows stay aligned.
			item.setImage(browser == replay_browser ? _default_image : _empty_image);
		}
		_table.setRedraw(true);
	}

	private Browser getSelectedItem()
	{
		int index = _table.getSelectionIndex();
		return index < 0 ? null : (Browser)_table.getItem(index).getData();
	}

	private void showDetails(Browser browser)
	{
		_type.setText(browser == null ? "" : browser.getType().toString());
		_path.setText(browser == null || browser.getPath() == null ? "" : browser.getPath());
		_version.setText(browser == null || browser.getVersion() == null ? "" : browser.getVersion());
		// The entry standing for the system's own settings stays.
		myButtons.get(DELETE_BUTTON).setEnabled(browser != null && browser.getType() != Browser.Type.NONE);
		// Make Default is enabled only for a browser that supports real-browser replays and is not
		// already the replay browser.
		myButtons.get(DEFAULT_BUTTON).setEnabled(browser != null && browser.isRealBrowsersSupported()
			&& browser != BrowserConfigurationManager.getInstance().getWebDriverDefaultBrowser());
	}

	@Override public void itemSelected(SelectionEvent e)
	{
		BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
		if (e.getSource() == _table)
		{
			showDetails(getSelectedItem());
			return;
		}
		if (e.getSource() == myButtons.get(DETECT_BUTTON))
			manager.autoDetect();
		else if (e.getSource() == myButtons.get(DELETE_BUTTON) && getSelectedItem() != null)
			manager.delete(getSelectedItem());
		else if (e.getSource() == myButtons.get(DEFAULT_BUTTON) && getSelectedItem() != null)
			manager.setWebDriverDefaultBrowser(getSelectedItem());
		// The selection is read before fillList, because removeAll clears it. A browser that was
		// deleted gives index -1, so no row is selected and the details are cleared.
		Browser selected = getSelectedItem();
		fillList();
		int index = manager.getBrowsers().indexOf(selected);
		if (index >= 0)
			_table.select(index);
		showDetails(getSelectedItem());
	}

	/** The browser list is saved as it changes: nothing is left to apply. */
	@Override public boolean applyPressed()
	{
		return true;
	}

	@Override public void setDefaultData()
	{
		showDetails(getSelectedItem());
	}

	@Override public void okPressed()
	{
	}

	@Override public void textModified(ModifyEvent e)
	{
	}

	@Override public void layoutDetailsArea()
	{
	}

	@Override public void mouseClicked(MouseEvent e)
	{
	}

	@Override public void widgetEvent(Event event)
	{
	}

	/**
	 * These are indexes into myButtons and must follow the order of the buttons added in
	 * addButtons.
	 */
	private static final int DETECT_BUTTON = 0;
	private static final int DELETE_BUTTON = 1;
	private static final int DEFAULT_BUTTON = 2;

	private final Image _default_image;
	private final Image _empty_image;
	private Text _type;
	private Text _path;
	private Text _version;
}
