// Stand-in for the streaming library's RIST settings (com.dorsara.libstream), which no registry
// serves.
package com.dorsara.libstream;

public class RistConfig {
    public enum RIST_PROFILE {
        SIMPLE,
        MAIN,
        ADVANCED
    }

    public String uri;
    public Streamer.MODE mode = Streamer.MODE.AUDIO_VIDEO;
    public RIST_PROFILE profile = RIST_PROFILE.MAIN;
}
