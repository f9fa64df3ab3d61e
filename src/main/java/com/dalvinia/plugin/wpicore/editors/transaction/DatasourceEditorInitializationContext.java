/*
 * Holds the fixed settings shared by datasource editors: repository, testcase, entry factory, a
 * read-only flag and an optional tree viewer. The second constructor copies another context and
 * swaps in only the viewer.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

public class DatasourceEditorInitializationContext {

    public final Repository _repository;
    public final ITestcase _testcase;
    public final DatasourceTreeViewer _tree_viewer;
    public final boolean _read_only;
    public final DataSourceEditorEntry.Factory _factory;

    public DatasourceEditorInitializationContext(Repository repo, ITestcase testcase, DataSourceEditorEntry.Factory factory, boolean readonly) {
        _repository = repo;
        _testcase = testcase;
        _tree_viewer = null;
        _factory = factory;
        // Read-only is forced whenever the repository is not write-enabled, whatever the caller
        // asked; repo must therefore be non-null.
        _read_only = readonly || (!repo.isWriteEnabled());
    }

    public DatasourceEditorInitializationContext(DatasourceEditorInitializationContext copy, DatasourceTreeViewer viewer) {
        _repository = copy._repository;
        _testcase = copy._testcase;
        _tree_viewer = viewer;
        _read_only = copy._read_only;
        _factory = copy._factory;
    }

}
