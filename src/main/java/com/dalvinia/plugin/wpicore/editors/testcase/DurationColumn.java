/*
 * Duration column for the testcase tree. getProperty takes the duration from transaction metrics,
 * timeable elements, match groups or pending transactions. Its label provider adds a goal-failure
 * icon and tooltips that either break down a testcase's time or list goal failures, followed by
 * whether the value is predicted or actual. Rows whose element is still active are queued on a
 * shared DelayedUpdater, which fires one label-change event after 150 ms. The update that event
 * triggers queues any still-active rows again, so they keep refreshing until they stop being
 * active.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.DurationFormat2;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.Timeable;
import com.webperfcenter.util.iTimeable;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.swt.WPImageCache;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class DurationColumn extends PropertyColumn<Long>
{
    /**
     * Facade that supplies the goal failures read for the icon and the tooltips.
     */
    protected final TestcaseElementFacade _element_facade;
    /**
     * Delay in milliseconds between one refresh of active rows and the next.
     */
    static final int ACTIVE_ELEMENT_UPDATE_PERIOD_MS = 150;
    
    public DurationColumn(final TestcaseElementFacade tef)
    {
        super(TextFactory.getText("Duration"), Long.class, PROPERTY_DURATION);
        _element_facade = tef;
        _layout_data = new ColumnWeightData(1, 75);
        _formatter = new DurationFormat2(0);
    }

    protected Long getProperty(final Object element)
	throws PropertyColumn.MultipleValuePropertyException
    {
        // The checks run in this order, so an element that is both an HttpTransaction and an
        // iTimeable reports its metrics duration.
        if (element instanceof HttpTransaction)
        {
            final HttpTransaction txn = (HttpTransaction) element;
            return txn.getMetrics().getDuration();
        }
        else if (element instanceof iTimeable)
        {
            final iTimeable t = (iTimeable) element;
            return t.getDuration();
        }
        else if (element instanceof UrlMatchGroup)
        {
	    final UrlMatchGroup group = (UrlMatchGroup) element;
            return selectPropertyFromElements(group.getExactMatches());
        }
        else if (element instanceof PendingTransactionElement)
        {
            final PendingTransactionElement txn = (PendingTransactionElement) element;
            return txn.getDurationMs();
        }
        return null;
    }

    @Override
    protected CellLabelProvider getLabelProvider(final ColumnViewer viewer)
    {
        return new PropertyCellLabelProvider()
        {
            @Override
            protected Image getImage(final Object element, final Long property)
            {
                final Collection<PerformanceGoalFailure> failures = _element_facade.getGoalFailures(element);
                // A null or empty failure collection shows no icon.
                if (failures == null || failures.isEmpty()) return null;
                return WPImageCache.getInstance().getImage("goalfail.gif");
            }

            private String getTestcaseToolTip(final HTTPTestCase testcase)
            {
                // Example: a 10 s testcase whose pages total 8 s with 1.5 s of think time shows
                // 80% and 15% beside those sums, with the 10 s total last.
                final long tc_total_duration = testcase.getDuration();
                long total_wp_duration = 0;
                long total_think_time = 0;
                // Page durations and time delays are summed across every page of the testcase.
                for (final WebPage page : testcase.getWebPages())
                {
                    total_wp_duration += page.getDuration();
                    total_think_time += page.getTimeDelay();
                }

                final NumberFormat percent_formatter = NumberFormat.getPercentInstance();
                return
                    TextFactory.getText("DurationColumn.testcase_detail",
                                        new Object[]{ DateUtil.toDurationString(total_wp_duration, 0),
                                                      percent_formatter.format((float)total_wp_duration / tc_total_duration),
                                                      DateUtil.toDurationString(total_think_time, 0),
                                                      percent_formatter.format((float)total_think_time / tc_total_duration),
                                                      DateUtil.toDurationString(tc_total_duration, 0) });
            }

            @Override
            public String getToolTipText(final Object element)
            {
                final StringBuilder result = new StringBuilder();
                if (element instanceof HTTPTestCase)
                {
                    result.append(getTestcaseToolTip((HTTPTestCase) element));
                }
                else
                {
                    final String failure = getToolTipFailureText(element);
                    if (failure != null)
                        result.append(failure);
                }

                // The predicted-or-actual note comes last, separated from any earlier text by a
                // blank line; an element with neither part gets an empty string.
                final String estimate_or_actual = getToolTipEstimateOrActualText(element);
                if (estimate_or_actual != null)
                {
                    if (result.length() > 0) result.append("\n\n");
                    result.append(estimate_or_actual);
                }

                return result.toString();
            }

            private String getToolTipEstimateOrActualText(final Object element)
            {
                String result = null;
                // Timeable is tested before HttpTransaction, so a Timeable decides by its own
                // prediction flag; elements of neither type get no note.
                if (element instanceof Timeable)
                {
                    // A predicted value names its baseline duration, read in milliseconds.
                    if (((Timeable) element).durationIsPredicted())
                        result =
                            TextFactory.getText("DurationColumn.data_point_is_predicted",
                                                new Object[]{ DateUtil.toDurationString(((Timeable) element).getBaselineDuration(TimeUnit.MILLISECONDS),
                                                                                        0) });
                    else
                        result = TextFactory.getText("DurationColumn.data_point_is_actual");
                }
                else if (element instanceof HttpTransaction)
                {
                    result = TextFactory.getText("DurationColumn.data_point_is_actual");
                }

                return result;
            }

            private String getToolTipFailureText(final Object element)
            {
                final Collection<PerformanceGoalFailure> failures = _element_facade.getGoalFailures(element);
                // A null collection and an empty one both give null, the empty one because the
                // loop never assigns a message.
                if (failures == null) return null;
                String failure_message = null;
                StringBuilder compound_failure_message = null;
                for (final PerformanceGoalFailure failure : failures)
                {
                    // The first description is kept as a plain string, and a builder is made only
                    // when a second one arrives; descriptions A, B and C give "A\nB\nC".
                    if (failure_message == null)
                    {
                        failure_message = failure.getDescription();
                        continue;
                    }
                    if (compound_failure_message == null)
                        compound_failure_message = new StringBuilder(failure_message);
                    compound_failure_message.append('\n');
                    compound_failure_message.append(failure.getDescription());
                }
                if (compound_failure_message != null)
                    failure_message = compound_failure_message.toString();
                return failure_message;
            }

            @Override
            public Image getToolTipImage(final Object element)
            {
                // Testcases always use the testcase icon, whatever their failures.
                if (element instanceof HTTPTestCase)
                {
                    return WPImageCache.getInstance().getImage("16x16/testcase.png");
                }

                final Collection<PerformanceGoalFailure> failures = _element_facade.getGoalFailures(element);
                // Without failures the superclass image is used.
                if (failures == null || failures.isEmpty()) return super.getToolTipImage(element);
                return WPImageCache.getInstance().getImage("goalfail.gif");
            }

            @Override
            public void update(final ViewerCell cell)
            {
                // The normal label update happens first; the element is then queued for another
                // refresh only if it is still active.
                super.update(cell);
                final Object element = cell.getElement();
                if (isActive(element))
                    getUpdater(cell.getControl().getDisplay()).addElement(element);
            }
            private boolean isActive(final Object obj)
            {
                // Only pending transactions and Timeable elements can be active; anything else is
                // treated as finished.
                if (obj instanceof PendingTransactionElement)
                    return ((PendingTransactionElement) obj).isActive();
                if (obj instanceof Timeable)
                    return ((Timeable) obj).isActive();
                return false;
            }
            void fireLabelProviderUpdate(final Object[] elements)
            {
                fireLabelProviderChanged(new LabelProviderChangedEvent(this, elements));
            }
            // Collects the elements seen within one delay window so a single event relabels them
            // all; the set keeps each element once, however often it is added.
            class DelayedUpdater implements Runnable
            {
                public void addElement(final Object obj)
                {
                    _elements_to_update.add(obj);
                }

                public void run()
                {
                    // Clearing the field before firing means updates caused by this event get a
                    // fresh updater and a new timer, instead of adding to this finished one.
                    _updater = null;
                    fireLabelProviderUpdate(_elements_to_update.toArray());
                }
                private final Set<Object> _elements_to_update = new HashSet<Object>();
            }
            private DelayedUpdater getUpdater(final Display display)
            {
                // At most one updater is pending at a time; for example, three active rows drawn
                // within 150 ms share one timer and one event carrying three elements.
                if (_updater == null)
                {
                    _updater = new DelayedUpdater();
                    display.timerExec(ACTIVE_ELEMENT_UPDATE_PERIOD_MS, _updater);
                }
                return _updater;
            }
            // The pending updater, or null when no refresh is scheduled.
            DelayedUpdater _updater = null;

        };
    }

    /**
     * Property key given to the superclass constructor.
     */
    public static final String PROPERTY_DURATION = "Duration";
}
