/*
 * Connects the preference screens and the streaming code. Each getter reads one key from the
 * default SharedPreferences, falls back to a string-resource default and converts the value to the
 * type the streamer takes. Most numbers are stored as strings and parsed on every call, so a
 * non-numeric stored value throws NumberFormatException. Camera choices mix stored values with
 * device queries: isCamera2Enabled can probe hardware levels, and videoSize checks the stored
 * index against a CameraInfo. parseUrl checks a destination URL in steps and reports the first
 * problem it finds.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.ixsaren.android.R;
import com.dorsara.libstream.Streamer;

/**
 * Reads the settings screens' values from the default shared preferences, with the defaults the
 * screens use, and checks stream URLs.
 */
public final class SettingsUtils {
    private SettingsUtils() {
    }

    /**
     * The outcome of parseUrl: uri is the checked URL, or null with error set to the reason.
     * scheme, host and port are the URL's parts (port -1 when absent).
     */
    public static final class UriResult {
        /**
         * Set only after every check has passed.
         */
        public String uri;
        public String error;
        public String scheme;
        public String host;
        /**
         * Stays -1 both before parsing and when the URL has no port.
         */
        public int port = -1;

        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        public boolean isRtsp() {
            return isRtsp(scheme);
        }

        public boolean isSrt() {
            return isSrt(scheme);
        }

        public static boolean isRtmp(String scheme) {
            return "rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme);
        }

        public static boolean isRtsp(String scheme) {
            return "rtsp".equalsIgnoreCase(scheme) || "rtsps".equalsIgnoreCase(scheme);
        }

        public static boolean isSrt(String scheme) {
            return "srt".equalsIgnoreCase(scheme);
        }
    }

    /**
     * rtmp(s)://[user:password@]host[:port]/app/stream, rtsp(s)://[user:password@]host[:port][/path]
     * and srt://host:port (the port is required for SRT).
     */
    public static UriResult parseUrl(Context context, String url) {
        final UriResult result = new UriResult();
        // Null, empty or whitespace-only input fails before any parsing.
        if (url == null || url.trim().isEmpty()) {
            result.error = context.getString(R.string.no_url);
            return result;
        }
        final String trimmed = url.trim();
        // Uri.parse does not validate. Each part is checked below, and the first failing check
        // sets error and returns with uri still null.
        final Uri uri = Uri.parse(trimmed);

        result.scheme = uri.getScheme();
        if (result.scheme == null) {
            result.error = context.getString(R.string.no_scheme);
            return result;
        }
        if (!result.isRtmp() && !result.isRtsp() && !result.isSrt()) {
            // A scheme such as http fails here, and the message names that scheme.
            result.error = context.getString(R.string.unsupported_scheme, result.scheme);
            return result;
        }

        result.host = uri.getHost();
        // A URL without a host part fails here.
        if (TextUtils.isEmpty(result.host)) {
            result.error = context.getString(R.string.no_host);
            return result;
        }
        result.port = uri.getPort();
        // Only SRT requires a port. rtmp and rtsp URLs keep -1 when none is given.
        if (result.isSrt() && result.port == -1) {
            result.error = context.getString(R.string.no_port);
            return result;
        }

        // rtmp needs both app and stream in the path.
        if (result.isRtmp() && uri.getPathSegments().size() < 2) {
            result.error = context.getString(R.string.no_app_stream);
            return result;
        }

        // Credentials must be user:password with both parts non-empty. "user:", ":pass" and "user"
        // all fail, while "user:pass" passes.
        final String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            final int colon = userInfo.indexOf(':');
            if (colon <= 0 || colon == userInfo.length() - 1) {
                result.error = context.getString(R.string.need_login_pass);
                return result;
            }
        }

