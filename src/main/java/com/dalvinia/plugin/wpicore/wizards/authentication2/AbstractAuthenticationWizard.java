/*
 * Base for authentication sub-wizards. It records the path of its own pages the user has visited
 * and, at finish, turns that path into one identity set on the test case. A page-change listener
 * added in setContainer keeps that path current. flatten adds a finishable whose preflight walks
 * the path in order, finishes each finishable page, keeps the last identity a page yields and
 * applies it.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizard;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class AbstractAuthenticationWizard extends SubWizard {

    /**
     * The test case must be non-null; the assertion enforces this at construction.
     */
    public AbstractAuthenticationWizard(HTTPTestCase testcase) {
        Assert.isNotNull(testcase);
        _testcase = testcase;
    }

    @Override
    public void flatten(ArrayList<PrioritizedFinishable> finishables) {
        finishables.add(new PrioritizedFinishable() {
            // Later pages override earlier ones: if pages A then B both yield identities, B's is
            // applied. If no page yields one, applyIdentity receives null, which clears the
            // identity and still counts the feature use.
            public boolean preflight() {
                Identity userid = null;
                for (IWizardPage page : _pages_travelled) {
                    Identity newid = getIntendedIdentity(page);
                    if (newid != null)
                        userid = newid;

                    if (page instanceof FinishablePage)
                        ((FinishablePage) page).finish();
                }
                applyIdentity(userid);
                return true;
            }
        });
    }

    /**
     * Subclasses may override this hook; by default only an IdentityPage contributes an identity.
     */
    protected Identity getIntendedIdentity(IWizardPage page) {
        if (page instanceof IdentityPage)
            return ((IdentityPage) page).createIdentity();
        return null;
    }

    protected void applyIdentity(Identity id) {
        UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_USER_IDENTITY);
        _testcase.setIdentity(null, id);
    }

    protected abstract FixedIdentity getSniffedIdentity();

    protected final HTTPTestCase _testcase;

    protected IWizardPage getLastViewedPage() {
        // Prefers the container's current page when it belongs to this wizard; otherwise returns
        // the last travelled page, or null when none has been visited.
        IWizardContainer container = getContainer();
        if (container != null) {
            IWizardPage page = container.getCurrentPage();
            if (page != null && page.getWizard() == this)
                return page;
        }
        if (_pages_travelled.isEmpty())
            return null;
        return CollectionUtils.last(_pages_travelled);
    }

    /**
     * Holds pages in visit order without duplicates, because the listener appends only pages not
     * already present.
     */
    final List<IWizardPage> _pages_travelled = new ArrayList<IWizardPage>(4);

    @Override
    public void setContainer(IWizardContainer container) {
        super.setContainer(container);
        // A null container needs no listener. Otherwise the container must implement
        // IPageChangeProvider, or the cast throws ClassCastException.
        if (container == null)
            return;

        ((IPageChangeProvider) container).addPageChangedListener(new IPageChangedListener() {
            public void pageChanged(PageChangedEvent event) {
                IWizardPage page = (IWizardPage) event.getSelectedPage();
                if (page.getWizard() != AbstractAuthenticationWizard.this)
                    return;

                // Going back truncates the path. For example, with [P1, P2, P3], returning to P2
                // gives idx 1, subList(2, 3) is cleared and [P1, P2] remains. Pages of other
                // wizards are ignored.
                int idx = _pages_travelled.indexOf(page);
                if (idx < 0)
                    _pages_travelled.add(page);
                else
                    _pages_travelled.subList(idx + 1, _pages_travelled.size()).clear();
            }
        });
    }
}
