/*
 * Creates the rendering content viewer chosen in the plugin preferences. It tries the user's
 * extension id first, then the default id, then any extension of the point. In each case it picks
 * the first configuration element whose "point" attribute equals the extension point id recorded
 * by setInitializationData.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.util.Utils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;

/**
 * Extension point factory for the com.dalvinia.wpicore.renderingContentViewer
 * defined for this plugin
 * 
 * Implementation of this class is determined by the extension point currently set by
 * the user
 *
 */
public class RenderingViewerFactory implements IExecutableExtensionFactory, 
		IExecutableExtension{

	@Override
	public Object create() throws CoreException {
		Preferences preferences = getPreferences();
		String match_id = preferences.getString(EXTENSION_POINT_NAME);
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// An empty or null preference skips straight to the default.
		if(!(match_id == null || match_id.length() == 0)){
			try{
				Object result = createCompatibleViewer(
						registry.getConfigurationElementsFor("com.dalvinia.wpicore", EXTENSION_POINT_NAME, match_id));
				if(result != null)
					return result;			
			}catch(CoreException ce){
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		String default_match = preferences.getDefaultString(EXTENSION_POINT_NAME);
		// Logs whenever the default differs from the stored id, which includes an empty stored id.
		if(!Utils.equal(default_match, match_id)){
			Debug.log.out("RenderingViewerFactory.create(): no matching extension "+
					match_id+" found for extension point "+EXTENSION_POINT_NAME+
					", using default");
		}
		// The default is tried only when it names a different extension, so an id that has already
		// failed is not retried.
		if(default_match != null && !default_match.equals(match_id)){
			try{
				IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.dalvinia.wpicore", 
						EXTENSION_POINT_NAME, default_match);
				if(elements.length > 0)
					return createCompatibleViewer(elements);
			}catch(CoreException ce){
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		// The last resort searches all extensions of the point and may return null.
		return createCompatibleViewer(
				registry.getConfigurationElementsFor("com.dalvinia.wpicore",
						EXTENSION_POINT_NAME));
	}
	
	/**
	 * Returns the class of the first element whose point matches, or null if none does. For
	 * example, an extension whose elements all name another point yields null.
	 */
	private Object createCompatibleViewer(IConfigurationElement[] elements) throws CoreException{
		for(IConfigurationElement config : elements){
			if(_extension_point_id.equals(config.getAttribute("point"))){
				return config.createExecutableExtension("class");
			}
		}
		return null;
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {
		// Must run before create(), which compares against this id.
		_extension_point_id = config.getDeclaringExtension().getExtensionPointUniqueIdentifier();
	}
	
	private static Preferences getPreferences(){
		return WpiCore.getDefault().getPluginPreferences();
	}
	
	private String _extension_point_id;
	public static final String EXTENSION_POINT_NAME = "renderingContentViewer";
}
