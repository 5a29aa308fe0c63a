// Stand-in for PersistentCookieJar's SetCookieCache (the library is not served here).
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/** A cookie cache keyed by name, domain, path and secure flag. */
public class SetCookieCache implements CookieCache {
    private final Map<String, Cookie> mCookies = new LinkedHashMap<>();

    /** The identity of a cookie, also the persistor's key: "scheme://domain/path|name". */
    public static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    @Override
    public synchronized void addAll(Collection<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            mCookies.put(key(cookie), cookie);
        }
    }

    @Override
    public synchronized void clear() {
        mCookies.clear();
    }

    /** Iterates a snapshot; remove() takes the cookie out of the cache. */
    @Override
    public synchronized Iterator<Cookie> iterator() {
        final Iterator<Cookie> snapshot = new java.util.ArrayList<>(mCookies.values()).iterator();
        return new Iterator<Cookie>() {
            private Cookie mCurrent;

            @Override
            public boolean hasNext() {
                return snapshot.hasNext();
            }

            @Override
            public Cookie next() {
                mCurrent = snapshot.next();
                return mCurrent;
            }

            @Override
            public void remove() {
                synchronized (SetCookieCache.this) {
                    mCookies.remove(key(mCurrent));
                }
            }
        };
    }
}
