/*
 * Lists every replay of each testcase not marked for removal, in testcase order and then replay
 * order. By default all replays are selected, or, when a testcase is given, the run of consecutive
 * entries whose parent is that testcase. The set follows the testcase selector and names it as its
 * dependency.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.graphics.Point;

class ReplayCleanupEntrySet extends CleanupEntrySet
{
    private final WptRepository _repo;
    private final HTTPTestCase _prune;
    private final CleanupSelector _removed_testcases;

    public ReplayCleanupEntrySet(CleanupSelector testcases, WptRepository repo, HTTPTestCase prune) {
        super("replays");
        _removed_testcases = testcases;
        _repo = repo;
        _prune = prune;
    }
    
    @Override
    public List<CleanupEntry> getEntries()
    {
        List<HTTPTestCase> testcases = _repo.getTestcaseList();
        for (CleanupEntry removed : _removed_testcases.getSelectedEntries())
            testcases.remove(((TestcaseCleanupEntry)removed).getTestcase());
        
        // Three per testcase is only the starting capacity; the list grows as needed.
        List<CleanupEntry> result = new ArrayList<CleanupEntry>(testcases.size() * 3);
        for (HTTPTestCase tc : testcases) {
            final int replays = tc.getNumberReplays();
            for (int rp = 0; rp < replays; ++rp)
                result.add(new ReplayCleanupEntry(tc.getReplay(rp)));
        }

        return result;
    }

    @Override
    public Point getDefaultSelectedEntries(List<CleanupEntry> entries) {
        if (_prune == null)
            return new Point(0, entries.size());
        
        ListIterator<CleanupEntry> li = entries.listIterator();
        while (li.hasNext()) {
            // Skips entries until the first replay whose parent is the given testcase.
            if (((ReplayCleanupEntry)li.next()).getReplay().getParent() != _prune)
                continue;
            
            Point result = new Point(li.previousIndex(), 1);
            // Counts the consecutive replays that follow with the same parent and stops at the
            // first that differs. For example, parents A, A, B, B, B, C with B given yield
            // Point(2, 3).
            while (li.hasNext() && 
                    ((ReplayCleanupEntry)li.next()).getReplay().getParent() == _prune)
                ++result.y;
            
            return result;
        }
        
        // Null when no replay has the given testcase as parent, for example when that testcase is
        // marked for removal.
        return null;
    }
    
    @Override
    public CleanupSelector getDependantSelector() {
        return _removed_testcases;
    }
}
