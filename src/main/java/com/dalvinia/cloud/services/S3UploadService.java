/*
 * Makes S3FileUploaderV2 objects from a bucket, key and file. The returned uploader has no S3
 * calls yet, so setS3Operations must be called before execute.
 */
package com.dalvinia.cloud.services;

import java.io.File;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.commandline.S3FileUploaderV2;

/**
 * Creates the uploaders of files to Amazon S3.
 */
public class S3UploadService {

	private S3UploadService() {
	}

	/** An uploader of the file to the key in the bucket; its S3 client is set before it runs. */
	public static S3FileUploaderV2 createFileUploader(AwsCredentials credentials, String bucket, String key, File file) {
		return new S3FileUploaderV2(bucket, key, file);
	}
}
