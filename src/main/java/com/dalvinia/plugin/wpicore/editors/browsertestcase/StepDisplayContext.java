/*
 * Holds the objects shared by the step displays of one editor and derives their highlight colours
 * from the list display's background. The background is read later through AsyncUpdater, because
 * the list display's control is not yet built when the context is constructed; until then
 * LIGHT_GREY is used as the base. Selected and hover colours are created on first use from
 * whatever base is current then, and are kept until dispose.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.graphics.Color;

/**
 * Provides contextual information to StepDisplays and their sub components.
 *
 * This is meant to allow communication between displays but also to generate things like the highlight colors.
 */
public class StepDisplayContext
{
    public final Repository _repository;
    public final SteppedTestcase _testcase;
    public final SteppedTestcaseDisplay _list_display;
    public final SteppedTestcaseEditor _editor;

    public StepDisplayContext(Repository repository,
            SteppedTestcase testcase,
            SteppedTestcaseDisplay list_display,
            SteppedTestcaseEditor editor)
    {
        _repository = repository;
        _testcase = testcase;
        _list_display = list_display;
        _editor = editor;

        AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget()
        {
            @Override
            public void execute()
            {
                _default_background = _list_display.getControl().getBackground();
            }
        });
    }

    public Color getSelectedHighlightColor()
    {
        if (_selected_background == null)
        {
            // Shifts the base toward blue: a base of (240,240,240) gives (220,220,255), with the
            // blue clamped down from 280.
            _selected_background = getAdjustedColor(getNoHighlightColor(), -20, -20, 40);
        }
        return _selected_background;
    }

    public Color getHoverHighlightColor()
    {
        if (_hover_background == null)
        {
            // Darkens each channel by 10, so (240,240,240) becomes (230,230,230).
            _hover_background = getAdjustedColor(getNoHighlightColor(), -10, -10, -10);
        }
        return _hover_background;
    }

    public Color getReplayHighlightColor()
    {
        return ColorCache.YELLOW;
    }

    public Color getReplayErrorColor()
    {
        return ColorCache.RECORDING_LIGHT_RED;
    }

    public Color getNoHighlightColor()
    {
        if (_default_background == null)
        {
            return ColorCache.LIGHT_GREY;
        }
        return _default_background;
    }

    /**
     * Each channel is clamped to 0..255, so darkening a near-black base stops at 0 rather than
     * going negative. The returned Color is newly allocated and owned by this context.
     */
    private Color getAdjustedColor(Color base, int red_adjustment, int green_adjustment, int blue_adjustment)
    {
        int new_red = Math.max(Math.min(base.getRed() + red_adjustment, 255), 0);
        int new_green = Math.max(Math.min(base.getGreen() + green_adjustment, 255), 0);
        int new_blue = Math.max(Math.min(base.getBlue() + blue_adjustment, 255), 0);

        return new Color(base.getDevice(), new_red, new_green, new_blue);
    }

    /**
     * Only the two derived colours are disposed, because they are the only ones this class
     * allocates; the background belongs to the widget and the ColorCache colours are shared. The
     * fields are nulled so that a later request rebuilds them.
     */
    public void dispose()
    {
        if (_selected_background != null)
        {
            _selected_background.dispose();
        }
        _selected_background = null;
        if (_hover_background != null)
        {
            _hover_background.dispose();
        }
        _hover_background = null;
    }

    public SteppedTestcase getTestcase()
    {
        return _testcase;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    public SteppedBrowserVirtualUser getVUser()
    {
        return _vuser;
    }

    /**
     * Set by the testcase display while a replay of this test case runs, and cleared when that
     * replay stops or the display is disposed.
     */
    public void setVUser(SteppedBrowserVirtualUser vuser)
    {
        _vuser = vuser;
    }

    private SteppedBrowserVirtualUser _vuser;

    private Color _selected_background;
    private Color _hover_background;
    private Color _default_background;

}
