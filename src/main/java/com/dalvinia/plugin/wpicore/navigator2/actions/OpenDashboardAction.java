package com.dalvinia.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.dialogs.UploadAndOpenDashboardDialog;
import com.dalvinia.plugin.wpicore.portal.DashboardAccessException;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.privilege.PrivilegeCheckResult;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Action to open the web portal for a load test result.
 * 
 * Workflow:
 * 1. Verify portal credentials and license privileges (shows guidance dialog if not valid)
 * 2. Check if result is uploaded to portal (shows upload dialog if not)
 * 3. Build portal URL
 * 4. Open portal
 */
public class OpenDashboardAction {
	
	/**
	 * Run the action for the given load test result.
	 * 
	 * This method checks that the user has a valid portal username/password
	 * and the required privileges. If so, it allows the user to proceed.
	 * 
	 * @param result The load test result to open in portal
	 * @param repository The repository containing the result (needed for upload)
	 */
	public void run(LoadtestResult result, Repository repository) {
		System.out.println(timestamp() + " [OpenDashboardAction] === DOUBLE-CLICK START ===");
		System.out.println(timestamp() + " [OpenDashboardAction] Checking portal credentials");
		
		// The account may be null; both flags below check for that before calling it.
		FixedIdentity portalAccount = SystemProperties.getInstance().getPortalCredentials();
		boolean bValidPortalAccount = portalAccount != null && portalAccount.isValid();
		boolean needsReauth = portalAccount != null && portalAccount.hasUsernameHint();

		System.out.println(timestamp() + " [OpenDashboardAction] Checking license privileges");

		// Access is checked using remoteEnginePrivileges.
		EntitlementGate.ensureEntitlementConfirmed(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
		PrivilegeCheckResult privilegeResult = PrivilegeManager.getInstance().checkRemoteEnginePrivileges();

		// A valid account and an allowed privilege are both needed; failing either shows the
		// guidance dialog instead.
		if (bValidPortalAccount && privilegeResult.isAllowed()) {				
			System.out.println(timestamp() + " [OpenDashboardAction] Credentials/license valid - checking upload status");
			
			if (result.isUploadedToPortal()) {
				// Result is marked as uploaded, but verify S3 object exists
				System.out.println(timestamp() + " [OpenDashboardAction] Result marked as uploaded - verifying S3 existence");
				
				if (verifyS3ObjectExists(result.getS3Url())) {
					System.out.println(timestamp() + " [OpenDashboardAction] S3 object verified - opening portal directly");
					openDashboardDirect(result);
				} else {
					System.out.println(timestamp() + " [OpenDashboardAction] S3 object NOT FOUND - clearing upload flag and showing upload dialog");
					// The result object is changed in memory so it no longer reads as uploaded
					// when the upload dialog shows.
					result.setUploadedToPortal(false);
					result.setS3Url(null);
					showUploadAndOpenDialog(result, repository);
				}
			} else {
				// Result not marked as uploaded - show upload dialog
				System.out.println(timestamp() + " [OpenDashboardAction] Result not uploaded - showing upload dialog");
				showUploadAndOpenDialog(result, repository);
			}

			System.out.println(timestamp() + " [OpenDashboardAction] === DOUBLE-CLICK END ===");
		}else {
			// Present guidance dialog
			System.out.println(timestamp() + " [OpenDashboardAction] Credentials/license invalid - showing guidance dialog");
			FeatureGateDialog.open(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), FeatureGate.AI_PERFORMANCE_REPORT);
		}
	}

	
	/**
	 * Open dashboard directly without showing upload dialog.
	 * Used when result is already uploaded.
	 */
	private void openDashboardDirect(LoadtestResult result) {
		System.out.println(timestamp() + " [OpenDashboardAction] Starting openDashboardDirect()");
		
		try {
			// Build the portal URL for this test result
			System.out.println(timestamp() + " [OpenDashboardAction] Building portal home page URL");
			// The result is not used in building this URL; null comes back only if building
			// throws.
			String portalUrl = buildPortalTestResultsUrl(result);
			
			System.out.println(timestamp() + " [OpenDashboardAction] Opening portal URL: " + portalUrl);
			
			// Open the portal
			if (portalUrl != null) {
				PortalActions.openURL(portalUrl);
			} else {
				// Display.getCurrent() has a shell only on the UI thread, so this method is
				// expected to run there.
				MessageDialog.openError(
					Display.getCurrent().getActiveShell(),
					"Error",
					"Could not generate portal URL."
				);
			}
			
			System.out.println(timestamp() + " [OpenDashboardAction] Completed openDashboardDirect()");
			
		} catch (Exception e) {
			// Any failure, including the browser open, ends here with a message to the user and a
			// log entry.
			System.out.println(timestamp() + " [OpenDashboardAction] ERROR: " + e.getMessage());
			MessageDialog.openError(
				Display.getCurrent().getActiveShell(),
				"Error",
				"Failed to open portal:\n\n" + e.getMessage()
			);
			Debug.log.out("OpenDashboardAction.openDashboardDirect() - Failed to open portal", e);
		}
	}
	
