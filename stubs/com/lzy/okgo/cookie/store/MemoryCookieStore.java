// Stand-in for OkGo 2.x (not served): cookies kept in memory, by host, as an okhttp3 CookieJar.
package com.lzy.okgo.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Implements okhttp3's CookieJar directly, unlike OkGo 2.x, whose MemoryCookieStore implements
 * OkGo's CookieStore and reaches okhttp only through CookieJarImpl.
 */
public class MemoryCookieStore implements CookieJar {

    private final Map<String, List<Cookie>> cookies = new HashMap<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        List<Cookie> stored = cookies.computeIfAbsent(url.host(), host -> new ArrayList<>());
        for (Cookie cookie : received) {
            stored.removeIf(old -> old.name().equals(cookie.name()) && old.path().equals(cookie.path()));
            stored.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        List<Cookie> stored = cookies.get(url.host());
        if (stored != null) {
            stored.removeIf(cookie -> cookie.expiresAt() < System.currentTimeMillis());
            for (Cookie cookie : stored) {
                if (cookie.matches(url)) {
                    matching.add(cookie);
                }
            }
        }
        return matching;
    }
}
