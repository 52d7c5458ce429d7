// Stand-in for the streaming library's connection callback (com.dorsara.libstream), which no
// registry serves: what a connection reads from the engine and where it reports its states.
package com.dorsara.libstream;

import com.dorsara.libsrtsender.SrtSender;

interface ConnectionListener {
    StreamBuffer getStreamBuffer();

    SrtSender getSrtSender();

    void onStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status);
}
