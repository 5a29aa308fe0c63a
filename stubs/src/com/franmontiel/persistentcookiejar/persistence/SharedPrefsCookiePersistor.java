// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (the library is not served here).
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps cookies in the SharedPreferences "CookiePersistence": one entry per cookie, holding the
 * cookie in Set-Cookie form, read back with Cookie.parse against its own domain and path.
 */
public class SharedPrefsCookiePersistor implements CookiePersistor {
    private final SharedPreferences mPreferences;

    public SharedPrefsCookiePersistor(Context context) {
        mPreferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            String origin = entry.getKey().substring(0, entry.getKey().lastIndexOf('|'));
            HttpUrl url = HttpUrl.parse(origin);
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Cookie cookie : cookies) {
            // The library stores each cookie Java-serialized. This stub stores the cookie's
            // Set-Cookie text and loadAll parses it back, so an expiry keeps only whole seconds.
            editor.putString(SetCookieCache.key(cookie), cookie.toString());
        }
        editor.commit();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.key(cookie));
        }
        editor.commit();
    }

    @Override
    public void clear() {
        mPreferences.edit().clear().commit();
    }
}
