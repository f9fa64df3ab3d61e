/*
 * A lazily created singleton loads every .license file from the licences folder, in file-name
 * order, and keeps the parsed sets in memory. Adding, replacing and removing a licence change the
 * list and its file together. Queries go through getValidPrivilegeSets, which drops sets with a
 * problem and those an optional validator refuses; each verdict is cached per serial until a new
 * validator is set. Mutable state is guarded by the instance lock, while file I/O and calls to the
 * validator and listeners run outside it.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;
import com.webperfcenter.io.WPTFileUtilities;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The installed licences and the privileges they grant. Licences are kept as files in a folder
 * of the settings; each is read and verified when loaded, and one that can't be verified is left
 * out. With no licence in force the product runs unlicensed and the unlicensed limits apply.
 */
public class PrivilegeManager implements IPrivilegeManager {

	/** The online (portal) subscription, handed in by the plug-in. */
	public interface OnlineEntitlementCheck {
		boolean hasActiveOnlineEntitlement();

		int getOnlineVirtualUserLimit();
	}

	/**
	 * Files without this suffix are ignored at load; fileOf always adds it.
	 */
	private static final String LICENSE_EXTENSION = ".license";
	private static final int SUPPORT_WARNING_DAYS = 30;

	private static PrivilegeManager INSTANCE;
	/**
	 * Volatile so a check set on one thread is seen by others; each reader copies it to a local,
	 * so it can't turn null between the test and the call.
	 */
	private static volatile OnlineEntitlementCheck _online_check;

	private final File _folder;
	private final List<PrivilegeSet> _sets = new ArrayList<PrivilegeSet>();
	/**
	 * Validator verdicts by serial: true keeps a licence in force and false disables it, while an
	 * absent key means the validator has not been asked yet.
	 */
	private final Map<String, Boolean> _verdicts = new HashMap<String, Boolean>();
	private LicenseDisabledListener _disabled_listener;
	private LicenseValidator _validator;

