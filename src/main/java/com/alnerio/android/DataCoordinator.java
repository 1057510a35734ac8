/*
 * Moves audio samples into a WaveformDrawer and controls a MediaPlayer for listening back. Samples
 * come either from a live buffer of shorts that the caller supplies (dynamic mode) or from a
 * StaticSource array holding a recording (static mode). setPlayMode, the matching set...Source
 * call and initializeWaveform must come before fetchPoints. The caller drives fetchPoints with
 * counts from getNumPointsToFetch and checks sourceReady first. In dynamic mode every live sample
 * runs through four chained high-pass filters, one in every eight (or ten) is drawn, and while
 * recording the drawn values and their sample positions are cached so
 * generateStaticSourceFromCachedRecording can build a StaticSource without reading a file.
 */
package com.alnerio.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;

public class DataCoordinator
{
    private static final String TAG = DataCoordinator.class.getSimpleName();

    /**
     * Samples per drawn point when applicationBase.reduceBuffer is set; otherwise
     * SAMPLES_PER_POINT applies.
     */
    public final static int SAMPLES_PER_POINT_L = 10;
    public final static int SAMPLES_PER_POINT = 8;

    // play modes - live recording or recorded file
    public static final String MODE_DYNAMIC = "mode_dynamic";
    public static final String MODE_STATIC = "mode_static";
    /**
     * Stays null until setPlayMode gets a known mode; initializeWaveform and fetchPoints switch on
     * it, so they need it set first.
     */
    private String playMode;

    /**
     * -1 means no fetch has happened since the clock was reset, so the next getNumPointsToFetch
     * call only starts timing.
     */
    private long lastFetchTime = -1;

    private EkoAndroid applicationBase;

    private LinkedList<Short> dynamicSource;
    public StaticSource staticSource;
    public WaveformDrawer waveformDrawer;

    /**
     * Filled only while recording, in step with cachedRecordingTimeIndices: each drawn value is
     * added together with its sample position, so the two lists always have the same length.
     */
    public LinkedList<Short> cachedRecording;
    public LinkedList<Integer> cachedRecordingTimeIndices;
    public LinkedList<Integer> cachedRecordingData;

    /**
     * Created lazily by prepareAudioFile and set back to null by releaseAudioPlayer, so play, stop
     * and seek need a prepareAudioFile call first.
     */
    public MediaPlayer mMediaPlayer;
    public boolean mediaPlayerPrepared = false;

    private FilterCluster waveformFilter;

    /**
     * Running zoom factor, kept between 1 and 5 by changeScale and put back to 1 by
     * initializeWaveform.
     */
    private float drawScale = 1.0f;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // constructor and getters / setters
    //////////////////////////////////////////////////////////////////////////////////////////////

    public DataCoordinator(WaveformDrawer drawer, EkoAndroid appContext)
    {
        applicationBase = appContext;
        waveformDrawer = drawer;
        staticSource = null;
        dynamicSource = null;
        cachedRecording = new LinkedList<Short>();
        cachedRecordingTimeIndices = new LinkedList<Integer>();
        cachedRecordingData = new LinkedList<Integer>();
        // Live samples are treated as 4000 Hz audio with a 20 Hz cutoff; the filter keeps state
        // between fetchPoints calls, so successive batches are filtered as one stream.
        waveformFilter = new FilterCluster(4000, 20);
    }

    /**
     * An unknown mode only logs and leaves the previous mode and splitter setting as they were.
     */
    public void setPlayMode(String mode)
    {
        switch (mode) {
            case MODE_DYNAMIC:
                playMode = MODE_DYNAMIC;
                waveformDrawer.showSplitter = false;
                break;

            case MODE_STATIC:
                playMode = MODE_STATIC;
                waveformDrawer.showSplitter = true;
                break;

            default:
                if (Constants.DEBUG) Log.e(TAG, "setPlayMode mode not recognized");
                break;
        }
    }

