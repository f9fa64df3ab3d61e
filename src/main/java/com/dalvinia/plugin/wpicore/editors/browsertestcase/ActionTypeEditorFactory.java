/*
 * Wraps StepDescriptor values as Choosable items and builds a FancyMultiplexedEditorSwitcher whose
 * choice list holds one item for each current descriptor. The anonymous wrappers do not override
 * equals and each call creates a new one, so the given choice is never contained in the list.
 * SimpleMultiplexedEditorSwitcher's constructor would reject this pairing.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choosable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.FancyMultiplexedEditorSwitcher;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public final class ActionTypeEditorFactory {
  public static FancyMultiplexedEditorSwitcher<StepDescriptor> create(StepDescriptor action_descriptor) {
    return new FancyMultiplexedEditorSwitcher<StepDescriptor>(asChoice(action_descriptor), asChoices(StepDescriptor.getCurrentDescriptors()));
  }

  public static Choosable<StepDescriptor> asChoice(final StepDescriptor descriptor) {
    return new Choosable<StepDescriptor>() {
      @Override public String getName() {
        return descriptor.getDescription();
      }
      @Override public ImageDescriptor getImageDescriptor() {
        // Without an image key the item has no image, and the image cache is not consulted.
        if(descriptor.getImageKey() == null) return null;

        return WPImageCache.getInstance().getImageDescriptor(descriptor.getImageKey());
      }
      // The argument is ignored; picking this item always yields the wrapped descriptor itself.
      @Override public StepDescriptor create(Object o) {
        return descriptor;
      }};
  }

  /**
   * One wrapper per descriptor in list order; an empty list gives an empty result.
   */
  public static List<Choosable<StepDescriptor>> asChoices(List<StepDescriptor> descriptors) {
    List<Choosable<StepDescriptor>> result = new ArrayList<Choosable<StepDescriptor>>();
    for(StepDescriptor descriptor:descriptors) {
      result.add(asChoice(descriptor));
    }
    return result;
  }
}
