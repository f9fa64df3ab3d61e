/*
 * Supplies the extractor entries of the actor list on top of the generic actor list provider.
 * Cookie-based extractors are hidden unless the show-all-actors property is set. Inactive
 * extractors get a greyed copy of the icon and a description wrapped in the disabled text pattern.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.extractor.CookieConstantExtractor;
import com.dalvinia.net.http.extractor.CookieDatasetExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;

import java.text.MessageFormat;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

class ExtractorListProvider extends ActorListProvider<HttpExtractor>
{
	public ExtractorListProvider()
	{
		super("extractor.gif", ActorListAccessor.EXTRACTORS, new ReflectiveCreationOption(ExtractorCreationDialog.class));
	}

	@Override
	protected boolean isDisplayable(final HttpExtractor actor)
	{
		if (SystemProperties.getInstance().getShowAllActors())
			return true;
		
		// cookie extractors are hidden unless all actors are shown
		if (   actor instanceof CookieDatasetExtractor 
			|| actor instanceof CookieConstantExtractor)
		{
			return false;
		}

		return super.isDisplayable(actor);
	}

	/**
	 * The cast requires the assignment's list to be an HttpExtractorList, which holds each
	 * extractor's active flag.
	 */
	private boolean isEnabled(final SourceActorAssignment<HttpExtractor> actor)
	{
		return ((HttpExtractorList)actor._actors).isExtractorActive(actor._actor);
	}
	
	@Override
	protected Image getIconImageFor(final SourceActorAssignment<HttpExtractor> actor)
	{
		Image image = super.getIconImageFor(actor);

		if (! isEnabled(actor))
		{
			// The registry is created on first need. One disabled image is cached under the icon's
			// name, made from the first icon met, and reused for every inactive extractor.
			if (_disabled_images == null)
				_disabled_images = new ImageRegistry();
			
			Image disabled = _disabled_images.get("extractor.gif");
			
			if (disabled == null)
			{
				disabled = new Image(image.getDevice(), image, SWT.IMAGE_DISABLE);
				_disabled_images.put("extractor.gif", disabled);
			}
			
			image = disabled;

		}

		return image;
	}
	
	@Override
	protected CharSequence getDescription(final SourceActorAssignment<HttpExtractor> actor)
	{
		CharSequence cs = super.getDescription(actor);
		
		if (! isEnabled(actor))
			cs = _disabled_format.format(new Object[]{cs});
		
		return cs;
	}



	private final MessageFormat _disabled_format = new MessageFormat(TextFactory.getText("X_disabled"));
	private ImageRegistry _disabled_images;
	
}
