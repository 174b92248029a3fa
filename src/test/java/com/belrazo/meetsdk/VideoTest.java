/*
 * Runs alice's video component through join, camera on, camera off and quit, with bob in the meet
 * as a peer whose interactor shows what others see. Alice's video status is checked at each step:
 * InCameraOff on joining, InCameraOn with the front camera, NotIn after quitting.
 */
package com.belrazo.meetsdk;

import static com.belrazo.meetsdk.SessionFixture.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.meetsdk.SessionFixture.Peer;
import com.belrazo.meetsdk.SessionFixture.Recorder;
import com.belrazo.meetsdk.SessionFixture.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private final Recorder events = new Recorder();
    private MxSession session;

    @Before
    public void setUp() throws Exception {
        SessionFixture.freshServer();
    }

    @After
    public void tearDown() {
        SessionFixture.quit(session);
    }

    @Test
    public void joinVideoSwitchTheCameraOnAndOffAndQuit() throws Exception {
        session = join("alice", "", events);
        Peer bob = new Peer("bob").joinMeet(session.getSessionId());

        Recorder videoEvents = new Recorder();
        Result<VideoProvider> joined = new Result<VideoProvider>();
        session.joinVideo(videoEvents.as(VideoProvider.OnVideoEventListener.class), joined);
        VideoProvider video = joined.get();
        // onVideoConnected is the first call the video listener records.
        assertTrue(videoEvents.calls.get(0).startsWith("onVideoConnected"));
        assertEquals(Participant.VideoStatus.InCameraOff, session.getMyself().getVideoStatus());

        CameraCapture camera = video.getCameraCapture();
        Result<Void> on = new Result<Void>();
        // With the front source on, the local track belongs to myself and bob's interactor sees
        // video started.
        camera.switchOnCamera(CameraCapture.VideoCaptureSource.Front, on);
        on.get();
        assertEquals(CameraCapture.VideoCaptureSource.Front, camera.getCaptureSource());
        assertTrue(camera.getLocalVideoTrack().getParticipant().isMyself());
        assertEquals(Participant.VideoStatus.InCameraOn, session.getMyself().getVideoStatus());
        assertTrue(bob.meet.isVideoStarted());

        Result<Void> off = new Result<Void>();
        camera.switchOffCamera(off);
        off.get();
        // Switching off drops the local track and clears the started flag on bob's side.
        assertNull(camera.getLocalVideoTrack());
        assertFalse(bob.meet.isVideoStarted());
        // The harmless mistake: switching off a camera that is not on.
        Result<Void> again = new Result<Void>();
        camera.switchOffCamera(again);
        // Only the error is checked; get is not called because it would fail on that error.
        assertEquals("1284 Video camera has not been turned on!", again.error);

        Result<Void> quit = new Result<Void>();
        video.quitVideo(quit);
        quit.get();
        assertEquals(Participant.VideoStatus.NotIn, session.getMyself().getVideoStatus());
        // Quitting video also ends the Video component on the session.
        assertFalse(session.isComponentStarted(MxSession.ComponentType.Video));
    }
}
