/*
 * Asks for a command in an editable combo that offers suggested items, and returns the entered
 * text split into whitespace-separated words. _result follows both typing and selection, and
 * getCommand opens the dialog and returns the words on OK, or null otherwise.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CommandDialog extends Dialog {

	private Combo _combo;

	private String _result;
	
	private final String _title; 

	private final String[] _recommended_items;
	
	public CommandDialog(IShellProvider parentShell, String title, String[] items) {
		super(parentShell);
		_title = title;
		_recommended_items = items;
	}

	public Control createDialogArea(Composite parent) {
		parent = (Composite)super.createDialogArea(parent);

		final Label l = new Label(parent, SWT.NONE);
		l.setText(_title);
		
		_combo = new Combo(parent, SWT.NONE);
		_combo.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		_combo.setItems(_recommended_items);
		_combo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				_result = _combo.getText();
			}
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}
		});
		_combo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				_result = _combo.getText();
			}
		});
		
		return parent;
	}

	/**
	 * _result stays null only if the combo never fired an event. Clearing the text leaves "",
	 * which also yields an empty array. For example, "ping  -n 4" gives ["ping", "-n", "4"],
	 * because runs of spaces produce no empty words.
	 */
	public Object[] getResult() {
		// nothing was entered or selected
		if (_result == null) return new Object[0];
		final Pattern p = Pattern.compile("[^\\s]++");
		final Matcher m = p.matcher(_result);
		final List<String> result = new ArrayList<String>();
		while (m.find()) result.add(m.group());
		return result.toArray();
	}
	
	/**
	 * open() blocks until the dialog closes, because a JFace Window blocks on open by default, so
	 * the return code is final when read.
	 */
	public static Object[] getCommand(IShellProvider provider, String title, String[] items) {
		final CommandDialog dlog = new CommandDialog(provider, title, items);
		dlog.open();
		dlog.getReturnCode();
		if(dlog.getReturnCode() == OK) {
			return dlog.getResult();
		} else {
			return null;
		}
	}
	
}
