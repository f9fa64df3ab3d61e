/*
 * A cleanup item for one data set: remove takes it out of its repository, and its name is its
 * label.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.param.DataSet;
import com.dalvinia.repository.WptRepository;

class DataSetCleanupEntry implements CleanupEntry
{
    private final WptRepository _repo;
    private final DataSet _dataset;
    
    protected DataSetCleanupEntry(WptRepository repo, DataSet dataset) {
        _repo = repo;
        _dataset = dataset;
    }
    
    @Override
    public void remove()
    {
        _repo.removeDataset(_dataset);
    }

    @Override
    public String toString() {
        return _dataset.getName();
    }
}
