package com.lanritro.pstvcm;

/**
 * A channel of the history list; play is 1 once the channel has been played.
 */
public class channelh extends Channel {

    private final int play;

    public channelh(String name, String group, String url, int play) {
        super(name, group, url);
        this.play = play;
    }

    public int getPlay() {
        return play;
    }
}
