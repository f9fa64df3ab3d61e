/*
 * Background Eclipse job that saves a load test result as a .wpt file beside the repository's
 * source and uploads it to S3 under the given path. It then deletes the local copy and uploads a
 * report document when one was set or is found beside it. run records the URLs of the uploaded
 * objects, which getResultsUrl and getReportUrl return once run has reached those steps.
 * setReportFile only has an effect if called before run reaches the report step.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.services.S3UploadService;
import com.dalvinia.commandline.S3FileUploaderV2;
import com.dalvinia.commandline.TestResultAnalyticsSaver;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class S3UploadJob extends Job
{
	
	public S3UploadJob(Repository repository, LoadtestResult test_result, AwsCredentials credentials, S3Path s3path)
	{
		super("upload progress");
		_repository = repository;
		_test_result = test_result;
		_credentials = credentials;
		_s3path = s3path;
	}

	public void setReportFile(File report_file)
	{
		_report_file = report_file;
	}
	
	@Override
	public IStatus run(IProgressMonitor progressMonitor)
	{
		// Three units of work are declared: saving, uploading the results, and uploading the
		// report.
		progressMonitor.beginTask("Sending test results to the portal", 3);

		/*
		 *  Save the results 
		 */
		progressMonitor.subTask("Saving test results");
		// WptRepository names the file from the test result and places it in the directory that
		// holds the repository's source file.
		File saved_result_wpt = WptRepository.generateWptFilepathForTestResult(_repository.getSource().getParentFile(), _test_result);
		TestResultAnalyticsSaver saver = new TestResultAnalyticsSaver(_repository, _test_result, saved_result_wpt);
		try
		{
			saver.execute();
		}
		catch (IOException e)
		{
			Debug.log.out("S3UploadJob.run() - failed while saving the test results", e);
			saved_result_wpt.delete();
			// A failed save deletes the partial file and ends the job with CANCEL_STATUS rather
			// than an error status. Nothing is uploaded and both URLs stay null.
			return Status.CANCEL_STATUS;
		}
		progressMonitor.worked(1);
		progressMonitor.subTask("Uploading test results");

		/*
		 * Upload the results to an S3 bucket 
		 */
		S3Path results_path = _s3path.append(saved_result_wpt);
		// Bucket and key come from the configured path extended with the saved file. The S3 client
		// uses the credentials' key pair in the us-east-1 region.
		S3FileUploaderV2 result_file_uploader = S3UploadService.createFileUploader(
			_credentials,
			results_path.getBucketName(),
			results_path.asS3Key(),
			saved_result_wpt);
		result_file_uploader.setS3Operations(AwsServiceFactory.createS3Operations(
			_credentials.getAccessKey(),
			_credentials.getSecretKey(),
			"us-east-1"));
		result_file_uploader.execute();
		// The local .wpt is deleted once the upload call returns, so only the uploaded object
		// remains.
		saved_result_wpt.delete();
		_results_url = results_path.asURL().toExternalForm();

		progressMonitor.worked(1);

		/*
		 * Upload the report file if it exists 
		 */
		
		// First, if no report file was set, look for one next to the saved results file
		if (_report_file == null)
		{
			File wptDir = _repository.getSource().getParentFile();
			String wptName = saved_result_wpt.getName();
			// Strips a trailing .wpt, so a saved file run1.wpt leads to a search for
			// run1.report.docx in the same directory.
			String baseName = wptName.endsWith(".wpt") ? wptName.substring(0, wptName.length()-4) : wptName;
			File companion = new File(wptDir, baseName + ".report.docx");
			if (companion.exists())
			{
				_report_file = companion;
			}
		}

		// If the report file was found, upload it
		if (_report_file != null && _report_file.exists())
		{
			progressMonitor.subTask("Uploading report");
			S3Path report_path = _s3path.append(_report_file);
			S3FileUploaderV2 report_uploader = S3UploadService.createFileUploader(
				_credentials,
				report_path.getBucketName(),
				report_path.asS3Key(),
				_report_file);
			report_uploader.setS3Operations(AwsServiceFactory.createS3Operations(
				_credentials.getAccessKey(),
				_credentials.getSecretKey(),
				"us-east-1"));
			report_uploader.execute();
			_report_url = report_path.asURL().toExternalForm();
		}
		else
		{
			// Without an existing report file the report URL is null, which is how callers can
			// tell that no report was uploaded.
			_report_url = null;
		}

		progressMonitor.done();

		return Status.OK_STATUS;
	}
	
	String getResultsUrl()
	{
		return _results_url;
	}
	
	String getReportUrl()
	{
		return _report_url;
	}

	private final S3Path _s3path;
	private final LoadtestResult _test_result;
	private final Repository _repository;
	private final AwsCredentials _credentials;
	private File _report_file = null;
	private String _results_url = null;
	private String _report_url = null;
}
