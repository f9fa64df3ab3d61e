package com.dalvinia.plugin.wpicore.wizards;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.dalvinia.plugin.wpicore.repository.SingleRepositoryLoader;
import com.dalvinia.plugin.wpicore.repository.SingleRepositorySaver;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard page for entry of a repository file path, with validation.
 * <p>
 * When using the default text control, file paths of recently-used repositories will be automatically
 * populated into a combo box from which the value may be edited.
 */

public class RepositorySelectionPage extends FileSelectionPage
{
    public RepositorySelectionPage(String name, FormToolkitCreator ftc)
    {
        super(name, ftc);
        setFileNameLabel(TextFactory.getText("Repository:"));
        // Paths without an extension get .wpt, per the file selection base class.
        setDefaultFileExtension(".wpt");
    }

    /**
     * Override to listen for repository changes.
     */

    @Override
    protected void addFileNameChangeListener(Listener listener)
    {
        super.addFileNameChangeListener(listener);
        // A Combo reports a choice from its drop-down list as Selection, so listeners hear both
        // typing and picking. Removal undoes the two registrations in reverse order.
        _file_name.addListener(SWT.Selection, listener);
    }

    @Override
    protected void removeFileNameChangeListener(Listener listener)
    {
        _file_name.removeListener(SWT.Selection, listener);
        super.removeFileNameChangeListener(listener);
    }

