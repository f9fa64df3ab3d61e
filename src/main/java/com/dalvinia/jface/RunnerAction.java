/*
 * Action whose run just calls a replaceable Runnable; the runnable is given at construction or
 * swapped later with setRunner, and with none set, running does nothing.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.Action;

/**
 * Thin wrapper to simplify use of anonymous actions.
 */
public class RunnerAction
    extends Action
{
    public RunnerAction()
    {
    }

    public RunnerAction(Runnable r)
    {
        _runnable = r;
    }

    public RunnerAction(String name, Runnable r)
    {
        super(name);

        _runnable = r;
    }

    public Runnable getRunner()
    {
        return _runnable;
    }

    public void setRunner(Runnable r)
    {
        _runnable = r;
    }

    public void run()
    {
        if ( _runnable != null )
        {
            _runnable.run();
        }
    }

    private Runnable    _runnable;
}
