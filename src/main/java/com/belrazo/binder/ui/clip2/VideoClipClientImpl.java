/*
 * Records a view's content as a series of MP4 segments through a RecordService, then on stop adds
 * a short closing clip showing a watermark bitmap and joins every segment into one output file
 * with mp4parser. startRecording sizes the video to fit the camcorder profile and starts the first
 * segment. Before Android N, pause closes the current segment and resume opens a new one; on N and
 * later, pause and resume are passed to the service. stopRecording closes the last segment and
 * runs the watermark clip on the handler. When that clip ends, doneRecording merges the ordered
 * list of segment paths and reports the result to the listener.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import com.coremedia.iso.boxes.Container;
import com.google.android.cameraview.CameraView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.belrazo.binder.ui.clip.BelrazoClipClient;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class VideoClipClientImpl implements BelrazoClipClient {
    private static final String TAG = VideoClipClientImpl.class.getSimpleName();

    /**
     * Starts true and is recomputed only when a new watermark bitmap is built. When true,
     * doneRecording repeats the last clip so the watermark stays on screen longer.
     */
    private boolean hasWaterMark = true;


    private int videoWidth;
    private int videoHeight;
    /**
     * Factor applied to the recorded view's size; startRecording lowers it in steps of 0.1 until
     * the view fits the profile.
     */
    private float scale = 1.0f;
    /**
     * Target frames per second, lowered in startRecording to at most the profile's rate. It also
     * sets how many watermark frames are drawn (half this value).
     */
    private int frameRate = 10;
    /**
     * Segment file paths in playback order; doneRecording joins them in this order.
     */
    private List<String> videoClips = new ArrayList<>();
    private MediaRecorder recorder;
    private boolean recording = false;
    private boolean paused;
    private long recordStartTime;
    private View recordedView;
    /**
     * Created on the constructing thread, so the watermark runnable runs on that thread's looper.
     */
    private Handler handler = new Handler();
    private Bitmap watermark;
    private Surface surface;
    /**
     * Counts watermark frames drawn in the current watermark clip; stopSegment resets it to zero.
     */
    private int frameCount;
    private Runnable watermarkRunnable;
    private String currentFilePath;
    private RecordService recordService;
    private BelrazoClipClient.OnRecordListener recordListener;
    private String outputFile;
    private Context context;
    private final int cameraId;

    public VideoClipClientImpl(Context context, int cameraId) {
        this.context = context;
        this.cameraId = cameraId;
    }

    /**
     * Starts either the closing watermark clip or a screen segment. It turns the failure each path
     * can raise into a false result and an onRecordError call.
     */
    @TargetApi(21)
    private boolean recordNow(boolean isForWaterMark) {
        Log.i(TAG, "recordNow: isForWaterMark={}", isForWaterMark);
        boolean success = true;
        if (isForWaterMark) {
            try {
                recordWaterMark();
            } catch (IOException e) {
                Log.e(TAG, "recordWaterMark: ", e);
                success = false;
            }
        } else {
            try {
                recordScreen();
            } catch (IllegalStateException e) {
                Log.e(TAG, "recordScreen: ", e);
                success = false;
            }
        }

        Log.i(TAG, "recordNow: success={}", success);
        if (!success && recordListener != null) {
            recordListener.onRecordError();
        }
        return success;
    }

    /**
     * Gets the last frame of the newest segment to use as the base for the watermark, or null when
     * no segments exist.
     */
    private Bitmap getLastFrame() {
        if (videoClips == null || videoClips.isEmpty()) {
            Log.w(TAG, "getLastFrame: no recorded video list!");
            return null;
        }

        String path = videoClips.get(videoClips.size() - 1);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        long duration;
        try {
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (NumberFormatException e) {
            duration = 0L;
            e.printStackTrace();
        }
        // Converts the duration in milliseconds to seconds; getFrameAtTime expects microseconds,
        // so the value is scaled by 1000 * 1000.
        float index = duration / 1000.0f;
        Bitmap frame = retriever.getFrameAtTime((long) (index * 1000 * 1000));
        // Step back one second at a time until a frame is found
        while (frame == null) {
            // Steps back one second at a time. For example, a 3500 ms clip tries 3.5 s, then 2.5,
            // 1.5 and 0.5 s. At -0.5 it falls back to the retriever's default frame.
            index--;
            frame = retriever.getFrameAtTime((long) (index * 1000 * 1000));
            if (index <= 0 || frame != null) {
                if (frame == null) {
                    frame = retriever.getFrameAtTime();
                }
                break;
            }
        }
        try {
            retriever.release();
        } catch (Exception e) {
            Log.e(TAG, "getLastFrame: release retriever", e);
        }
        return frame;
    }

    @TargetApi(21)
    private void recordWaterMark() throws IOException {
        // Reuses a watermark that has not been recycled. After a clip ends, the bitmap is
        // recycled, so the next stop builds a new one.
        if (watermark == null || watermark.isRecycled()) {
            Bitmap lastFrame = getLastFrame();
            if (lastFrame == null) {
                Log.w(TAG, "recordWaterMark: create an empty bitmap!");
                // When no segment frame can be read, a transparent bitmap at the video size is
                // used as the base instead.
                lastFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                lastFrame.eraseColor(Color.TRANSPARENT);
            }
            watermark = recordListener.onCreateVideoWatermark(lastFrame);
            hasWaterMark = watermark != null;
        }
        Log.i(TAG, "recordWaterMark: mHasWaterMark={}", hasWaterMark);
        if (!hasWaterMark) {
            doneRecording();
            return;
        }
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(videoWidth, videoHeight);
        recorder.setVideoEncodingBitRate(500000);
        // Names each segment by its position in videoClips, so the clip added next is stored as
        // N.mp4 when N clips exist. Any stale file with that name is removed first.
        currentFilePath = getRecordDir() + '/' + videoClips.size() + ".mp4";
        FileUtils.deleteQuietly(new File(currentFilePath));
        Log.d(TAG, "Write to " + currentFilePath);
        recorder.setOutputFile(currentFilePath);
        try {
            recorder.prepare();
            surface = recorder.getSurface();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // Releases the half-configured recorder before rethrowing, so that recordNow reports
            // the error without leaving the recorder open.
            recorder.reset();
            recorder.release();
            recorder = null;
            throw e;
        }
        recordStartTime = System.currentTimeMillis();
        recording = true;
        watermarkRunnable = new Runnable() {
            @Override
            public void run() {
                frameCount++;
                if (watermark != null) {
                    Log.d(TAG, "watermark is created");
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawBitmap(watermark, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                }
                // With frameRate 10, the runnable draws a frame at 0, 100, 200, 300 and 400 ms. On
                // the fifth run, frameCount reaches 5 and is no longer less than 10 / 2, so the
                // recorder stops.
                if (frameCount < frameRate / 2) {
                    handler.postDelayed(watermarkRunnable, 1000 / frameRate);
                } else {
                    try {
                        if (recorder != null) {
                            recorder.stop();
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error when stop recorder.", e);
                    } finally {
                        if (recorder != null) {
                            recorder.reset();
                            recorder.release();
                            recorder = null;
                        }
                    }
                    if (watermark != null && !watermark.isRecycled()) {
                        watermark.recycle();
                    }
                    // stopSegment adds the watermark clip to videoClips, and only after that does
                    // doneRecording merge the list.
                    stopSegment();
                    doneRecording();
                }
            }
        };
        handler.post(watermarkRunnable);
    }

    /**
     * Throws IllegalStateException when setRecordService has not been called; recordNow catches it
     * and reports the error.
     */
    private void recordScreen() {

        if (recordService != null) {
            currentFilePath = getRecordDir() + '/' + videoClips.size() + ".mp4";
            FileUtils.deleteQuietly(new File(currentFilePath));
            recordService.setConfig(videoWidth, videoHeight, context.getResources().getDisplayMetrics().densityDpi, frameRate);
            recordService.startRecord(currentFilePath);
            recording = true;
        } else {
            throw new IllegalStateException("Record service is not started!");
        }
    }

    @TargetApi(21)
    private void stopSegment() {
        if (recording) {
            handler.removeCallbacks(watermarkRunnable);
            watermarkRunnable = null;
            if (recordService != null) {
                recordService.stopRecord();
            }
            videoClips.add(currentFilePath);
            recording = false;
            frameCount = 0;
        }
    }

    /**
     * Concatenates all segments into outputFile. An empty list reports a null path to the
     * listener; an IOException clears the list and reports an error.
     */
    private void doneRecording() {
        try {
            if (videoClips.size() <= 0) {
                recordListener.onRecordStopped(null, 0);
                Log.e(TAG, "mVideoClips.size() <=0");
                return;
            }
            if (hasWaterMark) {
                String lastOne = videoClips.get(videoClips.size() - 1);
                // Adds the last clip, the watermark clip when one was recorded, five more times,
                // so it plays six times in a row at the end.
                for (int i = 0; i < 5; i++)
                    videoClips.add(lastOne);
            }
            List<Movie> videoMovies = new ArrayList<>(videoClips.size());
            for (String url : videoClips) {
                Log.i(TAG, "doneRecording: url={}", url);
                videoMovies.add(MovieCreator.build(url));
            }

            List<Track> videoTracks = new LinkedList<>();
            List<Track> audioTracks = new LinkedList<>();

            for (Movie m : videoMovies) {
                for (Track t : m.getTracks()) {
                    // Sorts tracks by MP4 handler type: "soun" tracks go to the audio list and
                    // "vide" tracks to the video list. Tracks of other types are ignored.
                    if (t.getHandler().equals("soun"))
                        audioTracks.add(t);
                    if (t.getHandler().equals("vide"))
                        videoTracks.add(t);
                }
            }
            Movie result = new Movie();

            if (audioTracks.size() > 0) {
                // AppendTrack joins the tracks in list order, producing one continuous audio track
                // and one continuous video track.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);


            FileChannel fc = new RandomAccessFile(outputFile, "rw").getChannel();
            try {
                Log.d(TAG, "Write to " + outputFile);
                out.writeContainer(fc);
            } finally {
                fc.close();
            }
            // Delete cached file for cleaning cache
            for (int i = 0; i < videoClips.size(); i++) {
                // Deletes cache files by index, using the same N.mp4 naming as recordWaterMark and
                // recordScreen.
                String fileName = getRecordDir() + '/' + i + ".mp4";
                FileUtils.deleteQuietly(new File(fileName));
            }
            videoClips.clear();
            recordListener.onRecordStopped(outputFile, recordStartTime);
        } catch (IOException e) {
            Log.e(TAG, "Error when build audio track", e);
            videoClips.clear();
            if (recordListener != null) {
                recordListener.onRecordError();
            }
        }
    }

    /**
     * Width, height and frame rate taken from the camcorder profile and oriented to match the
     * current screen orientation.
     */
    static final class RecordingInfo {
        final int width;
        final int height;
        final int frameRate;

        RecordingInfo(int width, int height, int frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public String toString() {
            return "RecordingInfo{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    '}';
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private RecordingInfo getRecordingInfo() {
        final Configuration configuration = this.context.getResources().getConfiguration();
        final boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Falls back to 640x480 at 30 fps when no high-quality profile is returned.
        final CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        final int cameraWidth = camcorderProfile != null ? camcorderProfile.videoFrameWidth : 640;
        final int cameraHeight = camcorderProfile != null ? camcorderProfile.videoFrameHeight : 480;
        int cameraFrameRate = camcorderProfile != null ? camcorderProfile.videoFrameRate : 30;

        Log.d(TAG, "CamcorderProfile: cameraWidth = " + cameraWidth
                + ", cameraHeight = " + cameraHeight
                + ", cameraFrameRate = " + cameraFrameRate
                + ", isLandscape = " + isLandscape);

        // In portrait, width and height are swapped; for example, a 1280x720 profile becomes
        // 720x1280.
        return isLandscape
                ? new RecordingInfo(cameraWidth, cameraHeight, cameraFrameRate)
                : new RecordingInfo(cameraHeight, cameraWidth, cameraFrameRate);
    }


    /**
     * Returns the ScreenRecord folder in the app cache, or null if it cannot be created.
     */
    private String getRecordDir() {
        String dir = context.getCacheDir().getAbsolutePath() + "/ScreenRecord";
        File recordDir = new File(dir);
        if (!recordDir.exists()) {
            if (!recordDir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    @Override
    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    @Override
    public void setRecordedView(View view) {
        recordedView = view;
    }

    public void setRecordService(RecordService recordService) {
        this.recordService = recordService;
    }

    @Override
    @TargetApi(21)
    public void startRecording(String file) {
        // A null file means a resume before Android N. In that case the earlier size, frame rate
        // and output path are reused, and onRecordStarted is not sent.
        if (file != null) {
            // get width height
            RecordingInfo recordingInfo = getRecordingInfo();
            int viewWidth = recordedView.getWidth();
            int viewHeight = recordedView.getHeight();
            scale = 1.0f;
            // All four checks together keep both view sides within the smaller profile side. For
            // example, a 1080x1920 view against 720x1280 steps down to a scale of about 0.3,
            // giving roughly 324x576.
            if (viewWidth > recordingInfo.width || viewHeight > recordingInfo.height
                    || viewHeight > recordingInfo.width || viewWidth > recordingInfo.height) {
                // scale was reset to 1.0 above, so each session starts from full size.
                do {
                    scale -= 0.1f;
                } while (viewWidth * scale > recordingInfo.width ||
                        viewHeight * scale > recordingInfo.height ||
                        viewWidth * scale > recordingInfo.height ||
                        viewHeight * scale > recordingInfo.width);
            }

            videoWidth = (int) (viewWidth * scale);
            videoHeight = (int) (viewHeight * scale);

            // Odd sizes are raised by one so that both dimensions are even, as the H.264 encoder
            // expects.
            if (videoWidth % 2 == 1) {
                videoWidth++;
            }

            if (videoHeight % 2 == 1) {
                videoHeight++;
            }
            if (frameRate > recordingInfo.frameRate) {
                // Pre-decrement stops at the profile rate; for example, 10 against a profile rate
                // of 8 ends at 8.
                while (--frameRate > recordingInfo.frameRate)
                    ;
            }
            Log.d(TAG, "Record parameters: mScale = " + scale + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight + ", mFrameRate = " + frameRate);
            outputFile = file;
        }
        boolean success = recordNow(false);
        if (file != null && success && recordListener != null)
            recordListener.onRecordStarted();
    }

    @Override
    @TargetApi(21)
    public void stopRecording() {
        paused = false;
        stopSegment();
        recordNow(true);
    }

    @Override
    public void pauseRecording() {
        paused = true;
        // From Android N the service pauses within the same file; on earlier versions the segment
        // is closed here and a new one is started in resumeRecording.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recordService != null) {
                recordService.pasueRecording();
            }
        } else {
            stopSegment();
        }
        if (recordListener != null) {
            recordListener.onRecordPaused();
        }
    }

    @Override
    public void resumeRecording() {
        paused = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (recordService != null) {
                recordService.resumeRecording();
            }
        } else {
            startRecording(null);
        }
        if (recordListener!=null)
            recordListener.onRecordResumed();
    }

    @Override
    public void setCameraView(CameraView cameraView) {
    }

    @Override
    public boolean isRecordingStarted() {
        // Remains true while paused, even before Android N, where no segment is active during a
        // pause.
        return recording || paused;
    }

    @Override
    public boolean isRecordingPaused() {
        return paused;
    }

    @Override
    public long getRecordingFileSize() {
        long size = 0;
        for (String path : videoClips) {
            File file = new File(path);
            if (file.exists()) {
                size += file.length();
            }
        }
        if (recording) {
            File file = new File(currentFilePath);
            if (file.exists()) {
                size += file.length();
            }
        }
        return size + videoHeight * videoWidth * 4L * 3L / 100L;
    }
}
