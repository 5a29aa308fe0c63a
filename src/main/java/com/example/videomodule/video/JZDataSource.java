package com.example.videomodule.video;

/**
 * What a player plays: one url and its title.
 */
public class JZDataSource {
    public final Object url;
    public final String title;

    public JZDataSource(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public Object getCurrentUrl() {
        return url;
    }
}
