// Stand-in for androidx.media3.session.MediaSessionService (media3 is not served): a plain Service,
// enough for androidx/tracing/Trace$$ExternalSyntheticApiModelOutline0.java to compile.
package androidx.media3.session;

import android.app.Service;

public abstract class MediaSessionService extends Service {
}
