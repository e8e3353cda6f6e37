/*
 * Persists a license, a usage token plus its certificate chain, as Base64 text in the property
 * store named usage_token_store, and hands it back only after LicenseValidator accepts it.
 * Construction and every save run loadLicense again to set a static verified flag, so isVerified
 * reflects the last of those two events, not later changes to the store. The time of the last
 * refresh attempt is kept under its own key as an ISO-8601 instant string.
 */
package t3.common.license;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.prefs.PropertyStore;
import t3.common.lic2.Certificate3T;

public class LicenseStorage {
	
	// Keywords for storing in property cache.
	// We store with these keys:
	private static final String USAGE_TOKEN_KEY = "usage_token"; //$NON-NLS-1$
	private static final String CERTIFICATE_CHAIN_KEY = "certificate_chain"; //$NON-NLS-1$		
	private static final String LAST_REFRESH_ATTEMPT_KEY = "last_refresh_attempt";	//$NON-NLS-1$
	
	
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static LicenseStorage instance=null;
	private final PropertyStore propertyStore;
	
	/**
	 * Static, and written only by updateVerifiedState.
	 */
	private static boolean verified=false;

	public static synchronized LicenseStorage getInstance() {
		if (instance==null) {
			PropertyStore cache = PropertyStore.getStore("usage_token_store"); //$NON-NLS-1$
			instance = new LicenseStorage(cache);
		}
		return instance;
	}
	
	private LicenseStorage(PropertyStore propertyStore) {
		this.propertyStore = propertyStore;		
		
		updateVerifiedState();		
	}
	
	
	/**
	 * Returns null when either key is blank, when any certificate fails to decode, or when
	 * validation throws; errors are logged and not rethrown, so callers only ever see null.
	 */
	public StoredLicense loadLicense() {
		String tokenSt = propertyStore.getProperty(USAGE_TOKEN_KEY, null);
		String chainSt = propertyStore.getProperty(CERTIFICATE_CHAIN_KEY, null);
		
		if (StringUtils.isBlank(tokenSt)||StringUtils.isBlank(chainSt)) {
			// CASE: no usage token / certificate chain stored
			return null;
		}				
		StoredLicense sl;
		try {
			Certificate3T token =  Certificate3T.fromBase64Encoded(tokenSt);
			
			Set<Certificate3T> chain = new HashSet<Certificate3T>();
			// Splits on the ';' separator that saveLicense writes; the certificates go into a
			// HashSet, so their stored order is not kept.
			String parts[] = chainSt.split(";");   //$NON-NLS-1$
			for (String cert: parts) {
				chain.add(Certificate3T.fromBase64Encoded(cert));	
			}
			
			sl = new StoredLicense(token, chain);			
		}
		catch (Exception ex) {
			Logger.error(ex);
			return null;
		}		
			
		try {
			// Validate the loaded license and its certificate chain.
			LicenseValidator.validate(sl);			
			return sl;
		}
		catch (Exception ex) {
			// CASE: the certificates could not be verified.			
			Logger.error(ex);
		};
		
		return null;
	}
	
	public void saveLicense(StoredLicense sl) {
		try {
			// Null clears both keys, so later loads return null and the verified flag becomes
			// false.
			if (sl==null) {
				propertyStore.setProperty(USAGE_TOKEN_KEY, null);
				propertyStore.setProperty(CERTIFICATE_CHAIN_KEY, null);				
			}
			else {			
				String ust = sl.getUsageToken().encodeBase64();
				List<String> chainParts = new ArrayList<String>();
				for (Certificate3T cert: sl.getCertificateChain()) {
					chainParts.add(cert.encodeBase64());
				}							
				
				propertyStore.setProperty(USAGE_TOKEN_KEY, ust);
				propertyStore.setProperty(CERTIFICATE_CHAIN_KEY, String.join(";", chainParts)); //$NON-NLS-1$
				
			}			
			
			// A failed save is only logged; the verified flag below is recomputed in either case.
			propertyStore.save();			
		}
		catch (Exception ex2) {
			Logger.error(ex2);
		}
		
		updateVerifiedState();
	}
	
	public Instant getLastRefreshAttempt() {
		String timeSt = propertyStore.getProperty(LAST_REFRESH_ATTEMPT_KEY, null);
		if (timeSt==null) {
			return null;
		}
		else {
			// Instant.parse throws on a malformed stored value, and unlike loadLicense this method
			// does not catch it.
			return Instant.parse(timeSt);
		}
	}
	
	public void setLastRefreshAttempt(Instant time) {
		if (time==null) {
			propertyStore.setProperty(LAST_REFRESH_ATTEMPT_KEY, null);
		}
		else {
			propertyStore.setProperty(LAST_REFRESH_ATTEMPT_KEY, time.toString());
		}
		propertyStore.save();
	}
	
	/**
	 * Does a full decode and validation on each call.
	 */
	private void updateVerifiedState() {
		StoredLicense sl = loadLicense();
		verified = (sl != null) && (sl.getStatus()==LicenseStatus.VERIFIED);		
	}
	
	public static boolean isVerified() {
		return verified;
	}
}
