/*
 * Drives VideoClipClientImpl through start, pause, resume and stop against a RecordService created
 * and bound under Robolectric. It checks the listener events, the density passed to the virtual
 * display and the length of the merged output. The platform recorders produce no files here, so
 * the stop helper writes small MP4 parts into the ScreenRecord cache folder around stopRecording,
 * built from FrameTrack with 100 ms samples. durationMs reads the merged file's movie header. A
 * shadow on MediaProjection records the dpi and forwards to the real method, and a second test
 * checks that starting without a record service only reports an error.
 */
package com.belrazo.binder.ui.clip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoClipClientImplTest.ShadowProjection.class)
public class VideoClipClientImplTest {

    /** Notes the density of the virtual display the service asks for, then lets the platform create it. */
    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        /**
         * Static because Robolectric makes a shadow per MediaProjection instance and the test
         * holds none of them; it keeps the dpi from the latest createVirtualDisplay call.
         */
        static int densityDpi;
        @RealObject private MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            densityDpi = dpi;
            // Shadow.directlyOn runs the framework's own method with the same arguments, so the
            // service still gets the display the platform creates.
            return Shadow.directlyOn(real, MediaProjection.class, "createVirtualDisplay",
                    ClassParameter.from(String.class, name), ClassParameter.from(int.class, width),
                    ClassParameter.from(int.class, height), ClassParameter.from(int.class, dpi),
                    ClassParameter.from(int.class, flags), ClassParameter.from(Surface.class, surface),
                    ClassParameter.from(VirtualDisplay.Callback.class, callback),
                    ClassParameter.from(Handler.class, handler));
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final File recordDir = new File(context.getCacheDir(), "ScreenRecord");
    /**
     * Listener callbacks in arrival order; the tests compare the whole list or its last entry.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Path given by the most recent onRecordStopped.
     */
    private String stoppedFile;

    private final BelrazoClipClient.OnRecordListener listener = new BelrazoClipClient.OnRecordListener() {
        @Override public void onRecordStarted() { events.add("started"); }
        @Override public void onRecordPaused() { events.add("paused"); }
        @Override public void onRecordResumed() { events.add("resumed"); }
        @Override public void onRecordStopped(String file, long startTime) { events.add("stopped"); stoppedFile = file; }
        @Override public void onRecordError() { events.add("error"); }
        // Copies the last frame as mutable, because eraseColor throws on an immutable bitmap, then
        // fills it with blue, giving a tail image of the same size.
        @Override public Bitmap onCreateVideoWatermark(Bitmap lastFrame) {
            Bitmap tail = lastFrame.copy(Bitmap.Config.ARGB_8888, true);
            tail.eraseColor(Color.BLUE);
            return tail;
        }
    };

    private VideoClipClientImpl newClient() {
        VideoClipClientImpl client = new VideoClipClientImpl(context, 1);
        client.setOnRecordListener(listener);
        View view = new View(context);
        // Gives the view a 360 x 640 size without a layout pass, so the client has nonzero
        // dimensions to record.
        view.layout(0, 0, 360, 640);
        client.setRecordedView(view);
        return client;
    }

