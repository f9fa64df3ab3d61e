/*
 * Opens a small dialog window where the user types a host name and sees the addresses it resolves
 * to. The run method builds the shell and its widgets once into static fields, then reuses them on
 * later runs until the window is closed. Pressing Enter in the name field and clicking the lookup
 * button both call doLookup. doLookup resolves the name through the local resolver factory and
 * lists one address per line, or shows an unknown-host message.
 */
package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DNSLookupLauncher implements IWorkbenchWindowActionDelegate
{
	@Override
	public void dispose()
	{
	}

	@Override
	public void init(IWorkbenchWindow window)
	{
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
	}

	@Override
	public void run(IAction action)
	{
		launchDNSResolver();
	}

	private static void launchDNSResolver()
	{
		// A new shell is built only when none exists yet or the previous one was closed and
		// disposed; otherwise the existing window and its listeners are shown again.
		if((_window == null) || _window.isDisposed())
		{
			_window = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM);
			_window.setLayout(new FillLayout());
			Composite composite = new Composite(_window, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			_domain_name_text = new Text(composite, SWT.BORDER);
			_domain_name_text.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			Button lookup = new Button(composite, SWT.NONE);
			lookup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
			lookup.setText(TextFactory.getText("DNS_Lookup"));
			_result_text = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
			// The result area spans both grid columns and takes all extra space, below the name
			// field and button.
			_result_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			_domain_name_text.addKeyListener(new KeyListener(){
				@Override
				public void keyPressed(KeyEvent e)
				{
					// Either the CR or the LF key code starts a lookup.
					if(e.keyCode == SWT.CR || e.keyCode == SWT.LF)
					{
						doLookup();
					}
				}

				@Override
				public void keyReleased(KeyEvent e)
				{
				}
			});
			lookup.addSelectionListener(new SelectionListener(){

				@Override
				public void widgetSelected(SelectionEvent event)
				{
					doLookup();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{
				}
			});
		}
		_window.setText(TextFactory.getText("DNS_Lookup"));
		_window.setSize(new Point(600, 300));
		_window.layout();
		_window.open();
		// The instructions overwrite any earlier result each time the window is shown.
		_result_text.setText(TextFactory.getText("DNSLookupLauncher.instructions"));
	}

	private static void doLookup()
	{
		_result_text.setText("");
		// Clearing and repainting first makes the old result disappear before the resolve call,
		// which runs on the UI thread.
		_result_text.update();
		try
		{
			InetAddress[] addresses = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(_domain_name_text.getText());
			for(InetAddress address: addresses)
			{
				_result_text.append(address.getHostAddress()+"\n");
			}
		}
		catch(UnknownHostException e)
		{
			// On failure the result area is replaced by a message that includes the entered host
			// name.
			_result_text.setText(TextFactory.getText("Unknown_Host", _domain_name_text.getText()));
		}
	}
	
	private static Shell _window;
	private static Text _result_text;
	private static Text _domain_name_text;
}
