// Stand-in for the maker's AuthSettings: only the members this project calls.
package org.gardavan.footstone.auth;

/**
 * An account's authentication settings, as the auth settings service hands them out.
 */
public interface AuthSettings {
}
