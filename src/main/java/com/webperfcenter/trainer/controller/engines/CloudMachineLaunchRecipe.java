/*
 * Describes a cloud engine launch as an image id, instance type, engine version and testcase type,
 * and keeps the images a user added to an Amazon account in a properties file in the preferences
 * folder. The static methods load, save and delete those user recipes through that file. Under the
 * "recipes" key a comma-separated list holds the recipe ids in order, and each recipe's fields sit
 * under keys prefixed with its id and a dot, such as id.image. The with methods make copies
 * through clone, so a copy keeps the recipe id.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * How an engine machine is launched in a cloud: the machine image, the instance type, the engine
 * software version on it and the kind of testcases it runs. The images the user added to an Amazon
 * account are stored in a file in the preferences folder.
 */
public abstract class CloudMachineLaunchRecipe implements Cloneable {

	/**
	 * Each recipe gets a random UUID as its id, which is the prefix of its stored keys; recipes
	 * read back from the file have it replaced by the stored id.
	 */
	protected CloudMachineLaunchRecipe(String account_id) {
		_account_id = account_id;
		_recipe_id = UUID.randomUUID().toString();
	}

	/** A recipe the product offers to every account, for testcases of the type. */
	protected CloudMachineLaunchRecipe(String account_id, TestcaseType testcase_type) {
		this(account_id);
		_testcase_type = testcase_type;
		// This constructor is the only place that sets the public flag; in every other case it
		// stays false, as for a recipe a user added.
		_public = true;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/** The machine image id. */
	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public Version getSoftwareVersion() {
		return _software_version;
	}

	public void setSoftwareVersion(Version version) {
		_software_version = version;
	}

	public String getInstanceType() {
		return _instance_type;
	}

	public void setInstanceType(String instance_type) {
		_instance_type = instance_type;
	}

	public TestcaseType getTestcaseType() {
		return _testcase_type;
	}

	/** True for the images the product offers to every account, false for those a user added. */
	public boolean getPublic() {
		return _public;
	}

	/** The security group to launch in; null for the default one. */
	String getSecurityGroupId() {
		return _security_group_id;
	}

	boolean isUseElasticIp() {
		return _use_elastic_ip;
	}

	/** A copy launched in the given security group. */
	public CloudMachineLaunchRecipe withSecurityGroupId(String group_id) {
		// super.clone makes a shallow copy, so the copy keeps this recipe's id and shares its
		// Version, and the original is left unchanged.
		CloudMachineLaunchRecipe copy = clone();
		copy._security_group_id = group_id;
		return copy;
	}

	/** A copy that takes (or not) a fixed public address (an Elastic IP in Amazon). */
	public CloudMachineLaunchRecipe withUseElasticIp(boolean use) {
		CloudMachineLaunchRecipe copy = clone();
		copy._use_elastic_ip = use;
		return copy;
	}

	@Override
	public String toString() {
		// A null or empty name drops out: name "Big" and id "x1" give "Big (x1)", and an empty
		// name gives "(x1)".
		return (_name == null || _name.isEmpty() ? "" : _name + " ") + "(" + _id + ")";
	}

	/** The images the user added to the Amazon account. */
	public static List<AmazonAMICloudMachineLaunchRecipe> getCustomAMICloudLaunchRecipes(AmazonConfiguration account) {
		List<AmazonAMICloudMachineLaunchRecipe> recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
		Properties props = load();
		// Splitting an absent or empty order value gives one empty string, which the first check
		// skips; ids stored for another account are skipped too.
		for (String recipe_id : props.getProperty(ORDER_KEY, "").split(",")) {
			if (recipe_id.isEmpty() || !account.getInternalId().equals(props.getProperty(recipe_id + ".account")))
				continue;
			AmazonAMICloudMachineLaunchRecipe amazon_recipe = new AmazonAMICloudMachineLaunchRecipe(account.getInternalId());
			// The private fields are reached through the base type, as they are not members of the
			// subclass type.
			CloudMachineLaunchRecipe recipe = amazon_recipe;
			recipe._recipe_id = recipe_id;
			recipe._name = props.getProperty(recipe_id + ".name");
			recipe._id = props.getProperty(recipe_id + ".image");
			recipe._instance_type = props.getProperty(recipe_id + ".type");
			String version = props.getProperty(recipe_id + ".version");
			recipe._software_version = version == null ? null : new Version(version);
			recipes.add(amazon_recipe);
		}
		return recipes;
	}

	/** Stores the recipes, replacing their earlier state. */
	public static void saveCustomCloudLaunchRecipes(List<AmazonAMICloudMachineLaunchRecipe> recipes) throws IOException {
		// Reads the current file first, so recipes of other accounts and recipes not in the list
		// keep their entries when it is written back.
		Properties props = load();
		for (CloudMachineLaunchRecipe recipe : recipes) {
			String id = recipe._recipe_id;
			props.setProperty(id + ".account", recipe._account_id);
			// A null field removes its key, so a field cleared since the last save does not come
			// back on the next read.
			setOrRemove(props, id + ".name", recipe._name);
			setOrRemove(props, id + ".image", recipe._id);
			setOrRemove(props, id + ".type", recipe._instance_type);
			setOrRemove(props, id + ".version", recipe._software_version == null ? null : recipe._software_version.toString());
			String order = props.getProperty(ORDER_KEY, "");
			// Wrapping both sides in commas matches whole ids only: for order "ab,c" and id "b"
			// the test is whether ",ab,c," contains ",b,", which it does not, so b is appended.
			if (!("," + order + ",").contains("," + id + ","))
				props.setProperty(ORDER_KEY, order.isEmpty() ? id : order + "," + id);
		}
		store(props);
	}

	public static void deleteCustomCloudLaunchRecipes(List<AmazonAMICloudMachineLaunchRecipe> recipes) throws IOException {
		Properties props = load();
		for (CloudMachineLaunchRecipe recipe : recipes) {
			// Every key that starts with the recipe id and a dot is removed, whatever field it
			// holds.
			for (String key : props.stringPropertyNames())
				if (key.startsWith(recipe._recipe_id + "."))
					props.remove(key);
			List<String> order = new ArrayList<String>();
			// The order list is rebuilt without the id and without empty entries, so deleting the
			// last recipe leaves an empty value.
			for (String id : props.getProperty(ORDER_KEY, "").split(","))
				if (!id.isEmpty() && !id.equals(recipe._recipe_id))
					order.add(id);
			props.setProperty(ORDER_KEY, String.join(",", order));
		}
		store(props);
	}

	private static void setOrRemove(Properties props, String key, String value) {
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value);
	}

	/**
	 * A missing file gives empty properties; a read failure is logged rather than thrown.
	 */
	private static Properties load() {
		Properties props = new Properties();
		File file = getFile();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				Debug.log.out("CloudMachineLaunchRecipe - unable to read " + file, e);
			}
		}
		return props;
	}

	private static void store(Properties props) throws IOException {
		// Rewrites the whole file from the given properties; a write failure reaches the caller as
		// an IOException.
		try (OutputStream out = new FileOutputStream(getFile())) {
			props.store(out, null);
		}
	}

	static File getFile() {
		return new File(SystemProperties.getPreferencesFileLocation(), FILE_NAME);
	}

	@Override
	protected CloudMachineLaunchRecipe clone() {
		try {
			return (CloudMachineLaunchRecipe) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached, as the class implements Cloneable; the checked exception is
			// wrapped so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	private static final String FILE_NAME = "launchrecipes.properties";
	private static final String ORDER_KEY = "recipes";

	private final String _account_id;
	private String _recipe_id;
	private String _name;
	private String _id;
	private String _instance_type;
	private Version _software_version;
	private TestcaseType _testcase_type;
	private boolean _public;
	private String _security_group_id;
	private boolean _use_elastic_ip;
}
