/*
 * Immutable playlist entry holding a channel's display name, its group label and its stream URL,
 * all fixed at construction.
 */
package com.lanritro.pstvcm;

public class Channel {

    private final String name;
    private final String group;
    private final String url;

    public Channel(String name, String group, String url) {
        this.name = name;
        this.group = group;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getUrl() {
        return url;
    }
}
