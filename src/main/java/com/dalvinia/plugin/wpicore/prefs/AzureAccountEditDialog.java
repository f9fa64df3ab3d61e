/*
 * Dialog that edits the service principal credentials, subscription and region of an
 * AzureConfiguration in place. Fields are filled from the configuration. okPressed checks that the
 * required values are present and only then writes them back. Verify copies the same values on the
 * UI thread and runs the access check on a background task with a 90-second limit. The outcome is
 * posted back through Display.asyncExec to update the dialog message. Combo position i always
 * corresponds to AZURE_REGIONS[i], which is how the selected region is read back.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureRegion;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to enter the service principal credentials for an Azure
 * subscription.  The dialog supports a <em>Verify</em> button which checks
 * access to the configured subscription in the background.
 */
public class AzureAccountEditDialog extends WpiTitleAreaDialog
{
	/**
	 * Changed only by okPressed after validation succeeds; Verify never writes to it.
	 */
	private final AzureConfiguration _account;
	private Text _name_field;
	private Text _tenant_field;
	private Text _client_field;
	private Text _secret_field;
	private Text _subscription_field;
	private Combo _region_chooser;
	private Button _verify_button;
	private CompletableFuture<Void> _verification_future;

	public AzureAccountEditDialog(Shell shell, AzureConfiguration account)
	{
		super(shell);
		_account = account;
	}

