package com.alnerio.stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's speaker: Robolectric's AudioTrack takes byte writes only, so the
 * app's 16-bit sample writes are handed on as little-endian bytes, where
 * ShadowAudioTrack.addAudioDataListener hears them. Registered in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class PhoneSpeaker extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
    }
}
