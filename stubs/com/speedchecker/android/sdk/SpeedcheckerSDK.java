// Stand-in for the Speedchecker SDK (not served by any registry): measures ping and upload against the endpoint in the system property ixsaren.speedtest.url.
package com.speedchecker.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.speedchecker.android.sdk.Public.BestServerListener;
import com.speedchecker.android.sdk.Public.Location;
import com.speedchecker.android.sdk.Public.Server;
import com.speedchecker.android.sdk.Public.SpeedTestListener;
import com.speedchecker.android.sdk.Public.SpeedTestOptions;
import com.speedchecker.android.sdk.Public.SpeedTestResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The endpoint (e.g. http://127.0.0.1:8080/speedtest) answers GET /ping with the server's name and
 * POST /upload with the number of bytes it received. Ping is the time of that GET; upload is
 * UPLOAD_BYTES posted and timed until the reply. Calls run one after another on a background thread;
 * the results reach the listener on the main thread.
 */
public final class SpeedcheckerSDK {
    /** System property holding the endpoint. */
    public static final String ENDPOINT_PROPERTY = "ixsaren.speedtest.url";

    private SpeedcheckerSDK() {
    }

    /** Nothing to set up: the endpoint is read when a test runs. */
    public static void init(Context context) {
    }

    public static final class SpeedTest {
        static final int UPLOAD_BYTES = 512 * 1024;
        private static final int CHUNK_BYTES = 32 * 1024;
        private static final int CONNECT_TIMEOUT_MS = 5_000;
        private static final int READ_TIMEOUT_MS = 15_000;

        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "SpeedTest");
            thread.setDaemon(true);
            return thread;
        });

        private static volatile SpeedTestListener listener;

        private SpeedTest() {
        }

        public static void setOnSpeedTestListener(SpeedTestListener speedTestListener) {
            listener = speedTestListener;
        }

        /**
         * Asks the endpoint for its name; the callback gets a server named by that reply (its city
         * being the name, its country unknown), or null when there is no endpoint or no reply.
         */
        public static void getBestServer(Context context, BestServerListener callback) {
            EXECUTOR.execute(() -> {
                deliver(SpeedTestListener::onFindingBestServerStarted);
                Server server = null;
                String endpoint = endpoint();
                if (endpoint == null) {
                    deliver(l -> l.onFetchServerFailed(-1));
                } else {
                    try {
                        server = new Server(new Location(ping(endpoint).name, null));
                    } catch (HttpStatusException e) {
                        deliver(l -> l.onFetchServerFailed(e.code));
                    } catch (IOException e) {
                        deliver(l -> l.onFetchServerFailed(-1));
                    }
                }
                Server found = server;
                onMainThread(() -> callback.onBestServerFound(found));
            });
        }

        /** Runs ping, then upload; options.downloadTimeMs is kept but no download test runs. */
        public static void startTest(Context context, SpeedTestOptions options) {
            EXECUTOR.execute(SpeedTest::runTest);
        }

        private static void runTest() {
            String endpoint = endpoint();
            if (endpoint == null) {
                deliver(l -> l.onTestFatalError("No speed test endpoint: " + ENDPOINT_PROPERTY + " is not set"));
                return;
            }
            deliver(SpeedTestListener::onTestStarted);
            try {
                deliver(SpeedTestListener::onPingStarted);
                Ping ping = ping(endpoint);
                deliver(l -> l.onPingFinished(ping.millis, 0));

                deliver(SpeedTestListener::onUploadTestStarted);
                double uploadMbps = upload(endpoint);
                deliver(l -> l.onUploadTestFinished(uploadMbps));

                SpeedTestResult result = new SpeedTestResult((float) uploadMbps, ping.millis, ping.name);
                deliver(l -> l.onTestFinished(result));
            } catch (IOException e) {
                deliver(l -> l.onTestFatalError("Speed test endpoint not reachable: " + e));
            }
        }

        private static String endpoint() {
            String endpoint = System.getProperty(ENDPOINT_PROPERTY);
            if (endpoint == null || endpoint.isEmpty()) return null;
            return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        }

        private static final class Ping {
            final int millis;
            final String name;

            Ping(int millis, String name) {
                this.millis = millis;
                this.name = name;
            }
        }

        private static Ping ping(String endpoint) throws IOException {
            long start = System.nanoTime();
            HttpURLConnection connection = open(endpoint + "/ping");
            String name = readReply(connection).trim();
            int millis = (int) ((System.nanoTime() - start) / 1_000_000L);
            return new Ping(millis, name);
        }

        /** Posts UPLOAD_BYTES in chunks, reporting progress; the speed counts the bytes the server received. */
        private static double upload(String endpoint) throws IOException {
            HttpURLConnection connection = open(endpoint + "/upload");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(UPLOAD_BYTES);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] chunk = new byte[CHUNK_BYTES];
            long start = System.nanoTime();
            try (OutputStream out = connection.getOutputStream()) {
                for (int sent = 0; sent < UPLOAD_BYTES; ) {
                    int length = Math.min(CHUNK_BYTES, UPLOAD_BYTES - sent);
                    out.write(chunk, 0, length);
                    sent += length;
                    int percent = (int) (sent * 100L / UPLOAD_BYTES);
                    double speed = megabitsPerSecond(sent, start);
                    double megabytes = sent / 1_000_000.0;
                    deliver(l -> l.onUploadTestProgress(percent, speed, megabytes));
                }
            }
            String reply = readReply(connection).trim();
            long received;
            try {
                received = Long.parseLong(reply);
            } catch (NumberFormatException e) {
                throw new IOException("Unexpected upload reply: " + reply, e);
            }
            return megabitsPerSecond(received, start);
        }

        private static double megabitsPerSecond(long bytes, long startNanos) {
            long nanos = Math.max(1L, System.nanoTime() - startNanos);
            return bytes * 8.0 / 1_000_000.0 / (nanos / 1_000_000_000.0);
        }

        private static HttpURLConnection open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            return connection;
        }

        private static final class HttpStatusException extends IOException {
            final int code;

            HttpStatusException(int code, String url) {
                super("HTTP " + code + " from " + url);
                this.code = code;
            }
        }

        private static String readReply(HttpURLConnection connection) throws IOException {
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new HttpStatusException(code, connection.getURL().toString());
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                    return new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void deliver(Consumer<SpeedTestListener> callback) {
            onMainThread(() -> {
                SpeedTestListener current = listener;
                if (current != null) callback.accept(current);
            });
        }

        private static void onMainThread(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
