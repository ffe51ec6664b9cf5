package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.bravoto.start.Dtmf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private String url;
    private boolean error;

    @Test
    public void tonesBecomeThePairingUrl() throws Exception {
        Dtmf.play("*12#3456*");
        Controller controller = new Controller(new Controller.ControllerListener() {
            public void onStartDecoding(Controller c) { }
            public void onStopDecoding(Controller c, String u) { url = u; c.stop(); }
            public void onErrorDecoding(Controller c) { error = true; c.stop(); }
            public int getAudioSource() { return MediaRecorder.AudioSource.MIC; }
        });
        controller.start();
        long end = System.currentTimeMillis() + 10000;
        while (url == null && !error && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("no error", !error);
        assertEquals("http://f12.router.intercom.example/cgi-bin/getcfg?id=3456", url);
    }
}
