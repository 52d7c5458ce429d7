// Stand-in for the streaming library's connection base (com.dorsara.libstream), which no registry
// serves: a connection runs on its own thread from start() to stop() and counts what it sent.
package com.dorsara.libstream;

abstract class BaseConnection {
    abstract void start();

    abstract void stop();

    abstract long getVideoFrameCount();

    abstract long getAudioFrameCount();

    abstract long getBytesSent();

    abstract long getPacketsSent();

    abstract long getPacketsDropped();
}
