/*
 * Modal dialog that gathers the settings for starting a recording: a project file, a simulated
 * bandwidth and a browser chosen from a sorted table of recording-capable browsers.
 * createDialogArea builds the options row and the browser table inside one shared base composite.
 * okPressed then opens the repository at the picked path. Only when that succeeds does it fill the
 * shared result object and close the dialog, and callers read the outcome through getResult.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.NoBrowser;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.image.FileSystemImages;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.widgets.FilePicker;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AdvancedStartRecordingDialog extends Dialog implements IStartRecordingDialog {

	/**
	 * Single result object handed out by getResult. The repository is set at construction, and the
	 * other fields are set only by a successful OK.
	 */
	private StartRecordingDialogResult _result = new StartRecordingDialogResult();
	private TableViewer _browsers;
	private Composite _options;
	private Composite _base;

	private FilePicker _picker;

	private NetworkSpeedCombo _bandwidth;

	protected AdvancedStartRecordingDialog(Shell parentShell, Repository repository) {
		super(parentShell);
		// Preloaded so that createOptionsSection can show this repository's path in the picker.
		_result.repository = repository;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(TextFactory.getText("Start_Recording"));

		// _base must exist before either section is built, because both section builders create
		// their composites as children of it.
		_base = new Composite(parent, SWT.NONE);
		_base.setLayout(new GridLayout(1, true));

		_options = createOptionsSection();
		GridData options_data = new GridData(GridData.FILL, GridData.FILL, true, false);
		_options.setLayoutData(options_data);

		Control browsers = createBrowsersSection();
		browsers.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		return _base;
	}

	@Override
	protected void okPressed() {
		// If no repository opens at the picked path, the result's repository is left null. The
		// method then returns before super.okPressed, so the dialog stays open for another try.
		_result.repository = RepositoryManager.getInstance().openRepository(_picker.getPath());
		if (_result.repository == null) {
			return;
		}
		_result.testcase_name = NameManager.synthesizeName(_result.repository);
		// getFirstElement yields null when nothing in the table is selected, so the stored browser
		// can be null.
		_result.browser = (Browser) ((StructuredSelection) _browsers.getSelection()).getFirstElement();
		_result.network_speed_setting = _bandwidth.getSelection();
		super.okPressed();
	}

	private Composite createOptionsSection() {
		// Two columns, so each label sits to the left of its control.
		_options = new Composite(_base, SWT.NONE);
		_options.setLayout(new GridLayout(2, false));

		{
			Label label = new Label(_options, SWT.NONE);
			label.setText(TextFactory.getText("Project_File:"));
			
			_picker = new FilePicker();
			_picker.createControl(_options);
			_picker.getControl().setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		}

		{
			Label label = new Label(_options, SWT.NONE);
			label.setText(TextFactory.getText("Simulated_Bandwidth:"));
			
			_bandwidth = new NetworkSpeedCombo(_options, NetworkSpeedSettingManager.getSimpleInstance());
			_bandwidth.setSelection(NetworkSpeedSettingManager.UNLIMITED);
		}
				
		// update UI
		if (_result.repository != null) {
			// Shows the path of the repository passed to the constructor; without one, the picker
			// starts at the default repository name.
			_picker.setPath(_result.repository.getFilePath());
		} else {
			_picker.setPath(RepositoryManager.getInstance().getDefaultRepositoryName());
		}
		
		return _options;
	}

	private Control createBrowsersSection() {
		Composite browsers = new Composite(_base, 32);
		browsers.setLayout(new FillLayout());

		_browsers = new TableViewer(browsers, SWT.FULL_SELECTION | SWT.BORDER);
		_browsers.setContentProvider(createContentProvider());
		_browsers.setLabelProvider(createLabelProvider());
		_browsers.setSorter(createSorter());
		// The configuration manager itself is the input; the content provider turns it into the
		// list of browsers that support recording.
		_browsers.setInput(BrowserConfigurationManager.getInstance());
		// Preselects the default browser, which okPressed later reads back through
		// getFirstElement.
		_browsers.setSelection(new StructuredSelection(BrowserConfigurationManager.getInstance().getDefaultBrowser()));

		return browsers;
	}

	private ITreeContentProvider createContentProvider() {
		// Flat content: the table shows only top-level elements, so getChildren is always empty
		// and hasChildren always false.
		return new ITreeContentProvider() {

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}

			@Override
			public boolean hasChildren(Object element) {
				if (getChildren(element).length != 0) {
					return true;
				}
				return false;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// Only a BrowserConfigurationManager input yields rows, and browsers without
				// recording support are left out. Any other input gives an empty table.
				if (inputElement instanceof BrowserConfigurationManager) {
					List<Browser> recording_browsers = new ArrayList<Browser>();
					for (Browser browser : ((BrowserConfigurationManager) inputElement).getBrowsers()) {
						if (browser.isRecordingSupported()) {
							recording_browsers.add(browser);
						}
					}
					return recording_browsers.toArray();
				}
				return new Object[0];
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return new Object[0];
			}

		};
	}

	private StyledCellLabelProvider createLabelProvider() {
		return new StyledCellLabelProvider() {

			@Override
			public void update(ViewerCell cell) {
				Object element = cell.getElement();
				if (!(element instanceof Browser)) {
					return;
				}

				Browser browser = (Browser) element;

				// The label is the name, followed by a space and the version in qualifier style
				// when the version is non-empty. For example, name A with version 2 shows as "A 2"
				// with only "2" styled.
				StyledString string = new StyledString();
				string.append(browser.getName());
				if (browser.getVersion() != null && browser.getVersion().length() > 0) {
					string.append(" ");
					string.append(browser.getVersion(), StyledString.QUALIFIER_STYLER);
				}

				// Icon choice: the file-system icon of the browser's path when a path is known.
				// Without a path, one image marks entries using system settings and another marks
				// the rest.
				if (browser.getPath() != null) {
					cell.setImage(FileSystemImages.getFileSystemImage(new File(browser.getPath())));
				} else if (browser.getUseSystemSettings()) {
					cell.setImage(WPImageCache.getInstance().getImage("computer-with-monitor.png"));
				} else {
					cell.setImage(WPImageCache.getInstance().getImage("wireless.png"));
				}

				// Text and style ranges both come from the same StyledString, so the ranges line
				// up with the characters shown.
				cell.setText(string.getString());
				cell.setStyleRanges(string.getStyleRanges());
			}
		};
	}

	private ViewerSorter createSorter() {
		// Places NoBrowser entries after every other browser. Other browsers are ordered by name,
		// then version, then path, each compared with StringUtils.naturalCompare. The version or
		// path step is skipped when either side lacks that value.
		return new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof Browser && e2 instanceof Browser) {
					Browser b1 = (Browser) e1;
					Browser b2 = (Browser) e2;

					if (b1 instanceof NoBrowser && b2 instanceof NoBrowser) {
						// Between two NoBrowser entries, the first argument sorts ahead when it
						// uses system settings and after the other when it does not.
						return b1.getUseSystemSettings() ? -1 : 1;
					}

					if (b1 instanceof NoBrowser) {
						return 1;
					} else if (b2 instanceof NoBrowser) {
						return -1;
					}

					int result = StringUtils.naturalCompare(b1.getName(), b2.getName());
					// Example: two browsers with equal names where one has a null version keep a
					// result of 0 here and go on to the path comparison.
					if (result == 0 && b1.getVersion() != null && b2.getVersion() != null) {
						result = StringUtils.naturalCompare(b1.getVersion(), b2.getVersion());
					}
					if (result == 0 && b1.getPath() != null && b2.getPath() != null) {
						result = StringUtils.naturalCompare(b1.getPath(), b2.getPath());
					}
					return result;
				}

				// Elements that are not browsers fall back to ViewerSorter's default comparison.
				return super.compare(viewer, e1, e2);
			}
		};
	}

	@Override
	public StartRecordingDialogResult getResult() {
		return _result;
	}

}
