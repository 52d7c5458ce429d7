/*
 * Static helpers that hand each call straight to a media parser input reader, a new web message or
 * a media session service, keeping no state of their own.
 */
package androidx.tracing;

import android.app.Notification;
import android.media.MediaParser;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.media3.session.MediaSessionService;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Any IOException thrown by the reader reaches the caller unchanged.
     */
    public static int read(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws java.io.IOException {
        return reader.read(buffer, offset, length);
    }

    public static long getLength(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    /**
     * A value of any other type throws ClassCastException here, while null passes through as null.
     */
    public static MediaParser.InputReader asInputReader(Object value) {
        return (MediaParser.InputReader) value;
    }

    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static void touchApi() {
    }

    /**
     * The foreground service type is passed as the third argument.
     */
    public static void startForeground(MediaSessionService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
