/*
 * Formats a ValueComparison as a plain integer when no comparison is available, or as the value
 * followed by a bracketed difference. The comparison format receives the argument array {value,
 * absolute difference, proportional difference}. SIZE_FORMATTER shows the proportional difference
 * as a percentage, and DELTA_FORMATTER shows the absolute difference.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;

import org.eclipse.core.runtime.Assert;

public class ComparisonFormatter
{
    /**
     * The percent pattern multiplies by 100 and uses separate positive and negative prefixes in
     * place of a minus sign, so 0.125 shows as 12.5% after the growth prefix and -0.1 as 10% after
     * the shrink prefix.
     */
    public static final ComparisonFormatter SIZE_FORMATTER = 
            new ComparisonFormatter( 
                    NumberFormat.getIntegerInstance(), 
                    new MessageFormat("{0} ({2,number,\u2191#.#%;\u2193#.#%})") ); //$NON-NLS-1$
        
    public static final ComparisonFormatter DELTA_FORMATTER = 
            new ComparisonFormatter( 
                    NumberFormat.getIntegerInstance(), 
                    new MessageFormat("{0} ({1,number,\u2191#;\u2193#})") ); //$NON-NLS-1$
    
    public ComparisonFormatter(NumberFormat nocomp, Format comp)
    {
        Assert.isNotNull(nocomp);
        _no_comparison_format = nocomp;
        Assert.isNotNull(comp);
        _comparison_format = comp;
    }
    
    public String format(ValueComparison comparison)
    {
        Long diff = comparison.getDifference(); 
        Double diffprop = comparison.getProportionalDifference();
        // Both differences must be present; if either is null, only the value is printed, rounded
        // to an integer.
        if( diff == null || diffprop == null ) 
            return _no_comparison_format.format(comparison.getValue());
        else
            return _comparison_format.format( 
                    new Number[]{ comparison.getValue(), diff, diffprop });
    }

    private final NumberFormat _no_comparison_format;
    private final Format _comparison_format;
}
