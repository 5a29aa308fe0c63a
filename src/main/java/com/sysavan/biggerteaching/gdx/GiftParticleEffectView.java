/*
 * Gifts move from addGift into pending, then into running on a render call once their file loads,
 * and leave on the first render at or after startAt + duration. Every method touching the two
 * lists is synchronized on this object. While paused, render returns at once, so nothing starts or
 * ends. dispose empties both lists and sends no over broadcast.
 */
package com.sysavan.biggerteaching.gdx;

import android.content.Context;
import android.content.Intent;

import com.badlogic.gdx.ApplicationListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The libGDX application of the coin celebration: plays gift particle effects, each read from a
 * gift file (a "duration: ms" line), and tells the activity by
 * broadcast when one begins and when one is over.
 */
public class GiftParticleEffectView implements ApplicationListener {
    public static final String ACTION_PARTICLE_BEGIN = "youku.laifeng.broadcast.particlebegin";
    public static final String ACTION_PARTICLE_OVER = "youku.laifeng.broadcast.particleover";
    /**
     * Duration in milliseconds, used when a gift file has no duration line.
     */
    private static final long DEFAULT_DURATION = 1500;

    private final Context context;
    private final List<Gift> pending = new ArrayList<>();
    private final List<Gift> running = new ArrayList<>();
    private boolean paused;

    static final class Gift {
        final String path;
        long duration = DEFAULT_DURATION;
        long startAt;

        Gift(String path) {
            this.path = path;
        }
    }

    public GiftParticleEffectView(Context context) {
        this.context = context;
    }

    public static boolean fileIsExist(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Queues the gift of file path; it starts at the next frame.
     */
    public synchronized void addGift(String path) {
        pending.add(new Gift(path));
    }

    @Override
    public void create() {
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public synchronized void render() {
        if (paused) {
            return;
        }
        long now = System.currentTimeMillis();
        // Each pending gift is removed before loading, so one that fails to load is dropped with
        // no broadcast. All gifts started in one call share the same startAt.
        for (Iterator<Gift> it = pending.iterator(); it.hasNext(); ) {
            Gift gift = it.next();
            it.remove();
            if (load(gift)) {
                gift.startAt = now;
                running.add(gift);
                send(ACTION_PARTICLE_BEGIN);
            }
        }
        for (Iterator<Gift> it = running.iterator(); it.hasNext(); ) {
            Gift gift = it.next();
            // Example: startAt 10000 with duration 1500 ends at the first render where now is at
            // least 11500, so the end falls on a frame. A duration of 0 or less ends in the same
            // call that began it, sending begin and then over.
            if (now >= gift.startAt + gift.duration) {
                it.remove();
                send(ACTION_PARTICLE_OVER);
            }
        }
    }

    /**
     * Reads key: value lines, where the key is the trimmed text before the first colon. "duration:
     * 2000" sets 2000, lines without a colon are skipped, and a later duration line overrides an
     * earlier one. A missing or unreadable file, or a non-numeric value, returns false.
     */
    private boolean load(Gift gift) {
        if (!fileIsExist(gift.path)) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(gift.path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                if ("duration".equals(line.substring(0, colon).trim())) {
                    gift.duration = Long.parseLong(line.substring(colon + 1).trim());
                }
            }
            return true;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    public synchronized boolean isPlaying() {
        return !pending.isEmpty() || !running.isEmpty();
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public synchronized void dispose() {
        pending.clear();
        running.clear();
    }
}
