// Stand-in for the streaming library's audio encoder output (com.dorsara.libstream), which no
// registry serves: where encoded audio frames go.
package com.dorsara.libstream;

interface AudioListener {
    void onAudioFrame(MediaFrame frame);
}
