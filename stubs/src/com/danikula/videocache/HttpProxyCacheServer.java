// Stand-in for com.danikula:videocache's HttpProxyCacheServer (the library is not served here).
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A video cache: a URL that is cached whole plays from its file; any other is fetched into the
 * cache in the background while it plays from the network. The oldest files go when the cache
 * outgrows its size.
 */
public class HttpProxyCacheServer {
    private final File mCacheDir;
    private final long mMaxCacheSize;
    private final Set<String> mLoading = new HashSet<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        mCacheDir = cacheDir;
        mMaxCacheSize = maxCacheSize;
    }

    /** The cached file's URI if the video is cached, else {@code url} (and caching starts). */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        synchronized (mLoading) {
            if (mLoading.add(url)) {
                mExecutor.execute(() -> fetch(url, file));
            }
        }
        // Unlike the library, which returns the address of its local proxy server so that playback
        // and caching share one download, this stub returns the URL unchanged. The player then
        // streams from the network while fetch downloads the same file a second time in the
        // background.
        return url;
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            String path = Uri.parse(url).getLastPathSegment();
            int dot = path == null ? -1 : path.lastIndexOf('.');
            return new File(mCacheDir, String.format("%032x", new BigInteger(1, digest))
                    + (dot >= 0 ? path.substring(dot) : ""));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fetch(String url, File file) {
        File part = new File(file.getPath() + ".download");
        try (InputStream in = new URL(url).openStream()) {
            mCacheDir.mkdirs();
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (part.renameTo(file)) {
                trim();
            }
        } catch (IOException e) {
            part.delete();
        } finally {
            synchronized (mLoading) {
                mLoading.remove(url);
            }
        }
    }

    private void trim() {
        File[] files = mCacheDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (int i = 0; i < files.length - 1 && total > mMaxCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    public static final class Builder {
        private File mCacheDir;
        private long mMaxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            mCacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            mCacheDir = file;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            mMaxCacheSize = maxSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(mCacheDir, mMaxCacheSize);
        }
    }
}
