/*
 * Editor input tied to a repository by name; EditorManager compares that name with repository file
 * paths.
 */
package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.ui.IEditorInput;

public interface IRepositoryElementEditorInput extends IEditorInput
{
   public String getRepositoryName();

   public void setRepositoryName(String repository_name);
}
