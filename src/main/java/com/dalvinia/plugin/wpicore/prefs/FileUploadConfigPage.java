/*
 * A preference page that lists the files in the upload area and lets the user import files, remove
 * the selected ones, reload the list, and start the dataset field creation wizard over every
 * available file name. The ListViewer holds FilePath elements, shown by their names relative to
 * UploadFileManager.UPLOAD_BASE. Import and removal run on a worker thread inside a
 * ProgressMonitorDialog. Each collects the paths it actually processed, and only after the dialog
 * returns are those paths applied to the viewer, so the list matches the files handled even after
 * a cancel or an error. Every change to the list ends with updateDatasetCreationButton, which
 * keeps the dataset button enabled only while the list has entries.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.plugin.wpicore.wizards.dataset.DatasetFieldCreationWizard;
import com.dalvinia.plugin.wpicore.wizards.dataset.DatasetFieldCreator;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlSelectionEnabler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FileUploadConfigPage extends
    PreferencePage implements IWorkbenchPreferencePage {

  /**
   * Holds FilePath elements. It is created in createContents and set to null in dispose, so the
   * listeners and refresh use it only while the page is alive.
   */
  ListViewer      _viewer;
  private Button  _dataset_create_button;
  Button          _remove_button;

  public FileUploadConfigPage() {
    super(TextFactory.getText("FileUploadConfigPage.title"), //$NON-NLS-1$
        WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
    // The page has no Restore Defaults or Apply buttons because add and remove act on the upload
    // area at once rather than on staged values.
    noDefaultAndApplyButton();
  }

  @Override
  protected Control createContents(Composite parent) {
    setMessage(TextFactory.getText("FileUploadConfigPage.message"), //$NON-NLS-1$
        NONE);
    // The parameter is replaced by a new child composite, which becomes the page contents returned
    // at the end.
    parent = new Composite(parent, SWT.NONE);
    BorderLayout layout = new BorderLayout(4, 0);
    parent.setLayout(layout);

    _viewer = new ListViewer(parent);
    _viewer.getControl().setLayoutData(BorderLayout.CENTER);

    _viewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        // The cast holds because the viewer's input and the arrays passed to add and remove
        // contain only FilePath objects.
        return ((FilePath)element).getNameRelativeTo(
            UploadFileManager.UPLOAD_BASE).toString();
      }
    });
    _viewer.setContentProvider(new ArrayContentProvider());

    Composite button_bar = new Composite(parent, SWT.NONE);
    RowLayout row_layout = new RowLayout(SWT.VERTICAL);
    row_layout.fill = true;
    button_bar.setLayout(row_layout);
    button_bar.setLayoutData(BorderLayout.EAST);

    Button add = new Button(button_bar, SWT.PUSH);
    add.setText(TextFactory.getText("FileUploadConfigPage.add")); //$NON-NLS-1$
    add.addSelectionListener(createAdditionListener());

    _remove_button = new Button(button_bar, SWT.PUSH);
    _remove_button.setText(TextFactory.getText("FileUploadConfigPage.remove")); //$NON-NLS-1$
    _remove_button.addSelectionListener(createRemoveListener());


    Button refresh = new Button(button_bar, SWT.PUSH);
    refresh.setText(TextFactory.getText("FileUploadConfigPage.refresh")); //$NON-NLS-1$
    refresh.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        refresh();
      }
    });

    ControlSelectionEnabler.enableOnSelection(_viewer, _remove_button);

    _dataset_create_button = new Button(button_bar, SWT.PUSH);
    _dataset_create_button.setText(TextFactory.getText("FileUploadConfigPage.create_dataset")); //$NON-NLS-1$
    _dataset_create_button.addSelectionListener(createDatasetCreatorListener());

    // This must come after the dataset button is created, because refresh calls
    // updateDatasetCreationButton, which dereferences _dataset_create_button.
    refresh();
    return parent;
  }

  void refresh() {
    // The selection is cleared first so that no element from the old input stays selected once the
    // list is reloaded from the upload area.
    _viewer.setSelection(StructuredSelection.EMPTY);
    _viewer.setInput(UploadFileManager.getAvailableFiles());
    updateDatasetCreationButton();
  }

  void updateDatasetCreationButton() {
    // This counts rows in the SWT list itself, so it also reflects entries added or removed with
    // _viewer.add and _viewer.remove since the last refresh.
    _dataset_create_button.setEnabled(_viewer.getList().getItemCount() > 0);
  }

  @Override
  public void dispose() {
    _viewer = null;
    super.dispose();
  }

  @Override
  public void init(IWorkbench workbench) { /* unused */ }

  private SelectionListener createDatasetCreatorListener() {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The creator passed to the wizard supplies one value per available upload file, namely
        // its relative name as bytes.
        DatasetFieldCreationWizard.launch(getShell(), new DatasetFieldCreator() {
          @Override
          public Iterator<byte[]> iterator() {
            return new Iterator<byte[]>() {
              // Each call to iterator() starts a new pass over the same _paths snapshot, so the
              // wizard can iterate more than once.
              private final Iterator<FilePath> _it = _paths.iterator();
              @Override
              public void remove() {
                throw new UnsupportedOperationException();
              }
              @Override
              public byte[] next() {
                // getBytes() encodes with the platform default charset.
                return _it.next().
                    getNameRelativeTo(UploadFileManager.UPLOAD_BASE).
                    toString().getBytes();
              }
              @Override
              public boolean hasNext() {
                return _it.hasNext();
              }
            };
          }

          @Override
          public int size() {
            return _paths.size();
          }

          // This field initializer runs when the anonymous creator is constructed, before launch
          // receives it. size() and iterator() therefore both describe one snapshot taken at the
          // click, and later imports do not change it.
          final Collection<FilePath> _paths = UploadFileManager.getAvailableFiles();
        });
      }
    };
  }

  private SelectionListener createAdditionListener() {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent evt) {
        // With SWT.MULTI, open() returns the first selected path, or null if the user cancels, and
        // the full selection is read afterwards through getFileNames.
        final FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        String s = fd.open();
        if (s == null) {
          return;
        }

        final ProgressMonitorDialog monitor_dlg = new ProgressMonitorDialog(getShell());
        monitor_dlg.setOpenOnRun(true);

        // getFileNames returns names relative to the filter directory, so each file is rebuilt
        // below as new File(parent_path, name).
        final String parent_path = fd.getFilterPath();
        final String[] files = fd.getFileNames();
        final Collection<FilePath> added = new ArrayList<>(files.length);
        try {
          // The first true forks the runnable onto a separate thread, so any UI work inside it
          // must go through evt.display.syncExec. The second true lets the user cancel.
          monitor_dlg.run(true, true, new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
              monitor.beginTask(TextFactory.getText("FileUploadConfigPage.importing"), files.length); //$NON-NLS-1$
              // This stays null until the user ticks the remember toggle in a replace prompt.
              // After that it holds the yes or no answer, which is applied to every later conflict
              // in this import without asking again.
              AtomicReference<Boolean> remembered_response =
                  new AtomicReference<Boolean>();
              for (int idx = 0; idx < files.length; ++idx) {
                if (monitor.isCanceled()) {
                  throw new InterruptedException();
                }
                final String s = files[idx];
                monitor.subTask(s);
                final File adding = new File(parent_path, s);

                // A file whose name already exists in the upload area triggers the replace prompt,
                // or the remembered answer if there is one.
                boolean is_new_file = !UploadFileManager.willOverwriteOnImport(adding);
                if (!is_new_file) {
                  Boolean remembered = remembered_response.get();
                  // When an answer is remembered, it decides the outcome directly. Otherwise
                  // result starts false and is set by the dialog below.
                  final AtomicBoolean result = new AtomicBoolean(Boolean.TRUE.equals(remembered));
                  if (remembered == null) {
                    // syncExec blocks the worker until the user has answered on the UI thread, so
                    // result and remembered_response are set before they are read.
                    evt.display.syncExec(new Runnable() {
                      @Override
                      public void run() {
                        MessageDialogWithToggle toggler = MessageDialogWithToggle.openYesNoCancelQuestion(
                            monitor_dlg.getShell(),
                            TextFactory.getText("FileUploadConfigPage.import_replace_title"),
                            TextFactory.getText("FileUploadConfigPage.import_replace", new Object[]{s}),
                            TextFactory.getText("FileUploadConfigPage.import_replace_remember"),
                            false, null, null);
                        int rc = toggler.getReturnCode();
                        // On Cancel, rc is not YES_ID, so the current file is skipped. The next
                        // loop pass then sees isCanceled and throws InterruptedException, which
                        // ends the import.
                        if (rc == IDialogConstants.CANCEL_ID) {
                          monitor.setCanceled(true);
                        }
                        result.set(rc == IDialogConstants.YES_ID);
                        if (toggler.getToggleState()) {
                          remembered_response.set(result.get());
                        }
                      }
                    });
                  }
                  // A declined replacement still counts one unit of work, so the progress bar
                  // reaches files.length.
                  if (!result.get()) {
                    monitor.worked(1);
                    continue;
                  }
                }

                try {
                  FilePath fp = UploadFileManager.addFile(adding);
                  // Only files that did not exist before are collected for the viewer, so
                  // replacing a listed file does not add a second entry for it.
                  if (is_new_file) {
                    added.add(fp);
                  }
                } catch (IOException e) {
                  Debug.log.out("FileUploadConfigPage - error importing file " + adding, e); //$NON-NLS-1$
                  // The first IOException aborts the remaining files. Files already imported stay
                  // in added and are still shown.
                  throw new InvocationTargetException(e);
                }
                monitor.worked(1);
              }
              monitor.done();
            }
          });
        } catch (InterruptedException e1) {
          // intentionally left blank
        } catch (InvocationTargetException ite) {
          // The original IOException is reported when there is one. If the wrapper has no cause,
          // the wrapper itself is shown.
          Throwable t = ite.getCause();
          if (t == null) {
            t = ite;
          }
          MessageDialog.openError(getShell(),
              TextFactory.getText("FileUploadConfigPage.import_failure"), //$NON-NLS-1$
              t.toString());
        }
        // This runs after success, cancel or failure alike, so the viewer gains exactly the new
        // files imported before the run stopped.
        _viewer.add(added.toArray());
        updateDatasetCreationButton();
      }
    };
  }

  private SelectionListener createRemoveListener() {
    return new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        ProgressMonitorDialog monitor = new ProgressMonitorDialog(getShell());
        monitor.setOpenOnRun(true);

        // The selection is read on the UI thread before forking, because the worker thread cannot
        // query the widget.
        final IStructuredSelection selection =
            (IStructuredSelection)_viewer.getSelection();

        final Collection<FilePath> removed = new ArrayList<>(selection.size());
        try {
          monitor.run(true, true, new IRunnableWithProgress() {
            @SuppressWarnings("unchecked")
            public void run(IProgressMonitor monitor)
                throws InvocationTargetException, InterruptedException {
              monitor.beginTask(TextFactory.getText("FileUploadConfigPage.removing"), selection.size()); //$NON-NLS-1$
              // Files are removed in selection order. The first IOException stops the loop, and
              // files removed before it stay removed.
              for (Iterator<FilePath> it = selection.iterator(); it.hasNext();) {
                FilePath path = it.next();
                try {
                  UploadFileManager.removeFile(path);
                } catch (IOException e) {
                  Debug.log.out("FileUploadPage - error removing file " + path, e); //$NON-NLS-1$
                  throw new InvocationTargetException(e);
                }
                // A path is recorded only after removeFile succeeds, so the viewer drops only
                // entries whose files are actually gone.
                removed.add(path);
                monitor.worked(1);
              }
              monitor.done();
            }
          });
        } catch (InterruptedException e1) {
          // intentionally left blank
        } catch (InvocationTargetException ite) {
          Throwable t = ite.getCause();
          if (t == null) {
            t = ite;
          }
          MessageDialog.openError(getShell(),
              TextFactory.getText("FileUploadConfigPage.remove_failure"), //$NON-NLS-1$
              t.toString());
        }
        // The dataset button state is recomputed right after, because removal may have emptied the
        // list.
        _viewer.remove(removed.toArray());
        updateDatasetCreationButton();
      }
    };
  }
}
