/*
 * Base label provider that chooses a replay's icon from its load test result. A result that
 * reports a serious error gets the error icon, and every other replay gets the read-only testcase
 * icon, loaded through the shared image cache.
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.swt.graphics.Image;

public abstract class ReplayLabelProvider extends BaseLabelProvider
  {

    public Image getImage(Object element)
      {
        // Elements that are not replays get no image, so the viewer draws none for them.
        if (element instanceof HTTPTestCaseReplay)
          {
            String imagename = getImageNameForReplay((HTTPTestCaseReplay) element);
            if (imagename != null)
              return WPImageCache.getInstance().getImage(imagename);
          }
        
        return null;
      }
    
    public static String getImageNameForReplay(HTTPTestCaseReplay replay)
    {
      // A replay with no result yet is treated like one without errors and falls through to the
      // read-only icon.
      LoadtestResult result = replay.getResult();
      if (result != null && result.hasSeriousError())
        return "16x16/errors-active.png";
        
      return "testcase-readonly.gif";
    }
  }
