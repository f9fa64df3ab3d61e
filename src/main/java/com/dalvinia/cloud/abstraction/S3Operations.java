/*
 * Declares the single S3 call, which uploads a local file to a key in a bucket.
 */
package com.dalvinia.cloud.abstraction;

import java.io.File;

/**
 * The Amazon S3 calls the uploads make.
 */
public interface S3Operations {

	void putObject(String bucket, String key, File file) throws Exception;
}
