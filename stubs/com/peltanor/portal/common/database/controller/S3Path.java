/*
 * Stand-in for the account/licence portal, a sign-in and licence server that can't be had.
 * It always refuses: no sign-in, no entitlement, no seat, no activation.
 */
package com.peltanor.portal.common.database.controller;

import com.peltanor.portal.common.database.OrganizationInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** A key in the portal's result bucket: org/{id}/results/{file}. */
public class S3Path {

	private static final String BUCKET = "portal-results";

	private final String _key;

	private S3Path(String key) {
		_key = key;
	}

	public static S3Path org(OrganizationInfo organization) {
		return new S3Path("org/" + organization.getId());
	}

	public S3Path results() {
		return new S3Path(_key + "/results");
	}

	public S3Path append(File file) {
		return new S3Path(_key + "/" + file.getName());
	}

	public String getBucketName() {
		return BUCKET;
	}

	public String asS3Key() {
		return _key;
	}

	public URL asURL() {
		try {
			return new URL("https://" + BUCKET + ".s3.amazonaws.com/" + _key);
		}
		catch (MalformedURLException e) {
			throw new IllegalArgumentException(_key, e);
		}
	}
}
