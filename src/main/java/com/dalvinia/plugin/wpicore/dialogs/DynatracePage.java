/*
 * Shows a check box that turns DynaTrace tagging on or off for a test case, plus an inline editor
 * for the data source that supplies the virtual-user value. Both widgets share one listener that
 * only marks the page as changed. Nothing is written until okPressed, which runs commit only when
 * something changed and, if tagging is on, only after the entitlement and PRO-tier checks pass.
 * commit goes through every transaction, strips any data sources authored for DynaTrace, and, when
 * enabled, appends a new DynaTrace header built from the chosen data source. The chosen data
 * source is then saved on the test case as the hint the constructor reads back next time.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditor;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.special.DynatraceDatasource;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public class DynatracePage extends Composite
{
	public DynatracePage(Composite parent, Repository repository, HTTPTestCase testcase)
	{
		super(parent, SWT.NONE);
		
		_testcase = testcase;
		
		setLayout(new GridLayout(1, false));
		
		_enabled = new Button(this, SWT.CHECK);
		_enabled.setText(TextFactory.getText("DynatracePage.enable_dynatrace"));
		_enabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		
		// The box starts ticked only if the test case already holds a data source authored for
		// DynaTrace, so reopening the page reflects what an earlier commit applied.
		_enabled.setSelection(testcase.hasDataSourceAuthor(AutomatedDataSourceAuthor.DynaTrace));
		
		_enabled.addListener(SWT.Selection, createDynatraceChangeListener());
		
		_data_source = new InlineDatasourceEditor(this, new
												  DatasourceEditorInitializationContext(repository, _testcase, 
																						DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS),
																						false));
		// The initial value is picked in order: the hint saved by an earlier commit, then the
		// username source of the test case identity, then a fixed placeholder value.
		if(_testcase.getDynaTraceVUPropertyHint() != null)
			_data_source.setDataSource(_testcase.getDynaTraceVUPropertyHint());
		else if(getUserIdentityFromOtherPartsOfTestcaseConfiguration() != null)
			_data_source.setDataSource(getUserIdentityFromOtherPartsOfTestcaseConfiguration());
		else
			_data_source.setDataSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(),
															TextFactory.getText("DynatracePage.vu_parameter_hint")));
		
		_data_source.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		_data_source.addEditListener(createDynatraceChangeListener());
	}
	
	private DataSource getUserIdentityFromOtherPartsOfTestcaseConfiguration()
	{
		// Returns null when there is no identity or it has no username source, so the constructor
		// falls through to the fixed placeholder.
		if(_testcase.getIdentity(null) == null || _testcase.getIdentity(null).getUsernameSource() == null)
			return null;
		
		return _testcase.getIdentity(null).getUsernameSource();
	}
	
	private void commit()
	{
		// Both counters are reset per commit: failures counts transactions that threw, and
		// remaining starts at the transaction count and drops by one per success. With 10
		// transactions and 2 failures, remaining ends at 2, the number shown in the error dialog.
		_failures_in_recent_commit = 0;
		_remaining_unconfigured_in_recent_commit = _testcase.getNumberTransactions();
		
		try
		{
			// Passing fork=false runs the loop on the UI thread, which the widget reads below
			// need, and cancelable=false means the monitor cannot stop the loop early.
			PlatformUI.getWorkbench().getProgressService().run(false, false, new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException,
																 InterruptedException
				{
					boolean use_dynatrace = _enabled.getSelection();			
					
					RuntimeException failed = null;
					
					monitor.beginTask(TextFactory.getText("DynatracePage.working"), _testcase.getNumberTransactions());
					
					TransactionIterator i = new TransactionIterator(_testcase);
					
					while( i.next() )
					{
						HttpTransaction txn = i.getTransaction();
						
						// The filter maps every DynaTrace-authored data source to null, removing
						// it from the request, and returns all others unchanged. Stripping first
						// means committing twice never leaves two DynaTrace headers on one
						// request, and committing with the box cleared removes the tagging
						// entirely.
						DataSourceReplacementContext replacements = new DataSourceReplacementContext
							(new DataSourceReplacementContext.ReplacementFilter()
								{
									/**
									 * If this is one of our dynatracetag datasources, PHASE IT OUT.
									 *
									 */
									@Override
									public DataSource map(DataSource orig, DataSourceReplacementContext context)
									{
										if( DataSourceAnalyzer.getAuthor(orig) == AutomatedDataSourceAuthor.DynaTrace)
											return null;
										else
											return orig;
									}
								},
							 DataSourceReplacementConflictHandler.REPLACE_ALL,
							 new DataSourceRemovalContext(txn.getRequest()));
						
						try
						{
							txn.setRequestDataSource((RequestDataSource) txn.getRequestDataSource().replaceReferences(replacements));
							
							if( use_dynatrace )
							{
								HeaderSetFacade headers = new HttpRequestFieldFacade(txn, new ParserRegistryConfiguration().getParserRegistry()).getHeaderSet();
								// The new header is inserted at index size(), so it always goes
								// after the existing headers.
								headers.insertChild(headers.getChildren().size(), DynatraceDatasource.createDynatraceHeaderFor(_data_source.getDataSource()));
							}
							
							_remaining_unconfigured_in_recent_commit--;
						}
						catch (RuntimeException e)
						{
							// Only the first exception is kept; the loop carries on so that one
							// bad transaction does not block the rest from being configured.
							if( failed == null )
								failed = e;
							
							_failures_in_recent_commit++;
							
							monitor.setTaskName(TextFactory.getText("DynatracePage.failures", _failures_in_recent_commit));
						}
						
						monitor.worked(1);
					}
					
					monitor.done();
					
					// A RuntimeException thrown inside the runnable reaches the caller wrapped in
					// an InvocationTargetException by the progress service, which is handled
					// below.
					if( failed != null )
						throw failed;
				}
			});
		}
		catch (InterruptedException e)
		{
			Debug.log.out("Exception while applying DynaTrace: ", e);
			
			new InternalSoftwareErrorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					 						TextFactory.getText("DynatracePage.failures",_remaining_unconfigured_in_recent_commit),
					 						_testcase).open();
		}
		catch (InvocationTargetException e)
		{
			Debug.log.out("Exception while applying DynaTrace: ", e);
			
			new InternalSoftwareErrorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					 TextFactory.getText("DynatracePage.failures",_remaining_unconfigured_in_recent_commit),
					 _testcase).open();
		}
		
		// This runs whether or not the commit succeeded, so the editor's value is remembered even
		// after failures.
		_testcase.setDynaTraceVUPropertyHint(_data_source.getDataSource());
	}
	
	public void okPressed()
	{
		// Without any edit to the check box or the data source, OK leaves the test case untouched.
		if( !_has_changed )
			return;
		
		if (_enabled.getSelection())
			EntitlementGate.ensureEntitlementConfirmed(getShell());

		if (_enabled.getSelection()
				&& AccountTierService.getCurrentTier() != AccountTierService.AccountTier.PRO) {
			FeatureGateDialog.open(getShell(), FeatureGate.MONITORING);
			// The tier is read again after the feature-gate dialog closes. If it is still not PRO,
			// the box is cleared and the change flag reset, so nothing is committed.
			if (AccountTierService.getCurrentTier() != AccountTierService.AccountTier.PRO) {
				_enabled.setSelection(false);
				_has_changed = false;
				return;
			}
		}

		commit();
	}
	
	private Listener createDynatraceChangeListener()
	{
		// One instance is created for the check box and another for the data source editor. Either
		// only sets the flag, and the flag is never reset on this page except by the tier check in
		// okPressed.
		return new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						_has_changed = true;
					}
				};
	}
	
	private final Button _enabled;
	private final InlineDatasourceEditor _data_source;
	
	private boolean _has_changed = false;
	
	private final HTTPTestCase _testcase;
	
	private long _failures_in_recent_commit = 0;
	private long _remaining_unconfigured_in_recent_commit = 0;
}
