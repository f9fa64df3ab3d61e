/*
 * Lets the user choose how many cloud engines to launch, which machine image to use per testcase
 * type, a security group and whether to use elastic IPs, then launches them under a progress
 * dialog. The constructor checks entitlement and privileges; without privileges the dialog area is
 * left empty. Building the area creates per-type image panels and two selectors, and each selector
 * sends its own query through the shared Ec2Controller. Query replies and widget changes all flow
 * into revalidateUserSelection, which enables OK and warns about the account instance limit and
 * the free elastic IP count. okPressed turns the selections into one launch recipe and runs the
 * launch; on failure the dialog stays open and shows the normalized AWS message.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConnection;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.AccountAttributeInfo;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.AttributeValueInfo;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.DescribeElasticIpsHandler;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.DescribeLoadEngineImagesHandler;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.DescribeSecurityGroupsHandler;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.DescribeSingleAttributeHandler;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller.RunInstancesHandler;
import com.webperfcenter.trainer.controller.engines.amazon.ElasticIpAllocations;
import com.webperfcenter.trainer.controller.engines.amazon.UserDataEngines;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.dalvinia.cloud.abstraction.Ec2Operations.ElasticIpInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.ImageFilter;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesResult;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesSpec;
import com.dalvinia.cloud.abstraction.Ec2Operations.SecurityGroupInfo;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.jface.viewers.ComboSeparator;
import com.dalvinia.jface.viewers.GroupedComboViewer;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.testcase.TestcaseTypeSelector;
import com.dalvinia.plugin.wpicore.testcase.TestcaseTypeSelectorListener;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.async.AsyncProxy;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class CreateCloudEnginesDialog extends WpiTitleAreaDialog
{
	/**
	 * Entitlement confirmation runs before the privilege check. Without remote-engine privileges
	 * an error box opens at once, and _noLicense makes createDialogAreaControl build an empty
	 * area. The controller is built from the account in both cases, so every later query in the
	 * dialog runs against that one account.
	 */
	public CreateCloudEnginesDialog(Shell shell, AmazonConfiguration account)
	{
		super(shell);
		EntitlementGate.ensureEntitlementConfirmed(shell);
		if (!PrivilegeManager.getInstance().hasRemoteEnginePrivileges())
		{
			setErrorMessage(TextFactory.getText("AddEngine.cloud_requires_license"));
			MessageDialog.openError(shell, TextFactory.getText("AddEngine.title"), 
							TextFactory.getText("AddEngine.cloud_requires_license"));
			_noLicense = true;
		}
		_account = account;
		_controller = new Ec2Controller(_account);
	}		
	
	/**
	 * The order matters: the selectors must exist before initializeDefaultSelections hands them
	 * the stored group name, and findMaxInstanceLimit is started last so its reply can fill
	 * _max_engines for later revalidation.
	 */
	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		if (_noLicense)
		{
			Composite empty = new Composite(parent, SWT.NONE);
			return empty;
		}
		else
		{
			Composite config_body = new Composite(parent, SWT.NONE);
			config_body.setLayout(new GridLayout(2,false));		
			Label label = new Label(config_body, SWT.NONE);
			label.setText(TextFactory.getText("CreateCloudEnginesDialog.num_engines"));  
			ContextHelpContainer num_engines_container = new ContextHelpContainer(config_body, 
						"com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_number_of_engines");
			// The spinner keeps SWT's default minimum of zero, so the count ranges over 0 to 999
			// in whole steps and starts at 1. Every change of value revalidates the dialog.
			_num_engines = new Spinner(num_engines_container, SWT.BORDER);
			_num_engines.setDigits(0);
			_num_engines.setSelection(1);
			_num_engines.setIncrement(1);
			_num_engines.setMaximum(999);
			_num_engines.addListener(SWT.Modify, _revalidator);
	
			_type_selector = new TestcaseTypeSelector(config_body, TextFactory.getText("CreateCloudEnginesDialog.type_title"));
			_type_selector.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			_image_selection_panels = new HashMap<TestcaseType, ImageIdSelectionPanel>();
			
			// Add built-in engines
			List<AmazonAMICloudMachineLaunchRecipe> all_recipes = UserDataEngines.getUserDataEngines(_account);
			List<AmazonAMICloudMachineLaunchRecipe> http_recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
			List<AmazonAMICloudMachineLaunchRecipe> browser_recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
			// Only REAL_BROWSER recipes go to the browser panel. Every other type, including a
			// null type (equals on the constant returns false), goes to the HTTP list.
			for (AmazonAMICloudMachineLaunchRecipe recipe : all_recipes)
			{
				if (TestcaseType.REAL_BROWSER.equals(recipe.getTestcaseType()))
					browser_recipes.add(recipe);
				else
					http_recipes.add(recipe);
			}
			// Each panel is registered both in the map, so okPressed and revalidation can find the
			// recipe for the selected type, and as the selector's client control, so the combo
			// that matches the chosen type is shown.
			ImageIdSelectionPanel http_panel = new ImageIdSelectionPanel(_type_selector.getComposite(), http_recipes);
			_image_selection_panels.put(TestcaseType.HTTP, http_panel);
			_type_selector.setClientControl(TestcaseType.HTTP, http_panel.getControl());
			
			ImageIdSelectionPanel rb_panel = new ImageIdSelectionPanel(_type_selector.getComposite(), browser_recipes);
			_image_selection_panels.put(TestcaseType.REAL_BROWSER, rb_panel);
			_type_selector.setClientControl(TestcaseType.REAL_BROWSER, rb_panel.getControl());
			
			// Add custom engines
			List<? extends CloudMachineLaunchRecipe> custom_images = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(_account);
			// The Custom type and its panel are added only when at least one custom recipe exists,
			// so the map holds two or three entries.
			if (!custom_images.isEmpty())
			{
				TestcaseType customtype = new TestcaseType("Custom");
				_type_selector.addType(customtype);
				ImageIdSelectionPanel custom_panel = new ImageIdSelectionPanel(_type_selector.getComposite(), custom_images);
				_image_selection_panels.put(customtype, custom_panel);
				_type_selector.setClientControl(customtype, custom_panel.getControl());				
			}
			
			// Switching testcase type changes which panel's selection counts, so it must trigger
			// revalidation.
			_type_selector.addListener(_revalidator);
	
			label = new Label(config_body, SWT.NONE);
			label.setText(TextFactory.getText("CreateCloudEnginesDialog.security_group"));  
			_security_group_selector = new SecurityGroupSelector(config_body);
			
			label = new Label(config_body, SWT.NONE);
			label.setText(TextFactory.getText("CreateCloudEnginesDialog.elastic_ip"));  
			_elastic_ip_selector = new ElasticIpSelector(config_body);
			
			// The status label spans both columns and takes up spare space. It stays empty until
			// updateStatus reports a query failure.
			_status_label = new Label(config_body, SWT.WRAP);
			_status_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			
			initializeDefaultSelections();
			findMaxInstanceLimit();
				
			return config_body;
		}
	}
	
	@Override
	protected Point getInitialSize()
	{
		// Make the dialog taller than the default size, but only if
		// necessary to accommodate the layout determined by SWT/JFace (which varies based on platform 
		// and theme).
		Point size = super.getInitialSize();
		Shell shell = getShell();
		if (shell != null)
		{
			// The width is held at its current value and only the height is measured. For example,
			// a default of 500x300 with a preferred height of 420 becomes 500x420, while a
			// preferred height of 250 leaves 300. The shell can be null before the dialog is
			// created, so the default size is kept then.
			Point preferred = shell.computeSize(size.x, SWT.DEFAULT, true);
			if (preferred.y > size.y)
				size.y = preferred.y;
		}
		return size;
	}
	
	/**
	 * The false argument is passed through unchanged, and initializeSelections ignores a null
	 * settings object, so a missing store simply means there is no preferred group.
	 */
	private void initializeDefaultSelections()
	{
		IDialogSettings settings = getDialogSettings(false);
		_security_group_selector.initializeSelections(settings);
	}
	
	/**
	 * Starts an account query for the maximum instance count. Only a reply with exactly one value
	 * is used, and that value must parse as an integer: "20" becomes 20. A reply with zero or
	 * several values, an unparseable value, or a failed query is only logged. In those cases
	 * _max_engines stays null and the limit warning in revalidateUserSelection never appears.
	 */
	private void findMaxInstanceLimit()
	{
		DescribeSingleAttributeHandler handler = new DescribeSingleAttributeHandler()
		{
			public void describeAttributeSucceeded(AccountAttributeInfo attrib)
			{
				List<AttributeValueInfo> values = attrib.getAttributeValues();
				if (values.size() != 1)
				{
					Debug.log.out("CreateCloudenginesDialog.findMaxInstanceLimit - unexpected results from query: " + values);
					return;
				}
				String v = values.get(0).getAttributeValue();
				try 
				{
					_max_engines = new Integer(v);
				}
				catch (NumberFormatException nfe)
				{
					Debug.log.out("CreateCloudenginesDialog.findMaxInstanceLimit - unable to parse result: " + v, nfe);
				}
			}
			public void describeAttributeFailed(Exception ex)
			{
				Debug.log.out("CreateCloudenginesDialog.findMaxInstanceLimit - Unable to query max instance attribute:", ex);
			}
		};
		// The handler is wrapped with AsyncProxy, keyed to the shell, before the query is sent.
		handler = AsyncProxy.createUndisposedAsyncProxy(getShell(), handler, DescribeSingleAttributeHandler.class);
		_controller.getAccountMaxInstances(handler);
	}
		
	@Override
	protected void setInitialButtonState()
	{
		// Disable the OK button initially.  This will be re-enabled
		// if it becomes valid.
		setOkEnabled(false);
	}
			
	@Override
	protected String getOkButtonLabel()
	{
		return TextFactory.getText("Create");
	}
	
	/**
	 * Builds the launch recipe from the selected panel's recipe and then layers the security group
	 * and elastic IP choices on top. The variable is reassigned after each with* call because each
	 * call returns the recipe to use from then on.
	 */
	@Override
	protected void okPressed()
	{
		setMessage(TextFactory.getText("CreateCloudEnginesDialog.progress.starting_engines"), IMessageProvider.INFORMATION);
		CloudMachineLaunchRecipe selected_image = null;
		// This relies on OK being enabled only after revalidateUserSelection found a type with a
		// selected recipe, so neither the map lookup nor the recipe is null here.
		selected_image = _image_selection_panels.get(_type_selector.getSelection()).getSelectedImage();
		SecurityGroupInfo selectedGroup = _security_group_selector.getSelection();
		// The "Use default" entry returns a null group, which leaves the recipe's own group
		// untouched.
		if (selectedGroup != null)
			selected_image = selected_image.withSecurityGroupId(selectedGroup.getGroupId());
		
		final int requested_engines = _num_engines.getSelection();
		if (_elastic_ip_selector.isUseElasticIp())
		{
			int available = _elastic_ip_selector.getAvailableCount();
			// This repeats the revalidation warning as a hard stop. With 5 requested and 3 free,
			// an error appears and the dialog stays open. An available count of -1 means the count
			// is unknown, so the request goes through.
			if ((available >= 0) && (requested_engines > available))
			{
				super.setErrorMessage(ElasticIpAllocations.notEnoughMessage(
						_account.getRegion().getName(), requested_engines, available)); 
				return;
			}
			
			selected_image = selected_image.withUseElasticIp(true);
		}
		
		// A final copy is needed so the anonymous runnable can capture the finished recipe.
		final CloudMachineLaunchRecipe launch_recipe = selected_image;
		
		try
		{
			ProgressMonitorDialog pmd = new ProgressMonitorDialog(getShell());
			// The runnable is forked off the UI thread and cannot be cancelled. The launcher is
			// built from a provider wrapping the single recipe, with the requested count, and
			// launches with true.
			pmd.run(true, false, new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask(TextFactory.getText("CreateCloudEnginesDialog.progress.starting_engines"), IProgressMonitor.UNKNOWN);
					try 
					{
						_account.createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(launch_recipe),
								requested_engines, null).launchEngines(true);
					} 
					catch (Exception e) 
					{
						// IRunnableWithProgress.run may only throw InvocationTargetException, so
						// any launch failure is wrapped here and unwrapped in the catch block
						// below.
						throw new InvocationTargetException(e);
					}
					finally
					{
						// The monitor is closed whether the launch succeeds or throws.
						monitor.done();
					}
				}			
			});
			// This is reached only when the launch returned without throwing. Every failure path
			// skips it and keeps the dialog open.
			super.okPressed();
		} 
		catch (InvocationTargetException e) 
		{
			// If the wrapper has no cause, the wrapper itself is used. A cause that is not an
			// Exception, such as an Error, is wrapped so that simplifyAWSErrorMessage can accept
			// it.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			Exception ex = cause instanceof Exception ? (Exception) cause : new Exception(cause);
			super.setErrorMessage(simplifyAWSErrorMessage(ex));				
			Debug.log.out("Exception while launching cloud engine - ", cause);
		}
		catch (InterruptedException e) 
		{
			// An interruption is only logged. No message is shown and the dialog stays open.
			Debug.log.out("Cloud engine launch interrupted", e);
		}
	}
	
	/**
	 * Opens the settings with true and saves the chosen security group's label under
	 * PREFERENCE_SECURITY_GROUP, where initializeSelections reads it next time.
	 */
	protected void rememberSelections()
	{
		IDialogSettings settings = getDialogSettings(true);
		_security_group_selector.rememberSelections(settings);
	}
	
	/**
	 * Builds a run-instances callback. On success it registers one engine configuration per
	 * returned instance, then schedules a step on AsyncUpdater that saves the selections and
	 * closes the dialog; that step is skipped if the shell is already gone. On failure it logs the
	 * error and, through the shell, shows the normalized message as an error. OK is enabled again
	 * only if the most recent setImages call found images.
	 */
	RunInstancesHandler getRunInstancesHandler()
	{
		return new RunInstancesHandler()
		{
			@Override
			public void runInstancesSuccessfull(RunInstancesSpec request, RunInstancesResult result)
			{
				// One connection, created from the account, is shared by the identifiers of every
				// instance in this result.
				AmazonConnection connection = (AmazonConnection) _account.createConnection();
				for (Ec2Instance engine : result.getInstances())
				{
					EngineConfiguration config = new AmazonCloudEngineConfiguration(
							new AmazonEngineIdentifier(engine.getInstanceId(), connection), engine, null);
					EngineConfigurationManager.INSTANCE.addConfiguration(config);
				}
				
				AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() 
				{
					@Override
					public void execute() 
					{
						Shell shell = getShell();
						if ((shell == null) || shell.isDisposed())
							return;
						rememberSelections();
						close();
					}
				});
			}
			@Override
			public void runInstancesFailed(RunInstancesSpec request, final Exception e)
			{
				Debug.log.out("CreateCloudEnginesDialog.startEnginesFailed()", e);
				AsyncUpdater.asyncIfNotDisposed(getShell(), new Runnable()
				{
					@Override
					public void run()
					{
						setMessage(
								TextFactory
										.getText("CreateCloudEnginesDialog.error.start",
												new Object[] { simplifyAWSErrorMessage(e) }),
								IMessageProvider.ERROR);
						if (_compatible_images_found)
						{
							setOkEnabled(true);
						}
					}
				});
			}
		};
	}
	
	/**
	 * Hands the exception to AwsExceptionNormalizer and returns the message of the normalized
	 * exception it gives back.
	 */
	private static String simplifyAWSErrorMessage(Exception e)
	{
		Exception normalized = AwsExceptionNormalizer.normalizeException(e);
		return normalized.getMessage();
	}
	
	/**
	 * With async set, the call re-posts itself with async false through the status label, so the
	 * widget is touched only in that later call. The direct path sets the text and grows the shell
	 * to fit, but never shrinks it. For example, a current size of 500x300 that needs 480x360
	 * becomes 500x360. When neither dimension needs to grow, the shell is only laid out again.
	 */
	void updateStatus(final String label, boolean async)
	{
		if (async)
		{
			// Run on the GUI thread
			AsyncUpdater.asyncIfNotDisposed(_status_label, new Runnable()
			{
				@Override
				public void run()
				{
					updateStatus(label, false);
				}			
			});
		}
		else
		{
			_status_label.setText(label);
			Shell shell = getShell();
			
			Point current_size = shell.getSize();
			Point minimum_size = shell.computeSize(current_size.x, SWT.DEFAULT, true);
			
			Point new_size = new Point(current_size.x, current_size.y);
			boolean enlarge = false;
			if (minimum_size.x > current_size.x)
			{
				new_size.x = minimum_size.x;
				enlarge = true;
			}
			if (minimum_size.y > current_size.y)
			{
				new_size.y = minimum_size.y;
				enlarge = true;
			}
			
			if (enlarge)
				shell.setSize(new_size);
			else
				shell.layout();
		}
	}
	
	/**
	 * The default message is restored first so that stale warnings clear. The dialog is valid when
	 * a type is selected, that type's panel has a recipe selected, and the security group combo is
	 * enabled with an entry chosen. Warnings never change validity: with a limit of 20 and 25
	 * requested, OK stays enabled.
	 */
	boolean revalidateUserSelection()
	{
		restoreDefaultMessage();
		TestcaseType tt = _type_selector.getSelection();
		boolean imageselected = tt != null
			&& 	_image_selection_panels.get(tt).getSelectedImage() != null;
		// Listeners on the spinner and the type selector are attached before the selectors are
		// built in createDialogAreaControl, so these fields can still be null when revalidation
		// runs.
		boolean groupselected = _security_group_selector != null && _security_group_selector.hasValidSelection();
		boolean isvalid = imageselected && groupselected;
		setOkEnabled(isvalid);
		
		// If valid and exceeding Amazon limit, warn user.
		if (isvalid && (_max_engines != null))
		{
			int selected = _num_engines.getSelection();
			if (selected > _max_engines)
			{
				String msg = TextFactory.getText("CreateCloudEnginesDialog.engines_exceed_amzn_limit", new Object[] {_max_engines});
				setMessage(msg, IMessageProvider.WARNING);
			}
		}
		
		// If requesting elastic IPs, verify that number of available addresses covers number requested.
		if (isvalid && (_elastic_ip_selector != null) && _elastic_ip_selector.isUseElasticIp())
		{
			int available = _elastic_ip_selector.getAvailableCount();
			if (available >= 0)
			{
				if (_num_engines.getSelection() > available)
				{
					setMessage(ElasticIpAllocations.notEnoughMessage(
							_account.getRegion().getName(), 
							_num_engines.getSelection(), 
							available),
						IMessageProvider.WARNING);
				}
			}
		}
		
		return isvalid;
	}
	
	
	/**
	 * Written by whichever panel's setImages ran last. It is read only by the run-instances
	 * failure callback to decide whether to enable OK again.
	 */
	boolean _compatible_images_found = false;
	boolean _noLicense = false;
	final AmazonConfiguration _account;
	protected final Ec2Controller _controller;
	private TestcaseTypeSelector _type_selector;
	private Spinner _num_engines;
	private SecurityGroupSelector _security_group_selector;
	private ElasticIpSelector _elastic_ip_selector;
	/**
	 * Stays null until the account-limit query returns a single integer value.
	 */
	private Integer _max_engines;
	private Label _status_label;
	
	/**
	 * Map from which instance of ImageIdSelectionPanel is selected depends on the
	 * selected testcase type.
	 */
	private Map<TestcaseType, ImageIdSelectionPanel> _image_selection_panels;
	/**
	 * A single listener instance is shared by the spinner, the type selector, every image combo
	 * and the elastic IP combo.
	 */
	final Revalidator _revalidator = new Revalidator();
	/**
	 * Adapts SWT events, viewer selection changes and testcase type changes so that all three lead
	 * to the same revalidation.
	 */
	private class Revalidator implements Listener, ISelectionChangedListener, TestcaseTypeSelectorListener
	{

		@Override
		public void handleEvent(Event event)
		{
			revalidateUserSelection();
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event)
		{
			revalidateUserSelection();
		}

		@Override
		public void selectionChanged(TestcaseTypeSelector source,
				TestcaseType type)
		{
			revalidateUserSelection();
		}
	}
	

	/**
	 * Each panel holds a label, a read-only combo of launch recipes sorted by label, and a help
	 * button. One constructor fills the combo from a given list. The other shows a selected
	 * placeholder string until an image query answers. A placeholder is not a recipe, so
	 * getSelectedImage returns null and the dialog stays invalid until real recipes arrive.
	 */
	private class ImageIdSelectionPanel
	{
		ImageIdSelectionPanel(Composite parent, ImageFilter request)
		{
			this(parent);
			
			final String pending_message = TextFactory.getText("CreateCloudEnginesDialog.querying_images");
			_image_viewer.setInput(new String[] { pending_message } );
			_image_viewer.setSelection(new StructuredSelection(pending_message));
			
			// The listener is registered before the query is sent, so selection changes made when
			// the reply is applied reach the revalidator.
			registerSelectionListener();
			
			_controller.describeLoadEngineImages(request,
					AsyncProxy.createUndisposedAsyncProxy(getControl(), new DescribeLoadEngineImagesHandler() 
					{
						@Override
						public void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> images)
						{
							setImages(images);							
						}

						@Override
						public void describeLoadEngineImagesFailed(Exception ex)
						{
							Debug.log.out("CreateCloudEnginesDialog.queryImagesFailed()", ex);
							// A failure is reported only in the status label. The combo keeps its
							// placeholder and stays disabled.
							updateStatus(TextFactory.getText("CreateCloudEnginesDialog.error.images"), false);
						}
					}, DescribeLoadEngineImagesHandler.class));
		}
		
		ImageIdSelectionPanel(Composite parent, List<? extends CloudMachineLaunchRecipe> images)
		{
			this(parent);
			setImages(images);
			registerSelectionListener();
		}
		
		/**
		 * Shared setup for both public constructors. The combo starts disabled and is enabled only
		 * by setImages when it receives a non-empty list.
		 */
		private ImageIdSelectionPanel(Composite parent)
		{
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(new GridLayout(3, false));
			Label label = new Label(_control, SWT.NONE);
			label.setText(TextFactory.getText("CreateCloudEnginesDialog.instance_image"));  
			_image_viewer = new ComboViewer(_control, SWT.READ_ONLY | SWT.DROP_DOWN);
			_image_viewer.setContentProvider(ArrayContentProvider.getInstance());
			_image_viewer.setLabelProvider(new CloudImageLabelProvider());
			_image_viewer.setSorter(new ViewerSorter());
			Control image_control = _image_viewer.getControl();
			image_control.setEnabled(false);
			image_control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			
			ContextHelpButton help = new ContextHelpButton(_control, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_image");
			help.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		}
		
		private void registerSelectionListener()
		{
			_image_viewer.addSelectionChangedListener(_revalidator);
		}
		
		public Control getControl()
		{
			return _control;
		}
		
		/**
		 * Returns null for an empty selection, a selection that is not structured, or a first
		 * element that is not a recipe, such as the placeholder string.
		 */
		public CloudMachineLaunchRecipe getSelectedImage()
		{
			ISelection selection = _image_viewer.getSelection();
			if (selection.isEmpty())
				return null;
			else if (!(selection instanceof IStructuredSelection))
				return null;
			else
			{
				Object element = ((IStructuredSelection) selection).getFirstElement();
				if (!(element instanceof CloudMachineLaunchRecipe))
					return null;
				else
					return (CloudMachineLaunchRecipe) element;
			}
		}
		
		/**
		 * An empty list clears the combo, disables it and clears the shared flag. Otherwise the
		 * recipe with the highest software version becomes the default. Because the comparison is
		 * strict, ties keep the one found first: with versions 5.1, 6.0 and 6.0, the first 6.0
		 * wins. The sorter orders by label, so the default is not necessarily the top entry.
		 */
		public void setImages(List<? extends CloudMachineLaunchRecipe> images)
		{
			if (images.isEmpty())
			{
				_compatible_images_found = false;
				_image_viewer.setInput(images);
				_image_viewer.getControl().setEnabled(false);
			}
			else
			{
				// Determine default selection
				CloudMachineLaunchRecipe best_selection = null;
				Version best_version = null;				
				for (CloudMachineLaunchRecipe descriptor : images)
				{
					Version version = descriptor.getSoftwareVersion();
					if ((best_version == null) || (version.compareTo(best_version) > 0))
					{
						best_version = version;
						best_selection = descriptor;
					}
				}
								
				// Update control
				_image_viewer.setInput(images);
				_image_viewer.setSelection(new StructuredSelection(best_selection));
				_image_viewer.getControl().setEnabled(true);
				_compatible_images_found = true;
			}
		}
		
		private final Composite _control;
		private final ComboViewer _image_viewer;
	}
	
	/**
	 * Recipes are shown by name, and those that are not public get the private_image text wrapped
	 * around the name. Any other element, such as the placeholder string, falls back to
	 * LabelProvider's usual text.
	 */
	static class CloudImageLabelProvider extends LabelProvider
	{
		
		@Override
		public String getText(Object element)
		{
			if (element instanceof CloudMachineLaunchRecipe)
			{
				CloudMachineLaunchRecipe descriptor = (CloudMachineLaunchRecipe) element;
				String label = descriptor.getName();
				if (!descriptor.getPublic())
					label = TextFactory.getText("CreateCloudEnginesDialog.private_image", new Object[] { label });
				return label;
			}
			else
				return super.getText(element);
		}
		
	}
	
	/**
	 * The combo starts disabled with a placeholder until the group query answers. It then lists a
	 * "Use default" entry, a separator, and one entry per group, and preselects the stored group
	 * name if one matches, or the default entry otherwise.
	 */
	private class SecurityGroupSelector
	{
		SecurityGroupSelector(Composite parent)
		{
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(new GridLayout(2,false));
			
			_security_groups = new GroupedComboViewer(_control, SWT.DROP_DOWN | SWT.READ_ONLY);			
			Control combo = _security_groups.getControl();
			combo.setEnabled(false);
			GridData combodata = new GridData(SWT.FILL, SWT.CENTER, true, false);
			combodata.widthHint = 350;
			combo.setLayoutData(combodata);
			_security_groups.setLabelProvider(new LabelProvider());
			_security_groups.setContentProvider(ArrayContentProvider.getInstance());
			
			String pending = TextFactory.getText("CreateCloudEnginesDialog.querying_groups");
			_security_groups.setInput(Collections.singletonList(pending));
			_security_groups.setSelection(new StructuredSelection(pending));
			
			ContextHelpButton help = new ContextHelpButton(_control, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_security_group");
			help.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			DescribeSecurityGroupsHandler handler = 
				new DescribeSecurityGroupsHandler()
			{
				@Override
				public void querySecurityGroupsSucceeded(List<SecurityGroupInfo> groups)
				{
					setAvailableGroups(groups);					
				}

				@Override
				public void querySecurityGroupsFailed(Exception ex)
				{
					Debug.log.out("CreateCloudEnginesDialog.queryGroupsFailed()", ex);
					updateStatus(TextFactory.getText("CreateCloudEnginesDialog.error.groups"), false);
				}
			};
			// Could be slow ... run it off the GUI thread
			handler = AsyncProxy.createUndisposedAsyncProxy(_control, handler, DescribeSecurityGroupsHandler.class);
			_controller.describeSecurityGroups(handler);
		}

		public Control getControl()
		{
			return _control;
		}	
		
		/**
		 * Checking that the combo is enabled first ensures the cast in
		 * getSelectedSecurityGroupConfiguration never meets the placeholder string.
		 */
		public boolean hasValidSelection()
		{
			if (!_security_groups.getControl().isEnabled())
				return false;
			else if (getSelectedSecurityGroupConfiguration() != null)
				return true;
			else
				return false;
		}
		
		public void setAvailableGroups(List<SecurityGroupInfo> groups)
		{
			SecurityGroupConfiguration prefered_config = null;
			// The capacity is set for the groups plus the two fixed leading entries.
			List<Object> input = new ArrayList<Object>(groups.size() + 2);
			DefaultSecurityGroupConfiguration use_default = new DefaultSecurityGroupConfiguration();
			input.add(use_default);
			input.add(new ComboSeparator());
			for (SecurityGroupInfo group : groups)
			{
				String name = group.getGroupName();
				SecurityGroupConfiguration config = new UserSecurityGroupConfiguration(group);
				input.add(config);
				// Matching is done by group name, which is the toString value that
				// rememberSelections stores. A stored default label matches a group only if that
				// group has the same name; otherwise the default entry is preselected.
				if ((_preferred_group != null) && _preferred_group.equals(name))
					prefered_config = config;
			}
			if (prefered_config == null)
				prefered_config = use_default;
			_security_groups.setInput(input);
			_security_groups.setSelection(new StructuredSelection(prefered_config));
			_security_groups.getControl().setEnabled(true);
			// Enabling the combo can make the dialog valid, so validity is checked again here.
			revalidateUserSelection();
		}
		
		public void initializeSelections(IDialogSettings settings)
		{
			if (settings != null)
			{
				_preferred_group = settings.get(PREFERENCE_SECURITY_GROUP);
			}
		}
		
		/**
		 * Saves the chosen entry's toString value. When nothing is selected, the settings are not
		 * touched.
		 */
		public void rememberSelections(IDialogSettings settings)
		{
			SecurityGroupConfiguration selected = getSelectedSecurityGroupConfiguration(); 
			if (selected != null)
			{
				settings.put(PREFERENCE_SECURITY_GROUP, selected.toString());	
			}			
		}
		
		private SecurityGroupConfiguration getSelectedSecurityGroupConfiguration()
		{
			return (SecurityGroupConfiguration) _security_groups.getSelection().getFirstElement();
		}
		
		/**
		 * Returns null for the default entry, which okPressed reads as "keep the recipe's group".
		 */
		public SecurityGroupInfo getSelection()
		{
			return getSelectedSecurityGroupConfiguration().getGroup();
		}
		
		private String _preferred_group = null;
		
		private final Composite _control;
		private final GroupedComboViewer _security_groups;
		
		/**
		 * These are the combo elements. toString serves both as the label shown by LabelProvider
		 * and as the value saved to dialog settings.
		 */
		abstract class SecurityGroupConfiguration
		{
			public abstract SecurityGroupInfo getGroup();
			public abstract String toString();
		}
		
		class UserSecurityGroupConfiguration extends SecurityGroupConfiguration
		{
			UserSecurityGroupConfiguration(SecurityGroupInfo group)
			{
				_group = group;
			}
			public SecurityGroupInfo getGroup()
			{
				return _group;
			}
			public String toString()
			{
				return _group.getGroupName();
			}
			private final SecurityGroupInfo _group;
		}
		
		class DefaultSecurityGroupConfiguration extends SecurityGroupConfiguration
		{
			public SecurityGroupInfo getGroup()
			{
				return null;
			}
			public String toString()
			{
				return _label;
			}
			/**
			 * The label is built once per instance from the localized Use_default text, framed by
			 * angle brackets.
			 */
			private final String _label = "< " + TextFactory.getText("Use_default") + " >";
		}
		
	}
	
	/**
	 * Offers two choices, none and use, with none preselected. A query counts the free addresses.
	 * _available stays at -1 until the reply arrives and is set back to -1 if the query fails.
	 * Both outcomes refresh the combo so the "use" label shows the count, then revalidate.
	 */
	private class ElasticIpSelector
	{
		ElasticIpSelector(Composite parent)
		{
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(new GridLayout(2,false));
			
			_combo = new ComboViewer(_control, SWT.DROP_DOWN | SWT.READ_ONLY);			
			Control combo = _combo.getControl();
			GridData combodata = new GridData(SWT.FILL, SWT.CENTER, true, false);
			combodata.widthHint = 350;
			combo.setLayoutData(combodata);
			_combo.setContentProvider(ArrayContentProvider.getInstance());
			_combo.setLabelProvider(new LabelProvider());
			
			_none = new ElasticIpOption(false);
			_use = new ElasticIpOption(true);
			_combo.setInput(new Object[] {_none, _use});
			_combo.setSelection(new StructuredSelection(_none));
			_combo.addSelectionChangedListener(_revalidator);
			
			ContextHelpButton help = new ContextHelpButton(_control, "com.dalvinia.analyzer.help.create_cloud_engine_ec2_dialog_number_of_engines");
			help.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			DescribeElasticIpsHandler handler = new DescribeElasticIpsHandler()
			{
				@Override
				public void queryElasticIpsSucceeded(List<ElasticIpInfo> freeAddresses)
				{
					// The number of free addresses becomes the cap. For example, 3 free addresses
					// show a count of 3 in the label, and asking for 5 engines causes a warning
					// and then a refusal in okPressed.
					_available = freeAddresses.size();
					_use.setAvailable(_available);
					_combo.refresh();
					revalidateUserSelection();
				}

				@Override
				public void queryElasticIpsFailed(Exception ex)
				{
					Debug.log.out("CreateCloudEnginesDialog.queryElasticIpsFailed()", ex);
					_available = -1;
					_use.setAvailable(_available);
					_combo.refresh();
					revalidateUserSelection();
				}
				
			};
			
			// Could be slow ... run it off the GUI thread
			handler = AsyncProxy.createUndisposedAsyncProxy(_control, handler, DescribeElasticIpsHandler.class);
			_controller.describeAvailableElasticIps(handler);
		}

		public Control getControl()
		{
			return _control;
		}	
		
		public boolean isUseElasticIp()
		{
			// The viewer's selection is cast to a structured selection. Only the "use" option
			// gives true; an empty selection gives false.
			Object sel = ((IStructuredSelection) _combo.getSelection()).getFirstElement();
			if ((sel instanceof ElasticIpOption) && ((ElasticIpOption) sel).isUse())
				return true;
			else
				return false;
		}
		
		public int getAvailableCount()
		{
			return _available;
		}
		
		private int _available = -1;	// -1 = not set yet.
		
		private final Composite _control;
		private final ComboViewer _combo;
		private final ElasticIpOption _none;
		private final ElasticIpOption _use;
	}
	
	/**
	 * toString is the combo label. It shows plain "none", plain "use" while the count is unknown
	 * (negative), or "use" with the number of free addresses.
	 */
	private static class ElasticIpOption
	{
		ElasticIpOption(boolean use)
		{
			_use = use;
		}
		
		boolean isUse()
		{
			return _use;
		}
		
		void setAvailable(int available)
		{
			_available = available;
		}
		
		public String toString()
		{
			if (!_use)
				return TextFactory.getText("CreateCloudEnginesDialog.eip_none");
			else if (_available < 0)
				return TextFactory.getText("CreateCloudEnginesDialog.eip_use");
			else
				return TextFactory.getText("CreateCloudEnginesDialog.eip_use_count", new Object[] { _available });
		}
		
		private final boolean _use;
		private int _available = -1;	// -1 = not set yet.
	}
	
	/**
	 * The dialog settings key under which the chosen security group's label is saved and read
	 * back.
	 */
	static final String PREFERENCE_SECURITY_GROUP = "SecurityGroup";
}
