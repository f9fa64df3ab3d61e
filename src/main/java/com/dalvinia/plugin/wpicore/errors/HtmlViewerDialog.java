package com.dalvinia.plugin.wpicore.errors;

import com.dalvinia.plugin.wpicore.WpiCore;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Separate window that displays HTML content as plain text.
 */
public class HtmlViewerDialog {
	/**
	 * The text is shown verbatim in a plain Text widget, and markup is not rendered.
	 */
	public HtmlViewerDialog(Shell parent, String html) {
		_parent = parent;
		_html = html;
	}
	
	/**
	 * Opens the viewer.
	 */
	public void open() {
		// open() returns without running an event loop, so the window does not block its parent.
		_shell = new Shell(_parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		_shell.setLayout(new GridLayout());
		
		_viewer = new Text(_shell, SWT.V_SCROLL | SWT.H_SCROLL);
		_viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_viewer.setText(_html);
		
		// A null location leaves the placement to the platform.
		_shell.setSize(getInitialSize());
		
		Point location = getInitialLocation();
		
		if (location != null) {
			_shell.setLocation(location);
		}
		
		_shell.setVisible(true);
		_shell.open();
		
		// Hook up position write-back.
		_shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				savePosition();
			}
		});
	}
	
	private void savePosition() {
		IDialogSettings settings = getDialogSettings();
		settings.put("x", _shell.getLocation().x);
		settings.put("y", _shell.getLocation().y);
		settings.put("width", _shell.getSize().x);
		settings.put("height", _shell.getSize().y);
	}

	private IDialogSettings getDialogSettings() {
		// Find (or add) dialog settings section to store position.
		String settings_key = getClass().getName() + ".position";
		IDialogSettings core_settings = WpiCore.getDefault().getDialogSettings();
		IDialogSettings settings = core_settings.getSection(settings_key);
		
		if (settings == null) {
			settings = core_settings.addNewSection(settings_key);
		}
		
		return settings;
	}

	/**
	 * Returns the initial size of the window.
	 * 
	 * @return An {@link Point}
	 */
	protected Point getInitialSize() {
		IDialogSettings settings = getDialogSettings();
		
		// savePosition writes all four keys together, so the presence of width implies height.
		if (settings.get("width") != null) {
			return new Point(settings.getInt("width"), settings.getInt("height"));
		}
		
		// Use default size if no stored dimensions.
		return new Point(800, 600);
	}
	
	/**
	 * Returns the initial location of the window.
	 * 
	 * @return An {@link Point}
	 */
	protected Point getInitialLocation() {
		IDialogSettings settings = getDialogSettings();
		
		if (settings.get("x") != null) {
			return new Point(settings.getInt("x"), settings.getInt("y"));
		}
		
		// Use default location if no stored coordinates.
		return null;
	}

	private Text _viewer;
	private Shell _shell;
	private Shell _parent;
	private String _html;
}
