/*
 * Deletes the navigator selection through an undoable operation, first looking for testcases that
 * still use a selected dataset. For each selected dataset it builds a data-source removal command
 * over the selected HTTP testcases. It also counts browser testcases in the selected repositories
 * whose data sources name that dataset. When any reference exists, a dialog asks whether to delete
 * the references. Cancelling aborts, and declining empties the removal list. The delete operation
 * then runs on the workbench history and a view refresh is scheduled.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorDeleteOperation;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.product.MultipleChoiceDialog;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorDeleteAction extends NavigatorSelectionListenerAction
	{
	public NavigatorDeleteAction()
		{
		super(TextFactory.getText("Delete"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/delete.png"));
		}
	
	@Override
	public boolean updateSelection(IStructuredSelection selection)
		{
		if(!super.updateSelection(selection))
			{
			return false;
			}
		if(getNavigatorSelection().offerEditOptions() &&
				getNavigatorSelection().selectionIsWriteEnabled())
			{
			return true;
			}
		else
			{
			return false;
			}
		}
	
	@Override
	public void run()
		{
		// Holds at most one command per selected dataset resource, and only when HTTP testcases
		// are selected; the list is handed to the delete operation.
		final List<RemoveDataSourceCommand> removals = new ArrayList<RemoveDataSourceCommand>();
		// Counts browser testcases that reference a selected dataset, then gets one added per
		// removal command.
		int number_references = 0;
		for(NavigatorResource resource : getNavigatorSelection().getResources())
			{
			// Resources without a dataset add no references or commands, but they are still
			// deleted through the selection passed to the operation.
			if(resource.getDataset()==null)
				{
				continue;
				}
			
			if( resource.beneficiaries().getSelectedHttpTestcases().size()>0 )
				{
				removals.add( new RemoveDataSourceCommand(resource.beneficiaries().getSelectedHttpTestcases(), 
						new DataSourceSelector<DataSource>()
									{
									public boolean select(DataSource ds)
										{
										if(!(ds instanceof DatasetParameterSource))
											{
											return false;
											}
										DatasetParameterSource dssource = (DatasetParameterSource) ds;
										// Matches only dataset parameter sources whose parameter
										// ID uses this resource's dataset; every other source type
										// is left alone.
										return(dssource.getParamID().usesDataSet(resource.getDataset()));
										}
									}));
				}

			// Repositories come from the whole selection, so a browser testcase in any selected
			// repository counts against every selected dataset.
			for(WptRepository repository : getNavigatorSelection().getSelectedRepositories())
				{
				testcase_loop:
					for(SteppedTestcase testcase : repository.getBrowserTestcaseList())
						{
						List<DataSource<RealBrowser>> sources = new ArrayList<DataSource<RealBrowser>>();
						testcase.getDatasources(sources);
						for(DataSource source : sources)
							{
							if(source instanceof DatasetParameterSource && 
									((DatasetParameterSource) source).getParamID().getDataset().equals(resource.getDataset().getName()))
								{
								number_references++;
								// After the first matching source the scan jumps to the next
								// testcase, so a testcase with two matching sources counts once.
								continue testcase_loop;
								}
							}
						}
				}
			}
		// Example: one removal command plus two referencing browser testcases gives 3, which opens
		// the dialog.
		number_references+=removals.size();
		
		if(number_references>0)
			{
			int result;
			// The two-button form is shown only when there are commands; without them only the
			// keep-references button is offered.
			if(removals.size()>0)
				{
				result = new MultipleChoiceDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					TextFactory.getText("NavigatorDeleteAction.delete_dataset_title"),
					TextFactory.getText("NavigatorDeleteAction.delete_dataset_explanation"),
					TextFactory.getText("NavigatorDeleteAction.delete_references"),
					TextFactory.getText("NavigatorDeleteAction.dont_delete_references")).open();
				}
			else
				{
				result = new MultipleChoiceDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					TextFactory.getText("NavigatorDeleteAction.delete_dataset_title"),
					TextFactory.getText("NavigatorDeleteAction.delete_dataset_explanation"),
					TextFactory.getText("NavigatorDeleteAction.dont_delete_references")).open();
				}
			
			// A negative result is taken as the dialog being dismissed, and the method returns
			// before anything is deleted.
			if(result<0)
				{
				return;
				}
			
			// Index 1 exists only in the two-button form; clearing the list makes the operation
			// delete the selection but leave testcase data sources untouched.
			if(result==1)
				{
				removals.clear();
				}
			}
		
		final IUndoableOperation operation = new NavigatorDeleteOperation(getNavigatorSelection(),removals);
		// Runs with no progress monitor or info; an ExecutionException is only logged, and the
		// refresh below still runs.
		try	{PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(operation, null, null);}
		catch (ExecutionException e)	{Debug.log.out("NavigatorDeleteAction - ",e);}
		RefreshManager.getInstance().refreshSoon();
		}
	}
