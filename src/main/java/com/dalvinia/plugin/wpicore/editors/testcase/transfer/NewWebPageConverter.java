/*
 * Turns a run of wrapped transactions into one new WebPage. The first element must be a
 * CompositeWrapper around an HttpTransaction, which seeds the page, so at least one element is
 * required. Each later element is added as given; for three transactions the result is one page
 * holding all three.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

class NewWebPageConverter implements ElementHeirarchyConverter
{
    public iComposite[] convert(iComposite[] txns)
    {
        // Convert the transactions to a single WebPage object.
        HttpTransaction firsttxn = (HttpTransaction)((CompositeWrapper)txns[0]).getWrappedObject();

        WebPage page = new WebPage(firsttxn);

        for (int i = 1; i < txns.length; i++)
            page.add(txns[i]);

        return new WebPage[] { page };
    }

    public Class<?> getChildType()
    {
        return HttpTransaction.class;
    }

    public Class<?> getTargetType()
    {
        return WebPage.class;
    }
}
