/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.webservice;

import com.peltanor.portal.common.database.AcquireSeatResult;
import com.peltanor.portal.common.database.ActiveSeatsResult;
import com.peltanor.portal.common.database.DeviceLoginResult;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.portal.common.database.HeartbeatResult;
import com.peltanor.portal.common.database.OrganizationInfo;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;

/**
 * Ignores the transport given to create, so no call reaches a server. Each method answers at once
 * with a fixed refusal: false, a result object that grants nothing, null, or a ClientException
 * carrying one of the four codes below.
 */
public class PortalClient implements PortalServiceDatabase {

	private static final String INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
	private static final String UNAUTHENTICATED = "UNAUTHENTICATED";
	private static final String NO_ENTITLEMENT = "NO_ENTITLEMENT";
	private static final String LEASE_LOST = "LEASE_LOST";

	private PortalClient() {
	}

	public static PortalServiceDatabase create(RequestTransport transport) {
		return new PortalClient();
	}

	@Override
	public Boolean login(String email, String password) {
		return Boolean.FALSE;
	}

	@Override
	public DeviceLoginResult deviceLogin(String email, String password, String device_label) throws ClientException {
		throw new ClientException(INVALID_CREDENTIALS);
	}

	@Override
	public Boolean revokeDevice(String device_token) {
		return Boolean.FALSE;
	}

	@Override
	public EntitlementResult checkEntitlement(String device_token, long organization_id) {
		return new EntitlementResult();
	}

	@Override
	public AcquireSeatResult acquireSeat(String device_token, long organization_id, String host, String test_label) {
		return new AcquireSeatResult();
	}

	@Override
	public HeartbeatResult heartbeatSeat(String device_token, String lease_id) throws ClientException {
		throw new ClientException(LEASE_LOST);
	}

	@Override
	public Boolean releaseSeat(String device_token, String lease_id) {
		return Boolean.FALSE;
	}

	@Override
	public ActiveSeatsResult listActiveSeats(String device_token, long organization_id) throws ClientException {
		throw new ClientException(UNAUTHENTICATED);
	}

	@Override
	public byte[] getActivatedLicenseKey(String serial, String username, String hostname, String user_id) throws ClientException {
		throw new ClientException(NO_ENTITLEMENT);
	}

	@Override
	public byte[] deactivateLicenseKey(byte[] license) throws ClientException {
		throw new ClientException(NO_ENTITLEMENT);
	}

	@Override
	public UpgradeRecommendation getUpgradeRecommendation(byte[][] licenses, int license_version) {
		return null;
	}

	@Override
	public OrganizationInfo[] getOrganizationInfos() throws ClientException {
		throw new ClientException(UNAUTHENTICATED);
	}

	@Override
	public UploadCredentials getS3UploadPermission(long organization_id) throws ClientException {
		throw new ClientException(UNAUTHENTICATED);
	}

	@Override
	public void createTestResult(long organization_id, long scenario_id, long start_time, long stop_time, String s3_url, String report_url, long num_vus, long circuit_id, String test_name) throws ClientException {
		throw new ClientException(UNAUTHENTICATED);
	}

	@Override
	public void updateTestResultReportUrl(String s3_url, String report_url, long organization_id) throws ClientException {
		throw new ClientException(UNAUTHENTICATED);
	}

	@Override
	public String getDashboardUrlWithAuth(String s3_key, long organization_id, String username, String password) throws ClientException {
		throw new ClientException(UNAUTHENTICATED);
	}
}
