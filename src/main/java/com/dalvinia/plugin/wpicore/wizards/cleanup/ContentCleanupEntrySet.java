/*
 * Lists the configured testcases whose response content can be cleared, leaving out those the
 * testcase selector marks for removal. By default every entry is selected, or only the entry for
 * the given testcase. Because its entries follow that selector, it reports the selector as its
 * dependency, so this list reloads when that selection changes.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.swt.graphics.Point;

class ContentCleanupEntrySet extends CleanupEntrySet
{
    private final WptRepository _repo;
    private final HTTPTestCase _prune;
    private final CleanupSelector _removed_testcases;

    public ContentCleanupEntrySet(CleanupSelector testcases, WptRepository repo, HTTPTestCase prune) {
        super("response_content");
        _removed_testcases = testcases;
        _repo = repo;
        _prune = prune;
    }
    
    @Override
    public List<CleanupEntry> getEntries()
    {
        List<HTTPTestCase> testcases = _repo.getTestcaseList();
        // The cast requires every entry of the testcase selector to be a TestcaseCleanupEntry.
        for (CleanupEntry removed : _removed_testcases.getSelectedEntries())
            testcases.remove(((TestcaseCleanupEntry)removed).getTestcase());
        
        List<CleanupEntry> result = new ArrayList<CleanupEntry>(testcases.size());
        for (HTTPTestCase tc : testcases) {
            // Testcases that are not configured get no entry.
            if (! tc.isConfigured())
                continue;

            result.add(new ContentCleanupEntry(tc));
        }

        return result;
    }
    
    @Override
    public Point getDefaultSelectedEntries(List<CleanupEntry> entries) {
        if (_prune == null)
            return new Point(0, entries.size());
        
        ListIterator<CleanupEntry> li = entries.listIterator();
        while (li.hasNext()) {
            // Matched by identity. If the given testcase has no entry, for example because it is
            // marked for removal or not configured, null selects nothing.
            if (((ContentCleanupEntry)li.next()).getTestcase() == _prune)
                return new Point(li.previousIndex(), 1);
        }
        
        return null;
    }
    
    @Override
    public CleanupSelector getDependantSelector() {
        return _removed_testcases;
    }
}
