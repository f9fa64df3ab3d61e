package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.swt.ColumnConfig;

import org.eclipse.swt.widgets.Composite;

/** wraps another viewer factory such that its viewer is shown beside a list of testcases selecting its input */
public
class TestcaseListUrlViewerFactory<F extends UrlViewerFactory>
        extends UrlViewerFactory
{
    private final F        _sub_factory;

    public TestcaseListUrlViewerFactory(F subfactory)
    { super(subfactory.getName(), subfactory._image_name, subfactory._id);
      _sub_factory = subfactory; }

    protected UrlViewer constructViewer(Composite parent, int style)
    { return new TestcaseListUrlViewer(parent, style, _sub_factory); }

    public F getSubFactory()
    { return _sub_factory; }

    /**
     * This wrapper builds no column of its own; getDefaultColumn below returns the wrapped
     * factory's default instead.
     */
    protected ColumnConfig createDefaultColumn()
    { throw new UnsupportedOperationException(); }

    public ColumnConfig getDefaultColumn()
    { return _sub_factory.getDefaultColumn(); }
}
