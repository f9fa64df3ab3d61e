/*
 * Edits the proxy configurations of ProxyConfigurationManager on a preference page that owns the
 * table and the details group. Selecting a row fills the detail fields through showDetails, and
 * each later keystroke revalidates them and sets the page's valid state; the _filling flag keeps
 * the fill itself from validating half-set fields. Apply, which OK and the default button also
 * run, writes the fields into the selected BrowserProxySettings, saves every configuration and
 * rebuilds the table, reselecting the same row index.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Preference widget for the proxy configurations: the list of configurations (the default one
 * marked), the proxy hosts, ports and exceptions of the selected one, and a button that makes it
 * the default. Apply writes the details into the configuration and saves the configurations.
 */
public class ProxySettingsEditor extends PreferenceWidget
{
	public ProxySettingsEditor(WPPreferencePage page, Composite parent)
	{
		super(parent);
		_page = page;
		mySubclass = this;
		_table = _page.getTable();
		_default_image = WPImageCache.getInstance().getImage("defaultProxy.gif");
		_empty_image = WPImageCache.getInstance().getImage("empty.gif");
	}

	@Override public void addButtons()
	{
		ArrayList<String[]> buttons = new ArrayList<String[]>();
		// This single entry becomes index 0 of myButtons, the index DEFAULT_BUTTON reads.
		buttons.add(new String[] {"Make_Default", "false"});
		addButtons(buttons);
	}

	@Override public void initialize()
	{
		createList();
		addButtons();
		Group details = _page.getDetailsArea();
		// Each createText adds a label and a field, so four columns fit two pairs of span 1 (host,
		// then port) on a row, or one label plus a field of span 3.
		details.setLayout(new GridLayout(4, false));
		_name = createText(details, "Name:", 3);
		_http_host = createText(details, "ProxySettingsEditor.http_host", 1);
		_http_port = createText(details, "ProxySettingsEditor.port", 1);
		_https_host = createText(details, "ProxySettingsEditor.https_host", 1);
		_https_port = createText(details, "ProxySettingsEditor.port", 1);
		_exceptions = createText(details, "ProxySettingsEditor.exceptions", 3);
		_exceptions.setToolTipText(TextFactory.getText("ProxySettingsEditor.exceptions_tip"));
		fillList();
		// Starts with no selection, so the fields are empty and disabled and checkValues finds no
		// problem.
		showDetails(null);
		mainComposite.layout();
	}

	private Text createText(Composite parent, String key, int span)
	{
		new Label(parent, SWT.NONE).setText(TextFactory.getText(key));
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		// Every edit of a field reaches textModified.
		text.addModifyListener(this);
		return text;
	}

	private void fillList()
	{
		ProxyConfigurationManager manager = ProxyConfigurationManager.getInstance();
		BrowserProxySettings default_settings = manager.getNetworkProxySettings();
		_table.setRedraw(false);
		_table.removeAll();
		for (BrowserProxySettings settings : manager.getConfigList())
		{
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(String.valueOf(settings.getName()));
			item.setData(settings);
			// The default is matched by identity, so it is marked only when the manager returns
			// the very object from its list.
			item.setImage(settings == default_settings ? _default_image : _empty_image);
		}
		_table.setRedraw(true);
	}

	private BrowserProxySettings getSelectedItem()
	{
		int index = _table.getSelectionIndex();
		return index < 0 ? null : (BrowserProxySettings)_table.getItem(index).getData();
	}

	/** Shows the configuration's details, or clears and disables them for none. */
	private void showDetails(BrowserProxySettings settings)
	{
		// Set so that the setText calls below don't validate through textModified while the fields
		// hold a mix of old and new values.
		_filling = true;
		try
		{
			_selection = settings;
			boolean enabled = settings != null;
			for (Text text : Arrays.asList(_name, _http_host, _http_port, _https_host, _https_port, _exceptions))
			{
				text.setEnabled(enabled);
				// Cleared first so that a protocol with no host shows an empty port rather than
				// the port of the earlier selection.
				text.setText("");
			}
			if (settings != null)
			{
				_name.setText(nonNull(settings.getName()));
				_http_host.setText(nonNull(settings.getHttpProxyHost()));
				if (settings.getHttpProxyHost() != null)
					_http_port.setText(Integer.toString(settings.getHttpProxyPort()));
				_https_host.setText(nonNull(settings.getHttpsProxyHost()));
				if (settings.getHttpsProxyHost() != null)
					_https_port.setText(Integer.toString(settings.getHttpsProxyPort()));
				_exceptions.setText(String.join(";", settings.getProxyExceptions()));
			}
			// Disabled for a configuration that is already the default, compared by identity.
			myButtons.get(DEFAULT_BUTTON).setEnabled(settings != null && settings != ProxyConfigurationManager.getInstance().getNetworkProxySettings());
		}
		finally
		{
			_filling = false;
		}
		// Validates once, after the flag is cleared, on the fully filled fields.
		checkValues();
	}

