/*
 * Wizard page listing MergableLog entries in a checkbox table, with a discard button and a
 * read-only status text below. Mergable logs start checked and the others grayed, and a user check
 * on a non-mergable log is reverted at once. Selecting exactly one row shows its descriptive
 * message. After confirmation, discard removes the selected rows and queues their remote files in
 * the wizard's _logs_to_remove, grouped by configuration. Sources may arrive before or after the
 * controls exist: setSources and createTableControl each load the viewer when both a viewer and
 * logs are present.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.plugin.wpicore.dialogs.DialogUtils;
import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class LogSelectionPage extends WizardPage
{
	public LogSelectionPage()
	{
		super("LogSelection", TextFactory.getText("LogSelectionPage.title"), null);
	}


	CheckboxTableViewer _viewer;
	Text _status_block;
	@Override
	public void createControl(Composite parent)
	{
		// The page's own one-column composite stacks the label, table, button and status text
		// vertically in creation order.
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout( new GridLayout(1, false) );
		createTableControl(parent);
		// This must run after createTableControl because it adds a listener to _viewer.
		configureStatusBlock(parent);
		setControl(parent);
		setMessage( TextFactory.getText("LogSelectionPage.message") );
	}
	
	private void configureStatusBlock(Composite parent)
	{
		_status_block = new Text(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY );
		_status_block.setEditable(false);
		_viewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent evt)
			{
				IStructuredSelection selection = (IStructuredSelection)evt.getSelection();
				String status = "";
				// With no selection or several rows selected, the text is cleared and the empty
				// string disables the block.
				if( selection.size() == 1 )
				{
					status = ((MergableLog)selection.getFirstElement()).getDescriptiveMessage( _status_block.getLineDelimiter() );
				}
				_status_block.setText(status);
				_status_block.setEnabled( !"".equals(status) );
			}
		});
		GridData statuslayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		statuslayout.verticalIndent = 5;
		_status_block.setLayoutData(statuslayout);
	}
	

	private void createTableControl(Composite parent) 
	{
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText( TextFactory.getText("LogSelectionPage.tests_label") );
		lbl.setLayoutData( new GridData(SWT.BEGINNING, SWT.FILL, false, false) );
		_viewer = CheckboxTableViewer.newCheckList(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.MULTI);
		_viewer.setContentProvider(new ArrayContentProvider());
		_viewer.setLabelProvider(new LabelProvider());
		_viewer.addCheckStateListener(new ICheckStateListener()
		{
			@Override
			public void checkStateChanged(CheckStateChangedEvent evt)
			{
				MergableLog log = (MergableLog)evt.getElement();
				// A non-mergable log is unchecked and grayed again at once, so getLogsToMerge does
				// not return it.
				if( log.isMergable() ) return;
				_viewer.setChecked(log, false);
				_viewer.setGrayed(log, true);
			}
		});
		// Loads sources that were set before the controls existed; the empty default means none
		// have arrived yet.
		if( ! _logs.isEmpty() )
		{
			configureInputToViewer();
		}
		_viewer.getControl().setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );

		Button discard = new Button(parent, SWT.PUSH);
		discard.setText( TextFactory.getText("LogSelectionPage.discard_button") );
		discard.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				if( DialogUtils.openWarningQuestion( ((Control)evt.widget).getShell(), TextFactory.getText("LogSelectionPage.discard_title"), TextFactory.getText("LogSelectionPage.discard_message") ))
				{
					// The discard button acts on the highlighted rows, not on the checked ones.
					Object[] logs = ((IStructuredSelection)_viewer.getSelection()).toArray();
					_viewer.remove(logs);
					_logs.removeAll( Arrays.asList(logs) );
					LogMergeWizard wizard = (LogMergeWizard)getWizard();
					for( int i = 0; i < logs.length; ++i )
					{
						MergableLog log = (MergableLog)logs[i];
						for( AgentLogFileSource alfs : log._sources )
						{
							Set<IFilePath> files = wizard._logs_to_remove.get(alfs._configuration);
							// The first file for a configuration creates its set; because it is a
							// set, a path shared by two logs is queued only once.
							if( files == null )
							{
								files = new HashSet<IFilePath>();
								wizard._logs_to_remove.put( alfs._configuration, files );
							}
							files.add( alfs._description.getRemoteFileLocation() );
						}
					}
				}
			}
		});
		discard.setLayoutData( new GridData(SWT.END, SWT.FILL, false, false) );
		ControlSelectionEnabler.enableOnSelection(_viewer, discard);
	}
	
	void setSources( Collection<MergableLog> logs )
	{
		_logs = logs;
		// Before createControl, _viewer is null, so the logs are only stored, and
		// createTableControl loads them later.
		if( _viewer != null )
		{
			configureInputToViewer();
		}
	}
	
	public Collection<MergableLog> getLogsToMerge()
	{
		Collection<MergableLog> result = _logs;
		// Before the controls exist, every stored log is returned whatever its mergability;
		// afterwards, only checked rows are returned, so three rows with two checked give those
		// two.
		if( _viewer != null )
		{
			Object[] ologs = _viewer.getCheckedElements();
			MergableLog[] logs = new MergableLog[ ologs.length ];
			// Copying into a MergableLog array gives a typed list from the viewer's Object array.
			System.arraycopy(ologs, 0, logs, 0, ologs.length);
			result = Arrays.asList(logs);
		}
		return result;
	}
	
	private void configureInputToViewer() 
	{
		_viewer.setInput(_logs);
		Collection<MergableLog> checked = new ArrayList<>(_logs.size());
		Collection<MergableLog> grayed = new ArrayList<>(_logs.size());
		for( MergableLog log : _logs )
		{
			if( log.isMergable() )
			{
				checked.add(log);
			} else {
				grayed.add(log);
			}
		}
		// setInput replaces the rows, then checks and gray states are reset from isMergable, so
		// earlier user choices are not kept.
		_viewer.setCheckedElements(checked.toArray());
		_viewer.setGrayedElements(grayed.toArray());
	}


	/**
	 * The empty default makes createTableControl skip loading and makes getLogsToMerge return
	 * nothing before setSources runs.
	 */
	Collection<MergableLog> _logs = Collections.emptySet();
}
