package com.dalvinia.plugin.wpicore.replay;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.Age;

import java.util.Date;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;

public class ReplayNameAndAgeLabelProvider extends ReplayLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider
  {

    /**
     * Create an appropriate StyledString representing a Replay.
     * 
     * The replay's name will be the main part of the string. If a replayed time
     * can be determined, that will be shown in relative terms ("2 days ago"). 
     */
    public StyledString getStyledText(Object element)
      {
        // Only HTTPTestCaseReplay elements may be passed here; anything else fails this cast.
        HTTPTestCaseReplay replay = (HTTPTestCaseReplay) element;
        StyledString text = new StyledString(replay.getName());
        
        Date start_time = replay.getStartTime();
        if (start_time != null)
          {
            try {
              Age age = Age.measureTimeSince(start_time);
              // Only the first component of the measured age is shown.
              Age.AgeComponent comp = (Age.AgeComponent) age.getValues().get(0);
              String detailtext = TextFactory.getText("X_ago", comp);
              text.append(" (" + detailtext + ')', StyledString.DECORATIONS_STYLER);
            } catch (RuntimeException re) {
              Debug.log.out("ReplayLabelProvider - error rendering replay age", re);      
            }
          }        
        return text;
      }    
  }