    private RecordService bindRecordService() {
        // create() runs onCreate; the binder from onBind hands back the service instance the
        // client talks to.
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        RecordService bound = ((RecordService.RecordBinder) service.onBind(new Intent())).getRecordService();
        // What the screen capture consent returns; Robolectric has no projection service.
        Binder projection = new Binder();
        // With a local interface attached, IMediaProjection.Stub.asInterface on this binder
        // returns the default implementation instead of a remote proxy, so a MediaProjection can
        // be built from it.
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) projection);
        // Hands the service a result code and data shaped like the consent result, so it can set
        // up its projection before recording starts.
        bound.setMediaProject(context, Activity.RESULT_OK, data);
        return bound;
    }

    /** Stops the recording; the recorders write nothing here, so the test puts each part where they write. */
    private void stop(VideoClipClientImpl client, int screenFrames, int tailFrames) throws Exception {
        // The screen part goes into 0.mp4 before stopping and the tail into 1.mp4 after it, so
        // both exist by the time the looper is advanced and the stopped event is expected.
        writeMp4(new File(recordDir, "0.mp4"), screenFrames);
        client.stopRecording();
        writeMp4(new File(recordDir, "1.mp4"), tailFrames);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the tail is 5 frames 100 ms apart
    }

    @Test
    public void recordsPausesResumesAndMergesPartsWithTail() throws Exception {
        VideoClipClientImpl client = newClient();
        RecordService service = bindRecordService();
        client.setRecordService(service);
        File out = new File(context.getCacheDir(), "clip.mp4");

        // Starting with a bound service must mark it running and create the display at the app's
        // screen density.
        client.startRecording(out.getAbsolutePath());
        assertTrue(service.isRunning());
        assertEquals(context.getResources().getDisplayMetrics().densityDpi, ShadowProjection.densityDpi);
        // Pausing and resuming add a paused and a resumed event between started and stopped.
        client.pauseRecording();
        assertTrue(client.isRecordingPaused());
        client.resumeRecording();
        stop(client, 20, 5);

        // stop(client, 20, 5) gave 20 screen frames of 100 ms, 2000 ms in all, and a 5-frame tail
        // of 500 ms; the expected length below counts that tail six times, 5000 ms.
        assertEquals(Arrays.asList("started", "paused", "resumed", "stopped"), events);
        assertEquals(out.getAbsolutePath(), stoppedFile);
        assertFalse(service.isRunning());
        // 2 s of screen, then the 0.5 s tail played six times
        assertEquals(2000 + 6 * 500, durationMs(out));

        // A second recording merges only its own parts.
        client.startRecording(out.getAbsolutePath());
        // 10 screen frames give 1000 ms, so 1000 + 3000 = 4000 ms; with the earlier 2000 ms part
        // included the length would be 6000 ms.
        stop(client, 10, 5);
        // Only the last event is checked, since the list still holds the first recording's four
        // events.
        assertEquals("stopped", events.get(events.size() - 1));
        assertEquals(1000 + 6 * 500, durationMs(out));
    }

    @Test
    public void startWithoutRecordServiceReportsError() {
        VideoClipClientImpl client = newClient();

        // setRecordService was never called, so the client must report an error and stay
        // unstarted.
        client.startRecording(new File(context.getCacheDir(), "clip.mp4").getAbsolutePath());

        assertEquals(Arrays.asList("error"), events);
        assertFalse(client.isRecordingStarted());
    }

    private static void writeMp4(File file, int frames) throws Exception {
        // Creates the ScreenRecord folder on first use; on later calls mkdirs finds it and returns
        // false, which is not checked.
        file.getParentFile().mkdirs();
        Movie movie = new Movie();
        movie.addTrack(new FrameTrack(frames));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // DefaultMp4Builder builds the boxes from the track's samples and durations, and the
            // whole container is written through the file's channel.
            new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
        }
    }

    private static long durationMs(File file) throws Exception {
        IsoFile iso = new IsoFile(file.getAbsolutePath());
        try {
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            // The header's duration is in timescale units, so multiplying by 1000 before dividing
            // keeps whole milliseconds; for example 5000 units at timescale 1000 give 5000 ms.
            return mvhd.getDuration() * 1000 / mvhd.getTimescale();
        } finally {
            // Closes the IsoFile whether or not reading the header threw.
            iso.close();
        }
    }

    /** A video track of 100 ms frames. */
    private static final class FrameTrack extends AbstractTrack {
        private final int frames;
        /**
         * The constructor sets timescale 1000, so each sample duration of 100 means 100 ms.
         */
        private final TrackMetaData meta = new TrackMetaData();
        private final SampleDescriptionBox stsd = new SampleDescriptionBox();

        FrameTrack(int frames) {
            super("frames");
            this.frames = frames;
            meta.setTimescale(1000);
            // The single sample entry describes the track as video of 252 x 448.
            VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
            avc1.setWidth(252);
            avc1.setHeight(448);
            stsd.addBox(avc1);
        }

        @Override public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
        /**
         * One 100 ms duration per frame, so the track lasts frames × 100 ms; 20 frames give 2000
         * ms.
         */
        @Override public long[] getSampleDurations() { long[] d = new long[frames]; Arrays.fill(d, 100); return d; }
        @Override public TrackMetaData getTrackMetaData() { return meta; }
        @Override public String getHandler() { return "vide"; }
        @Override public List<Sample> getSamples() {
            List<Sample> samples = new ArrayList<>();
            // One small buffer per frame; the tests only measure length, which comes from the
            // durations.
            for (int i = 0; i < frames; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[] {(byte) i, 0, 0, 1})));
            return samples;
        }
        /**
         * Nothing to release, as the samples are built in memory.
         */
        @Override public void close() { }
    }
}
