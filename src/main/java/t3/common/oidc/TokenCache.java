/*
 * Keeps OIDC tokens per connection in one shared concurrent map and checks the application's
 * token-caching preference on both reads and writes. A read returns the stored tokens only while
 * caching is on and RefreshWindow says no refresh is due; otherwise the entry is evicted and null
 * is returned.
 */
package t3.common.oidc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.session.RefreshWindow;
import app.utils.connman.ConnectionSettings;
import t3.utils.prefs.app.AppPreferences;

public class TokenCache {

    private static TokenCache instance = new TokenCache();
    /**
     * ConnectionSettings is the key, so its equals and hashCode decide which connections share an
     * entry.
     */
    private Map<ConnectionSettings, OidcTokens> entries = new ConcurrentHashMap<>();

    public static TokenCache getInstance() {
        return instance;
    }

    public OidcTokens getTokens(ConnectionSettings key) {
        if (AppPreferences.getInstance().isTokenCachingEnabled() && hasValidTokens(key)) {
            return entries.get(key);
        } else {
            // Evicting here also while caching is off clears entries stored before the preference
            // was switched off.
            evict(key);
        }
        return null;
    }

    public void putTokens(ConnectionSettings key, OidcTokens tokens) {
        if (AppPreferences.getInstance().isTokenCachingEnabled()) {
            entries.put(key, tokens);
        }
    }

    public void evict(ConnectionSettings key) {
        entries.remove(key);
    }

    public boolean hasValidTokens(ConnectionSettings key) {
        boolean hasValidTokens = false;
        if (entries.containsKey(key)) {
            // A null RefreshWindow counts as not valid, so that entry is evicted on the next
            // getTokens call.
            var refreshWindow = RefreshWindow.fromToken(entries.get(key));
            if (refreshWindow != null) {
                hasValidTokens = !RefreshWindow.isRefreshDue(refreshWindow);
            }
        }
        return hasValidTokens;
    }
}
