/*
 * Plays a key sequence to the microphone with Dtmf.play, runs a Controller until its listener
 * reports a URL or an error, and compares the outcome. "*12#3456*" must become the shown getcfg
 * URL, while a code without its # part gives an error. Each listener callback stops the controller
 * as it reports.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.bravoto.start.Dtmf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The DTMF recogniser: tones become keys, and the keys a pairing URL, or an error. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * Null until a listener callback sets it; "error" marks onErrorDecoding.
     */
    private String result;

    @Test
    public void tonesBecomeThePairingUrlOrAnError() throws Exception {
        // Both numbers appear in the URL: 12 in the host name and 3456 as the id.
        assertEquals("http://f12.router.intercom.example/cgi-bin/getcfg?id=3456", decode("*12#3456*"));
        assertEquals("a code without its # parts", "error", decode("*1234*"));
    }

    private String decode(String keys) throws InterruptedException {
        result = null;
        Dtmf.play(keys);
        Controller controller = new Controller(new Controller.ControllerListener() {
            public void onStartDecoding(Controller c) { }
            public void onStopDecoding(Controller c, String url) { result = url; c.stop(); }
            public void onErrorDecoding(Controller c) { result = "error"; c.stop(); }
            public int getAudioSource() { return MediaRecorder.AudioSource.MIC; }
        });
        controller.start();
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s, idling the main looper 10 ms at a time so posted callbacks run; a
        // time-out returns null and fails the comparison.
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return result;
    }
}
