/*
 * Saves OIDC tokens to a named PropertyStore and reads them back, as a lazily created singleton.
 * saveTokens, loadTokens and clear each hold the same lock, so a load never runs while one of
 * these calls is writing. Saving requires non-blank access, refresh and id tokens, and loading
 * returns empty unless all four values, expiry included, are present and non-blank.
 */
package app.session.accessmanager;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import t3.common.oidc.OidcTokens;
import t3.utils.prefs.PropertyStore;

public class TokenStore {

	private final Object lock = new Object();
	private final String EXP_IN_SEC_KEY = "exp_in_sec";
	private final String ID_TOKEN_KEY = "id_token";
	private final String REFRESH_TOKEN_KEY = "refresh_token";
	private final String ACCESS_TOKEN_KEY = "access_token";

	private static TokenStore instance = null;

	private final PropertyStore propertyStore;

	public static synchronized TokenStore getInstance() {
		if (instance == null) {
			instance = new TokenStore();
		}
		return instance;
	}

	private TokenStore() {
		propertyStore = PropertyStore.forName("t3_access_manager_store");
	}


	public void saveTokens(OidcTokens tokenResponse) {
		synchronized (lock) {
			// Throws for null tokens or any blank token string; the expiry value is not checked.
			if (tokenResponse == null || StringUtils.isAnyBlank(tokenResponse.getAccessToken(), tokenResponse.getRefreshToken(), tokenResponse.getIdToken())) {
				throw new RuntimeException("Bad parameters");
			}
			propertyStore.setProperty(ACCESS_TOKEN_KEY, tokenResponse.getAccessToken());
			propertyStore.setProperty(REFRESH_TOKEN_KEY, tokenResponse.getRefreshToken());
			propertyStore.setProperty(ID_TOKEN_KEY, tokenResponse.getIdToken());
			// Expiry is stored as decimal text, so 300 is written as "300".
			propertyStore.setProperty(EXP_IN_SEC_KEY, String.valueOf(tokenResponse.getExpiresIn()));

			// The store is saved once, after all four keys are set.
			propertyStore.save();
		}
	}

	public Optional<OidcTokens> loadTokens() {
		synchronized (lock) {
			var accessToken = readProperty(ACCESS_TOKEN_KEY);
			var refreshToken = readProperty(REFRESH_TOKEN_KEY);
			var idToken = readProperty(ID_TOKEN_KEY);
			var expInStr = readProperty(EXP_IN_SEC_KEY);
			// readProperty maps blank to null, so missing and blank values both give an empty
			// result.
			if (StringUtils.isAnyBlank(accessToken, refreshToken, idToken, expInStr)) {
				return Optional.empty();
			}
			// A non-numeric stored expiry makes parseInt throw NumberFormatException instead of
			// returning empty; "300" gives 300.
			int expInSec = Integer.parseInt(expInStr);
			return Optional.of(new OidcTokens(idToken, accessToken, refreshToken, expInSec));
		}
	}

	private String readProperty(String key) {
		var value = propertyStore.getProperty(key);
		// Blank values come back as null, so callers can treat blank and missing values the same
		// way.
		return StringUtils.isBlank(value) ? null : value;
	}

	public void clear() {
		synchronized (lock) {
			// All four keys are set to null and saved together, under the same lock as saving and
			// loading.
			propertyStore.setProperty(ACCESS_TOKEN_KEY, null);
			propertyStore.setProperty(REFRESH_TOKEN_KEY, null);
			propertyStore.setProperty(ID_TOKEN_KEY, null);
			propertyStore.setProperty(EXP_IN_SEC_KEY, null);
			propertyStore.save();
		}
	}
}
