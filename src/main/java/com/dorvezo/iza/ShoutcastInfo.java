/*
 * Holds the parsed fields of one Shoutcast status reading; parse builds instances from page text,
 * and empty() returns the single instance with zero counts and an empty title.
 */
package com.dorvezo.iza;

import java.util.Locale;

/**
 * One reading of a Shoutcast server's status page 7.html. The shared empty() instance means no
 * stream data; callers compare with it by reference.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    int currentListeners;
    /**
     * Non-zero while the stream is up.
     */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /**
     * In kbps.
     */
    int bitrate;
    private final String songTitle;

    private ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; empty, never null, when the server names none.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the body of a 7.html page, for example "3,1,5,100,2,128,Artist - Song": current
     * listeners, stream status, peak, max and unique listeners, bitrate and the song title, which
     * may itself hold commas. Null when the page has no such body.
     */
    static ShoutcastInfo parse(String page) {
        // The tags are found case-insensitively in a lowered copy, while the fields are cut from
        // the page itself so the title keeps its case.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        // The closing tag is sought only after the opening one; with no opening tag start is -1,
        // which indexOf treats as 0, and the check below returns null.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        // The limit of 7 leaves every comma after the sixth in the title, e.g. "1,1,1,9,1,64,A, B"
        // gives the title "A, B".
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo(values[6].trim());
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
