// Stand-in for libGDX's ApplicationListener (libGDX is an engine with native code: a plain stand-in lets the app run).
package com.badlogic.gdx;

/** What a libGDX application does at each step of its life. */
public interface ApplicationListener {
    void create();

    void resize(int width, int height);

    void render();

    void pause();

    void resume();

    void dispose();
}