    // initializes the waveform with the right parameters
    // before waveform form scrolling begins
    public void initializeWaveform()
    {
        // In static mode this is the only reset; dynamic mode resets the drawer a second time
        // below.
        waveformDrawer.reset();
        drawScale = 1.0f;
        switch (playMode) {
            case MODE_STATIC:

                staticSource.resetHead();
                // halfWidth is half the drawer's point count, so the playhead sits in the middle
                // and each read brings in the sample at the right edge.
                staticSource.halfWidth = waveformDrawer.getInnerDataListSize() / 2;
                if (Constants.DEBUG) Log.d(TAG, "initializing static waveform");

                // we have no audio input(yet) in this mode
                // turn on rolling anyway
                waveformDrawer.rolling = true;

                // setup initial state
                if (sourceReady(waveformDrawer.getInnerDataListSize() / 2)) {
                    if (Constants.DEBUG) Log.d(TAG, "ready to fetch points");
                    // Starting the head half a screen to the left lets the fetch below fill the
                    // right half with the first samples. Example with 200 points: head -100,
                    // fetching 100 points reads samples[0] through samples[99] and leaves the head
                    // at 0.
                    staticSource.nextIndex = -waveformDrawer.getInnerDataListSize() / 2;
                    fetchPoints(waveformDrawer.getInnerDataListSize() / 2);
                    waveformDrawer.refreshPaint();
                }
                staticSource.resetHead();
                // Only the right half holds data at the start, so drawing runs from just left of
                // the middle to the last point.
                waveformDrawer.midPoint = waveformDrawer.getInnerDataListSize() / 2;
                waveformDrawer.drawStart = waveformDrawer.getInnerDataListSize() / 2 - 1;
                waveformDrawer.drawEnd = waveformDrawer.getInnerDataListSize() - 1;
                waveformDrawer.invalidate();

                break;

            case MODE_DYNAMIC:
                waveformDrawer.reset();
                waveformDrawer.drawStart = 0;
                waveformDrawer.drawEnd = 0;
                // Filter state and all cached data are cleared so a new recording does not carry
                // over samples or filter memory from the previous one. dynamicSource must already
                // be set, or clear() throws.
                waveformFilter.resetFilters();
                dynamicSource.clear();
                cachedRecording.clear();
                cachedRecordingTimeIndices.clear();
                cachedRecordingData.clear();
                break;

            default:
                if (Constants.DEBUG) Log.e(TAG, "setPlayMode mode not recognized");
                break;
        }
    }

    // resets the fetch clock when we restart audio record
    public void resetClock() {lastFetchTime = -1;}

    public String getPlayMode() {return playMode;}

    public void setDynamicSource(LinkedList<Short> buffer){dynamicSource = buffer;}

    public void setStaticSource(StaticSource buffer) {staticSource = buffer;}

    /**
     * Tells whether the active source can supply numPointsToAdd points; false when no mode or
     * source is set. Negative counts only make sense in static mode, where they mean scrolling
     * back.
     */
    public boolean sourceReady(int numPointsToAdd)
    {
        boolean ready = false;

        if (playMode == null) {
            if (Constants.DEBUG) Log.e(TAG, "sourceReady need to have playMode set");
            return ready;
        }

        switch (playMode) {
            case MODE_DYNAMIC:
                // Example: 10 points at 8 samples per point need at least 81 queued samples.
                if (dynamicSource != null) {
                    // This needs strictly more samples than numPointsToAdd points consume at
                    // the samples per point fetchPoints takes.
                    if (dynamicSource.size() > numPointsToAdd * (applicationBase.reduceBuffer ? SAMPLES_PER_POINT_L : SAMPLES_PER_POINT))
                        ready =  true;
                }
                else {
                    if (Constants.DEBUG) Log.e(TAG, "dynamic source null");
                }
                break;

            case MODE_STATIC:
                if (staticSource != null) {
                    if (staticSource.isAvailable(numPointsToAdd))
                        ready = true;
                }
                else {
                    if (Constants.DEBUG) Log.e(TAG, "static source null");
                }
                break;

            default:
                // default not ready
                break;
        }

        return ready;
    }

