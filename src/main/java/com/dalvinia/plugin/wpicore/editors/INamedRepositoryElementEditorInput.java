/*
 * Repository editor input whose name can also be changed through setName.
 */
package com.dalvinia.plugin.wpicore.editors;

public interface INamedRepositoryElementEditorInput extends IRepositoryElementEditorInput
{
   public void setName(String name);
}
