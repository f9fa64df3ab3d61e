/*
 * Supplies viewer text for replays as their name, reusing the base class's icons; other elements
 * show as String.valueOf, so null shows as "null".
 */
package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import org.eclipse.jface.viewers.ILabelProvider;

public class PlainReplayLabelProvider extends ReplayLabelProvider implements ILabelProvider
  {
    public String getText(Object element)
      {
        if (element instanceof HTTPTestCaseReplay)
          {
            HTTPTestCaseReplay replay = (HTTPTestCaseReplay) element;
            return replay.getName();
          }

        return String.valueOf(element);
      }
    
  }
