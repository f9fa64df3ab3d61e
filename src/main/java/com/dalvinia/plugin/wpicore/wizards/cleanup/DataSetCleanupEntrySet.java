/*
 * Offers each repository data set that is in use by no remaining testcase; remaining means not
 * marked for removal by the testcase selector, and the repository's browser testcases are checked
 * too. Entries come in name order, and all of them are selected by default. The set names the
 * testcase selector as its dependency, so the list is rebuilt when that selection changes.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.NameComparator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Point;

class DataSetCleanupEntrySet extends CleanupEntrySet
{
    private final WptRepository _repo;
    private final CleanupSelector _removed_testcases;

    public DataSetCleanupEntrySet(CleanupSelector removed_tcs, WptRepository repo) {
        super("datasets");
        _removed_testcases = removed_tcs;
        _repo = repo;
    }
    
    @Override
    public List<CleanupEntry> getEntries()
    {
        List<HTTPTestCase> testcases = _repo.getTestcaseList();
        for (CleanupEntry removed : _removed_testcases.getSelectedEntries())
            testcases.remove(((TestcaseCleanupEntry)removed).getTestcase());
        
        // The TreeSet sorts by name. Data sets that the comparator treats as equal collapse into
        // one entry.
        Set<DataSet> datasets = new TreeSet<DataSet>(new NameComparator());
        datasets.addAll(_repo.getDatasetList());
        List<CleanupEntry> results = new ArrayList<CleanupEntry>(datasets.size());
        for (DataSet ds : datasets) {
            // Marking a testcase for removal can free its data sets, which then appear here.
            if (! DataSetUsageLocator.isInUse(ds, testcases, _repo.getBrowserTestcaseList()))
                results.add(new DataSetCleanupEntry(_repo, ds));
        }
        
        return results;
    }
    
    @Override
    public Point getDefaultSelectedEntries(List<CleanupEntry> entries) {
        return new Point(0, entries.size());
    }
    
    @Override
    public CleanupSelector getDependantSelector() {
        return _removed_testcases;
    }

}
