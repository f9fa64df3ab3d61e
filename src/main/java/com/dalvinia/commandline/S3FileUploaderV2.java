/*
 * Holds a bucket, key and file, and uploads the file when execute runs, through the S3Operations
 * passed to setS3Operations. That call must come first, because execute checks for it before doing
 * any work.
 */
package com.dalvinia.commandline;

import java.io.File;

import com.dalvinia.cloud.abstraction.S3Operations;

/**
 * Uploads a file to a key in an Amazon S3 bucket, through the S3 calls it is given.
 */
public class S3FileUploaderV2 {
	private final String _bucket;
	private final String _key;
	private final File _file;
	private S3Operations _s3 = null;

	public S3FileUploaderV2(String bucket, String key, File file) {
		_bucket = bucket;
		_key = key;
		_file = file;
	}

	public void setS3Operations(S3Operations s3) {
		_s3 = s3;
	}

	/**
	 * @throws IllegalStateException when no S3 calls were given, or the upload failed.
	 */
	public void execute() {
		if (_s3 == null)
			throw new IllegalStateException("no S3 client for the upload of " + _file);
		try {
			_s3.putObject(_bucket, _key, _file);
		} catch (Exception e) {
			// The message names the target as bucket/key, so bucket logs and key run1.zip read
			// logs/run1.zip; the original exception is kept as the cause.
			throw new IllegalStateException("unable to upload " + _file + " to " + _bucket + "/" + _key, e);
		}
	}
}