	public AzureConfiguration getAccount()
	{
		return _account;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));

		_name_field = addField(body, TextFactory.getText("Name"),
				_account.getName(), SWT.BORDER);
		_tenant_field = addField(body, TextFactory.getText("CloudAccounts.azure.tenant_id"),
				_account.getTenantId(), SWT.BORDER);
		_client_field = addField(body, TextFactory.getText("CloudAccounts.azure.client_id"),
				_account.getClientId(), SWT.BORDER);
		// The secret is read through readSecretSafely, so a stored secret that throws when read
		// opens the dialog with an empty, masked field instead of failing.
		_secret_field = addField(body, TextFactory.getText("CloudAccounts.azure.client_secret"),
				readSecretSafely(), SWT.BORDER | SWT.PASSWORD);
		_subscription_field = addField(body, TextFactory.getText("CloudAccounts.azure.subscription_id"),
				_account.getSubscriptionId(), SWT.BORDER);

		Label region_label = new Label(body, SWT.NONE);
		region_label.setText(TextFactory.getText("CloudAccounts.azure.region"));
		region_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		_region_chooser = new Combo(body, SWT.DROP_DOWN | SWT.READ_ONLY);
		_region_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		// Adds regions in array order, so combo index and AZURE_REGIONS index stay aligned, and
		// selects the one equal to the account's region.
		int index = 0;
		for(AzureRegion region : AZURE_REGIONS)
		{
			_region_chooser.add(region.getDisplayName());
			if (region.equals(_account.getRegion()))
				_region_chooser.select(index);
			index++;
		}
		// With no matching region the first one is selected; since the read-only combo cannot be
		// cleared, the index used later in okPressed and verifyPressed stays in range.
		if (_region_chooser.getSelectionIndex() < 0)
			_region_chooser.select(0);

		_verify_button = new Button(body, SWT.PUSH);
		_verify_button.setText(TextFactory.getText("Verify..."));
		_verify_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		_verify_button.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				verifyPressed();
			}
		});
		return body;
	}

	@Override
	protected int getDialogBoundsStrategy()
	{
		// Restores the dialog's last position but not its size.
		return DIALOG_PERSISTLOCATION;
	}

	/**
	 * Only RuntimeException is caught, logged and turned into an empty string.
	 */
	private String readSecretSafely()
	{
		try
		{
			return _account.getClientSecret();
		}
		catch(RuntimeException e)
		{
			Debug.log.out("AzureAccountEditDialog: could not decrypt stored client secret (re-enter it)", e);
			return "";
		}
	}

	/**
	 * Adds a label and a text field that fills the second column; a null value shows as an empty
	 * field.
	 */
	private Text addField(Composite body, String labelText, String value, int style)
	{
		Label label = new Label(body, SWT.NONE);
		label.setText(labelText);
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		Text field = new Text(body, style);
		field.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		field.setText(value == null ? "" : value);
		return field;
	}

	@Override
	protected void okPressed()
	{
		// Every value except the secret is trimmed; the secret is taken as typed, so surrounding
		// spaces stay part of it.
		String name = _name_field.getText().trim();
		String tenant = _tenant_field.getText().trim();
		String client = _client_field.getText().trim();
		String secret = _secret_field.getText();
		String subscription = _subscription_field.getText().trim();
		// On missing values this returns without calling super, so the dialog stays open and the
		// account is unchanged.
		if (!AzureConfiguration.hasRequiredCredentials(name, tenant, client, secret, subscription))
		{
			MessageDialog.openError(getShell(), TextFactory.getText("Error"),
					TextFactory.getText("CloudAccounts.azure.missing_fields"));
			return;
		}
		_account.setName(name);
		_account.setTenantId(tenant);
		_account.setClientId(client);
		_account.setClientSecret(secret);
		_account.setSubscriptionId(subscription);
		// Maps the combo index back to the region through the array it was filled from.
		_account.setRegion(AZURE_REGIONS[_region_chooser.getSelectionIndex()]);
		super.okPressed();
	}

	private void verifyPressed()
	{
		String name = _name_field.getText().trim();
		String tenant = _tenant_field.getText().trim();
		String client = _client_field.getText().trim();
		String secret = _secret_field.getText();
		String subscription = _subscription_field.getText().trim();
		// All widget values are read here on the UI thread; the background task uses only these
		// captured locals, because SWT widgets may only be touched from the UI thread.
		AzureRegion region = AZURE_REGIONS[_region_chooser.getSelectionIndex()];
		if (!AzureConfiguration.hasRequiredCredentials(name, tenant, client, secret, subscription))
		{
			MessageDialog.openError(getShell(), TextFactory.getText("Error"),
					TextFactory.getText("CloudAccounts.azure.missing_fields"));
			return;
		}
		// Stays disabled until applyVerifyResult runs, so only one check runs at a time from this
		// button.
		_verify_button.setEnabled(false);
		setMessage(TextFactory.getText("CloudAccounts.azure.verifying"), IMessageProvider.INFORMATION);
		Display display = getShell().getDisplay();
		// runAsync uses the common fork-join pool. orTimeout fails the future after 90 seconds,
		// and exceptionally turns any failure of the future into the timeout message on the UI
		// thread.
		_verification_future = CompletableFuture.runAsync(() ->
		{
			VerifyResult outcome = verifyCredentials(tenant, client, secret, subscription, region);
			display.asyncExec(() -> applyVerifyResult(outcome));
		}).orTimeout(90, TimeUnit.SECONDS)
		  .exceptionally(t -> {
			  display.asyncExec(() -> applyVerifyResult(new VerifyResult(false,
					  TextFactory.getText("CloudAccounts.azure.verify_timeout"))));
			  return null;
		  });
	}

	/**
	 * Returns success as soon as the subscription is accessible. Otherwise it calls regionEnabled
	 * only to get a more specific error: if that call throws, its message is reported, and if it
	 * returns, the generic inaccessible message is used. Errors while building the client are
	 * reported with their own message.
	 */
	private VerifyResult verifyCredentials(String tenant, String client, String secret,
			String subscription, AzureRegion region)
	{
		try
		{
			AzureResourceManagerOperations ops = AwsServiceFactory.createAzureResourceManagerOperations(
					new AzureServicePrincipalCredentials(tenant, client, secret, subscription));
			if (ops.subscriptionAccessible())
				return new VerifyResult(true, TextFactory.getText("CloudAccounts.azure.credentials_verified"));
			try
			{
				ops.regionEnabled(region.getId());
				return new VerifyResult(false, TextFactory.getText("CloudAccounts.azure.subscription_inaccessible"));
			}
			catch(Exception cause)
			{
				return new VerifyResult(false, cause.getMessage());
			}
		}
		catch(Exception e)
		{
			return new VerifyResult(false, e.getMessage());
		}
	}

	/**
	 * Runs on the UI thread; if the dialog closed before the result arrived, it does nothing.
	 */
	private void applyVerifyResult(VerifyResult result)
	{
		if (getShell() == null || getShell().isDisposed())
			return;
		setMessage(result.message, result.ok ? IMessageProvider.INFORMATION : IMessageProvider.ERROR);
		if (_verify_button != null && !_verify_button.isDisposed())
			_verify_button.setEnabled(true);
	}

	/**
	 * Immutable outcome handed from the background task to the UI thread.
	 */
	private static final class VerifyResult
	{
		final boolean ok;
		final String message;

		VerifyResult(boolean ok, String message)
		{
			this.ok = ok;
			this.message = message;
		}
	}

	/**
	 * The enum values are copied once so the combo order and the index lookups all use the same
	 * array.
	 */
	static final AzureRegion[] AZURE_REGIONS = AzureRegion.values();
}