    /**
     * If the wizard is a {@link WizardDialog}, install a page-changing listener that
     * loads the repository when moving ahead.
     *
     * @param parent
     */

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // The listener is only installed when the container is a WizardDialog. Moving forward to
        // the next page loads the repository, and a failed load vetoes the page change through
        // doit.
        IWizardContainer container = getContainer();
        if (container instanceof WizardDialog)
        {
            ((WizardDialog)container).addPageChangingListener(new IPageChangingListener()
            {
                @Override
                public void handlePageChanging(PageChangingEvent event)
                {
                    if ((event.getCurrentPage() == RepositorySelectionPage.this) &&
                        (event.getTargetPage() == getNextPage()))
                    {
                        // load repository
                        event.doit = loadSelectedRepository();
                    }
                }
            });
        }
    }

    private void initializeFileNameControlElements()
    {
        populateRepositoryList();
        showSelectedRepository();
    }

    @Override
    protected void createFileNameControl(Composite parent)
    {
        // Editable drop-down, so a path can be typed or picked from the list.
        _file_name = new Combo(parent, SWT.BORDER | SWT.DROP_DOWN);
        initializeFileNameControlElements();
    }

    @Override
    protected void createFileNameControl(Composite parent, FormToolkit toolkit)
    {
        createFileNameControl(parent);
        // Adapted after creation, tracking focus but not keyboard.
        toolkit.adapt(_file_name, true, false);
    }

    @Override
    protected void setSelectedFileName(String filename)
    {
        if (_file_name instanceof Combo)
            ((Combo)_file_name).setText(filename);
        else
            super.setSelectedFileName(filename);
    }

    @Override
    public String getFileName()
    {
        if (_file_name instanceof Combo)
            return ((Combo)_file_name).getText();
        else
            return super.getFileName();
    }

    private void populateRepositoryList()
    {
        if (!(_file_name instanceof Combo))
            return;

        // Registered repositories come first, limited to writable ones when required, followed by
        // recently used paths. The LinkedHashSet drops duplicates and keeps first-seen order. An
        // empty result falls back to the default repository name as the only item.
        Set<String> reponames = new LinkedHashSet<String>();
        RepositoryManager repoman = RepositoryManager.getInstance();
        for (Repository repo : repoman.getRepositoryList())
        {
            if (!_need_writable_repo || repo.isWriteEnabled())
                reponames.add(repo.getFilePath());
        }
        Collections.addAll(reponames, RecentlyUsedSupport.getRecentlyUsedInstance().getList().
            toArray(StringUtils.EMPTY_STRING_ARRAY));
        if (reponames.isEmpty())
            reponames.add(repoman.getDefaultRepositoryName());
        ((Combo)_file_name).setItems(reponames.toArray(StringUtils.EMPTY_STRING_ARRAY));
    }

    private void showSelectedRepository()
    {
        if (_repository == null)
            return;

        String reponame = _repository.getFilePath();
        if (_file_name instanceof Combo)
        {
            Combo file_name_ctrl = (Combo)_file_name;
            // A repository missing from the list is inserted at the top and selected.
            int idx = file_name_ctrl.indexOf(reponame);
            if (idx < 0)
            {
                file_name_ctrl.add(reponame, 0);
                idx = 0;
            }
            file_name_ctrl.select(idx);
        }
        else
            setSelectedFileName(_repository.getFilePath());
    }

    /**
     * Set the selected repository.
     */

    public void setSelectedRepository(Repository repo)
    {
        // The identity check avoids deleting and reselecting the same repository. Before the file
        // name control exists the path is only stored, using "" for a null repository.
        if (repo == _repository)    // catch already-set value
            return;
        // Deletes a file this page created but never registered, before the reference is replaced.
        removeUnusedRepository();
        _repository = repo;
        if (_file_name != null)
            showSelectedRepository();
        else
        {
            String name = "";
            if (repo != null)
                name = repo.getFilePath();
            setFileName(name);
        }
    }

    /**
     * Listen to selection of an already-combo-box-populated repository.
     */

    void repositorySelectionChanged()
    {
        String selectionname = getFileName();
        if ((_repository != null) && selectionname.equals(_repository.getFilePath()))   // catch already-set value
            return;

        removeUnusedRepository();
        // The result is null when no repository with this name is open. The file is then opened or
        // created only when the page is left forward.
        _repository = RepositoryManager.getInstance().getRepository(selectionname);
        setErrorMessage(null);
        updatePageComplete();
    }

    public Repository getRepository()
    {
        return _repository;
    }

    private void removeUnusedRepository()
    {
        // The flag is only set after loadSelectedRepository created a new file, which is a
        // WptRepository. The created file is deleted and the reference cleared.
        if (_remove_repo_on_change)
        {
            ((WptRepository)_repository).getSource().delete();
            _remove_repo_on_change = false;
            _repository = null;
        }
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // A repository file created here and never registered is deleted when the page closes.
        removeUnusedRepository();
    }

    /**
     * Register a newly-loaded repository with the RepositoryManager registry.
     */

    public void checkRepositoryRegistered()
    {
        if (_repository == null)
            return;
        List<Repository> registered_repos = RepositoryManager.getInstance().getRepositoryList();
        // Once registered, the created file is no longer deleted on change or dispose.
        if (!registered_repos.contains(_repository))
        {
            registered_repos.add(_repository);
            _remove_repo_on_change = false;
        }
    }

    /**
     * Check the opened repository's modifiability.
     * @param repo
     */

    protected boolean validateRepository(Repository repo)
    {
        if (_need_writable_repo)
        {
            if (!repo.isWriteEnabled())
            {
                setErrorMessage(TextFactory.getText("RepositorySelectionPage.needWritableRepo"));
                return false;
            }
        }
        return true;
    }

    /**
     * Override to validate selected repository once available.
     */

    @Override
    protected boolean inspectPageComplete()
    {
        // A null repository passes, because nothing is loaded until the page changes. Validation
        // then runs inside loadSelectedRepository.
        if (super.inspectPageComplete() &&
            ((_repository == null) || validateRepository(_repository)))
            return true;
        return false;
    }

    @Override
    protected void initFileNameListener()
    {
        super.initFileNameListener();
        addFileNameChangeListener(new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                repositorySelectionChanged();
            }
        });
    }

    public void setNeedWritableRepository(boolean needwrite)
    {
        _need_writable_repo = needwrite;
        updatePageComplete();
    }

    /**
     * Open or create the selected repository file and run dialog task to complete loading it.
     * @return true if all steps succeeded
     */

    boolean loadSelectedRepository()
    {
        // Steps: an unchanged name and a repository already open under this name are only
        // validated. An existing file is loaded in a forked, cancelable task and must be
        // writable when a writable repository is required. A missing file is created in a
        // non-cancelable task unless the page is read-only. Interruption returns false with no
        // message, and a task failure shows its user message.
        String selectionname = getFileName();
        if ((_repository != null) && selectionname.equals(_repository.getFilePath()))   // catch already-set value
            return validateRepository(_repository);

        removeUnusedRepository();
        _repository = RepositoryManager.getInstance().getRepository(selectionname);    // see if one open for this name
        if (_repository != null)
            return validateRepository(_repository);

        // open existing
        try
        {
            File file = new File(selectionname);
            WptRepository repo = WptRepository.openExistingRepository(file);
            IWizardContainer container = getContainer();
            if (file.exists())
            {
                if (!_need_writable_repo || file.canWrite())
                    container.run(true/*fork*/, true/*cancelable*/, new SingleRepositoryLoader(repo));
                else
                {
                    setErrorMessage(TextFactory.getText("RepositorySelectionPage.needWritableRepo"));
                    return false;
                }
            }
            else
            {
                if (isFileReadOnly())
                {
                    setErrorMessage(TextFactory.getText("RepositorySelectionPage.repoDoesNotExist"));
                    return false;
                }
                IShellProvider sheller;
                // The saver needs a shell provider, so the container is used directly if it is
                // one.
                if (container instanceof IShellProvider)
                    sheller = (IShellProvider)container;
                else
                    sheller = new SameShellProvider(container.getShell());
                container.run(true/*fork*/, false/*cancelable*/, new SingleRepositorySaver(repo, sheller));
                // A file created here is deleted on the next change or dispose unless
                // checkRepositoryRegistered runs first.
                _remove_repo_on_change = true;
            }
            _repository = repo;
            boolean result = validateRepository(_repository);
            // A file created here and rejected is deleted and dropped; any other rejected
            // repository stays and is validated again on the next try.
            if (!result)
                removeUnusedRepository();
            return result;
        }
        catch (InterruptedException e)
        {
        }
        catch (InvocationTargetException ite)
        {
            setErrorMessage(ExceptionUtils.getMessageForUser(ite));
        }
        return false;
    }

    private boolean _need_writable_repo = false;
    private Repository _repository = null;
    private boolean _remove_repo_on_change = false;
}
