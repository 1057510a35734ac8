package com.alnerio.android;

/**
 * 4-bit IMA ADPCM codec for the device's audio packets: 16 bytes hold 32 samples, low nibble
 * first. The state (predicted sample and step index) carries over from packet to packet until
 * initialize() resets it at the start of a stream.
 */
public class AudioDecoder {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
            66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
            408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
            7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623,
            27086, 29794, 32767};

    private int predicted;
    private int stepIndex;

    public void initialize() {
        predicted = 0;
        stepIndex = 0;
    }

    /**
     * 16 coded bytes to 32 samples of 16-bit little-endian PCM (64 bytes).
     */
    public byte[] decode(byte[] data) {
        byte[] pcm = new byte[data.length * 4];
        for (int i = 0; i < data.length * 2; i++) {
            int sample = step((data[i / 2] >> (4 * (i % 2))) & 0x0F);
            pcm[i * 2] = (byte) sample;
            pcm[i * 2 + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /**
     * 32 samples to 16 coded bytes.
     */
    public byte[] encode(int[] samples) {
        byte[] data = new byte[samples.length / 2];
        for (int i = 0; i < samples.length; i++) {
            int step = STEP_TABLE[stepIndex];
            int diff = samples[i] - predicted;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            for (int bit = 4; bit > 0; bit >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                }
                step >>= 1;
            }
            step(code);
            data[i / 2] |= (byte) (code << (4 * (i % 2)));
        }
        return data;
    }

    private int step(int code) {
        int step = STEP_TABLE[stepIndex];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predicted += (code & 8) != 0 ? -diff : diff;
        predicted = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predicted));
        stepIndex = Math.max(0, Math.min(STEP_TABLE.length - 1, stepIndex + INDEX_TABLE[code & 7]));
        return predicted;
    }
}
