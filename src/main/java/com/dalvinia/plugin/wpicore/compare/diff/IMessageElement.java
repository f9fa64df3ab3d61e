/*
 * Compare element that streams its content and tests another element's content for equality.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;

public interface IMessageElement extends ITypedElement, IStreamContentAccessor
    {
    boolean hasEqualContent(IMessageElement other);
    }
