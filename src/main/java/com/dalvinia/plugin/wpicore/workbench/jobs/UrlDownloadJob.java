package com.dalvinia.plugin.wpicore.workbench.jobs;

import com.webperfcenter.net.HttpFileDownloader;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Copies a URL to an output supplied by a subclass. Subclasses can hook into both success and
 * failure.
 */
public abstract class UrlDownloadJob extends Job  {

	public UrlDownloadJob(URL source) {
		super(TextFactory.getText("URLDownloadJob.job_name", source));
		// The null check runs after super because the call to super must come first.
		Assert.isNotNull(source);
		_source = source;
	}

	protected final URL _source;
	
	/**
	 * When this job starts, the destination will be opened and data from the source URL will be
	 * copied to it.
	 * 
	 * @return the newly opened file as an {@link OutputStream}
	 */
	protected abstract OutputStream openDestinationOutput() throws IOException;
	
	/**
	 * Copies the source URL to the destination output and reports the outcome as a status.
	 */
	protected IStatus download() {
		OutputStream outstream;
		try {
			// If the destination cannot be opened, nothing is downloaded and a transfer error is
			// returned.
			outstream = openDestinationOutput();
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("URLDownloadJob.err_transfer"), e);
		}
		
		HttpFileDownloader downloader = new HttpFileDownloader(_source, outstream);
		try {
			downloader.download();
			try {
				// Reached only after the whole download succeeded.
				downloadCompleted();
			} catch (IOException e) {
				// Failure to perform this operation is non-fatal, since the download did in fact
				// complete successfully.
				Debug.log.out("UrlDownloadJob.download()", e);
			}
			return Status.OK_STATUS;
		} catch (IOException e) {
			// No connection means the failure came before any response. Otherwise the status
			// quotes the connection and its response message instead of the exception.
			if (downloader.getConnection() == null)
				return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("URLDownloadJob.err_transfer"), e);
			else
				return new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, 
						TextFactory.getText("URLDownloadJob.wrong_response", downloader.getConnection(), downloader.getResponseMessage()), null);
		}
	}
	
	/**
	 * If the download fails, this method will be called immediately to allow
	 * the job to handle error handling behavior.
	 */
	protected void cleanupFromError(IStatus result) {
	}
	
	/**
	 * After the download has completed successfully, this method will be called to give the job
	 * a chance to perform any extra processing it needs to do.
	 */
	protected void downloadCompleted() throws IOException {}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(TextFactory.getText("URLDownloadJob.task_name"), IProgressMonitor.UNKNOWN);
		monitor.subTask(_source.toExternalForm());
		IStatus result = download();
		// The cleanup hook runs only for non-OK results, and before the monitor is marked done.
		if (!result.isOK())
			cleanupFromError(result);
		monitor.done();
		return result;
	}
}
