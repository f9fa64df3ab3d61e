/*
 * Builds and sends a support request when this wizard page is shown, then swaps to a success or
 * failure panel. setVisible shows the wait panel, clears the wizard's _success flag and calls
 * sendEmail, which queues all the work on the SWT display thread. That work gathers diagnostics,
 * writes temporary files into the plugin state location, attaches the chosen items and waits for
 * the HTTP response. It records the outcome in SupportWizard._success, deletes the temporary files
 * and calls finished, which picks the panel to show from that flag. All shared state lives in
 * fields of the owning SupportWizard.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.win32.WindowsServices;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.MimeTypeMap;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.support.SupportQuestion;
import com.dalvinia.swt.CenterLayout;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * This is the feedback page to show the user whether their message was sent successfully
 *
 */
public class SupportSendingPage extends WizardPage {

	/**
	 * Parent of the three stacked panels; finished checks it for disposal before switching panels.
	 */
	private Composite _body;
	private Composite _waitPanel;
	private Composite _successPanel;
	private Composite _failurePanel;
	/**
	 * Shows exactly one of the wait, success and failure panels at a time, through topControl.
	 */
	private StackLayout _stackLayout;
	private Label success_l1;
	private Label failure_l1;
	/**
	 * Hidden at the start of every send and shown only when an IllegalArgumentException is caught.
	 */
	private Label too_big_message;
	/**
	 * Shows the current step of sendEmail; each setText is followed by update() so the text
	 * repaints while the display thread is still busy.
	 */
	private Label _progress_label;

	public static final String NAME = "sending";

	/**
	 * Read once when the class loads; when true, the request and response of a successful send are
	 * also logged.
	 */
	public static boolean _debug_message = DebugProperties.getDebugState("SupportSendingPage.show_message");

	/**
	 * Joined with the wizard's support form in getServletSubmissionPath, with no separator added
	 * between them.
	 */
	private static final String UPLOAD_PATH_PREFIX = "/WPIServlets/SupportRequestUpload";
	/**
	 * Size limit in bytes used by addHashMapFile; only files strictly larger than 20,000,000 bytes
	 * get ATT_PREFIX.
	 */
	private static final int MAX_FILE_SIZE = 20000000;
	private static final String ATT_PREFIX = "p_";
	/**
	 * Used by createFilename both as a character it keeps and as the replacement for the second
	 * character of a leading ATT_PREFIX.
	 */
	private static final char ATT_REPLACEMENT = '-';

	public SupportSendingPage() {
		super(NAME);
		setTitle(TextFactory.getText("SupportSendingPage.title"));
		setDescription(TextFactory.getText("SupportSendingPage.description"));
		setMessage(TextFactory.getText("SupportSendingPage.message"));
		// Starts incomplete so the wizard cannot move on until finished marks the page complete.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		SupportWizard wiz = (SupportWizard) getWizard();

		_body = new Composite(parent, SWT.NONE);
		_stackLayout = new StackLayout();
		_body.setLayout(_stackLayout);

		_waitPanel = new Composite(_body, SWT.NONE);
		CenterLayout waitLayout = new CenterLayout();
		_waitPanel.setLayout(waitLayout);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_waitPanel, wiz.getHelpContext());
		Composite message_lines = new Composite(_waitPanel, SWT.NONE);
		message_lines.setLayout(new FillLayout(SWT.VERTICAL));
		Label wait_l1 = new Label(message_lines, SWT.CENTER);
		wait_l1.setText(TextFactory.getText("SupportSendingPage.wait_message1"));
		Label wait_l2 = new Label(message_lines, SWT.CENTER);
		wait_l2.setText(TextFactory.getText("SupportSendingPage.wait_message2"));
		Label wait_l3 = new Label(message_lines, SWT.CENTER);
		wait_l3.setText(TextFactory.getText("SupportSendingPage.wait_message3"));

		_progress_label = new Label(message_lines, SWT.CENTER | SWT.BORDER);