    // "ss:hh" style time string (seconds and hundredths)
    public String getTimeString(int t)
    {
        // t is in milliseconds, each part is padded to two digits, and seconds are not wrapped at
        // 60. Example: 5230 gives "05:23" and 123456 gives "123:45".
        String seconds = "" + t / 1000;
        if (seconds.length() < 2) seconds = "0" + seconds;
        String hundredths = "" + t % 1000 / 10;
        if (hundredths.length() < 2) hundredths = "0" + hundredths;

        return seconds + ":" + hundredths;
    }

    // returns the number of points we need to fetch from our source
    // based on how quickly the waveform is rolling
    public int getNumPointsToFetch()
    {
        // Converts the time since the last call into points: 4 samples per millisecond divided by
        // 8 samples per point is half a point per millisecond. The 8 is used even when
        // reduceBuffer selects 10.
        int numPoints;
        long elapsedTime;
        long currentTime = SystemClock.uptimeMillis();

        // The first call after resetClock returns 0 because there is no earlier time to measure
        // from.
        if (lastFetchTime == -1) {
            lastFetchTime = currentTime;
            numPoints = 0;
        } else {
            elapsedTime = currentTime - lastFetchTime;
            lastFetchTime = currentTime;
            // Example: 20 ms elapsed gives 20 * 4 / 8 = 10 points; anything above 64 ms is capped
            // at 32 so a long stall does not dump a huge batch at once.
            numPoints = (int) (elapsedTime * 4.0 / SAMPLES_PER_POINT);
            if (numPoints > 32) numPoints = 32;
        }
        return numPoints;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // fetch data from source to the waveform Drawer
    //////////////////////////////////////////////////////////////////////////////////////////////

    public boolean fetchPoints(int numPointsToAdd)
    {
        // Any exception in either mode, such as pollFirst returning null on an empty buffer and
        // failing on unboxing, is caught and reported as false.
        try {
            int val;

            switch (playMode) {
                case MODE_DYNAMIC:

                    int samplesPerPoint;

                    if (applicationBase.reduceBuffer) {
                        samplesPerPoint = SAMPLES_PER_POINT_L;
                    } else {
                        samplesPerPoint = SAMPLES_PER_POINT;
                    }

                    // Time indices continue from the last cached one so positions stay continuous
                    // across calls; starting at -samplesPerPoint makes the first stored index 0.
                    int lastT;
                    if (cachedRecordingTimeIndices.size() > 0) {
                        lastT = cachedRecordingTimeIndices.getLast();
                    } else {
                        lastT = -samplesPerPoint;
                    }

                    int j = 0;

                    // keep one of every samplesPerPoint samples to keep screen density maximum
                    for (int i = 0; i < numPointsToAdd * samplesPerPoint; i++) {
                        short sourceVal = dynamicSource.pollFirst();
                        // Every sample goes through the filter, including those that are not
                        // drawn, so the filter sees the full-rate stream; the cast to short keeps
                        // only the low 16 bits of the scaled result.
                        val = (short) waveformFilter.filterSample(sourceVal);
                        // Only every samplesPerPoint-th sample (j back at 0) is drawn and cached.
                        if (j == 0) {
                            waveformDrawer.forward(val);
                            if (applicationBase.isRecording) {
                                cachedRecording.add((short) val);
                                // Example with 8 samples per point and lastT 16: the kept samples
                                // at i = 0 and 8 are stored at positions 24 and 32, continuing the
                                // 0, 8, 16 of the previous call.
                                cachedRecordingTimeIndices.add(i + lastT + samplesPerPoint);
                            }
                        }

                        j++;
                        if (j >= samplesPerPoint) {
                            j = 0;
                        }
                    }

                    // in dynamic mode the draw start and end are determined by
                    // how much stuff has been shoved in already
                    waveformDrawer.drawEnd += numPointsToAdd;
                    // drawEnd grows by the points added until it reaches the last slot of the
                    // drawer's list.
                    if (waveformDrawer.drawEnd >= waveformDrawer.getInnerDataListSize()) {
                        waveformDrawer.drawEnd = waveformDrawer.getInnerDataListSize() - 1;
                    }
                    // The drawn span covers at most the cached points. Example: drawEnd 50 with 30
                    // cached points gives drawStart 20; when not recording nothing is cached and
                    // drawStart equals drawEnd.
                    if (waveformDrawer.drawEnd < cachedRecording.size()) {
                        waveformDrawer.drawStart = 0;
                    } else {
                        waveformDrawer.drawStart = waveformDrawer.drawEnd - cachedRecording.size();
                    }

                    break;
                case MODE_STATIC:

                    // in static mode the drawstart and drawend are determined by the static source
                    // (based on where we in the static source, get appropriate start and end)
                    for (int i = 0; i < numPointsToAdd; i++) {
                        // Each read advances the head by one, and the drawer bounds are copied
                        // from the source after every point so they match the head when the loop
                        // ends.
                        val = staticSource.read();
                        waveformDrawer.forward(val);
                        waveformDrawer.drawStart = staticSource.getDrawStart();
                        waveformDrawer.drawEnd = staticSource.getDrawEnd();
                    }

                    break;
                default:
                    if (Constants.DEBUG) Log.e(TAG, "need to set playMode");
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The new source points at applicationBase.cachedRecordingFile, so close() on it deletes that
     * file. Its samples are the filtered, decimated values already drawn, and its halfWidth
     * matches the current drawer.
     */
    public StaticSource generateStaticSourceFromCachedRecording()
    {
        StaticSource staticSource = new StaticSource(applicationBase.cachedRecordingFile);

        // populate the static source with the same samples we've gotten
        // so that we don't have to parse the file we just wrote
        // (although we could do that anytime)
        // timeIndices is sync'd with data, so we can just convert each LL samples one by one
        staticSource.samples = new int[cachedRecording.size()];
        staticSource.sampleLocations = new int[cachedRecording.size()];
        // Index i in both arrays belongs to the same drawn point because the two lists are always
        // filled together.
        for (int i = 0 ; i < cachedRecording.size(); i++) {
            staticSource.samples[i] = cachedRecording.get(i);
            staticSource.sampleLocations[i] = cachedRecordingTimeIndices.get(i);
        }
        staticSource.halfWidth = waveformDrawer.getInnerDataListSize() / 2;

        return staticSource;
    }

    /**
     * Scrolls a static waveform by movement points, positive forward and negative back, and
     * returns true only when it moved and redrew. Nothing happens in dynamic mode, for zero
     * movement, or when the source lacks the points.
     */
    public boolean seekTrack(int movement)
    {
        boolean moved = false;

        if (movement != 0 && playMode.equals(MODE_STATIC) && sourceReady(movement)) {

            int val;
            // Forward steps use read and shift the drawer forward; backward steps use backRead and
            // shift it back. After each step the drawer's bounds are reloaded from the source.
            if (movement > 0) {
                for (int i = 0; i <= movement; i++) {
                    val = staticSource.read();
                    waveformDrawer.forward(val);
                    waveformDrawer.drawStart = staticSource.getDrawStart();
                    waveformDrawer.drawEnd = staticSource.getDrawEnd();
                }
            } else {
                for (int i = 0; i <= -movement; i++) {
                    val = staticSource.backRead();
                    waveformDrawer.backward(val);
                    waveformDrawer.drawStart = staticSource.getDrawStart();
                    waveformDrawer.drawEnd = staticSource.getDrawEnd();
                }
            }

            waveformDrawer.refreshPaint();
            waveformDrawer.invalidate();
            moved = true;
        }
        return moved;
    }

    /**
     * Zoom is multiplicative and clamped. Example: 4 times 1.5 is 6, which is cut to 5.
     */
    public void changeScale(float scale)
    {
        drawScale *= scale;

        if (drawScale > 5)
            drawScale = 5.0f;
        else if (drawScale < 1)
            drawScale = 1.0f;

        // A live trace only zooms vertically, with time scale fixed at 1; a static trace zooms
        // both axes.
        if (playMode.equals(MODE_DYNAMIC)) {
            waveformDrawer.setScale(1.0f, drawScale);
        } else {
            waveformDrawer.setScale(drawScale, drawScale);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // methods only for Static playmode
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // static source for static drawing of recording from cached file
    // must call parseWAV on the file otherwise we're good to go
    // we have to subsample since the filesize may be greater than the screen density
    static class StaticSource
    {
        // samples are filtered
        public int[] samples;
        // sample locations are in actual time (based on sample rate which can vary)
        public int[] sampleLocations;
        /**
         * Playhead position in samples. read and backRead move it by one, and the drawn window
         * spans halfWidth points on each side of it.
         */
        public int nextIndex = 0;
        public int halfWidth = 0;
        public File cachedFile;

        public StaticSource(File file)
        {
            cachedFile = file;
        }

        /**
         * Deletes the backing file and returns false when there is no file or deletion fails.
         */
        public boolean close()
        {
            return cachedFile != null ? cachedFile.delete() : false;
        }

        // check if data/buffer ready for scrolling
        public boolean isAvailable(int numPointsToAdd)
        {
            // Example with 1000 samples: a forward move of 10 needs the head between 0 and 989; a
            // backward move of 10 (numPointsToAdd -10) needs the head above 11.
            boolean buffersReady = true;
            // if scrolling right we need enough samples ahead
            if (numPointsToAdd >= 0) {
                if (!((nextIndex <= samples.length) & (nextIndex >= 0)) || nextIndex >= samples.length - numPointsToAdd)
                    buffersReady = false;
            } else {    // if scrolling left we need enough samples behind
                if (!((nextIndex <= samples.length) & (nextIndex >= 0)) || nextIndex <= 1 - numPointsToAdd)
                    buffersReady = false;
            }
            if (Constants.DEBUG && !buffersReady) Log.d(TAG, "static source not available");
            return buffersReady;
        }

        public void resetHead(){nextIndex = 0;}

        public void seekTo(int position)
        {
            nextIndex = position;
        }

        /**
         * Advances the head and returns the sample now at the right edge, or 0 once the edge
         * passes the end. Example: halfWidth 100, head moving from 0 to 1 returns samples[100].
         */
        public int read()
        {
            nextIndex++;
            return (nextIndex + halfWidth > samples.length) ? 0 : samples[nextIndex + halfWidth - 1];
        }

        /**
         * Moves the head back and returns the sample now at the left edge, nextIndex - halfWidth -
         * 1, or 0 when that would fall before the start.
         */
        public int backRead()
        {
            nextIndex--;
            return (nextIndex - halfWidth < 1) ? 0 : samples[nextIndex - halfWidth - 1];
        }

        /**
         * Near the start the left part of the window has no data, so drawing begins further right.
         * Example: head 50 and halfWidth 100 give 1 - (50 - 100) = 51; otherwise drawing starts at
         * 0.
         */
        public int getDrawStart()
        {
            return (nextIndex - halfWidth < 1) ? 1 - (nextIndex - halfWidth) : 0;
        }

        /**
         * Near the end the right part of the window has no data. Example: 1000 samples, halfWidth
         * 100 and head 950 give 100 + 50 = 150; otherwise the window ends at its last slot, 2 *
         * halfWidth - 1.
         */
        public int getDrawEnd()
        {
            return (nextIndex + halfWidth > samples.length) ? halfWidth + (samples.length - nextIndex) : halfWidth * 2 - 1;
        }

        // based on sampleLocations, returns the continuous time of waveform progress
        // we sample at 4000 Hz, but may vary
        public int getCurrentTime()
        {
            // Dividing a sample position by 4 gives milliseconds at 4 samples per millisecond. A
            // head exactly at the end reports the total time instead of indexing past the array.
            return (nextIndex == sampleLocations.length) ? getTotalTime() : sampleLocations[nextIndex] / 4;
        }

        public int getTotalTime()
        {
            return sampleLocations[sampleLocations.length - 1] / 4;
        }

        // current sample location in the 4000 Hz discrete time system
        public int getCurrentSampleLocation()
        {
            // Clamps to the last position once the head reaches or passes the end.
            return (nextIndex >= sampleLocations.length) ? sampleLocations[sampleLocations.length - 1] : sampleLocations[nextIndex];
        }

        /**
         * Loads every eighth 16-bit sample from the cached file after its 44-byte header, filters
         * it and records its sample position. Returns false if there is no file or any read fails.
         */
        public boolean parseWAV()
        {
            boolean parsed = true;

            try {
                if (cachedFile != null) {
                    FileInputStream input = new FileInputStream(cachedFile);

                    // read the first 44 bytes to strip out
                    byte[] header = new byte[44];
                    input.read(header);

                    byte byte0, byte1;
                    // The byte count after the header divided by 2 gives 16-bit samples, and that
                    // divided by 8 gives kept points. Example: 16044 bytes give 8000 samples and
                    // 1000 points.
                    int dataLength = ((int) cachedFile.length() - 44) / 2;
                    int sampledLength = dataLength / SAMPLES_PER_POINT;
                    samples = new int[sampledLength];
                    sampleLocations = new int[sampledLength];
                    int j = 0, k;

                    int t = 0;

                    // A fresh filter for each parse. It sees only the kept samples, so its state
                    // follows the decimated stream rather than the full-rate one.
                    FilterCluster waveformFilter = new FilterCluster(500, 20);

                    // Each pass consumes 16 bytes, seven skipped samples plus one kept, so the
                    // loop runs (length - 44) / 16 times, which equals sampledLength.
                    while (input.available() >= 16) {

                        // skip seven 16-bit samples, keep every eighth
                        for (k = 0; k < 7; k++) {

                            byte0 = (byte)input.read();
                            byte1 = (byte)input.read();
                        }

                        byte0 = (byte)input.read();
                        byte1 = (byte)input.read();
                        // Little-endian signed 16-bit value. Example: bytes 0xFE then 0xFF give
                        // (short) 0xFFFE = -2.
                        int val = (short) ((byte1 & 0xff) << 8 | byte0 & 0xff);
                        val = waveformFilter.filterSample(val);
                        samples[j] = val;
                        // Positions count original samples: point t sits at sample t * 8.
                        sampleLocations[j] = t * SAMPLES_PER_POINT;
                        j++;
                        t++;
                    }
                    input.close();

                    if (Constants.DEBUG && j != sampledLength) {
                        Log.d(TAG, "sample length calculation wrong");
                        Log.d("j", "" + j);
                        Log.d("sampleLength", "" + sampledLength);
                    }
                } else {

                    if (Constants.DEBUG) Log.e("error", "File is null");
                    parsed = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                parsed = false;
            }
            return parsed;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // audio playback
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void prepareAudioFile(File file)
    {
        // Does nothing while a file is already prepared; releaseAudioPlayer clears the flag so a
        // later call can load again.
        if (!mediaPlayerPrepared) {

            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            // if the player's already started, first reset it
            try {

                // reset puts the player back in its idle state so a new data source can be set
                // whatever state it was in.
                mMediaPlayer.reset();

                // A missing file only logs, leaving the player reset and unprepared.
                if (!file.exists()) {
                    if (Constants.DEBUG) Log.e("media player", "data source doesn't exist: " + file.getPath());
                } else {
                    mMediaPlayer.setDataSource(file.getPath());
                    mMediaPlayer.prepare();
                    mediaPlayerPrepared = true;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs prepareAudioFile to have created and prepared the player.
     */
    public void playAudioFile()
    {
        mMediaPlayer.start();
    }

    /**
     * Uses pause rather than stop, so playAudioFile resumes from the same position without
     * preparing again.
     */
    public void stopAudioFile()
    {
        mMediaPlayer.pause();
    }

    /**
     * Moves playback to msec milliseconds, first preparing the player if it is not prepared; a
     * failed prepare is printed and the seek is still attempted.
     */
    public void seekToTime(int msec)
    {
        if (Constants.DEBUG) Log.d(TAG, "msec: " + msec);

        if (!mediaPlayerPrepared) {
            try {
                mMediaPlayer.prepare();
                mediaPlayerPrepared = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        mMediaPlayer.seekTo(msec);
    }

    /**
     * After this the player must be recreated by prepareAudioFile before any play, stop or seek
     * call.
     */
    public void releaseAudioPlayer()
    {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mediaPlayerPrepared = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // high pass audio filter
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static class SecondOrderHighPassButtersworthFilter
    {
        /**
         * About 1/sqrt(2), the quality factor of a Butterworth response.
         */
        private static float q = 0.7071f;
        private float a1, a2;
        private float b0, b1, b2;
        private float a0r; // 1/a0
        private float x1, x2;
        private boolean initialized = false;

        /**
         * Sets up a biquad high-pass. A negative rate or cutoff, or a cutoff above half the rate,
         * leaves it uninitialized, and filterSample then returns input unchanged.
         */
        public SecondOrderHighPassButtersworthFilter(float audioSampleRate, float cutoffFrequency)
        {
            x1 = 0.0f;
            x2 = 0.0f;

            if (audioSampleRate < 0.0f || cutoffFrequency < 0.0f || cutoffFrequency > audioSampleRate / 2.0f) {
                initialized = false;
                return;
            }

            initialized = true;
            // 6.2831855 is 2π, so omega is the cutoff in radians per sample. Example: 20 Hz at
            // 4000 Hz gives about 0.0314.
            float omega = 6.2831855f * (cutoffFrequency / audioSampleRate);
            float cw = (float)Math.cos(omega);
            float sw = (float)Math.sin(omega);
            float alpha = sw * (float)Math.sinh(0.5f / q);

            float a0;
            a0 = 1.0f + alpha;

            // Numerator b0 = b2 = (1 + cos ω) / 2 and b1 = -(1 + cos ω) give a high-pass: a
            // constant input cancels because b0 + b1 + b2 = 0.
            a1 =  -2.0f * cw;
            a2 =  1.0f - alpha;
            b1 =  -1.0f - cw;
            b0 =  -0.5f * b1;
            b2 =  b0;

            // The feedback terms are negated here so filterSample can add them instead of
            // subtracting; a0r saves a division per sample.
            a1 = -a1; a2 = -a2;
            a0r = 1.0f / a0;
        }

        public float filterSample(float sample)
        {
            if (initialized) {
                float stage1;
                float output;

                // Direct form II: stage1 is the input plus the scaled feedback of the two previous
                // intermediate values held in x1 and x2.
                stage1 = sample + a0r * a1 * x1 + a0r * a2 * x2;
                output = b0 * stage1 * a0r + a0r * b1 * x1 + a0r * b2 * x2;

                // Shifting history after the output keeps x1 and x2 as the last two intermediate
                // values for the next call.
                x2 = x1;
                x1 = stage1;

                return output;
            }
            return sample;
        }

        /**
         * Clears the history only; coefficients are kept.
         */
        public void reset()
        {
            x1 = 0.0f;
            x2 = 0.0f;
        }
    }

    /**
     * Four identical high-pass stages run in series for a much steeper roll-off below the cutoff
     * than one stage gives.
     */
    private static class FilterCluster
    {
        private SecondOrderHighPassButtersworthFilter filter0;
        private SecondOrderHighPassButtersworthFilter filter1;
        private SecondOrderHighPassButtersworthFilter filter2;
        private SecondOrderHighPassButtersworthFilter filter3;

        public FilterCluster(float audioSampleRate, float cutoffFrequency)
        {
            filter0 = new SecondOrderHighPassButtersworthFilter(audioSampleRate, cutoffFrequency);
            filter1 = new SecondOrderHighPassButtersworthFilter(audioSampleRate, cutoffFrequency);
            filter2 = new SecondOrderHighPassButtersworthFilter(audioSampleRate, cutoffFrequency);
            filter3 = new SecondOrderHighPassButtersworthFilter(audioSampleRate, cutoffFrequency);
        }

        /**
         * Needed between separate streams so history from one does not bleed into the next.
         */
        public void resetFilters()
        {
            filter0.reset();
            filter1.reset();
            filter2.reset();
            filter3.reset();
        }

        public int filterSample(int sample)
        {
            float v = filter0.filterSample(sample);
            v = filter1.filterSample(v);
            v = filter2.filterSample(v);
            v = filter3.filterSample(v);
            // A gain of 3 is applied and the result is truncated toward zero. Example: 1000.7
            // becomes 3002.1, then 3002.
            return (int)(v * 3.0f);
        }
    }
}
