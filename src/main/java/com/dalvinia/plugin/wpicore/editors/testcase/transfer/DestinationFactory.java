package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.util.Utils;

/**
 * A factory for creating destinations based on an input type and element selection. These can also
 * handle adaption to fit in different scenarios, such as WebPage view, Sequential view, etc. 
 *
 */
abstract class DestinationFactory {
	
	/**
	 * Returns the destination unchanged when it already accepts the incoming type, wraps it with a
	 * converter when one applies, and returns null otherwise.
	 */
	protected ElementDestination adaptForInput(ElementDestination selected, 
			 Class<?> incoming_type) {
		Class<?> targettype = selected.getChildType();
		if(targettype.isAssignableFrom(incoming_type)) {
			return selected;
		} 
		ElementHeirarchyConverter converter = getConverter(incoming_type, targettype);
		if(converter==null) {
			return null;
		} else {
			return new ConvertedDestination(selected, converter);
		}
	}

	/**
	 * Return the appropriate converter for a given situation. Some converters may not be allowed in
	 * WebPage view, or Sequential view, etc.
	 * <p>
	 * @param incoming_type
	 * @param required_type
	 * @return the converter, or <code>null</code> if none applies
	 */
	protected ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type) {
		// Exact class comparison, so subclasses of either type get no converter here.
		if(incoming_type==HttpTransaction.class && required_type == WebPage.class) {
			return new NewWebPageConverter();
		}
		return null;
	}
	
	/**
	 * Return a destination for a given selection in the {@link TestcaseNavigationMasterDetailView}. In general,
	 * except for drop in WebPage view, transactions can only be added to webpages. WebPages, however, are 
	 * more flexible. Pages can be added after the current, before the current, or in sequential view.
	 *
	 * @param target
	 * @param incoming_type
	 * @return the destination, or <code>null</code> if none fits
	 */
	public ElementDestination createDestination(ISingleTestcaseElementSelection target, 
													  Class<?> incoming_type) {
		// Location codes: 1 before, 2 after, 3 into the selected container, 4 at the end of the
		// testcase. Into is the default; after is chosen for a selected transaction or when the
		// selected element's class matches the incoming type.
		int location = 3;
		if(target instanceof TransactionSelection
				|| Utils.lookupClass(target.getFirstElement()) == incoming_type) {
			location = 2;
		}
		return createDestination(target,location,incoming_type);
	}
	
	public ElementDestination createDestination(ISingleTestcaseElementSelection target, 
												int location,
												Class<?> incoming_type) {
		ElementDestination destination = null;
		boolean aftermarker = false;
		// Any other location code yields no destination, so null is returned.
		switch(location) {
		case 2: // after the selected item
			// Falls through to case 1 on purpose; the two differ only in the after-marker flag.
			aftermarker=true;
		case 1: // before the selected item
			if(target instanceof TransactionSelection) {
				TransactionSelection ts = (TransactionSelection)target;
				destination = new WebPageDestination(ts.getWebPage(),ts.getTransaction(),aftermarker);
			} else if(target instanceof WebPageSelection) {
				WebPageSelection wps = (WebPageSelection)target;
				destination = new CompositeDestination(wps.getRootOrReplayTestcase(),WebPage.class,wps.getWebPage(),aftermarker);
			}
			break;
		case 3: // into the selected container
			// A transaction selection has no container destination, so it returns null here.
			if(target instanceof WebPageSelection) {
				destination = new WebPageDestination(((WebPageSelection)target).getWebPage());
			} else if(target instanceof TestcaseSelection) {
				destination = new CompositeDestination(target.getRootOrReplayTestcase(),WebPage.class);
			}
			break;
		case 4: // at the end of the testcase
			// A null selection returns null.
			if(target!=null) {
				destination = new CompositeDestination(target.getRootOrReplayTestcase(),WebPage.class);
			}
			break;
			
		}
		
		if(destination==null) {
			return null;
		}
		return adaptForInput(destination,incoming_type);
	}
	
	/**
	 * The default adapter. Additionally allows web pages to be stored as their contained transactions.
	 */
	public static final DestinationFactory STANDARD_ADAPTER = new DestinationFactory() {

		@Override
		protected ElementHeirarchyConverter getConverter(Class<?> incoming_type, Class<?> required_type) {
			ElementHeirarchyConverter converter = super.getConverter(incoming_type, required_type);
			// Only tried when the base factory offers no converter.
			if(converter==null && incoming_type==WebPage.class && required_type == HttpTransaction.class) {
				converter = new ContentsOnlyConverter(WebPage.class, HttpTransaction.class);
			}
			return converter;
		}
		
	};
	
	
	/** 
	 * An adapter that will force all transactions to be added to a webpage.
	 */
	public static final DestinationFactory FORCE_WEBPAGE_ADAPTER = new DestinationFactory() {
		@Override
		public ElementDestination createDestination(
				ISingleTestcaseElementSelection target, int location,
				Class<?> incoming_type) {
			// Recurses through the two-argument method with WebPage.class, which reaches the page
			// branch below and so does not recurse again.
			if(incoming_type!=WebPage.class) {
				//pass the "pages-only" buck
				ElementDestination pagedestination = createDestination(target,WebPage.class);
				if(pagedestination==null) {
					return null;
				}
				//wrap page destination to convert a single transaction to a page
				ElementDestination destination = new ConvertedDestination(pagedestination,new NewWebPageConverter());//make sure adapter does not fight with us
				return adaptForInput(destination,incoming_type);
			} 
			if(target instanceof TransactionSelection) {
				//make sure we add before the current page; note that this messes up sequential view semantics
				target = ((TransactionSelection)target).getParentSelection();
				location = 2;
			}
			
			// The page-level destination is built by the base rules and then wrapped with a
			// single-page converter.
			ElementDestination destination = super.createDestination(target,location,WebPage.class);
			if(destination!=null) {
				destination = new ConvertedDestination(destination,new SingleWebPageConverter());
			}
			return destination;
		}
		
	};
	
	
}
