// Stand-in for the streaming library's SRT settings (com.dorsara.libstream), which no registry
// serves.
package com.dorsara.libstream;

public class SrtConfig {
    public static final int CALLER = 0;

    public String host;
    public int port;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public int connectMode = CALLER;
    public String passphrase;
    public int pbkeylen = 16;
    public int latency;
    public int maxbw;
    public String streamid;
    public int retransmitalgo;
}