	/**
	 * Show upload and open dashboard dialog.
	 * Used when result needs to be uploaded first.
	 */
	private void showUploadAndOpenDialog(LoadtestResult result, Repository repository) {
		System.out.println(timestamp() + " [OpenDashboardAction] Creating upload dialog");
		UploadAndOpenDashboardDialog dialog = new UploadAndOpenDashboardDialog(
			Display.getCurrent().getActiveShell(),
			result,
			repository
		);
		dialog.open();
		System.out.println(timestamp() + " [OpenDashboardAction] Upload dialog closed");
	}
	
	/**
	 * Handle dashboard access errors with user-friendly messages.
	 */
	private void handleDashboardAccessError(DashboardAccessException e, LoadtestResult result) {
		String errorMessage = e.getMessage();
		String title = "Dashboard Access Error";
		String message;
		
		if (errorMessage.contains("portal credentials")) {
			message = "You are not logged in to the portal.\n\n" +
				"Please log in using Help \u2192 Log in to Portal, then try again.";
		} else if (errorMessage.contains("not been uploaded")) {
			message = "This test result has not been uploaded to the portal.\n\n" +
				"Please upload it first, then you can access the dashboard.";
		} else {
			message = "Unable to open dashboard:\n\n" + errorMessage + "\n\n" +
				"Please try again or contact support if the problem persists.";
		}
		
		MessageDialog.openError(
			Display.getCurrent().getActiveShell(),
			title,
			message
		);
		
		Debug.log.out("OpenDashboardAction.handleDashboardAccessError() - Failed to open dashboard for result: " + result.getName(), e);
	}
	
	/**
	 * Build the portal home page URL for the test result.
	 * 
	 * Currently returns the base portal URL.
	 */
	private String buildPortalTestResultsUrl(LoadtestResult result) {
		try {
			// Portal home page
			String portalUrl = "https://portal.loadtool.example/portal/pages/home/Home";
			
			System.out.println(timestamp() + " [OpenDashboardAction] Built portal URL: " + portalUrl);
			return portalUrl;
			
		} catch (Exception e) {
			System.out.println(timestamp() + " [OpenDashboardAction] ERROR building portal URL: " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Verify that the S3 object exists at the given URL.
	 * Uses HTTP HEAD request to check existence without downloading content.
	 * 
	 * @param s3Url The S3 URL to verify
	 * @return true if object exists (HTTP 200) or the check failed with an error,
	 *         false if the URL is empty or the object was not found
	 */
	private boolean verifyS3ObjectExists(String s3Url) {
		// A missing URL counts as "not found", which routes the caller to the upload dialog.
		if (s3Url == null || s3Url.isEmpty()) {
			return false;
		}
		
		HttpURLConnection connection = null;
		try {
			URL url = new URL(s3Url);
			connection = (HttpURLConnection) url.openConnection();
			// HEAD gets only the status and headers, not the object body.
			connection.setRequestMethod("HEAD");
			// Connect and read limits are separate, so a slow host can hold the calling thread for
			// about 10 seconds.
			connection.setConnectTimeout(5000); // 5 second timeout
			connection.setReadTimeout(5000);
			
			int responseCode = connection.getResponseCode();
			System.out.println(timestamp() + " [OpenDashboardAction] S3 HEAD request to " + s3Url + " returned " + responseCode);
			
			// HTTP 200 means object exists and we have permission to access it
			return responseCode == HttpURLConnection.HTTP_OK;
			
		} catch (Exception e) {
			System.out.println(timestamp() + " [OpenDashboardAction] S3 verification failed: " + e.getMessage());
			// On error, assume object exists to avoid blocking user unnecessarily
			return true;
		} finally {
			// The connection is released on every path, including the early error return.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private String timestamp() {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared. It gives output like 14:03:07.042.
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS");
		return fmt.format(new Date());
	}
}