	private static String nonNull(String text)
	{
		return text == null ? "" : text;
	}

	/** The reason the details can't be applied, or null when they can. */
	static String validate(String name, String http_host, String http_port, String https_host, String https_port)
	{
		if (name.trim().length() == 0)
			return TextFactory.getText("ProxySettingsEditor.name_missing");
		// A port is checked only where its host is set: host "proxy" with port "8080" passes,
		// while "0", "70000" or "abc" fail.
		if (!isPort(http_host, http_port) || !isPort(https_host, https_port))
			return TextFactory.getText("ProxySettingsEditor.bad_port");
		return null;
	}

	/** A port is needed (1 to 65535) where a host is given. */
	private static boolean isPort(String host, String port)
	{
		if (host.trim().length() == 0)
			return true;
		try
		{
			int number = Integer.parseInt(port.trim());
			return number > 0 && number <= 65535;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private boolean checkValues()
	{
		String problem = _selection == null ? null
			: validate(_name.getText(), _http_host.getText(), _http_port.getText(), _https_host.getText(), _https_port.getText());
		// Only the message depends on _showWarnings; the page's validity is set either way.
		if (_showWarnings)
			_page.setErrorMessage(problem);
		_page.setValid(problem == null);
		return problem == null;
	}

	/** Writes the details into the selected configuration and saves the configurations. */
	@Override public boolean applyPressed()
	{
		if (_selection == null)
			return true;
		// Nothing is written while the fields are invalid, and the false return also stops the
		// default button.
		if (!checkValues())
			return false;
		_selection.setName(_name.getText().trim());
		// A protocol whose host is left blank keeps what it had: the settings offer no way to drop
		// a proxy once set.
		if (_http_host.getText().trim().length() > 0)
			_selection.setProxy("http", _http_host.getText().trim(), parsePort(_http_port));
		if (_https_host.getText().trim().length() > 0)
			_selection.setProxy("https", _https_host.getText().trim(), parsePort(_https_port));
		List<String> exceptions = new ArrayList<String>();
		// Empty and blank entries are dropped, so "a; ;b" gives [a, b].
		for (String exception : _exceptions.getText().split(";"))
			if (exception.trim().length() > 0)
				exceptions.add(exception.trim());
		_selection.setProxyExceptions(exceptions);
		// A failed save is only logged and shown on the page; the method still returns true.
		save();
		// fillList removes every item, which drops the selection, so the row is reselected by its
		// index afterwards.
		int index = _table.getSelectionIndex();
		fillList();
		_table.select(index);
		return true;
	}

	private static int parsePort(Text port)
	{
		try
		{
			return Integer.parseInt(port.getText().trim());
		}
		catch (NumberFormatException e)
		{
			// Reached only when a host is set, and checkValues has then already parsed its port,
			// so this fallback is not expected to apply.
			return 0;
		}
	}

	private void save()
	{
		try
		{
			ProxyConfigurationManager.getInstance().saveConfiguration();
		}
		catch (IOException e)
		{
			Debug.log.out("ProxySettingsEditor - unable to save the proxy configurations", e);
			_page.setErrorMessage(TextFactory.getText("ProxySettingsEditor.save_failed", e.getMessage()));
		}
	}

	@Override public void itemSelected(SelectionEvent e)
	{
		if (e.getSource() == _table)
			showDetails(getSelectedItem());
		else if (e.getSource() == myButtons.get(DEFAULT_BUTTON) && _selection != null)
		{
			// Applies pending edits first, and gives up if they are invalid.
			if (!applyPressed())
				return;
			ProxyConfigurationManager.getInstance().setDefaultConfiguration(_selection);
			int index = _table.getSelectionIndex();
			// Rebuilt so that the default marker moves, and showDetails then disables the button
			// for the new default.
			fillList();
			_table.select(index);
			showDetails(getSelectedItem());
		}
	}

	/** Shows the stored details of the selection again, dropping the edits not applied. */
	@Override public void setDefaultData()
	{
		showDetails(_selection);
	}

	@Override public void okPressed()
	{
		applyPressed();
	}

	@Override public void textModified(ModifyEvent e)
	{
		// Ignores the changes showDetails makes itself.
		if (!_filling)
			checkValues();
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

	private static final int DEFAULT_BUTTON = 0;

	private final Image _default_image;
	private final Image _empty_image;
	/**
	 * The configuration shown in the fields; null means nothing is shown and apply does nothing.
	 */
	private BrowserProxySettings _selection;
	private boolean _filling;
	private Text _name;
	private Text _http_host;
	private Text _http_port;
	private Text _https_host;
	private Text _https_port;
	private Text _exceptions;
}
