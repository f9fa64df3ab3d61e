/*
 * Holds an editor and a repository so that, when run, the editor's repositoryAvailable is called
 * with that repository.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.repository.Repository;

class RepoAvailableRunner implements Runnable {
    
    public RepoAvailableRunner(BaseRepositoryEditor editor, Repository repository) {
        _editor = editor;
        _repository = repository;
    }
    
    public void run() {
        _editor.repositoryAvailable(_repository);
    }
    
    private BaseRepositoryEditor _editor;
    private Repository _repository;
}
