/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.database;

import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.peltanor.portal.common.webservice.ClientException;
import com.peltanor.portal.common.webservice.UploadCredentials;

public interface PortalServiceDatabase {

	Boolean login(String email, String password);

	DeviceLoginResult deviceLogin(String email, String password, String device_label) throws ClientException;

	Boolean revokeDevice(String device_token) throws ClientException;

	EntitlementResult checkEntitlement(String device_token, long organization_id) throws ClientException;

	AcquireSeatResult acquireSeat(String device_token, long organization_id, String host, String test_label) throws ClientException;

	HeartbeatResult heartbeatSeat(String device_token, String lease_id) throws ClientException;

	Boolean releaseSeat(String device_token, String lease_id) throws ClientException;

	ActiveSeatsResult listActiveSeats(String device_token, long organization_id) throws ClientException;

	byte[] getActivatedLicenseKey(String serial, String username, String hostname, String user_id) throws ClientException;

	byte[] deactivateLicenseKey(byte[] license) throws ClientException;

	UpgradeRecommendation getUpgradeRecommendation(byte[][] licenses, int license_version) throws ClientException;

	OrganizationInfo[] getOrganizationInfos() throws ClientException;

	UploadCredentials getS3UploadPermission(long organization_id) throws ClientException;

	void createTestResult(long organization_id, long scenario_id, long start_time, long stop_time, String s3_url, String report_url, long num_vus, long circuit_id, String test_name) throws ClientException;

	void updateTestResultReportUrl(String s3_url, String report_url, long organization_id) throws ClientException;

	String getDashboardUrlWithAuth(String s3_key, long organization_id, String username, String password) throws ClientException;
}
