// Stand-in for PersistentCookieJar's CookieCache (the library is not served here).
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/** The cookies held in memory. */
public interface CookieCache extends Iterable<Cookie> {
    /** Adds the cookies; each replaces the one of the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
