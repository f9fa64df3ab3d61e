/*
 * Renders a license summary as a two-tab SWT control: a "Features" tab of icon-and-text rows and a
 * "Details" tab with raw serials and long summaries. Callers build a Licenses value from the
 * functional and load privileges plus any extra privilege sets, then pass it to setLicenses, which
 * clears both tabs and fills them again. Each row takes its icon kind, title and grey
 * supplementary text from a PrettyLineItemDescriptor evaluated against that Licenses. When the
 * last online entitlement is an active subscription, the feature tab shows only subscription rows
 * and the account link.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.EntitlementResult;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.abstracted.HasControl;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.privilege.IFunctionalTestPrivileges;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.privilege.SupportStatus;
import com.dalvinia.swt.WPImageCache;

import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class PrettyLicenseDescription implements HasControl
{
	/**
	 * Holds the functional and load privileges, plus the privilege sets that back neither of them.
	 */
	public static class Licenses
	{
		public final IFunctionalTestPrivileges functional;
		public final ILoadTestPrivileges load;
		public final Set<PrivilegeSet> extra_privilege_sets;
		
		public Licenses(IFunctionalTestPrivileges functional, ILoadTestPrivileges load, Collection<PrivilegeSet> extra_privilege_sets)
		{
			this.functional = functional;
			this.load = load;
			// The extras are copied into a new set, then the functional and load backing sets are
			// removed, so a set never shows both as a real license row and as an extra row.
			this.extra_privilege_sets = new HashSet<PrivilegeSet>(extra_privilege_sets);
			this.extra_privilege_sets.remove(this.functional.getBackingPrivilegeSet());
			this.extra_privilege_sets.remove(this.load.getBackingPrivilegeSet());
		}
		
		/**
		 * Returns the distinct non-null backing sets of the functional and load privileges, so the
		 * list has zero, one or two entries.
		 */
		public List<PrivilegeSet> getPrivileges()
		{
			// A HashSet holds the result so that a privilege set backing both functional and load
			// is listed only once.
			HashSet<PrivilegeSet> result = new HashSet<PrivilegeSet>();
			if (functional.getBackingPrivilegeSet() != null) result.add(functional.getBackingPrivilegeSet());
			if (load.getBackingPrivilegeSet() != null) result.add(load.getBackingPrivilegeSet());
			List<PrivilegeSet> sorted_result = new ArrayList<PrivilegeSet>(result);
			// Sorts by serial without regard to case, so "b-2" and "A-1" come out as "A-1", then
			// "b-2".
			Collections.sort(sorted_result, new Comparator<PrivilegeSet>()
			{
				@Override
				public int compare(PrivilegeSet o1, PrivilegeSet o2)
				{
					return o1.getSerial().compareToIgnoreCase(o2.getSerial());
				}
			});
			return sorted_result;
		}
	}
	
	/**
	 * Each method is called again for every row it builds, so implementations recompute from the
	 * Licenses given rather than caching.
	 */
	private static interface PrettyLineItemDescriptor
	{
		Kind getFeatureStatus(Licenses licenses);
		String getTitleText(Licenses licenses);
		String getSupplementaryText(Licenses licenses);
	}
	
	/**
	 * An empty two-column composite whose 4-pixel margins add vertical space between groups of
	 * rows.
	 */
	private static class Spacer implements HasControl
	{
		private Composite _control;
		
		public  Spacer(Composite parent)
		{
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(4,4).spacing(4,4).create());
			_control.setLayoutData(GridDataFactory.swtDefaults().create());
		}
		
		public Control getControl()
		{
			return _control;
		}

		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	/** Describes the status of a feature, whether it is on or off
	 */
	private static class MajorLineItem implements HasControl
	{
		private Composite _control;
		
		/**
		 * Lays out three columns: a large status icon, a bold title and a grey supplementary text.
		 * Each row is its own composite, so the parent's single column stacks the rows.
		 */
		public MajorLineItem(PrettyLineItemDescriptor desc, Licenses licenses, Composite parent)
		{
			_control = new Composite(parent, SWT.NONE);
			_control.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).margins(4,4).spacing(4,4).create());
			_control.setLayoutData(GridDataFactory.swtDefaults().create());
			// One factory is reused so all three labels are left-aligned and vertically centred;
			// each create call yields a separate GridData.
			GridDataFactory grid_data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, GridData.CENTER);
			Label icon = new Label(_control, SWT.NONE);
			icon.setImage(getIcon(Size.MAJOR, desc.getFeatureStatus(licenses)));
			icon.setLayoutData(grid_data.create());
			Label text = new Label(_control, SWT.NONE);
			text.setText(desc.getTitleText(licenses));
			text.setLayoutData(grid_data.create());
			text.setFont(JFaceResources.getFont(FONT_LARGE_BOLD));
			Label extra_text = new Label(_control, SWT.NONE);
			extra_text.setText(desc.getSupplementaryText(licenses));
			extra_text.setLayoutData(grid_data.create());
			extra_text.setFont(JFaceResources.getFont(FONT_LARGE));
			extra_text.setForeground(ColorCache.GOUCH_GREY);
		}
		
		public Control getControl()
		{
			return _control;
		}

		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	/** Describes the status of a features of lesser importance, like per feature enablement information
	 */
	private static class MinorLineItem implements HasControl
	{
		private Composite _control;
		
		public MinorLineItem(PrettyLineItemDescriptor desc, Licenses licenses, Composite parent)
		{
			_control = new Composite(parent, SWT.NONE);
			// The 12-pixel left margin indents minor rows under the major row or header above
			// them.
			_control.setLayout(GridLayoutFactory.swtDefaults().numColumns(3).margins(12,0).spacing(2,2).create());
			_control.setLayoutData(GridDataFactory.swtDefaults().create());
			GridDataFactory grid_data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, GridData.CENTER);
			Label icon = new Label(_control, SWT.NONE);
			icon.setImage(getIcon(Size.MINOR, desc.getFeatureStatus(licenses)));
			icon.setLayoutData(grid_data.create());
			Label text = new Label(_control, SWT.NONE);
			// The trailing space keeps the title from running into the grey supplementary text
			// beside it.
			text.setText(desc.getTitleText(licenses) + " ");
			text.setLayoutData(grid_data.create());
			text.setFont(JFaceResources.getFont(FONT_MEDIUM));
			Label extra_text = new Label(_control, SWT.NONE);
			extra_text.setText(desc.getSupplementaryText(licenses));
			extra_text.setLayoutData(grid_data.create());
			extra_text.setFont(JFaceResources.getFont(FONT_MEDIUM));
			extra_text.setForeground(ColorCache.GOUCH_GREY);
		}
		
		public Control getControl()
		{
			return _control;
		}

		@Override
		public void hint(Map<String, Object> hints) {}
	}
	
	/**
	 * A plain grey label that titles a group of rows. It is added straight to the parent, not
	 * wrapped in a composite.
	 */
	private static class HeaderItem implements HasControl
	{
		private Label _control;
		
		public HeaderItem(String text, Composite parent)
		{
			_control = new Label(parent, SWT.NONE);
			_control.setText(text);
			_control.setForeground(ColorCache.GOUCH_GREY);
			_control.setFont(JFaceResources.getFont(FONT_LARGE));
			_control.setLayoutData(GridDataFactory.swtDefaults().create());
		}
		
		public Control getControl()
		{
			return _control;
		}

		@Override
		public void hint(Map<String, Object> hints) {}
	}

	/**
	 * The folder is the outer control; _pretty and _ugly are the pages of its two tabs and are
	 * rebuilt by setLicenses.
	 */
	private TabFolder _folder;
	private Composite _pretty;
	private Text _ugly;
	private Licenses _licenses;
	
	/**
	 * Keys in the JFace font registry, filled in by the constructor and read by the row classes.
	 */
	private static final String FONT_MEDIUM = "pretty-license-description-medium";
	private static final String FONT_LARGE = "pretty-license-description-large";
	private static final String FONT_LARGE_BOLD = "pretty-license-description-large-bold";
	private enum Size {MAJOR, MINOR}
	/**
	 * Only the icon depends on the kind: ON and PRO share one image, and OFF gets the "off" image.
	 */
	private enum Kind {ON, OFF, DEMO, FREE, PRO}
	
	public PrettyLicenseDescription(Composite parent)
	{	
		// The three fonts use the default font's name. The large ones are 5/4 of the default
		// height with integer division, so a height of 9 gives 11.
		int baseline_font_height = JFaceResources.getDefaultFontDescriptor().getFontData()[0].getHeight();
		JFaceResources.getFontRegistry().put(FONT_MEDIUM,
					new FontData[] {new FontData(JFaceResources.getDefaultFont().getFontData()[0].getName(), baseline_font_height, SWT.NORMAL)}
				);
		// Putting the same key again replaces the entry, so building another instance registers
		// the fonts afresh.
		JFaceResources.getFontRegistry().put(FONT_LARGE,
					new FontData[] {new FontData(JFaceResources.getDefaultFont().getFontData()[0].getName(), baseline_font_height * 5 / 4, SWT.NORMAL)}
				);
		JFaceResources.getFontRegistry().put(FONT_LARGE_BOLD,
					new FontData[] {new FontData(JFaceResources.getDefaultFont().getFontData()[0].getName(), baseline_font_height * 5 / 4, SWT.BOLD)}
				);

		_folder = new TabFolder(parent, SWT.NONE);
		_pretty = new Composite(_folder, SWT.NONE);
		// The details page is a read-only multi-line text that scrolls both ways, since long
		// summaries may be wide.
		_ugly = new Text(_folder, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		TabItem pretty_item = new TabItem(_folder, SWT.NONE); pretty_item.setText(TextFactory.getText("Features")); pretty_item.setControl(_pretty);
		TabItem ugly_item = new TabItem(_folder, SWT.NONE); ugly_item.setText(TextFactory.getText("Details")); ugly_item.setControl(_ugly);
	}
	
	@Override
	public Control getControl()
	{
		return _folder;
	}

	@Override
	public void hint(Map<String, Object> hints) {}
	
	/**
	 * Disposes every row on the features page, so the next fill starts from an empty composite.
	 */
	public void clear()
	{
		for (Control c : _pretty.getChildren()) c.dispose();
		_ugly.setText("");
	}
	
	public void setLicenses(Licenses licenses)
	{
		// Clearing first keeps repeated calls from stacking a second set of rows under the old
		// ones.
		clear();
		
		displayPrettyLicenseDescription(licenses);
		displayUglyLicenseDescription(licenses.getPrivileges());
	}

	private void displayPrettyLicenseDescription(Licenses licenses)
	{
		// fillDefaults gives a single column, so rows appear top to bottom in the order they are
		// created below.
		_pretty.setLayout(GridLayoutFactory.fillDefaults().margins(5,5).spacing(0,0).create());

		EntitlementResult online = LastOnlineEntitlement.get();
		// Subscription mode needs a non-null entitlement that is active and whose source is
		// exactly "SUBSCRIPTION"; otherwise the license-based layout follows.
		boolean activeSubscription = (online!=null && online.isActive() && "SUBSCRIPTION".equals(online.getSource()));
		if(activeSubscription){
			displaySubscription(online, licenses);
			createManageAccountLink(_pretty);
			_pretty.pack();
			return;
		}

		// License rows come first: one for each real backing set, then one for each extra set,
		// which byLicense always marks OFF.
		new HeaderItem(TextFactory.getText("Licenses"), _pretty);
		new Spacer(_pretty);
		for (PrivilegeSet license : licenses.getPrivileges())
		{
			new MinorLineItem(byLicense(license), licenses, _pretty);
		}
		for (PrivilegeSet license : licenses.extra_privilege_sets)
		{
			new MinorLineItem(byLicense(license), licenses, _pretty);
		}
		// With neither a functional nor a load backing set, a "Free Edition" row fills the
		// otherwise empty license group.
		if (licenses.getPrivileges().size() == 0)
		{
			new MinorLineItem(DEMO_MODE, licenses, _pretty);
		}
		new Spacer(_pretty);
		
		// Product and support rows use fixed descriptors, and each works out its status from the
		// same Licenses.
		new HeaderItem(TextFactory.getText("PrettyLicenseDescription.licensed_products"), _pretty);
		new MajorLineItem(LOAD_TESTING, licenses, _pretty);
		new MinorLineItem(VIRTUAL_BROWSERS, licenses, _pretty);
		new MinorLineItem(BASIC_SERVER_MONITORING, licenses, _pretty);
		new MinorLineItem(ADVANCED_SERVER_MONITORING, licenses, _pretty);
		new MinorLineItem(DYNATRACE, licenses, _pretty);
		new Spacer(_pretty);
		new HeaderItem(TextFactory.getText("PrettyLicenseDescription.support_plans"), _pretty);
		new Spacer(_pretty);
		new MajorLineItem(SUPPORT, licenses, _pretty);
		new MinorLineItem(COMMUNITY_SUPPORT, licenses, _pretty);
		new MinorLineItem(ONLINE_SUPPORT, licenses, _pretty);
		new MinorLineItem(PHONE_SUPPORT, licenses, _pretty);
		new Spacer(_pretty);
		createManageAccountLink(_pretty);
		
		_pretty.pack();
	}
	private void displaySubscription(EntitlementResult ent, Licenses licenses){
		// The subscription layout shows one major row from the entitlement, then three PRO minor
		// rows with fixed capability text.
		new HeaderItem("Subscription", _pretty);
		new Spacer(_pretty);
		new MajorLineItem(bySubscription(ent), licenses, _pretty);
		new MinorLineItem(subscriptionCapability(PrettyLicenseDescription.virtualUsersText(ent)), licenses, _pretty);
		new MinorLineItem(subscriptionCapability(PrettyLicenseDescription.supportText(ent)), licenses, _pretty);
		new MinorLineItem(subscriptionCapability("Everything else that comes with this level"), licenses, _pretty);
		new Spacer(_pretty);

	}
	/**
	 * Static because it needs no instance state; the link's listener calls it.
	 */
	private static void goToPortal()
	{
		boolean have_portal_account = false;
		
		SystemProperties sysprops = SystemProperties.getInstance();
		// Without stored portal credentials the account dialog appears first. The portal site is
		// opened in either branch, whatever the dialog returns.
		if (sysprops.getPortalCredentials() == null)
		{
			int result = AccountActionDialog.openAccountRequiredForDemoExtensionDialog(
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell());
			if (result == 0)
			{
				have_portal_account = true;
			}
		}
		else
		{
			have_portal_account = true;
		}
		
		// The browser opens at https plus the configured portal host. Any failure, such as a
		// malformed URL or no external browser, is logged and otherwise ignored.
		try
		{
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
			browser.openURL(new URL("https://" + SystemProperties.getInstance().getPortalWebsiteHost()));
		}
		catch (Exception e)
		{
			Debug.log.out("Couldn't launch browser - ", e);
		}
	}
	
	private void createManageAccountLink(Composite parent) {
		Link demo_extension = new Link(parent, SWT.NONE);
		// The whole localized text is wrapped in one anchor, so clicking anywhere on it fires the
		// selection listener.
		demo_extension.setText("<a>" + TextFactory.getText("DemoAdvisorDialog.manage_account") + "</a>");
		demo_extension.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				goToPortal();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent event)
			{
				// Default selection, such as pressing Enter on the link, does the same as a click.
				widgetSelected(event);
			}
		});
		demo_extension.setLayoutData(GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).create());
	}
	
	/**
	 * Picks a "major-" or "minor-" image by row size. FREE and DEMO have their own images, ON and
	 * PRO share the "on" image, and anything else gets "off".
	 */
	private static Image getIcon(Size type, Kind kind)
	{
		if (type == Size.MAJOR)
		{
			if (kind == Kind.FREE) return WPImageCache.getInstance().getImage("major-free.png");
			if (kind == Kind.DEMO) return WPImageCache.getInstance().getImage("major-demo.png");
			if (kind == Kind.ON || kind == Kind.PRO) return WPImageCache.getInstance().getImage("major-on.png");
			return WPImageCache.getInstance().getImage("major-off.png");
		}
		else
		{
			if (kind == Kind.FREE) return WPImageCache.getInstance().getImage("minor-free.png");
			if (kind == Kind.DEMO) return WPImageCache.getInstance().getImage("minor-demo.png");
			if (kind == Kind.ON || kind == Kind.PRO) return WPImageCache.getInstance().getImage("minor-on.png");
			return WPImageCache.getInstance().getImage("minor-off.png");
		}
	}
	
	/**
	 * Lists every serial, then a dashed separator, then every long summary, in the sorted order of
	 * getPrivileges. Extra sets are left out; with no privileges only the separator is written.
	 */
	private void displayUglyLicenseDescription(List<PrivilegeSet> licenses)
	{
		StringBuilder builder = new StringBuilder();
		for (PrivilegeSet license : licenses)
		{
			builder.append(license.getSerial() + "\n");
		}
		builder.append("------------------------------\n");
		for (PrivilegeSet license : licenses)
		{
			builder.append(license.getLongSummary() + "\n");
		}
		_ugly.setText(builder.toString());
	}
	
	/**
	 * Both integer maxima mean no limit. For example, 2147483647 becomes the localized
	 * "unlimited", while 50 becomes "50".
	 */
	private static String unlimited(long value)
	{
		if (value == Integer.MAX_VALUE || value == Long.MAX_VALUE)
		{
			return TextFactory.getText("unlimited");
		}
		return Long.toString(value);
	}
	/**
	 * Describes a subscription entitlement as a PRO row. Its text comes only from the entitlement,
	 * so the Licenses argument is ignored.
	 */
	private static PrettyLineItemDescriptor bySubscription(final EntitlementResult ent){
		return new PrettyLineItemDescriptor()
		{
			@Override
			public Kind getFeatureStatus(Licenses licenses)
			{
				return Kind.PRO;
			}
			@Override
			public String getTitleText(Licenses licenses)
			{
				// Falls back to "Subscription" when the label is null or empty.
				return ent.getSubscriptionLabel()!=null && !ent.getSubscriptionLabel().isEmpty()?ent.getSubscriptionLabel():"Subscription";
			}
			@Override
			public String getSupplementaryText(Licenses licenses)
			{
				// A limit of 1 gives "1 concurrent user" and 5 gives "5 concurrent users"; the
				// unlimited flag overrides the number.
				int limit = ent.getConcurrentLimit();
				String users = ent.isUnlimited()?
						TextFactory.getText("unlimited")+" concurrent users":
						limit+" concurrent user"+(limit==1?"":"s");
				// The expiration is read as epoch milliseconds, and only a positive value adds the
				// ", renews" date.
				if(ent.getExpiration()>0){
					return users+", renews "+DateFormat.getDateInstance().format(new Date(ent.getExpiration()));
				}
				return users;
			}
		};
	}
	/**
	 * Wraps fixed text as a PRO row with no supplementary text.
	 */
	private static PrettyLineItemDescriptor subscriptionCapability(final String text){
		return new PrettyLineItemDescriptor()
		{
			@Override
			public Kind getFeatureStatus(Licenses licenses)
			{
				return Kind.PRO;
			}
			@Override
			public String getTitleText(Licenses licenses)
			{
				return text;
			}
			@Override
			public String getSupplementaryText(Licenses licenses)
			{
				return "";
			}
		};
	}
	public static String virtualUsersText(EntitlementResult ent){
		int vus = ent.getVusLimit();
		// -1 means unlimited. Other counts use the locale's integer grouping, so 10000 becomes
		// "10,000 virtual users" in a US locale.
		String count = vus==-1?TextFactory.getText("unlimited"):NumberFormat.getIntegerInstance().format(vus);
		return count + " virtual users";
	}
	public static String supportText(EntitlementResult ent){
		String support = ent.getSupportType();
		// A null or blank type reads "Standard support". Otherwise the trimmed text is
		// capitalized, so " PREMIUM " becomes "Premium support".
		if(support==null || support.trim().length()==0){
			support = "Standard";
		} else {
			support = support.trim();
			support = Character.toUpperCase(support.charAt(0)) + support.substring(1).toLowerCase();
		}
		return support+" support";
	}
	/**
	 * Makes a row for one license, titled with its serial.
	 */
	private static PrettyLineItemDescriptor byLicense(final PrivilegeSet license){
		return new PrettyLineItemDescriptor()
		{
			@Override
			public Kind getFeatureStatus(Licenses licenses)
			{
				// Extra sets are always shown OFF. A real license is OFF when it reports a problem
				// and ON otherwise.
				if (licenses.extra_privilege_sets.contains(license)) return Kind.OFF;
				return license.hasProblem() ? Kind.OFF : Kind.ON;
			}
			@Override
			public String getTitleText(Licenses licenses)
			{
				return license.getSerial();
			}
			@Override
			public String getSupplementaryText(Licenses licenses)
			{
				// A problem explanation takes precedence over any expiry text.
				if (license.hasProblem())
				{
					return license.explainProblem();
				}
				else
				{
					// The expiry text appears only when the expiration date is earlier than the
					// current time; otherwise the text is empty.
					if(license.getExpiration()!=null && license.getExpiration().before((new Date()))){
						return TextFactory.getText("PrettyLicenseDescription.expires", DateFormat.getDateTimeInstance().format(license.getExpiration()));
					} else {
						return "";
					}
				}
			}
		};
	}

	
	/* -- The rest are the various enablement descriptions used to fill up the pretty desc */
	
	private static PrettyLineItemDescriptor FUNCTIONAL_TESTING = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// PRO needs at least one backing set, the test-suite privilege and a functional
			// backing set; failing any one check gives OFF.
			if (licenses.getPrivileges().size() == 0) return Kind.OFF;
			if (!licenses.functional.hasTestSuitePrivilege()) return Kind.OFF;
			if (licenses.functional.getBackingPrivilegeSet() == null) return Kind.OFF;
			return Kind.PRO;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.functional_testing");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{	
			if (licenses.functional.getExpirationDate() != null)
				return TextFactory.getText("PrettyLicenseDescription.expires", DateFormat.getDateTimeInstance().format(licenses.functional.getExpirationDate()));
			return "";
		}
	};
	
	private static PrettyLineItemDescriptor FUNCTIONAL_TESTING_WITH_REAL_BROWSERS = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// Reuses the functional testing status, so the two rows always show the same icon.
			return FUNCTIONAL_TESTING.getFeatureStatus(licenses);
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.functional_testing.real_browsers");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
	
	private static PrettyLineItemDescriptor LOAD_TESTING = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// No users means OFF. Users with no backing set mean FREE; for example, 10 max users
			// and no set gives FREE. Otherwise the status is PRO.
			if (licenses.load.getMaxUsers() <= 0) return Kind.OFF;
			if (licenses.load.getBackingPrivilegeSet() == null) return Kind.FREE;
			return Kind.PRO;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.load_testing");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			if (licenses.load.getExpirationDate() != null)
				return TextFactory.getText("PrettyLicenseDescription.expires", DateFormat.getDateTimeInstance().format(licenses.load.getExpirationDate()));
			return "";
		}
	};
	
	private static PrettyLineItemDescriptor REAL_BROWSERS = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// Real browser support is needed before the load testing status applies.
			if (!licenses.load.hasRealBrowserSupport()) return Kind.OFF;
			return LOAD_TESTING.getFeatureStatus(licenses);
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			// An OFF row passes 0 as the count; any other status passes the max users, shown as
			// "unlimited" at either integer maximum.
			return TextFactory.getText("PrettyLicenseDescription.real_browsers",
					getFeatureStatus(licenses) != Kind.OFF ? unlimited(licenses.load.getMaxUsers()) : 0);
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
	
	private static PrettyLineItemDescriptor VIRTUAL_BROWSERS = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			return LOAD_TESTING.getFeatureStatus(licenses);
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			Kind status = getFeatureStatus(licenses);
			// FREE has its own wording without a count; other statuses format a count as
			// REAL_BROWSERS does.
			if (status == Kind.FREE)
			{
				return TextFactory.getText("PrettyLicenseDescription.virtual_browsers_free");
			}
			return TextFactory.getText("PrettyLicenseDescription.virtual_browsers",
					status != Kind.OFF ? unlimited(licenses.load.getMaxUsers()) : 0);
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};

	private static PrettyLineItemDescriptor BASIC_SERVER_MONITORING = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// Repeats load testing's first check, so the result always equals LOAD_TESTING's
			// status.
			if (licenses.load.getMaxUsers() <= 0) return Kind.OFF;
			return LOAD_TESTING.getFeatureStatus(licenses);
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.basic_server_monitoring");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};

	private static PrettyLineItemDescriptor ADVANCED_SERVER_MONITORING = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// Needs a load backing set and server monitoring support, so this row is only PRO or
			// OFF, never FREE.
			if (licenses.load.getBackingPrivilegeSet() == null)  return Kind.OFF;
			if (licenses.load.hasServerMonitoringSupport())  return Kind.PRO;
			return Kind.OFF;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.advanced_server_monitoring");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};

	private static PrettyLineItemDescriptor DYNATRACE = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// Only PRO or OFF, like advanced server monitoring, but keyed on its own support flag.
			if (licenses.load.getBackingPrivilegeSet() == null)  return Kind.OFF;
			if (licenses.load.hasDynatraceSupport())  return Kind.PRO;
			return Kind.OFF;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.dynatrace");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
	private static PrettyLineItemDescriptor SUPPORT = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// Asks PrivilegeManager for the best support status over the sorted privileges. A DEMO
			// support type shows as FREE; any other type shows as PRO.
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			if (s.getSupportType() == SupportForm.DEMO) return Kind.FREE;
			return Kind.PRO;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			// The title and expiry text each fetch the best support status again, rather than
			// sharing one result.
			return TextFactory.getText("SupportStatus.noexpiration", SupportForm.getDisplayName(s.getSupportType()));
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			if (s.getExpiration() != null)
				return TextFactory.getText("PrettyLicenseDescription.expires", DateFormat.getDateTimeInstance().format(s.getExpiration()));
			return "";
		}
	};
	private static PrettyLineItemDescriptor COMMUNITY_SUPPORT = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			return Kind.FREE;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("PrettyLicenseDescription.community_support");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
	private static PrettyLineItemDescriptor ONLINE_SUPPORT = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			// OFF with no privileges or community-only support; otherwise it takes the overall
			// support status, FREE for DEMO and PRO for other types.
			if (licenses.getPrivileges().size() == 0) return Kind.OFF;
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			if (s.getSupportType() == SupportForm.COMMUNITY) return Kind.OFF;
			return SUPPORT.getFeatureStatus(licenses);
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("SupportStatus.online");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
	private static PrettyLineItemDescriptor PHONE_SUPPORT = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			if (licenses.getPrivileges().size() == 0) return Kind.OFF;
			SupportStatus<SupportForm> s = PrivilegeManager.getBestSupportStatus(licenses.getPrivileges());
			// Phone support is also OFF at the BASIC level, so it shows as available only above
			// both COMMUNITY and BASIC.
			if (s.getSupportType() == SupportForm.COMMUNITY || s.getSupportType() == SupportForm.BASIC) return Kind.OFF;
			return SUPPORT.getFeatureStatus(licenses);
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("SupportStatus.phone");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
	/**
	 * Shown only when there are no backing sets, and always as a FREE row.
	 */
	private static PrettyLineItemDescriptor DEMO_MODE = new PrettyLineItemDescriptor()
	{
		@Override
		public Kind getFeatureStatus(Licenses licenses)
		{
			return Kind.FREE;
		}
		@Override
		public String getTitleText(Licenses licenses)
		{
			return TextFactory.getText("Free_Edition");
		}
		@Override
		public String getSupplementaryText(Licenses licenses)
		{
			return "";
		}
	};
}
