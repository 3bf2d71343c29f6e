// Plain stand-in for the platform's authentication settings service: the callers only look it up and hand it on.
package org.gardavan.sengee.debug;

import org.gardavan.footstone.auth.AuthSettingsService;

/**
 * Registered so that the operators' look-ups find it; it holds no settings of its own.
 */
public class AuthSettingsServiceMockup implements AuthSettingsService {
}
