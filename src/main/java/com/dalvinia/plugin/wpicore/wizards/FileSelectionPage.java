package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.SimpleMessageProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Base class for wizard pages that allow the user to select a file.
 * 
 */
public class FileSelectionPage extends PlainTextWizardPage
{
	/**
	 * Create a file selection page with the given name title. The page will default to a dialog for choosing where a
	 * file should be saved.
	 */
	public FileSelectionPage(String name, FormToolkitCreator toolkitCreator)
	{
		super(name, toolkitCreator);
		// New pages choose where to save a file until setFileReadOnly(true) is called.
		setFileReadOnly(false); // default is write mode
	}

	/**
	 * Set whether the user is being asked to select a file to read from (
	 * {@code readonly == true} ) or to choose where a new file should be stored ( {@code readonly == false} ).
	 */
	public void setFileReadOnly(boolean readonly)
	{
		if(readonly)
		{
			_dialog_style = SWT.OPEN;
		}
		else
		{
			_dialog_style = SWT.SAVE;
		}
	}

	public boolean isFileReadOnly()
	{
		// The page is read-only exactly when the dialog style lacks the SWT.SAVE bit.
		return (_dialog_style & SWT.SAVE) == 0 ? true: false;
	}

	/**
	 * Returns the file produced by op, or null on failure. A failure sets the page error to op's
	 * message, and success clears it.
	 */
	public File runFileOperation(final FileProcessingOperation op)
	{
		String error_msg = null;
		final AtomicReference<File> result = new AtomicReference<>();
		try
		{
			// The name is read here on the UI thread, because the forked runnable may not touch
			// the text widget.
			final String filename = getFileName();
			getContainer().run(true, false, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					monitor.beginTask(op.getTaskName(), IProgressMonitor.UNKNOWN);
					try
					{
						result.set(op.process(filename));
					}
					catch(InvocationTargetException ite)
					{
						// These two are rethrown as they are, so they are not wrapped a second
						// time below.
						throw ite;
					}
					catch(InterruptedException ie)
					{
						throw ie;
					}
					catch(Exception e)
					{
						throw new InvocationTargetException(e);
					}
					// Reached only when process returns normally.
					monitor.done();
				}
			});
		}
		catch(Exception e)
		{
			// String.valueOf turns a null message into the text "null", so an error is still
			// shown.
			error_msg = String.valueOf(op.getErrorMessage(e));
			result.set(null);
		}
		setErrorMessage(error_msg);
		return result.get();
	}

	/**
	 * Creates a plain control for the description that has a file selection widget below it.
	 */
	@Override
	protected Control createPlainControl(Composite parent)
	{
		// Wraps the description and the file section in a new composite so both share one
		// TableWrapLayout.
		parent = new Composite(parent, SWT.NULL);
		parent.setLayout(new TableWrapLayout());
		Control control = super.createPlainControl(parent);
		createTextWrapData(control, _suggested_height);
		createFileEntrySection(parent);
		_file_entry_section.setLayoutData(new TableWrapData(256, 16));
		return parent;
	}

	protected void createFileEntrySection(Composite parent)
	{
		{
			final Composite section = _file_entry_section = new Composite(parent, SWT.NULL);
			final GridLayout layout = new GridLayout(3, false);
			section.setLayout(layout);
			{ // label
				final Label label = _file_name_label = new Label(section, SWT.LEFT);
				label.setText(_file_name_label_text);
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			}
			// name entry
			createFileNameControl(section);
			// Listeners go on before the initial name is set. setText fires Modify, so the
			// existing-file warning and the page-complete state are evaluated right away.
			initFileNameListener();
			setSelectedFileName(_initial_name);
			_file_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			{ // browse button
				final Button browse = new Button(section, SWT.PUSH);
				browse.setText(TextFactory.getText("Browse..."));
				attachBrowseListener(browse);
				browse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			}
		}
	}

	protected void createFileNameControl(Composite parent)
	{
		_file_name = new Text(parent, SWT.BORDER);
	}

	@Override
	protected Form createToolkitControl(Composite parent)
	{
		Form form = super.createToolkitControl(parent);
		FormToolkit toolkit = _toolkit_creator.getToolkit();
		createFileEntrySection(form.getBody(), toolkit);
		_file_entry_section.setLayoutData(new TableWrapData(256, 16));
		return form;
	}

	protected void createFileEntrySection(Composite parent, FormToolkit toolkit)
	{
		{
			final Composite section = _file_entry_section = toolkit.createComposite(parent);
			final GridLayout layout = new GridLayout(3, false);
			section.setLayout(layout);
			{ // label
				final Label label = _file_name_label = toolkit.createLabel(section, _file_name_label_text);
				label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			}
			// name entry
			createFileNameControl(section, toolkit);
			// Same ordering as the plain version: listeners are installed before the initial name
			// is set.
			initFileNameListener();
			setSelectedFileName(_initial_name);
			_file_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			{ // browse button
				final Button browse = toolkit.createButton(section, TextFactory.getText("Browse..."), SWT.PUSH);
				attachBrowseListener(browse);
				browse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			}
		}
	}

	protected void createFileNameControl(Composite parent, FormToolkit toolkit)
	{
		_file_name = toolkit.createText(parent, "", SWT.BORDER);
	}

	/**
	 * Configure the given button to open a file dialog configured with the properties of this {@link FileSelectionPage}
	 * when that button is invoked.
	 */
	private void attachBrowseListener(final Button browse)
	{
		browse.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent evt)
			{
				// SWT.SAVE gives a save dialog, SWT.OPEN an open dialog.
				final FileDialog dialog = new FileDialog(_file_name.getShell(), _dialog_style);
				// The native overwrite prompt is on only when the existing-file warning is enabled
				// in save mode.
				dialog.setOverwrite(willWarnIfFileExists());
				dialog.setFileName(getFileName());
				dialog.setFilterExtensions(_browse_filter_extensions);
				String result = dialog.open();
				if(result == null) return;
				// The check covers the whole path, so "/data/v1.2/report" gets no extension.
				if(_def_file_extension != null && result.lastIndexOf('.') < 0)
				{
					// The extension is appended as given, so it needs its leading dot: ".htm"
					// turns "report" into "report.htm".
					result += _def_file_extension;
				}
				setSelectedFileName(result);
			}
		});
	}

	/**
	 * Called when the file entry section is first created. This method is called after the control for entering/viewing
	 * file name information is created and before the file name is set or the browse button is attached.
	 * <p>
	 * The default implementation installs the listeners for the file-exists warning and the page-complete state.
	 * </p>
	 */
	protected void initFileNameListener()
	{
		updateWarnIfFileExistsListener();
		updateCompleteWhenPresentListener();
	}

	private void updateCompleteWhenPresentListener()
	{
		// The listener field tracks registration, so repeated toggling never stacks duplicate
		// Modify listeners.
		if(_complete_when_file_present)
		{
			if(_complete_when_file_present_listener == null)
			{
				_complete_when_file_present_listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						updatePageComplete();
					}
				};
				addFileNameChangeListener(_complete_when_file_present_listener);
			}
		}
		else if(_complete_when_file_present_listener != null)
		{
			removeFileNameChangeListener(_complete_when_file_present_listener);
			_complete_when_file_present_listener = null;
		}
	}

	private void updateWarnIfFileExistsListener()
	{
		if(willWarnIfFileExists())
		{
			if(_file_exists_warning_listener == null)
			{
				_file_exists_warning_listener = new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						checkWarningForSelection();
					}
				};
				addFileNameChangeListener(_file_exists_warning_listener);
			}
		}
		else if(_file_exists_warning_listener != null)
		{
			removeFileNameChangeListener(_file_exists_warning_listener);
			_file_exists_warning_listener = null;
		}
	}

	protected void addFileNameChangeListener(Listener listener)
	{
		_file_name.addListener(SWT.Modify, listener);
	}

	protected void removeFileNameChangeListener(Listener listener)
	{
		_file_name.removeListener(SWT.Modify, listener);
	}

	/**
	 * Suggest a location for the file we're opening/creating.
	 * <p>
	 * The new {@code filename} will be prepended by the value of the {@code "user.home"} property when suggesting a new
	 * location for the file we're working upon.
	 * </p>
	 */
	public void suggestFileNameInUserHome(String filename)
	{
		String home = System.getProperty("user.home");
		if(home != null)
		{
			// For example, home "/home/u" plus "out.csv" gives "/home/u/out.csv". The separator is
			// added only when home lacks a trailing one.
			StringBuilder f = new StringBuilder(home.length() + 1 + filename.length());
			f.append(home);
			if(!home.endsWith(File.separator)) f.append(File.separatorChar);
			f.append(filename);
			filename = f.toString();
		}
		setFileName(filename);
	}

	/**
	 * Set the initial name of the file.
	 */
	public void setFileName(String filename)
	{
		// Null is rejected so that _initial_name, the fallback of getFileName, is never null.
		if(filename == null) throw new NullPointerException();
		_initial_name = filename;
		setSelectedFileName(filename);
	}

	/**
	 * Set the suggested name for the file. The result need not even be an actual file name. This allows developers to
	 * composite varying text into file-names if required. The path should obey whatever rules are in place for the
	 * native platform.
	 */
	protected void setSelectedFileName(String filename)
	{
		// Only Text controls are updated. A subclass using another control must override this and
		// getFileName.
		if(_file_name instanceof Text)
			((Text)_file_name).setText(filename);
	}

	public String getFileName()
	{
		// Falls back to the initial name when the control is not a Text or has not been created
		// yet.
		String name = _initial_name;
		if(_file_name instanceof Text)
			name = ((Text)_file_name).getText();
		return name;
	}

	/**
	 * Restore the default message, as last set via {@link #setMessage(String, int)} with type {@code NONE}.
	 */
	public void restoreDefaultMessage()
	{
		super.setMessage(_default_message, NONE);
	}

	/**
	 * Return a warning message to be shown for the given filename.
	 * 
	 * @param filename
	 *            The name of the file being considered
	 * @return A non-{@code null} warning message if the file should cause the user to be warned about operating on that
	 *         file. The default implementation will provide a warning message iff the given {@code filename}
	 *         corresponds to an existing file.
	 */
	protected SimpleMessageProvider getWarningForSelection(File filename)
	{
		SimpleMessageProvider provider = null;
		// File.exists is also true for a directory, which triggers the same warning.
		if(filename.exists())
		{
			provider = new SimpleMessageProvider(TextFactory.getText("FileSelectionPage.exists_warning"), WARNING);
		}
		return provider;
	}

	/**
	 * Check for any message warning the user about an imminent dialog and set our current message accordingly
	 * 
	 * @return {@code true} if a warning exists.
	 */
	public boolean checkWarningForSelection()
	{
		SimpleMessageProvider smp = getWarningForSelection(new File(getFileName()));
		if(smp != null)
		{
			setMessage(smp.getMessage(), smp.getMessageType());
		}
		else
		{
			restoreDefaultMessage();
		}
		return smp != null;
	}

	/**
	 * If {@code type} is {@link #NONE} then this method sets the default message to be restored by
	 * {@link #restoreDefaultMessage()}.
	 */
	@Override
	public void setMessage(String msg, int type)
	{
		super.setMessage(msg, type);
		// Only NONE messages become the default, so a warning is never restored as the normal
		// message.
		if(type == NONE) _default_message = msg;
	}

	public boolean willWarnIfFileExists()
	{
		// Applies only in save mode. Read-only pages never warn.
		return _warn_if_file_exists && (_dialog_style == SWT.SAVE);
	}

	/**
	 * If {@code warn} is {@code true} then this page will warn if the file being chosen for saving has the same name
	 * as an existing file.
	 * 
	 * @param warn
	 *            If {@code true} then the user will be prompted (via a message) to provide a new name for the output
	 *            file iff the file's name corresponds to an existing file.
	 */
	public void setWarnIfFileExists(boolean warn)
	{
		_warn_if_file_exists = warn;
		// Before the control exists, the listener is picked up by initFileNameListener when the
		// section is created.
		if(_file_name != null) updateWarnIfFileExistsListener();
	}

	/**
	 * Sets the default extension to be appended if the file name entered does not contain one. Also sets the browse
	 * dialog to show all files matching that extension by default. setDefaultFileExtension(".htm") is short hand for
	 * 
	 * <pre>
	 * 
	 * <code>
	 * 		setFileExtensions(".htm", "*.htm");
	 * </code>
	 * 
	 * {@code dflt} May be {@code null} to indicate that no default is to be used.
	 */
	public void setDefaultFileExtension(String dflt)
	{
		String[] filters = null;
		if(dflt != null)
		{
			// ".htm" becomes the browse filter "*.htm".
			filters = new String[]{Character.toString('*') + dflt};
		}
		setFileExtensions(dflt, filters);
	}

	/**
	 * Set the default file extension and the list of files to be shown in the browse dialog.
	 * 
	 * @param dflt
	 *            May be {@code null} to indicate that no automatic extension correction should be applied to the name
	 *            of the file selected by the user in the browse dialog
	 * @param browse_filters
	 *            Appropriate filters to apply to the file-browse dialog. Ignored if {@code null}.
	 */
	public void setFileExtensions(String dflt, String... browse_filters)
	{
		_def_file_extension = dflt;
		_browse_filter_extensions = browse_filters;
	}

	protected boolean inspectPageComplete()
	{
		boolean complete = true;
		if(_complete_when_file_present)
		{
			String fn = getFileName();
			// Only the exact empty string blocks completion; whitespace-only names count as
			// present.
			if("".equals(fn))
			{
				complete = false;
			}
		}
		return complete;
	}

	/**
	 * If {@code complete} is {@code true} then the user must specify a name for the file before the page can be
	 * completed. If {@code complete} is {@code false} then the page may be left with no file-name specified.
	 */
	public void setPageCompleteWhenFileSelected(boolean complete)
	{
		_complete_when_file_present = complete;
		// Runs even before the control exists; getFileName then checks the initial name.
		updatePageComplete();
		if(_file_name != null) updateCompleteWhenPresentListener();
	}

	public void setFileNameLabel(String lbltext)
	{
		Assert.isNotNull(lbltext);
		_file_name_label_text = lbltext;
		if(_file_name_label != null) _file_name_label.setText(lbltext);
	}

	/**
	 * Sets the complete state of this page to be the result of a call to {@link #inspectPageComplete()}.
	 */
	void updatePageComplete()
	{
		setPageComplete(inspectPageComplete());
	}

	/** The control for retrieving file name information from the user. */
	protected Control _file_name = null;

	/**
	 * The message to display on this page normally - this is what is restored when warning messages are no longer
	 * needed.
	 */
	private String _default_message = null;

	/** The initial name of the file. May be empty if no initial file-name is known. */
	String _initial_name = "";

	/**
	 * The style of the file dialog: {@link SWT#SAVE} for choosing where to write a file, {@link SWT#OPEN} for choosing
	 * a file to read.
	 * 
	 * @see #setFileReadOnly(boolean)
	 */
	int _dialog_style;

	/**
	 * When {@code true} then a message will be issued if the user selects the name of an existing file iff
	 * {@link #_dialog_style} specifies {@link SWT#SAVE}
	 * 
	 * @see #setWarnIfFileExists(boolean)
	 */
	boolean _warn_if_file_exists = false;

	/** When true the user must specify a name for this file when the wizard page is active. */
	boolean _complete_when_file_present = false;

	/**
	 * The extension to append to file-names that are given without an extension - may be {@code null}
	 * 
	 * @see #setDefaultFileExtension(String)
	 */
	String _def_file_extension = null;

	/**
	 * Combined with {@link #_def_file_extension} when setting the available extensions in the file browse dialog.
	 * 
	 * @see #setFileExtensions(String, String[])
	 */
	String[] _browse_filter_extensions = null;

	/** The label for the control used to choose filenames. */
	private Label _file_name_label;

	/** The text to display next to {@link #_file_name_label}. */
	private String _file_name_label_text = TextFactory.getText("File");

	/**
	 * The composite used to group all the various file-name related controls.
	 */
	protected Composite _file_entry_section = null;

	private Listener _file_exists_warning_listener = null;

	private Listener _complete_when_file_present_listener = null;
}
