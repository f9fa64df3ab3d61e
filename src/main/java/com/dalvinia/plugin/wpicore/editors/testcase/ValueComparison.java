package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.util.Utils;

/**
 * Represents a numeric value and some expected/averaged/replay value to
 * compare against.
 */
public class ValueComparison implements Comparable<ValueComparison>
{
   private final long _value;
   private final Long _comparison;
   public ValueComparison(long value, Long comparison)
   {
      _value = value;
      _comparison = comparison;
   }
   /**
    * Determines the change in value since the value it was being replayed
    * against. 
    */
   public Long getDifference()
   {
      if (_comparison == null)
      {
         return null;
      }
      else
      {
         // For example, value 150 against comparison 300 gives -150.
         return _value - _comparison;
      }
   }
   /**
    * Determines the proportional change in value since the value it was being
    * replayed against; null if there is no replay value.
    * A value change from 300ms to 150ms would be equivalent to
    * getProportionalDifference() == -0.50
    * @return (totalvalue - replayvalue) / replayvalue
    */
   public Double getProportionalDifference()
   {
      if (_comparison == null)
      {
         return null;
      }
      long comp = _comparison;
      long diff = _value - comp;
      // A value of 150 against 300 gives -150 / 300 = -0.5. A zero comparison gives plus or minus
      // Infinity, which is returned, while 0 / 0 gives NaN.
      double prop = (double) diff / comp;
      // Changes under 0.05% count as no change, for example 10004 against 10000 gives 0.0004 and
      // returns null.
      if (Double.isNaN(prop) || Math.abs(prop) < 0.0005) // filter "0%" (which amounts to arithmetic noise)
      {
         return null;
      }
      else
      {
         return prop;
      }
   }
   public Long getComparison() {
      return _comparison;
   }
   public long getValue() {
      return _value;
   }
   @Override
   public int compareTo(ValueComparison that) {
      // Ordered by value only. The comparison value is ignored, so equal values compare as equal
      // whatever their comparisons are.
      return Utils.compareLongs(_value, that._value);
   }
}
