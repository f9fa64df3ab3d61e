/*
 * Exports a loadtest's playback errors into a folder the user picks, as one summary CSV plus files
 * for each error. run takes the current selection's result and asks for a folder, requiring
 * confirmation if the folder is not empty. It then runs the export loop under the workbench
 * busy-cursor service, and writeMessage writes each request and response into the raw file. The
 * selection from setSelection and the result field that run fills are shared state read by the
 * loop. Counts of exported and skipped errors are shown at the end, and any failure or cancel ends
 * in one error dialog.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.plugin.wpicore.dialogs.FolderNotEmptyDialog;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IWorkbenchPartSite;

class LoadtestErrorExportAction extends Action {

	public LoadtestErrorExportAction(IWorkbenchPartSite site) {
		
		// Command: Export errors as individual files
		super(TextFactory.getText("LoadtestErrorExportAction.name"));	//$NON-NLS-1$
		WPImageCache images = WPImageCache.getInstance();
		setImageDescriptor(images.getImageDescriptor("16x16/export.png"));	//$NON-NLS-1$
		setDisabledImageDescriptor(images.getImageDescriptor("export-disabled.gif"));	//$NON-NLS-1$
		_site = site;
	}
	
	// implementation
	
	public void setSelection(iLoadtestSelection selection) {
		
		// The enabled state tracks whether a selection is present, and run also returns early when
		// it is null.
		_selection = selection;
		setEnabled(_selection != null);
	}
	
	@Override
	public void run() {
		
		if (_selection == null)
			return;
		
		// Errors and result come from the same selection. _result is kept in a field so the
		// anonymous runnable can look up transactions and engines by metric-set id.
		final List<Error> errors = _selection.getResult().getErrors();
		_result = _selection.getResult();
		
		// Get destination folder
		DirectoryDialog dialog = new DirectoryDialog(_site.getShell());
		dialog.setMessage(TextFactory.getText("LoadtestErrorExportAction.pick_folder"));	//$NON-NLS-1$
		String path = dialog.open();
		if (path == null) 
			return;
		final File folder = new File(path);
		// mkdirs creates the folder if the user typed a new path, so the emptiness check below
		// always sees a directory. On an existing folder it does nothing.
		folder.mkdirs();
		// A non-empty folder needs explicit confirmation, and any answer but OK cancels the export
		// before anything is written.
		if (hasChildren(folder)) {
			
			FolderNotEmptyDialog notempty = new FolderNotEmptyDialog(_site.getShell(), path);
			notempty.setBlockOnOpen(true);
			if (notempty.open() != Window.OK) 
				return;
		}
		
		// Export files
		final AtomicInteger export_count = new AtomicInteger();
		// The counter is written inside the anonymous runnable and read here after busyCursorWhile
		// returns, which a plain local int could not allow.
		try {
			_site.getWorkbenchWindow().getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					
					// Total work is the full error count, including errors that will be skipped,
					// so progress is caught up from list indices rather than once per export.
					monitor.beginTask(TextFactory.getText("Exporting..."), errors.size());	//$NON-NLS-1$
					
					// Each output name is this prefix plus the error's 1-based position in the
					// full list.
					String fileprefix = FileUtilities.suggestFileName(TextFactory.getText("Error") + "-");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					int lastupdate = 0;
					ListIterator<Error> it = errors.listIterator();
					
					
					// Get the summary file ready
					
			    	String strFileErrorSummary = TextFactory.getText("LoadtestErrorExportAction.csv");
			    	File fileErrorSummary = new File(folder, strFileErrorSummary);
			    	// Opened lazily at the first PlaybackError, so no summary file is created when
			    	// the list has none.
			    	OutputStream outSummary = null;
					
					
					// Loop through errors
					
					while (it.hasNext()) {
						
						// Cancel throws InterruptedException, which busyCursorWhile passes back to
						// run, where the catch below reports it through the same error dialog as
						// failures.
						if (monitor.isCanceled())
							throw new InterruptedException();
						Error err = it.next();
						// Only PlaybackErrors carry request and response data; other errors are
						// left out of both the summary and the export count.
						if (!(err instanceof PlaybackError))
							continue;
						
						PlaybackError pe = (PlaybackError) err;
						HttpResponse response = pe.getResponse();
						
						try
						{
							if (outSummary == null)
								outSummary = new BufferedOutputStream(new FileOutputStream(fileErrorSummary));
							
							HttpRequest req = pe.getRequest();
							
							// Each row holds the elapsed time, the host/path/query of the
							// transaction's recorded request, the host/path/query of the played
							// request, the description and the engine name. Fields are
							// comma-separated and each row ends with CRLF. A missing part leaves
							// an empty field, so the columns stay aligned.
							String errText = err.getDescription();
							String strTime = DateUtil.toElapsedTimeString(pe.getTime(), 1);
							outSummary.write(strTime.getBytes());
							outSummary.write(", ".getBytes());
							outSummary.write(_result.findTransaction(pe.getMetricSetId()).getRequest().getHostPathQuery().getBytes());
							outSummary.write(", ".getBytes());
							if (req != null && req.getFullURL(true) != null)
								outSummary.write(pe.getRequest().getHostPathQuery().getBytes());
							outSummary.write(", ".getBytes());
							if (errText != null)
								outSummary.write(err.getDescription().getBytes());
							outSummary.write(", ".getBytes());
							String strEngine = null;
							EngineMetricSetDefinition engine = _result.findEngine(pe.getMetricSetId());
							if (engine != null)
								strEngine = engine.getName();
							if (strEngine != null)
								outSummary.write(strEngine.getBytes());
							outSummary.write("\r\n".getBytes());
							
							outSummary.flush();
						}
						catch(Exception ex)
				    	{
							int i = 0;
							// Any exception while writing a row aborts the whole export, wrapped
							// so that busyCursorWhile can rethrow it.
							throw new InvocationTargetException(ex);
				    	}
						
						// Errors without a response get a summary row but no files and are counted
						// as skipped.
						if (response == null)
							continue;
						
						// Build base name for this error
                        String basefilename = fileprefix + (it.previousIndex() + 1);
                                
                        // For example, the fourth error in the list (previousIndex 3) becomes
                        // prefix + "4", giving prefix4.raw and prefix4.<extension>. Numbers have
                        // gaps where errors were skipped.
                        try
						{
	                                
	                             // Write raw data to disk
	     
	                        File output = new File(folder, basefilename + ".raw");	//$NON-NLS-1$
							// The raw file holds the long description, a blank line, the full
							// request, a dashed separator and the full response, each as its
							// stored bytes.
							OutputStream out = new BufferedOutputStream(new FileOutputStream(output), 16384);
							try
							{
								
								// Error message and details
								
								out.write(pe.getLongDescription().getBytes());
								out.write("\r\n\r\n".getBytes());	//$NON-NLS-1$
								
								// Request and Response
								
								writeMessage(out, pe.getRequest());
								out.write("-----------------------------\r\n".getBytes());	//$NON-NLS-1$
								writeMessage(out, response);
								
							}
							finally
							{
								// Closing in finally releases the raw file handle even when a
								// write fails.
								out.close();
							}
							
							// Output decoded content
	
							ByteArrayBuffer decoded_content = response.getContent();
							// A missing or empty decoded body ends this error here. The continue
							// also skips the export count, so such an error is reported as skipped
							// even though its raw file was written.
							if (decoded_content == null || decoded_content.getDataLength() == 0)
								continue;
							// With no suggested extension the content is saved as .txt.
							String extension = HttpMessageStorage.suggestNameExtension(response);
							if (extension == null)
								extension = "txt";	//$NON-NLS-1$
							output = new File(folder, basefilename + "." + extension);	//$NON-NLS-1$
							out = new FileOutputStream(output);
							try {
								// Only the first getDataLength bytes of the buffer's backing array
								// are valid, so the length is passed explicitly.
								out.write(decoded_content.peekByteArray(), 0, decoded_content.getDataLength());
							}
							finally {
								out.close();
							}
						}
						catch (IOException ex) {

							throw new InvocationTargetException(ex);
						}
                              
						export_count.incrementAndGet();

                        // Update progress bar

						int nextidx = it.nextIndex();
						// Progress advances by the distance since the last update, which covers
						// errors skipped by earlier continues. For example, if errors 0–2 are
						// skipped and error 3 is exported, nextIndex is 4 and worked(4 - 0) adds
						// four units at once.
						monitor.worked(nextidx - lastupdate);
						lastupdate = nextidx;
					}
					// The summary is closed only after the loop, so all rows land in one file.
					if (outSummary != null) {
						try {
							outSummary.close();
						}
						catch (IOException ex) {
							throw new InvocationTargetException(ex);
						}
					}
					monitor.done();
				}
			
				// Writes the start line, then the header block, then the body bytes when a body
				// with content exists. No separator is added between headers and body here.
				private void writeMessage(OutputStream out, BaseMessage msg) throws IOException {
					
					StartLine start = msg.getStartLine();
					// The start line is written with its line terminators, so the header block
					// begins on its own line.
					out.write(start.peekBytes(), 0, start.getLengthWithLineTerminators());
					
					HeaderSet headers = msg.getHeaders();
					out.write(headers.peekBytes(), 0, headers.getLength());
					
					MessageBody body = msg.getBody();
					if (body == null)
						return;
					byte[] content = body.peekBytes();
					int length = body.getLength();
					if (content != null)
						out.write(content, 0, length);
				}
			});
			
			int export_completed = export_count.get();
			// Skipped is the list size minus exported errors. It includes non-playback errors,
			// errors with no response and errors with empty content; for example, 10 errors with 7
			// exported gives 3 skipped.
			int export_skipped = errors.size() - export_completed;
			MessageDialog.openInformation(_site.getShell(), TextFactory.getText("LoadtestErrorExportAction.done"), TextFactory.getText("LoadtestErrorExportAction.done_status", new Object[] { export_completed, export_skipped }));	//$NON-NLS-1$	//$NON-NLS-2$
		}
		catch (Exception ex) {

			// Wrapped failures from the runnable and the cancel signal both arrive here, and the
			// dialog shows the exception's localized message.
			ErrorDialog.openError(_site.getShell(), TextFactory.getText("LoadtestErrorExportAction.failed"), null, new Status(IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex));	//$NON-NLS-1$
		}
	}
	
	/**
	 * Returns false when the path lists no entries or cannot be listed, because File.list returns
	 * null in that case.
	 */
	private static boolean hasChildren(File folder) {
		
		String[] children = folder.list();
		if (children != null && children.length > 0)
			return true;
		
		return false;
	}
	
	// internal
	
	private iLoadtestSelection _selection = null;
	private final IWorkbenchPartSite _site;
	/**
	 * Set at the start of each run and read by the export loop.
	 */
	private LoadtestResult _result = null;
}