		_successPanel = new Composite(_body, SWT.NONE);
		CenterLayout success_layout = new CenterLayout();
		_successPanel.setLayout(success_layout);
		_successPanel.setEnabled(true);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_successPanel, wiz.getHelpContext());
		Composite success_message = new Composite(_successPanel, SWT.NONE);
		success_message.setLayout(new FillLayout(SWT.VERTICAL));
		success_l1 = new Label(success_message, SWT.CENTER);
		success_l1.setText(TextFactory.getText("SupportSendingPage.success_message1"));
		success_l1.forceFocus();
		Label success_l2 = new Label(success_message, SWT.CENTER);
		success_l2.setText(TextFactory.getText("SupportSendingPage.success_message2"));

		_failurePanel = new Composite(_body, SWT.NONE);
		CenterLayout failure_layout = new CenterLayout();
		_failurePanel.setLayout(failure_layout);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(_failurePanel, wiz.getHelpContext());
		Composite failure_message = new Composite(_failurePanel, SWT.NONE);
		failure_message.setLayout(new FillLayout(SWT.VERTICAL));
		failure_l1 = new Label(failure_message, SWT.CENTER);
		failure_l1.setText(TextFactory.getText("SupportSendingPage.failure_message1"));
		failure_l1.forceFocus();
		too_big_message = new Label(failure_message, SWT.CENTER);
		too_big_message.setText(TextFactory.getText("SupportSendingPage.too_big"));
		Label failure_l2 = new Label(failure_message, SWT.CENTER);
		failure_l2.setText(TextFactory.getText("SupportSendingPage.failure_message2"));

		// The wait panel is on top when the page is first created.
		_stackLayout.topControl = _waitPanel;
		wait_l1.forceFocus();
		setControl(_body);
	}

	@Override
	public IWizardPage getNextPage() {
		return ((SupportWizard) getWizard())._finishedPage;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			if (_stackLayout.topControl != _waitPanel) {
				_stackLayout.topControl = _waitPanel;
				_body.layout();
			}
			setPageComplete(false);
			((SupportWizard) getWizard())._success = false;
			sendEmail();
		}
	}

	private void sendEmail() {
		// asyncExec runs the runnable on the SWT UI thread, so its widgets can be changed
		// directly. The wait for the response also happens on that thread.
		getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				too_big_message.setVisible(false);
				SupportWizard wiz = getSupportWizard();

				WindowsServices.SystemInfoGenerator info_generator = null;
				// The system-info generator is started before the attachments are built and is
				// only finished later, so it can work while they are prepared.
				if (wiz._msinfo) {
					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.starting_sysconfig_summary"));
					_progress_label.update();
					info_generator = WindowsServices.startFullInfoGenerator();
				}

				_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.gathering_diagnostic_logs"));
				_progress_label.update();
				wiz._miscInfo = WpiCore.getDefault().getDiagnosticsLogs();

				SystemProperties.getInstance();
				SupportQuestion question = new SupportQuestion(getSupportWizard().getSupportForm(), wiz._email);

				question.setTitle(wiz._title);
				question.setDescription(wiz._desc);

				_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.setting_up_temporary_file"));
				_progress_label.update();
				IPath path = WpiCore.getDefault().getStateLocation();
				// configureFile creates any missing parent folders and deletes a leftover file
				// from an earlier send; each branch below creates the file again only when it
				// needs it.
				File tmpLogFile = configureFile(path.toString() + File.separatorChar + "tmpLogFile");
				File tmpRepoFile = configureFile(path.toString() + File.separatorChar + "tmpRepo.wpt");

				// The repository is bound to tmpRepoFile but is written only in the testcase and
				// results branches, through the build methods.
				WptRepository repo = new WptRepository(tmpRepoFile);

				_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.building_attachments"));
				_progress_label.update();

				// Running sum in bytes of the attachments, shown in KB before the request runs;
				// the system-info file is not counted. For example, 2,560,000 bytes / 1024 =
				// 2,500.
				long requestSize = 0;
				File tmpAiZipFile = null;
				try {
					/*
					 * add the text attachment
					 */
					if (wiz._includeLogs) {
						tmpLogFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(tmpLogFile);
						// getBytes with no argument encodes the text in the platform default
						// charset.
						fos.write(wiz._miscInfo.getBytes());
						fos.close();
						requestSize += tmpLogFile.length();
						question.attachFile("logfile", "logs.txt", tmpLogFile, "text/plain");
					}

					/*
					 * add AI session logs (only the N most-recent capped
					 * sessions) so support can diagnose AI-related issues
					 */
					if (wiz._includeAiLogs) {
						// Returns null when there are no session logs, in which case nothing is
						// attached.
						tmpAiZipFile = collectAiSessionLogs(path.toString());
						if (tmpAiZipFile != null) {
							requestSize += tmpAiZipFile.length();
							question.attachFile("ai_sessions", "ai_sessions.zip", tmpAiZipFile, "application/zip");
						}
					}

					/*
					 * add the file attachment
					 */
					if (wiz._file != null) {
						// The MIME type is looked up from the file name; an unknown extension
						// falls back to application/octet-stream.
						String type = MimeTypeMap.getMimeType(wiz._file.getName());
						if (type == null) {
							type = "application/octet-stream";
						}
						question.attachFile("file", wiz._file.getName(), wiz._file, type);
						requestSize += wiz._file.length();

					}

					/*
					 * add the testcase attachment
					 */
					else if (wiz._testcase != null) {
						tmpRepoFile.createNewFile();
						// Copies the testcase and the datasets it references into the temporary
						// repository and saves it, so the attached file has content.
						buildTestcaseRepository(wiz._testcase, repo);
						question.attachFile("testcase", createFilename(wiz._testcase.getName()), tmpRepoFile, "application/octet-stream");
						requestSize += tmpRepoFile.length();

					}

					/*
					 * add the browser testcase attachment
					 */
					else if (wiz._rb_testcase != null) {
						tmpRepoFile.createNewFile();
						buildTestcaseRepository(wiz._rb_testcase, repo);
						question.attachFile("testcase", createFilename(wiz._rb_testcase.getName()), tmpRepoFile, "application/octet-stream");
						requestSize += tmpRepoFile.length();

					}

					/*
					 * add the profile attachment
					 */
					else if (wiz._results != null) {
						tmpRepoFile.createNewFile();
						buildProfileRepository(wiz._results, repo);
						question.attachFile("profile", createFilename(wiz._results.getName()), tmpRepoFile, "application/octet-stream");
						requestSize += tmpRepoFile.length();

					}

					/*
					 * add the repository attachment
					 */
					else if (wiz._repository != null) {
						// The user's own repository is saved to disk and its file is attached
						// directly under its short name, so no temporary copy is made.
						WptRepository wpRepo = (WptRepository) wiz._repository;

						wpRepo.save();

						File repoFile = new File(wpRepo.getFilePath());
						question.attachFile("repository", wpRepo.getShortName(), repoFile, "application/octet-stream");
						requestSize += repoFile.length();
					}

					if (info_generator != null) {
						_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.finishing_sysconfig_summary"));
						_progress_label.update();
						// Blocks until the system-info summary is done, then attaches the file it
						// produced if there is one.
						info_generator.finish();
						File f = info_generator.getFile();
						if (f != null) {
							question.attachFile("systeminfo", "SystemInfo.nfo", f, "application/octet-stream");
						}
					}

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.getting_support_url"));
					_progress_label.update();
					getServletSubmissionPath();

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.determining_proxy_settings"));
					_progress_label.update();
					ProxyAddressFactoryFactory.createDefault();

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.preparing_request"));
					_progress_label.update();
					// send returns a future right away; the request is kept only for the log
					// messages below.
					Future<HttpResponse> future_response = question.send();
					HttpRequest request = question.getRequestForDebugging();

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.executing_request", new Object[] { NumberFormat.getIntegerInstance().format(requestSize / 1024) }));
					_progress_label.update();
					HttpResponse response = null;
					// Waits at most 300 seconds; a timeout throws an exception, and the general
					// catch below turns it into a failure.
					response = future_response.get(300, TimeUnit.SECONDS);

					_progress_label.setText(TextFactory.getText("SupportSendingPage.steps.cleaning_up"));
					_progress_label.update();

					// A null response maps to -1 so it takes the failure branch; only status 200
					// or 201 counts as success.
					int statusCode = (response != null) ? response.getStatusLine().getStatusCode() : -1;
					if ((statusCode != 200) && (statusCode != 201)) {
						Debug.log.out("SupportSendingPage.run() - unable to send support request.");
						if (request != null) {
							Debug.log.out(request.toString());
						}
						if (response != null) {
							Debug.log.out(response.toString());
							try {
								HttpEntity entity = response.getEntity();
								if (entity != null) {
									// The response body is read as UTF-8 only for logging; an
									// error while reading it is logged and does not change the
									// outcome.
									String body = EntityUtils.toString(entity, "UTF-8");
									Debug.log.out("SupportSendingPage.run() - response body: " + body);
								}
							} catch (Exception bodyEx) {
								Debug.log.out("SupportSendingPage.run() - unable to read response body", bodyEx);
							}
						}
					} else {
						wiz._success = true;
						if (_debug_message) {
							Debug.log.out("SupportSendingPage.run() - support request:");
							Debug.log.out(request.toString());
							Debug.log.out(response.toString());
						}

					}

				} catch (final IllegalArgumentException ex) {
					// Any IllegalArgumentException raised by the steps above is reported as a
					// size-limit failure and reveals the too-big label.
					Debug.log.out("SupportSendingPage.run() - file size limit exceeded", ex);
					too_big_message.setVisible(true);
					wiz._success = false;
				} catch (final Exception ex) {
					Debug.log.out("SupportSendingPage.run() - Error building support request", ex);
					wiz._success = false;

				} finally {
					//Clean up any of the temp files
					tmpLogFile.delete();
					tmpRepoFile.delete();
					if (tmpAiZipFile != null) {
						tmpAiZipFile.delete();
					}
					if (info_generator != null) {
						info_generator.deleteFile();
					}
					// finished is always called, on success, failure or exception, so the page
					// never stays on the wait panel.
					finished();
				}
			}

		});

	}

	String getServletSubmissionPath() {
		// The form value is appended directly, so a form "X" gives
		// "/WPIServlets/SupportRequestUploadX".
		return UPLOAD_PATH_PREFIX + getSupportWizard().getSupportForm();
	}

	private SupportWizard getSupportWizard() {
		return (SupportWizard) getWizard();
	}

	/**
	 * Replaces every character that is not a letter, digit or '-' with '_' and appends ".wpt"; the
	 * extra 4 in the capacity covers that suffix. For example, "My test 1" becomes
	 * "My_test_1.wpt", and "p x" first becomes "p_x.wpt" and then "p-x.wpt". An empty name gives
	 * ".wpt".
	 */
	private String createFilename(String base_name) {
		StringBuilder buffer = new StringBuilder(base_name.length() + 4);
		for (int i = 0; i < base_name.length(); ++i) {
			char c = base_name.charAt(i);
			if (!Character.isDigit(c) && !Character.isLetter(c) && (c != ATT_REPLACEMENT)) {
				buffer.append("_");
			} else {
				buffer.append(c);
			}
		}
		buffer.append(".wpt");
		// A file name starting with ATT_PREFIX is treated like an attachment over the size limit,
		// so change the second character to avoid that.
		if (buffer.toString().startsWith(ATT_PREFIX)) {
			buffer.setCharAt(1, ATT_REPLACEMENT);
		}
		return buffer.toString();
	}

	void addHashMapFile(HashMap<String, ? super HashMap<String, Object>> map, String filename, String contentFile, String type, String mapKey) throws IOException {
		// Convenience overload that turns a path string into a File and delegates.
		addHashMapFile(map, filename, new File(contentFile), type, mapKey);
	}

	/**
	 * Stores a sub-map with keys filename, content and type under mapKey. A file over
	 * MAX_FILE_SIZE keeps its content but has "p_" put in front of its name, so a 25,000,000-byte
	 * "a.zip" is stored as "p_a.zip".
	 */
	void addHashMapFile(HashMap<String, ? super HashMap<String, Object>> map, String filename, File contentFile, String type, String mapKey) throws IOException {
		HashMap<String, Object> subMap = new HashMap<String, Object>();
		boolean make_private = false;

		if (contentFile.length() > MAX_FILE_SIZE) {
			make_private = true;
		}

		if (make_private) {
			subMap.put("filename", ATT_PREFIX + filename);
		} else {
			subMap.put("filename", filename);
		}
		subMap.put("content", FileUtilities.loadFile(contentFile));
		subMap.put("type", type);

		map.put(mapKey, subMap);
	}

	private File configureFile(String fileName) {
		// Returns a File that does not exist yet; only the parent folders are created here, and
		// callers create the file when they need it.
		File tmpFile = new File(fileName);
		if (!tmpFile.exists()) {
			File parent = tmpFile.getParentFile();
			if ((parent != null) && !parent.exists()) {
				parent.mkdirs();
			}
		}
		tmpFile.delete();
		return tmpFile;
	}

	private void finished() {
		// Posted as a second asyncExec, so it runs after the sending runnable has returned. It
		// marks the page complete and picks the panel from the wizard's _success flag.
		getWizard().getContainer().getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				setPageComplete(true);
				// If the page's widgets were already disposed, only the completion flag is set.
				if (!_body.isDisposed()) {
					if (((SupportWizard) getWizard())._success) {
						_stackLayout.topControl = _successPanel;
						_body.layout();
						success_l1.forceFocus();

					} else {
						_stackLayout.topControl = _failurePanel;
						_body.layout();
						failure_l1.forceFocus();
					}

				}
			}

		});

	}

	/**
	 * @see org.eclipse.jface.wizard.WizardPage#getPreviousPage()
	 */
	@Override
	public IWizardPage getPreviousPage() {
		// Going back from this page returns to the wizard's attach page.
		return ((SupportWizard) getWizard())._attachPage;
	}

	private void buildTestcaseRepository(ITestcase tc, WptRepository repo) throws IOException {
		// Adds the testcase plus only the datasets it refers to, taken from the wizard's
		// repository; testcases that are neither HTTP nor browser testcases get no datasets.
		SupportWizard wiz = (SupportWizard) getWizard();
		repo.addTestcase(tc);

		if (tc instanceof HTTPTestCase) {
			Set<?> datasets = DataSetUsageLocator.findReferencedDatasets(wiz._repository, (HTTPTestCase) tc);
			for (Object o : datasets) {
				DataSet ds = (DataSet) o;
				repo.addDataset(ds);
			}

		} else if (tc instanceof BrowserTestcase) {
			// The browser testcase fills this set with its data sources. Only dataset-backed
			// parameter sources lead to a dataset, looked up by ID in the wizard's repository.
			Set<DataSource<RealBrowser>> sources = new HashSet<DataSource<RealBrowser>>();
			((BrowserTestcase) tc).getDatasources(sources);

			for (DataSource<?> source : sources) {
				if (source instanceof DatasetParameterSource) {
					repo.addDataset(wiz._repository.getDataset(((DatasetParameterSource) source).getParamID().getDataset()));
				}
			}
		}

		// Writes the temporary repository to tmpRepoFile before that file is attached.
		repo.save();
	}

	private void buildProfileRepository(LoadtestResult result, WptRepository repo) throws IOException {
		// Adds the result, its parent profile, each distinct testcase the profile uses, and the
		// datasets the profile references.
		SupportWizard wiz = (SupportWizard) getWizard();
		repo.addLoadtestResult(result);
		LoadProfile profile = result.getParentProfile();
		repo.addProfile(profile);

		List<LoadProfileEntry> entries = profile.getEntries();
		Set<HTTPTestCase> testcases = new HashSet<HTTPTestCase>();
		Set<BrowserTestcase> browser_testcases = new HashSet<BrowserTestcase>();
		for (LoadProfileEntry entry : entries) {
			ITestcase testcase = entry.getITestcase();
			if (testcase instanceof BrowserTestcase) {
				// Set.add returns false for a testcase already seen, so two entries running the
				// same testcase add it only once.
				if (browser_testcases.add((BrowserTestcase) testcase)) {
					repo.addBrowserTestcase((SteppedTestcase) testcase);
				}
			} else {
				// Every entry that is not a browser testcase is treated as an HTTP testcase.
				if (testcases.add((HTTPTestCase) testcase)) {
					repo.addTestcase((HTTPTestCase) testcase);
				}
			}
		}

		Set<DataSet> datasets = DataSetUsageLocator.findReferencedDatasets(wiz._repository, profile);

		for (DataSet ds : datasets) {
			repo.addDataset(ds);
		}

		repo.save();
	}

	/** Cap on how big an AI-session support bundle may get (bytes, uncompressed input). */
	private static final int AI_LOG_MAX_BYTES = 10_000_000;
	/** Cap on how many recent session logs are collected per support request. */
	private static final int AI_LOG_MAX_FILES = 10;

	/**
	 * Gather the most recent AI conversation session logs (.log files) from the
	 * ai-sessions directory and pack them into a single zip for the support
	 * attachment. Only the {@value AI_LOG_MAX_FILES} most-recent files are
	 * included, and no further files are added once the total uncompressed size
	 * reaches {@value AI_LOG_MAX_BYTES} bytes.
	 *
	 * @param stateDir the plugin state location in which to create the zip temp file
	 * @return the zip file, or null if there are no AI session logs to include
	 */
	private File collectAiSessionLogs(String stateDir) throws IOException {
		SystemProperties.getInstance();
		// The logs are looked for under the preferences location; a null or empty value falls back
		// to a fixed folder under the user's home directory.
		String prefsBase = SystemProperties.getPreferencesFileLocation();
		if ((prefsBase == null) || prefsBase.isEmpty()) {
			prefsBase = System.getProperty("user.home") + "/PeltaNor7/.metadata/.plugins/com.dalvinia.util";
		}
		File sessionsDir = new File(prefsBase, "ai-sessions");
		// A missing ai-sessions folder means there is nothing to attach, so the method returns
		// null.
		if (!sessionsDir.isDirectory()) {
			return null;
		}

		// Only regular files ending in ".log" are kept; listFiles returns null if the folder
		// cannot be read, which is handled below.
		File[] logs = sessionsDir.listFiles((dir, name) -> name.endsWith(".log") && (new File(dir, name).isFile()));
		if (logs == null || logs.length == 0) {
			return null;
		}

		// Newest first
		Arrays.sort(logs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

		// The zip goes into the state folder under a fixed name, and a leftover zip from an
		// earlier run is removed first.
		File zipFile = new File(stateDir + File.separatorChar + "ai_sessions.zip");
		zipFile.delete();

		long totalBytes = 0;
		int fileCount = 0;
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File log : logs) {
				// Both limits are checked before each file is added, so the last file can push the
				// total past the byte cap. For example, nine logs totalling 9,500,000 bytes
				// followed by a 3,000,000-byte log give 12,500,000 bytes, and the loop then stops.
				if (fileCount >= AI_LOG_MAX_FILES || totalBytes >= AI_LOG_MAX_BYTES) {
					break;
				}
				// The input stream is opened before putNextEntry, so a file that has vanished
				// throws before its entry is created and leaves no empty entry in the zip.
				try (FileInputStream fis = new FileInputStream(log)) {
					// Entries use only the file name, so the zip has a flat layout.
					zos.putNextEntry(new ZipEntry(log.getName()));
					byte[] buf = new byte[8192];
					int n;
					while ((n = fis.read(buf)) != -1) {
						zos.write(buf, 0, n);
					}
					zos.closeEntry();
					// Counts the file's length on disk, which is the uncompressed size the cap
					// refers to.
					totalBytes += log.length();
					fileCount++;
				} catch (FileNotFoundException ex) {
					// Skip files removed between listing and reading
				}
			}
		} catch (IOException ex) {
			// Any other I/O error removes the partial zip and is rethrown, which sendEmail's
			// general catch reports as a failure.
			zipFile.delete();
			throw ex;
		}

		// If every listed log vanished before it could be read, the empty zip is deleted and
		// nothing is attached.
		if (fileCount == 0) {
			zipFile.delete();
			return null;
		}
		return zipFile;
	}

}
