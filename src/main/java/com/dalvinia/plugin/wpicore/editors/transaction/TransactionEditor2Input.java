/*
 * Carries the repository, testcase and HTTP transaction to TransactionEditor2 as its workbench
 * editor input. The name and tooltip are the testcase's title for the transaction. The input has
 * no image and no persistable element, and it always reports that it exists.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.repository.Repository;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input holding the transaction to edit, with its repository and testcase
 * 
 */
public class TransactionEditor2Input extends PlatformObject implements
        IEditorInput {

	public TransactionEditor2Input(iTransactionSelection selection)
	{
		// Takes all three values from the transaction selection, using its root or replay
		// testcase.
		this( selection.getRepository(), selection.getRootOrReplayTestcase(), selection.getTransaction() );
	}
	
    public TransactionEditor2Input(Repository repo, HTTPTestCase testcase, HttpTransaction txn)
    {
    	_repository = repo;
    	_testcase = testcase;
        _transaction = txn;
    }

    @Override
    public boolean exists() {
        // Always true, because the input only wraps objects that are already in memory.
        return true;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        // The title comes from the testcase, so the testcase must be set before the name is asked
        // for.
        return _testcase.getTitle( _transaction );
    }

    @Override
    public IPersistableElement getPersistable() {
        // Without a persistable element, the workbench has nothing to save, so this input cannot
        // be restored later.
        return null;
    }

    @Override
    public String getToolTipText() {
        return getName();
    }

    public HttpTransaction getTransaction() {
        return _transaction;
    }
    
    public Repository getRepository() {
    	return _repository;
    }
    
    public HTTPTestCase getTestcase() {
    	return _testcase;
    }
    
    private final Repository _repository;
    private final HttpTransaction _transaction;
    private final HTTPTestCase _testcase;
}
