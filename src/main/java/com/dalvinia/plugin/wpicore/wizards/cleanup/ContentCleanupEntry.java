/*
 * A cleanup item that clears the stored response bodies of one testcase and keeps each page's
 * title.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestCaseEnumerationAdapter;
import com.webperfcenter.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;

class ContentCleanupEntry implements CleanupEntry
{
    private final HTTPTestCase _testcase;
    
    protected ContentCleanupEntry(HTTPTestCase testcase) {
        _testcase = testcase;
    }
    
    @Override
    public void remove()
    {
        // For each page visited, the title the testcase gives it is stored as its user-defined
        // title. Each transaction visited has its response body set to null. enumerate drives both
        // callbacks over the whole testcase.
        TestCaseEnumerator tce = new TestCaseEnumerator(_testcase, new TestCaseEnumerationAdapter() {
            public void webPage(WebPage page, int number) throws RuntimeException 
            {
                page.setUserDefinedTitle(_testcase.getTitle(page));
            }
            
            public void transaction(HttpTransaction txn, int number) throws RuntimeException 
            {
                txn.getResponse().setBody(null);
            }
        });
        
        tce.enumerate();
    }

    public HTTPTestCase getTestcase() {
        return _testcase;
    }
    
    @Override
    public String toString() {
        // The testcase name is the label in the list.
        return _testcase.getName();
    }

}