	/**
	 * A folder that doesn't exist or can't be listed gives no licences rather than an error, since
	 * listFiles returns null.
	 */
	PrivilegeManager(File folder) {
		_folder = folder;
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			if (!file.getName().endsWith(LICENSE_EXTENSION))
				continue;
			try {
				PrivilegeSet set = PrivilegeSet.parse(Files.readAllBytes(file.toPath()));
				set.setFile(file);
				_sets.add(set);
			}
			catch (IOException | LicenseException e) {
				// A file that fails to read or parse is logged and skipped, but it stays on disk.
				Debug.log.out("PrivilegeManager: licence file " + file + " refused", e);
			}
		}
	}

	public static synchronized PrivilegeManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new PrivilegeManager(new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), "licenses"));
		return INSTANCE;
	}

	public static void setOnlineEntitlementCheck(OnlineEntitlementCheck check) {
		_online_check = check;
	}

	/**
	 * Imports a licence file, or a zip of licence files (a backup).
	 * @return the licences installed
	 */
	public static List<PrivilegeSet> importPrivilegeSet(IPrivilegeManager manager, File file) throws LicenseException, IOException {
		List<PrivilegeSet> imported = new ArrayList<PrivilegeSet>();
		// Only a .zip suffix, in any case, makes the file an archive; anything else is read as one
		// licence.
		if (file.getName().toLowerCase().endsWith(".zip")) {
			try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (entry.isDirectory())
						continue;
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					zip.transferTo(content);
					// The first failure, such as a duplicate serial, aborts the import; entries
					// added before it stay installed but are not returned.
					imported.add(manager.addPrivilegeSet(content.toByteArray()));
				}
			}
		}
		else
			imported.add(manager.addPrivilegeSet(Files.readAllBytes(file.toPath())));
		return imported;
	}

	/** The best support among the licences given that are in force; DEMO when there is none. */
	public static SupportStatus<SupportForm> getBestSupportStatus(List<PrivilegeSet> sets) {
		SupportStatus<SupportForm> best = new SupportStatus<SupportForm>(SupportForm.DEMO, null);
		for (PrivilegeSet set : sets) {
			if (set.hasProblem())
				continue;
			Date expiration = set.getSupportExpiration();
			// A null support expiration means no end; a set whose expiration is at or before now
			// is skipped.
			if (expiration != null && expiration.getTime() <= System.currentTimeMillis())
				continue;
			// Forms rank by ordinal; the strict comparison keeps the first of two sets with an
			// equal form, together with that set's expiration.
			if (set.getSupportForm().ordinal() > best.getSupportType().ordinal())
				best = new SupportStatus<SupportForm>(set.getSupportForm(), expiration);
		}
		return best;
	}

	@Override
	public synchronized List<PrivilegeSet> getPrivilegeSets() {
		return new ArrayList<PrivilegeSet>(_sets);
	}

	public synchronized int getNumberPrivilegeSets() {
		return _sets.size();
	}

	public synchronized PrivilegeSet getPrivilegeSet(int index) {
		return _sets.get(index);
	}

	/** @return the installed licence with the serial, or null */
	public synchronized PrivilegeSet getPrivilegeSet(String serial) {
		for (PrivilegeSet set : _sets)
			if (set.getSerial().equals(serial))
				return set;
		return null;
	}

	@Override
	public PrivilegeSet addPrivilegeSet(byte[] content) throws LicenseException {
		PrivilegeSet set = PrivilegeSet.parse(content);
		PrivilegeSet existing = getPrivilegeSet(set.getSerial());
		// The exception carries the refused licence and its bytes, so the import can be retried
		// through replacePrivilegeSet.
		if (existing != null)
			throw new DuplicateLicenseImportException(existing, set, content);
		return store(set, content);
	}

	/** Installs a licence in place of the installed one with its serial, if any. */
	public PrivilegeSet replacePrivilegeSet(ByteArrayBuffer content) throws LicenseException {
		// Only the first getDataLength bytes are taken, into a fresh array, so later changes to
		// the buffer don't reach the stored licence.
		byte[] bytes = Arrays.copyOf(content.peekByteArray(), content.getDataLength());
		PrivilegeSet set = PrivilegeSet.parse(bytes);
		PrivilegeSet existing = getPrivilegeSet(set.getSerial());
		if (existing != null)
			removeSet(existing);
		return store(set, bytes);
	}

	private PrivilegeSet store(PrivilegeSet set, byte[] content) throws LicenseException {
		// The file name comes from the serial alone, and an existing file of that name is
		// overwritten.
		File file = fileOf(set.getSerial());
		try {
			Files.createDirectories(_folder.toPath());
			Files.write(file.toPath(), content);
		}
		catch (IOException e) {
			// After a failed write the set isn't added, so memory and disk stay in step.
			throw new LicenseException(TextFactory.getText("PrivilegeManager.store_failed", set.getSerial()), e);
		}
		set.setFile(file);
		synchronized (this) {
			_sets.add(set);
		}
		return set;
	}

	private File fileOf(String serial) {
		// Every character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore; e.g. serial AB/12 34 is stored as AB_12_34.license, so serials that differ
		// only in such characters share one file name.
		return new File(_folder, serial.replaceAll("[^A-Za-z0-9._-]", "_") + LICENSE_EXTENSION);
	}

	@Override
	public void destroyPrivilegeSet(String serial) {
		PrivilegeSet set = getPrivilegeSet(serial);
		if (set != null)
			removeSet(set);
	}

	private void removeSet(PrivilegeSet set) {
		synchronized (this) {
			_sets.remove(set);
			// Dropping the verdict means a licence installed again under this serial is put to the
			// validator afresh.
			_verdicts.remove(set.getSerial());
		}
		File file = fileOf(set.getSerial());
		if (file.exists() && !file.delete())
			Debug.log.out("PrivilegeManager: could not delete " + file);
	}

	@Override
	public ActivationBundle createActivationBundle(String serial) throws IdentifierLookupException {
		PrivilegeSet set = getPrivilegeSet(serial);
		// An unknown serial is thrown as an unchecked IllegalArgumentException, not as
		// IdentifierLookupException.
		if (set == null)
			throw new IllegalArgumentException(serial);
		return new ActivationBundle(set.getSerial(), System.getProperty("user.name"), LicenseActivator.getHostName(),
			UserIdentifier.getUserLicenseId().toString());
	}

	public boolean hasActualLicenseFiles() {
		return getNumberPrivilegeSets() > 0;
	}

	/** The licences in force: verified, not expired, not obsolete, activated and not disabled. */
	public List<PrivilegeSet> getValidPrivilegeSets() {
		List<PrivilegeSet> valid = new ArrayList<PrivilegeSet>();
		for (PrivilegeSet set : getPrivilegeSets()) {
			if (set.hasProblem() || isDisabled(set))
				continue;
			valid.add(set);
		}
		return valid;
	}

	/** Asks the validator once per licence; a licence it refuses is disabled and the listener told. */
	private boolean isDisabled(PrivilegeSet set) {
		LicenseValidator validator;
		synchronized (this) {
			Boolean verdict = _verdicts.get(set.getSerial());
			if (verdict != null)
				return !verdict.booleanValue();
			validator = _validator;
		}
		// With no validator every licence passes and nothing is cached, so a validator set later
		// is asked about all of them.
		if (validator == null)
			return false;
		// Called outside the lock, so other queries aren't blocked meanwhile; two threads may both
		// ask about one serial, and the later verdict is the one kept.
		boolean valid = validator.isLicenseValid(set);
		LicenseDisabledListener listener;
		synchronized (this) {
			_verdicts.put(set.getSerial(), Boolean.valueOf(valid));
			listener = _disabled_listener;
		}
		// The listener hears of a refusal only when the verdict is first made, not on later cached
		// lookups.
		if (!valid && listener != null)
			listener.licenseDisabled(set);
		return !valid;
	}

	public long numberOfValidLoadTesterLicenses() {
		long count = 0;
		for (PrivilegeSet set : getValidPrivilegeSets())
			if (LoadTestPrivileges.getLoadTestPrivileges(set).getMaxUsers() > 0)
				count++;
		return count;
	}

	private PrivilegeSet getBestLoadTestSet() {
		PrivilegeSet best = null;
		for (PrivilegeSet set : getValidPrivilegeSets())
			if (best == null || LoadTestPrivileges.getLoadTestPrivileges(set).getMaxUsers() > LoadTestPrivileges.getLoadTestPrivileges(best).getMaxUsers())
				best = set;
		return best;
	}

	/** The load-test privileges of the best licence in force, or the unlicensed ones. */
	public ILoadTestPrivileges getLoadTestPrivileges() {
		return LoadTestPrivileges.getLoadTestPrivileges(getBestLoadTestSet());
	}

	public IFunctionalTestPrivileges getFunctionalTestPrivileges() {
		PrivilegeSet best = null;
		for (PrivilegeSet set : getValidPrivilegeSets())
			if (FunctionalTestPrivileges.getFunctionalTestPrivileges(set).hasTestSuitePrivilege())
				best = set;
		return FunctionalTestPrivileges.getFunctionalTestPrivileges(best);
	}

	public boolean hasRemoteEnginePrivileges() {
		return checkRemoteEnginePrivileges().isAllowed();
	}

	/** Remote and cloud engines need a licence that grants them, or an active subscription. */
	public PrivilegeCheckResult checkRemoteEnginePrivileges() {
		for (PrivilegeSet set : getValidPrivilegeSets())
			if (set.getPrivilege(Privileges.REMOTE_ENGINES) != null)
				return new PrivilegeCheckResult(PrivilegeCheckResult.Status.ALLOWED);
		OnlineEntitlementCheck online = _online_check;
		if (online != null && online.hasActiveOnlineEntitlement())
			return new PrivilegeCheckResult(PrivilegeCheckResult.Status.ALLOWED);
		// REQUIRES_UPGRADE when some licence is in force but lacks the privilege, otherwise
		// REQUIRES_SUBSCRIPTION; REQUIRES_LOGIN is never returned here.
		if (!getValidPrivilegeSets().isEmpty())
			return new PrivilegeCheckResult(PrivilegeCheckResult.Status.REQUIRES_UPGRADE);
		return new PrivilegeCheckResult(PrivilegeCheckResult.Status.REQUIRES_SUBSCRIPTION);
	}

	/** @return the virtual users of an active online subscription, 0 without one */
	public int getOnlineVirtualUserLimit() {
		OnlineEntitlementCheck online = _online_check;
		if (online == null || !online.hasActiveOnlineEntitlement())
			return 0;
		return online.getOnlineVirtualUserLimit();
	}

	public boolean hasActiveOnlineEntitlement() {
		OnlineEntitlementCheck online = _online_check;
		return online != null && online.hasActiveOnlineEntitlement();
	}

	/** The highest summary type among the licences in force; 0 when unlicensed. */
	public int getLicenseSummaryType() {
		int type = 0;
		for (PrivilegeSet set : getValidPrivilegeSets())
			type = Math.max(type, set.getSummaryType());
		return type;
	}

	/** The best support of the licences in force. */
	public SupportStatus<SupportForm> getActiveSupportStatus() {
		return getBestSupportStatus(getValidPrivilegeSets());
	}

	public List<PrivilegeSet> getExpiringSupportLicenses() {
		long now = System.currentTimeMillis();
		List<PrivilegeSet> expiring = new ArrayList<PrivilegeSet>();
		for (PrivilegeSet set : getValidPrivilegeSets())
			if (set.expiresSupportWithin(now, SUPPORT_WARNING_DAYS))
				expiring.add(set);
		return expiring;
	}

	/** @return the temporary licence in force that expires first, or null */
	public PrivilegeSet getNextExpiringTemporaryLicense() {
		PrivilegeSet next = null;
		for (PrivilegeSet set : getValidPrivilegeSets())
			if (set.isTemporary() && set.getExpiration() != null && (next == null || set.getExpiration().before(next.getExpiration())))
				next = set;
		return next;
	}

	/** Tells the listener of each installed licence that has expired. */
	public void setLicenseExpiredListener(LicenseExpiredListener listener) {
		// The listener isn't stored: only licences already expired now are reported, validator
		// verdicts aside, and a null listener does nothing.
		if (listener != null)
			for (PrivilegeSet set : getPrivilegeSets())
				if (set.isExpired())
					listener.licenseExpired(set);
	}

	public synchronized void setLicenseDisabledListener(LicenseDisabledListener listener) {
		_disabled_listener = listener;
	}

	public synchronized void setLicenseValidator(LicenseValidator validator) {
		_validator = validator;
		// Clearing the cache puts every licence to the new validator; passing null turns
		// validation off.
		_verdicts.clear();
	}

	public String getSummary() {
		StringBuilder summary = new StringBuilder();
		summary.append("Mode: ").append(ApplicationMode.getInstance().getBestLicensedMode()).append('\n');
		summary.append("Max users: ").append(getLoadTestPrivileges().getMaxUsers()).append('\n');
		List<PrivilegeSet> sets = getPrivilegeSets();
		if (sets.isEmpty())
			summary.append("No licence installed\n");
		for (PrivilegeSet set : sets) {
			summary.append(set.getShortSummary());
			if (set.hasProblem())
				summary.append(" - ").append(set.explainProblem());
			summary.append('\n');
		}
		return summary.toString();
	}

}
