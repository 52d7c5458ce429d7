/*
 * Persistent record of one stream destination whose public fields are saved by Sugar ORM. Sugar
 * ORM needs the empty constructor.
 */
package com.dorsara.streamer;

import com.orm.SugarRecord;

/**
 * A stream destination kept by Sugar ORM. mode is an ordinal of Streamer.MODE and auth of
 * Streamer.AUTH; the SRT fields (passphrase, pbkeylen, latency, maxbw, streamid) apply to srt://
 * URLs only.
 */
public class Connection extends SugarRecord {
    public String name;
    public String url;
    public int mode;
    public boolean active;
    public int auth;
    public String username;
    public String password;
    public String passphrase;
    /**
     * SRT key length in bytes, 16 for new records.
     */
    public int pbkeylen = 16;
    public int latency;
    public int maxbw;
    public String streamid;

    public Connection() {
    }

    public Connection(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
