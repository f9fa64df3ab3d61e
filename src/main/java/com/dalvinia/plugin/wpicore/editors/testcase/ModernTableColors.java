/*
 * Holds one shared set of SWT colors for the testcase analyzer table: background and text colors
 * for success, redirect and error response codes, row backgrounds, a text color for exceeded
 * durations and a duration bar palette. getInstance creates the set on its first call, using the
 * display given then, and dispose frees every color it allocated.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Modern semantic colors for the Testcase Analyzer table.
 */
public class ModernTableColors
{
   /**
    * Created on the first getInstance call and returned by every call after that.
    */
   private static ModernTableColors instance;

   // Response code colors
   public final Color successBg;
   public final Color successFg;     // green
   public final Color redirectBg;
   public final Color redirectFg;    // amber
   public final Color errorBg;
   public final Color errorFg;       // red

   // Row background colors
   public final Color parentRowBg;
   public final Color hoverBg;

   // Duration exceeded text color
   public final Color durationExceeded;

   // Duration bar colors — semantic traffic-light palette
   public final Color barTrack;
   public final Color barGood;
   public final Color barWarning;
   public final Color barBad;

   /**
    * Each Color created here is an SWT resource owned by this object until dispose is called;
    * durationExceeded and barBad share one RGB value but are separate objects.
    */
   private ModernTableColors(Display display)
   {
      // Response code colors
      successBg = new Color(display, 212, 237, 218);
      successFg = new Color(display, 21, 87, 36);

      redirectBg = new Color(display, 255, 243, 205);
      redirectFg = new Color(display, 133, 100, 4);

      errorBg = new Color(display, 248, 215, 218);
      errorFg = new Color(display, 114, 28, 36);

      // Row backgrounds
      parentRowBg = new Color(display, 250, 250, 250);
      hoverBg = new Color(display, 248, 250, 252);

      // Duration exceeded red text
      durationExceeded = new Color(display, 220, 53, 69);

      // Duration bar palette
      barTrack = new Color(display, 233, 236, 239);
      barGood = new Color(display, 40, 167, 69);
      barWarning = new Color(display, 255, 193, 7);
      barBad = new Color(display, 220, 53, 69);
   }

   public static ModernTableColors getInstance(Display display)
   {
      // The display is used only when the instance is first created; displays passed on later
      // calls are ignored.
      if (instance == null)
      {
         instance = new ModernTableColors(display);
      }
      return instance;
   }

   /**
    * The null and isDisposed checks let dispose run more than once; it does not clear the shared
    * instance, so getInstance returns this same object afterward.
    */
   public void dispose()
   {
      if (successBg != null && !successBg.isDisposed()) successBg.dispose();
      if (successFg != null && !successFg.isDisposed()) successFg.dispose();
      if (redirectBg != null && !redirectBg.isDisposed()) redirectBg.dispose();
      if (redirectFg != null && !redirectFg.isDisposed()) redirectFg.dispose();
      if (errorBg != null && !errorBg.isDisposed()) errorBg.dispose();
      if (errorFg != null && !errorFg.isDisposed()) errorFg.dispose();
      if (parentRowBg != null && !parentRowBg.isDisposed()) parentRowBg.dispose();
      if (hoverBg != null && !hoverBg.isDisposed()) hoverBg.dispose();
      if (durationExceeded != null && !durationExceeded.isDisposed()) durationExceeded.dispose();
      if (barTrack != null && !barTrack.isDisposed()) barTrack.dispose();
      if (barGood != null && !barGood.isDisposed()) barGood.dispose();
      if (barWarning != null && !barWarning.isDisposed()) barWarning.dispose();
      if (barBad != null && !barBad.isDisposed()) barBad.dispose();
   }
}
