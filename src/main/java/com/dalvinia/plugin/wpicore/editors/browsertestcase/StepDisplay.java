/*
 * Base for the widget that shows one test case step: createControl builds a single Composite, lets
 * the subclass fill it through buildControl, then attaches hover and click mouse listeners to it
 * and to every child present at that point. Four pieces of state (hover, replaying, selected and
 * error) are kept here. Each setter passes all four together to the subclass through
 * showHighlight, so subclasses only draw and never track the state themselves. A left click on an
 * unfocused part moves focus to the display, and setStep accepts only steps of the context's test
 * case.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class StepDisplay
{
    protected StepDisplay(StepDisplayContext context)
    {
        _context = context;
    }

    public Control getControl()
    {
        return _control;
    }

    protected Composite getComposite()
    {
        return _control;
    }

    /**
     * Builds the control only once; later calls return the same composite and ignore the new
     * parent. buildControl must run before the controllers are attached, because they walk only
     * the children that exist at that moment. Children added afterwards need
     * subscribeHoverController or subscribeClickController to react.
     */
    public Control createControl(Composite parent)
    {
        if (_control != null)
        {
            return _control;
        }

        _control = new Composite(parent, SWT.NONE);

        buildControl();

        _hover_controller = new HoverController();
        subscribeHoverController(_control);

        _click_controller = new ClickSelectionController();
        subscribeClickController(_control);

        return _control;
    }

    public abstract void buildControl();

    /**
     * hover_only carries the current hover flag, and has_error is true whenever an Error has been
     * set through setError.
     */
    protected abstract void showHighlight(boolean hover_only, boolean replaying, boolean is_selected, boolean has_error);

    /**
     * Lets subclasses hook controls they create later; it recurses into the given control's
     * children and needs createControl to have run, since the controller is null before that.
     */
    protected void subscribeHoverController(Control control)
    {
        _hover_controller.addListeners(control);
    }

    protected void subscribeClickController(Control control)
    {
        _click_controller.addListeners(control);
    }

    public void setStep(BrowserStepFacade step)
    {
        // A null step is accepted and clears the step. A non-null one must have its ID among all
        // IDs of the context's test case; otherwise it throws and the step is not stored.
        if ((step != null) && (!_context.getTestcase().toStep().getAllIds().contains(step.toStep().toStepID())))
        {
            throw new IllegalArgumentException(TextFactory.getText("StepDisplay.missing_step"));
        }
        _step = step;
    }

    private void updateHighlight()
    {
        showHighlight(_hover, _replaying, _selected, _error != null);
    }

    /**
     * Sets hover without a mouse event; the next mouseExit clears it again.
     */
    protected void forceHover()
    {
        _hover = true;
        updateHighlight();
    }

    public void setReplaying(boolean replaying)
    {
        _replaying = replaying;
        updateHighlight();
    }

    public void setSelected(boolean selected)
    {
        if (selected == _selected)
        {
            return;
        }

        // deselected runs while _selected is still true and before the highlight is redrawn, so
        // overrides still see the old state.
        if (!selected)
        {
            deselected();
        }

        _selected = selected;
        updateHighlight();
    }

    public void setError(Error error)
    {
        _error = error;
        updateHighlight();
    }

    public Error getError()
    {
        return _error;
    }

    protected void deselected()
    {
        // Sub classes override if needed.
    }

    public StepDisplayContext getContext()
    {
        return _context;
    }

    public ToStep getStep()
    {
        return _step;
    }

    /**
     * Needs a non-null step, since it dereferences _step; the selection holds just this one step.
     */
    public BrowserTestcaseSelection asBrowserSelection()
    {
        return BrowserTestcaseSelection.createSteppedTestcaseSelection(
                Collections.singletonList(_step.toStep()), _context._editor.getBrowserSpecification(),
                _context.getTestcase(),
                _context.getRepository());
    }

    /////// Event Handlers & Listeners:

    class HoverController extends MouseTrackAdapter
    {
        private void addListeners(Control control)
        {
            control.addMouseTrackListener(this);

            if (control instanceof Composite)
            {
                Composite parent = (Composite) control;
                for (Control child_control : parent.getChildren())
                {
                    addListeners(child_control);
                }
            }
        }

        @Override
        public void mouseExit(MouseEvent e)
        {
            super.mouseExit(e);
            _hover = false;
            updateHighlight();
        }

        @Override
        public void mouseEnter(MouseEvent e)
        {
            super.mouseEnter(e);
            _hover = true;
            updateHighlight();
        }
    }

    class ClickSelectionController extends MouseAdapter
    {
        ClickSelectionController()
        {
            addListeners(_control);
        }

        private void addListeners(Control control)
        {
            if (control instanceof Composite)
            {
                Composite composite = (Composite) control;
                for (Control child_control : composite.getChildren())
                {
                    addListeners(child_control);
                }
            }
            control.addMouseListener(this);
        }

        /**
         * Acts only for button 1, and only when the clicked control is not already focused. Focus
         * then goes to the display's top composite, not to the clicked child.
         */
        public void mouseDown(MouseEvent e)
        {
            if ((e.button == 1)
                    && (e.getSource() instanceof Control)
                    && !((Control) e.getSource()).isFocusControl())
            {
                setFocus();
            }
        }
    }

    /**
     * dispose and setFocus both require createControl to have run, as _control is null until then.
     */
    public void dispose()
    {
        _control.dispose();
    }

    public boolean setFocus()
    {
        return _control.setFocus();
    }

    /////// Private Members:

    private boolean _hover = false;
    private boolean _replaying = false;
    private boolean _selected = false;
    private Error _error = null;
    private HoverController _hover_controller = null;
    private ClickSelectionController _click_controller = null;
    private Composite _control = null;

    /////// Protected Members:

    protected StepDisplayContext _context;
    protected BrowserStepFacade _step;


}
