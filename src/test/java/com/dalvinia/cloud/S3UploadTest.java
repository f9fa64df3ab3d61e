/*
 * Uploads a generated result file through the S3 upload job to a local CloudStandIn server, then
 * checks the stored object byte for byte. Before each test, the server starts on a free port, and
 * the workspace and AWS endpoint system properties are pointed at the temp folder and at that
 * server. After each test, the previous property values are put back and the server is stopped.
 */
package com.dalvinia.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.services.S3UploadService;
import com.dalvinia.commandline.S3FileUploaderV2;

import standin.cloud.CloudStandIn;

/**
 * A result file uploaded to S3 as the upload job does once past the portal's sign-in, with the
 * credentials the portal hands out.
 */
class S3UploadTest {

	@TempDir
	Path _dir;

	@BeforeEach
	void startStandIn() throws Exception {
		_standin = CloudStandIn.start(0);
		// System.setProperty returns the previous value, or null if there was none, so teardown
		// can restore it.
		_workspace = System.setProperty("wpicore.workspace", _dir.toString());
		// Port 0 asked for any free port, so the endpoint URL is built from the port the server
		// actually got.
		_endpoint = System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + _standin.getPort());
	}

	@AfterEach
	void stopStandIn() {
		restore("wpicore.workspace", _workspace);
		restore("aws.endpointUrl", _endpoint);
		_standin.stop();
	}

	@Test
	void aResultFileIsUploadedToItsBucketAndKey() throws Exception {
		File result = _dir.resolve("run-5.wpt").toFile();
		// 200000 bytes of a repeating pattern (i * 31 cut to a byte), so a dropped or misplaced
		// range changes the bytes the comparison sees.
		byte[] content = new byte[200000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i * 31);
		Files.write(result.toPath(), content);
		AwsCredentials credentials = new AwsCredentials("ASIAEXAMPLE0000005", "made-up secret");

		S3FileUploaderV2 uploader = S3UploadService.createFileUploader(credentials, "portal-results", "org/7/results/run-5.wpt", result);
		// The uploader's S3 operations are built from the same access key, secret key and region,
		// and are set before execute() runs the upload.
		uploader.setS3Operations(AwsServiceFactory.createS3Operations(credentials.getAccessKey(), credentials.getSecretKey(), "us-east-1"));
		uploader.execute();

		assertArrayEquals(content, _standin.getObject("portal-results", "org/7/results/run-5.wpt"));
	}

	private static void restore(String property, String value) {
		// A null previous value means the property was unset, and System.setProperty rejects null,
		// so the property is cleared instead.
		if (value == null)
			System.clearProperty(property);
		else
			System.setProperty(property, value);
	}

	private CloudStandIn _standin;
	private String _workspace;
	private String _endpoint;
}
