/*
 * Wraps a close() call on the given editor as a Runnable to run later.
 */
package com.dalvinia.plugin.wpicore.editors;

class CloseEditorRunner implements Runnable
{
   private BaseRepositoryEditor _editor;

   public CloseEditorRunner(BaseRepositoryEditor editor)
   {
      _editor = editor;
   }

   public void run()
   {
      _editor.close();
   }
}