        // Returns the trimmed text itself rather than a rebuilt URI.
        result.uri = trimmed;
        return result;
    }

    /**
     * The first encoder for this MIME type, or null when the device has none.
     */
    public static MediaCodecInfo selectCodec(String mimeType) {
        // REGULAR_CODECS leaves out codecs meant only for tunneled or secure use. The list order
        // decides which encoder is returned.
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                // The MIME comparison ignores case.
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Camera2 is used by default only when every camera supports more than the legacy level.
     */
    public static boolean allowCamera2Support(Context context) {
        final android.hardware.camera2.CameraManager manager =
                (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            final String[] cameraIds = manager.getCameraIdList();
            // A device with no cameras counts as lacking Camera2 support.
            if (cameraIds.length == 0) {
                return false;
            }
            for (String cameraId : cameraIds) {
                final Integer level = manager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // A missing level counts as legacy, and one legacy camera turns Camera2 off for
                // every camera.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
            return true;
        } catch (CameraAccessException e) {
            // An access error also gives false, so the old API is used.
            return false;
        }
    }

    /**
     * With developer options on, the Camera2 switch decides; otherwise the device does.
     */
    public static boolean isCamera2Enabled(Context context) {
        // With developer options off, the stored Camera2 switch is ignored.
        if (getBoolean(context, R.string.pref_devopts_key, R.string.pref_devopts_default)) {
            return getBoolean(context, R.string.pref_camera2_key, R.string.pref_camera2_default);
        }
        return allowCamera2Support(context);
    }

    public static String cameraId(Context context) {
        return prefs(context).getString(context.getString(R.string.cam_key), context.getString(R.string.cam_default));
    }

    /**
     * 1280x720 when the camera has it, otherwise its first size.
     */
    public static int getDefaultVideoSize(CameraInfo cameraInfo) {
        for (int i = 0; i < cameraInfo.recordSizes.length; i++) {
            // The first match wins. An empty array also gives 0, so callers check the length
            // first, as videoSize does.
            if (cameraInfo.recordSizes[i].equals(new Streamer.Size(1280, 720))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The stored index into the camera's record sizes; "-1" (nothing chosen) or an index the
     * camera lacks gives the default size. Null for a camera without sizes.
     */
    public static Streamer.Size videoSize(Context context, CameraInfo cameraInfo) {
        if (cameraInfo.recordSizes.length == 0) {
            return null;
        }
        // The index is stored as a string. For example, a stored "3" for a camera with 2 sizes
        // falls back to the default size.
        int index = Integer.parseInt(prefs(context).getString(context.getString(R.string.video_size_key), "-1"));
        if (index < 0 || index >= cameraInfo.recordSizes.length) {
            index = getDefaultVideoSize(cameraInfo);
        }
        return cameraInfo.recordSizes[index];
    }

    /**
     * The range chosen on the video screen, or null when none is stored.
     */
    public static Streamer.FpsRange fpsRange(Context context) {
        final SharedPreferences prefs = prefs(context);
        final String minKey = context.getString(R.string.fps_range_min_key);
        final String maxKey = context.getString(R.string.fps_range_max_key);
        // Both ends must be stored, and one alone counts as none. The 0 defaults below are never
        // reached because both keys exist.
        if (!prefs.contains(minKey) || !prefs.contains(maxKey)) {
            return null;
        }
        return new Streamer.FpsRange(prefs.getInt(minKey, 0), prefs.getInt(maxKey, 0));
    }

    /**
     * The focus mode the camera starts with; the preview gestures change it from there.
     */
    public static Streamer.FOCUS_MODE focusMode(Context context) {
        final String mode = prefs(context).getString(context.getString(R.string.pref_focus_mode_key),
                context.getString(R.string.focus_mode_continuous_video));
        // Anything other than the infinity value, including an unknown value, gives continuous
        // video. This setting never yields LOCKED.
        return mode.equals(context.getString(R.string.focus_mode_infinity))
                ? Streamer.FOCUS_MODE.INFINITY : Streamer.FOCUS_MODE.CONTINUOUS_VIDEO;
    }

    /**
     * In the camera's exposure compensation steps, 0 when none is stored.
     */
    public static int exposureCompensation(Context context) {
        // Parsed from a string, so "-2" means two steps below neutral.
        return Integer.parseInt(prefs(context).getString(context.getString(R.string.pref_exposure_compensation_key), "0"));
    }

    public static int videoStabilizationMode(Context context) {
        // The mode number is stored as a string, and an empty field reads as the off value.
        return getInt(context, R.string.video_stabilization_mode_key, R.string.video_stabilization_mode_off);
    }

    public static int opticalStabilizationMode(Context context) {
        return getInt(context, R.string.optical_stabilization_mode_key, R.string.video_stabilization_mode_off);
    }

    public static boolean adjustStreamOrientation(Context context) {
        return getBoolean(context, R.string.adjust_stream_orientation_key, R.string.adjust_stream_orientation_default);
    }

    public static boolean isVideoBitRateManual(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.manual_bitrate_key), false);
    }

    /**
     * The bit rate setting is in kbps; this returns bits per second.
     */
    public static int videoBitRate(Context context) {
        // A stored 2500 becomes 2500000.
        return getInt(context, R.string.bitrate_key, R.string.bitrate_default) * 1000;
    }

    public static int keyFrameInterval(Context context) {
        return getInt(context, R.string.key_frame_interval_key, R.string.key_frame_interval_default);
    }

    /**
     * The MIME type stored by the codec list, H.264 unless HEVC was chosen.
     */
    public static String videoCodec(Context context) {
        // Falls back to video/avc when nothing is stored.
        return prefs(context).getString(context.getString(R.string.video_codec_key), MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    public static boolean verticalVideo(Context context) {
        return getBoolean(context, R.string.vertical_video_key, R.string.vertical_video_default);
    }

    public static int sampleRate(Context context) {
        return getInt(context, R.string.sample_rate_key, R.string.sample_rate_default);
    }

    public static int channelCount(Context context) {
        return getInt(context, R.string.channel_count_key, R.string.channel_count_default);
    }

    public static boolean useBluetooth(Context context) {
        return getBoolean(context, R.string.bluetooth_key, R.string.bluetooth_default);
    }

    /**
     * The audio source (a MediaRecorder.AudioSource value), the Bluetooth one while the Bluetooth
     * microphone is on.
     */
    public static int audioSource(Context context) {
        // Both sources share one default, so an empty field in either reads as audio_src_default.
        return getInt(context, useBluetooth(context) ? R.string.bluetooth_src_key : R.string.pref_audio_src_key,
                R.string.audio_src_default);
    }

    public static boolean mp4Recording(Context context) {
        return getBoolean(context, R.string.pref_mp4rec_key, R.string.pref_mp4rec_default);
    }

    /**
     * Horizon and the buffer size are developer options: with those off, the defaults apply.
     */
    public static boolean horizon(Context context) {
        // Horizon stays off while developer options are off, whatever its own switch says.
        return getBoolean(context, R.string.pref_devopts_key, R.string.pref_devopts_default)
                && getBoolean(context, R.string.pref_horizon_key, R.string.pref_horizon_default);
    }

    public static int maxBufferItems(Context context) {
        if (getBoolean(context, R.string.pref_devopts_key, R.string.pref_devopts_default)) {
            return getInt(context, R.string.max_buffer_items_key, R.string.max_buffer_items_default);
        }
        // Uses the resource default directly and ignores any value stored while developer options
        // were on.
        return Integer.parseInt(context.getString(R.string.max_buffer_items_default));
    }

    public static boolean interleavedBuffer(Context context) {
        // Unlike horizon and the buffer size, this flag is read without the developer-options
        // check.
        return getBoolean(context, R.string.interleaved_buffer_key, R.string.interleaved_buffer_default);
    }

    /**
     * The overlay scale stored by the overlay screen, e.g. 1.5.
     */
    public static float overlayScaling(Context context) {
        // Float.parseFloat always expects a dot as the decimal separator, whatever the locale.
        return Float.parseFloat(prefs(context).getString(context.getString(R.string.video_overlay_scale_key),
                context.getString(R.string.video_overlay_scale_default)));
    }

    public static Bitmap.CompressFormat snapshotFormat(Context context) {
        final String format = prefs(context).getString(context.getString(R.string.pref_snapshot_format_key),
                context.getString(R.string.snapshot_jpeg));
        // Any value other than the PNG and WEBP strings gives JPEG.
        if (format.equals(context.getString(R.string.snapshot_png))) {
            return Bitmap.CompressFormat.PNG;
        } else if (format.equals(context.getString(R.string.snapshot_webp))) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    public static int snapshotQuality(Context context) {
        // Parsed from the stored string, with the snapshot_quality_90 resource as the default.
        return Integer.parseInt(prefs(context).getString(context.getString(R.string.pref_snapshot_quality_key),
                context.getString(R.string.snapshot_quality_90)));
    }

    private static SharedPreferences prefs(Context context) {
        // Fetched on every call, so each getter sees the latest saved value.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A number field left empty reads as its default.
     */
    private static int getInt(Context context, int keyId, int defaultId) {
        // Number fields are stored as strings, and an empty string means the field was cleared, so
        // the resource default is parsed instead.
        final String value = prefs(context).getString(context.getString(keyId), "");
        return Integer.parseInt(value.isEmpty() ? context.getString(defaultId) : value);
    }

    private static boolean getBoolean(Context context, int keyId, int defaultId) {
        // Defaults are "true" or "false" string resources, and any other text parses as false.
        return prefs(context).getBoolean(context.getString(keyId), Boolean.parseBoolean(context.getString(defaultId)));
    }
}
