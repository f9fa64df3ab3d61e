/*
 * Merges several WebPages into one page. The new page is built from the first page's first
 * transaction, its start time and the first page itself, and the first page's remaining children
 * are appended. Every child of each later page follows in order. The stop time is the start plus
 * the summed durations: a start of 1000 with durations 100 and 250 stops at 1350. Time delays are
 * summed, and zero or one element is returned unchanged.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;

class SingleWebPageConverter implements ElementHeirarchyConverter
{
    public iComposite[] convert(iComposite[] elements)
    {
        if (elements.length <= 1)
            return elements;

        WebPage firstpage = (WebPage)elements[0];
        long start = firstpage.getStartTime();

        WebPage target = new WebPage(firstpage.getTransaction(0), start, firstpage);
        for (int i = 1; i < firstpage.getCompositeSize(); i++)
            target.add(firstpage.childAt(i));

        long duration = firstpage.getDuration();
        long delay = firstpage.getTimeDelay();
        for (int p = 1; p < elements.length; p++) {
            WebPage next = (WebPage)elements[p];
            for (int i = 0; i < next.getCompositeSize(); i++)
                target.add(next.childAt(i));

            duration += next.getDuration();
            delay += next.getTimeDelay();
        }

        target.setStopTime(start + duration);
        target.setTimeDelay(delay);

        return new WebPage[] { target };
    }

    public Class<?> getChildType()
    {
        return WebPage.class;
    }

    public Class<?> getTargetType()
    {
        return WebPage.class;
    }
}
