package org.eclipse.nebula.widgets.xviewer.customize;

/**
 * Implemented to be informed of customizations being saved/removed
 * 
 */
public interface CustomizeManagerListener {

   /**
    * Sent when a customization has been saved
    */
   public void customizationSaved(CustomizeData customizeData);

   /**
    * Sent when a customization has been deleted
    */
   public void customizationRemoved(CustomizeData customizeData);

}
