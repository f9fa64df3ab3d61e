package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * Service for generating dashboard URLs from test results.
 * Uses stored portal login credentials to authenticate and generate URLs.
 */
public class DashboardUrlService {
    
    /**
     * Generate a dashboard URL for a loadtest result.
     * 
     * @param loadtestResult The loadtest result
     * @return The dashboard URL with authentication token
     * @throws DashboardAccessException if credentials are missing or generation fails
     */
    public static String generateDashboardUrl(LoadtestResult loadtestResult) throws DashboardAccessException {
        
        // Check if test has been uploaded
        if (!loadtestResult.isUploadedToPortal() || loadtestResult.getS3Url() == null) {
            // Both the uploaded flag and a non-null S3 URL are required, and this check runs
            // before any credentials are read.
            throw new DashboardAccessException("Test result has not been uploaded to the portal. Please upload the test result first.");
        }
        
        // Get portal login credentials from settings
    	FixedIdentity credentials = SystemProperties.getInstance().getPortalCredentials();
        
        // Missing credentials are reported before the URL is parsed, so this message wins even
        // when the URL is also malformed.
        if (credentials == null) {
            throw new DashboardAccessException("Portal credentials not configured. Please configure portal login credentials.");
        }
        
        // Extract s3Key and orgId from s3Url
        String s3Key;
		// Parsing failures are rethrown as the checked exception, so callers handle a single
		// exception type.
		try {
			s3Key = extractS3Key(loadtestResult.getS3Url());
		} catch (IllegalArgumentException e) {
			throw new DashboardAccessException("Invalid S3 URL format: " + e.getMessage(), e);
		}
        
        long orgId;
        try {
            orgId = extractOrgId(s3Key);
        } catch (IllegalArgumentException e) {
            throw new DashboardAccessException("Invalid S3 key format: " + e.getMessage(), e);
        }
        
        // Call PortalClient to generate dashboard URL
        try {
			// Any failure here is wrapped with its cause, including runtime exceptions from
			// creating the client or calling the portal.
			PortalServiceDatabase portal = new NewPortalClientAccessor(null).getClient();
            String dashboardUrl = portal.getDashboardUrlWithAuth(
                s3Key,
                orgId,
                credentials.getUsername(),
                credentials.getPassword()
            );
            
            return dashboardUrl;
            
        } catch (Exception e) {
            throw new DashboardAccessException("Failed to generate dashboard URL: " + e.getMessage(), e);
        }
    }
    
    /**
     * Extract S3 key from S3 URL.
     * Example: https://bucket.s3.amazonaws.com/org/123/results/file.jtl -> org/123/results/file.jtl
     * 
     * @param s3Url The S3 URL (must be in https://bucket-name.s3.amazonaws.com/path/to/object format)
     * @return The S3 key
     * @throws IllegalArgumentException if URL is invalid or not in expected format
     */
    public static String extractS3Key(String s3Url) {
        if (s3Url == null || s3Url.trim().isEmpty()) {
            throw new IllegalArgumentException("S3 URL cannot be null or empty");
        }
        
        int firstSlash = s3Url.indexOf("/");
        int secondSlash = s3Url.indexOf("/", firstSlash + 1);
        int s3KeyStart = s3Url.indexOf("/", secondSlash + 1);
        if (s3KeyStart == -1) {
            throw new IllegalArgumentException("Invalid S3 URL format (expected https://bucket.s3.amazonaws.com/key): " + s3Url);
        }
        
        // A URL that ends at its third slash yields an empty key, which extractOrgId then rejects.
        return s3Url.substring(s3KeyStart + 1);
    }
    
    /**
     * Extract organization ID from S3 key.
     * Example: org/123/results/file.jtl -> 123
     * 
     * @param s3Key The S3 key
     * @return The organization ID
     * @throws IllegalArgumentException if key format is invalid
     */
    public static long extractOrgId(String s3Key) {
        if (s3Key == null || s3Key.trim().isEmpty()) {
            throw new IllegalArgumentException("S3 key cannot be null or empty");
        }
        
        // split drops trailing empty strings, so "org/123" passes with two parts and "org/" fails
        // the length check.
        String[] parts = s3Key.split("/");
        if (parts.length < 2 || !parts[0].equals("org")) {
            throw new IllegalArgumentException("Invalid S3 key format (expected org/{ORG_ID}/...): " + s3Key);
        }
        
        try {
            // A value outside the long range or a non-number such as "abc" throws
            // NumberFormatException and is reported as an invalid organization ID.
            return Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid organization ID in S3 key: " + parts[1], e);
        }
    }
}
