/*
 * Builds the audio settings screen from XML, then narrows the sample-rate and channel-count lists
 * to what the codec chosen for the audio/mp4a-latm MIME type reports. When the stored choice is
 * not offered, it falls back to the first offered value. onCreatePreferences must store the
 * capabilities in the two fields before the init methods read them. A Bluetooth switch leaves the
 * Bluetooth source as the only editable audio option; the change listener re-applies this and
 * shows a help dialog when the switch turns on.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Bundle;

import androidx.preference.ListPreference;

import com.ixsaren.android.R;
import com.dorsara.streamer.SettingsUtils;

public final class PreferenceFragmentAudio extends PreferenceFragmentBase {
    /**
     * Defaults that stand until onCreatePreferences replaces them with the codec's reported
     * values.
     */
    private int[] mSupportedSampleRates = new int[] {44100};
    private int mMaxInputChannelCount = 1;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_audio, rootKey);

        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        MediaCodecInfo codecInfo = SettingsUtils.selectCodec("audio/mp4a-latm");
        MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType("audio/mp4a-latm");
        MediaCodecInfo.AudioCapabilities audioCaps = codecCaps.getAudioCapabilities();

        mSupportedSampleRates = audioCaps.getSupportedSampleRates();
        mMaxInputChannelCount = audioCaps.getMaxInputChannelCount();

        initSampleRate();
        initChannelCount();
        updateAll();
        // Applies the stored Bluetooth choice once at creation; later changes arrive through
        // onSharedPreferenceChanged.
        setBluetooth(SettingsUtils.useBluetooth(ctx));
    }

    /**
     * Replaces the list with one entry per reported rate, using the decimal number as both label
     * and value. Example: rates {8000, 44100, 48000} with a stored "22050" give three entries,
     * find no match, and reset the value to "8000", the first entry. Android returns a null rate
     * array when a codec describes its rates as ranges.
     */
    private void initSampleRate() {
        ListPreference sampleRatePref = findPreference(getString(R.string.sample_rate_key));

        if (sampleRatePref == null) {
            return;
        }

        if (mSupportedSampleRates == null || mSupportedSampleRates.length == 0) {
            // no supported rates reported, keep the existing entries
            sampleRatePref.setSummary(sampleRatePref.getEntry());
            return;
        }

        String[] sampleRateNames = new String[mSupportedSampleRates.length];
        String[] sampleRateValues = new String[mSupportedSampleRates.length];

        String selected = sampleRatePref.getValue();
        boolean selectedValueSupported = false;

        for(int i = 0; i < mSupportedSampleRates.length; ++i) {
            sampleRateNames[i] = Integer.toString(mSupportedSampleRates[i]);
            sampleRateValues[i] = Integer.toString(mSupportedSampleRates[i]);
            if(sampleRateValues[i].equals(selected)) {
                selectedValueSupported = true;
            }
        }

        sampleRatePref.setEntries(sampleRateNames);
        sampleRatePref.setEntryValues(sampleRateValues);

        if (!selectedValueSupported) {
            sampleRatePref.setValue(sampleRateNames[0]);
        }

        // Set after any fallback, so the summary shows the label of the value actually stored.
        sampleRatePref.setSummary(sampleRatePref.getEntry());
    }

    /**
     * Offers mono and stereo (values "1" and "2") when the codec takes more than one input
     * channel, otherwise mono only. Example: a maximum of 1 with a stored "2" finds no match, so
     * the value is reset to "1" and the summary shows the mono label.
     */
    private void initChannelCount() {
        ListPreference channelCountPref = findPreference(getString(R.string.channel_count_key));

        if (channelCountPref == null) {
            return;
        }

        String[] channelLabels;
        String[] channelValues;

        if (mMaxInputChannelCount > 1) {
            channelLabels = new String[] { getString(R.string.mono), getString(R.string.stereo) };
            channelValues = new String[] { "1", "2" };
        } else {
            channelLabels = new String[] { getString(R.string.mono) };
            channelValues = new String[] { "1" };
        }

        boolean isSupported = false;
        String value = channelCountPref.getValue();

        for (String channel : channelValues) {
            if (channel.equals(value)) {
                isSupported = true;
                break;
            }
        }

        channelCountPref.setEntries(channelLabels);
        channelCountPref.setEntryValues(channelValues);

        if (!isSupported) {
            channelCountPref.setValue(channelValues[0]);
        }

        channelCountPref.setSummary(channelCountPref.getEntry());
    }

    /**
     * Every other key goes to the base summary logic; the two audio-source lists skip it, so their
     * summaries are never replaced by the selected entry label.
     */
    @Override
    protected void updateSummary(String key) {
        if (key.equals(getString(R.string.pref_audio_src_key)) || key.equals(getString(R.string.bluetooth_src_key))) {
            // audio source summaries are not updated
        } else {
            super.updateSummary(key);
        }
    }

    /**
     * In Bluetooth mode only the Bluetooth source list stays editable, and otherwise it is the
     * only one greyed out. If any of the four lists is missing, none of them is changed.
     */
    private void setBluetooth(boolean enabled) {
        ListPreference channelCount = findPreference(getString(R.string.channel_count_key));
        ListPreference sampleRate = findPreference(getString(R.string.sample_rate_key));
        ListPreference pref_audio_src  = findPreference(getString(R.string.pref_audio_src_key));
        ListPreference bluetooth_src = findPreference(getString(R.string.bluetooth_src_key));

        if (channelCount == null || sampleRate == null || pref_audio_src == null || bluetooth_src == null) {
            return;
        }

        channelCount.setEnabled(!enabled);
        sampleRate.setEnabled(!enabled);
        pref_audio_src.setEnabled(!enabled);
        bluetooth_src.setEnabled(enabled);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base call refreshes the changed key's summary before the Bluetooth state is
        // re-applied.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (key.equals(getString(R.string.bluetooth_key))) {
            boolean enabled = SettingsUtils.useBluetooth(getActivity());
            setBluetooth(enabled);
            if (enabled) {
                showDialog(R.string.bluetooth_help_title, R.string.bluetooth_help);
            }
        }
    }
}
