/*
 * Keeps an ordered list of channel id and name pairs, and finds either one from the other by a
 * linear scan that returns the first match. A missing id gives a null name, and a missing name
 * gives id 0.
 */
package com.jalvilix.androidsdk.player.caption;

import java.util.ArrayList;

public class ChannelTable {
    private ArrayList<ChannelEntry> channels = new ArrayList<>();


    /**
     * Returns the live list, so callers see the table itself and can change it.
     */
    protected ArrayList<ChannelEntry> getChannels() {
        return this.channels;
    }

    protected void addChannel(int id, String name) {
        channels.add(new ChannelEntry(id, name));
    }

    public String getChannelName(int id) {
        for (ChannelEntry entry : channels) {
            if (entry.id == id) {
                return entry.name;
            }
        }
        return null;
    }

    public int getChannelId(String name) {
        for (ChannelEntry entry : channels) {
            // The reference test lets a null name match an entry whose name is null.
            if (entry.name == name || (entry.name != null && entry.name.equals(name))) {
                return entry.id;
            }
        }
        return 0;
    }

    protected class ChannelEntry {
        public int id;
        public String name;

        public ChannelEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
