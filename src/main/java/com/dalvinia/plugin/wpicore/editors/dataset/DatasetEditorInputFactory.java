/*
 * Creates dataset editor inputs, either from a repository name and a dataset name, or from an
 * IMemento when the workbench calls createElement to restore a saved input.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class DatasetEditorInputFactory implements IElementFactory
{
  public static final String ID = "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInputFactory";

  public static DatasetEditorInput createDatasetInput(String repository_name,
                                                      String dataset_name)
  {
    return new DatasetEditorInput(repository_name, dataset_name);
  }

  @Override
  public IAdaptable createElement(IMemento memento)
  {
    return new DatasetEditorInput(memento);
  }
}
