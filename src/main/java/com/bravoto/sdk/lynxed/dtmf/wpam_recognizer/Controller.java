/*
 * Runs DTMF decoding by pairing a recording task and a recognizer task that share one
 * LinkedBlockingQueue of DataBlocks, both created in start() and cancelled in stop(). Keys reach
 * keyReady, where a space means no key. Once a code begins with '*', its keys are collected, and
 * validateText turns the finished code into a URL for the listener or reports an error. Calling
 * start() again after stop() builds a fresh buffer, queue and tasks.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import android.os.AsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Controller {

    private boolean started;
    private boolean pairing;
    private ControllerListener controllerListener;
    private Character lastValue;
    private BlockingQueue<DataBlock> blockingQueue;
    private StringBuilder stringBuilder;
    private RecognizerTask recognizerTask;
    private RecordTask recordTask;

    public Controller(ControllerListener controllerListener) {
        this.controllerListener = controllerListener;
    }

    /**
     * The started flag keeps repeated calls from spawning a second pair of tasks. lastValue is
     * reset to ' ' so the first real key counts as a change.
     */
    public void start() {
        if (!started) {
            stringBuilder = new StringBuilder("");
            lastValue = ' ';
            blockingQueue = new LinkedBlockingQueue<DataBlock>();
            recordTask = new RecordTask(this, blockingQueue);
            recognizerTask = new RecognizerTask(this, blockingQueue);
            recordTask.execute();
            // THREAD_POOL_EXECUTOR lets the recognizer run alongside the recording task instead of
            // queuing behind it on AsyncTask's serial default executor.
            recognizerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            started = true;
            pairing = false;
        }
    }

    /**
     * cancel(true) may interrupt both tasks, and clearing the queue drops blocks not yet consumed.
     * stringBuilder is left as is, but the next start() replaces it.
     */
    public void stop() {
        if (started) {
            recognizerTask.cancel(true);
            recordTask.cancel(true);
            started = false;
            blockingQueue.clear();
            pairing = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    public int getAudioSource() {
        return controllerListener.getAudioSource();
    }

    /**
     * A key counts only when it differs from the previous value, so a held tone yields one key. A
     * ' ' in between is needed before the same digit is accepted twice. Keys arriving before an
     * opening '*' are not appended, but validateText still runs. For example, keys *,1,2,#,3,*
     * build "*12#3*".
     */
    public void keyReady(char key) {
        if (key != ' ') {
            if (lastValue != key) {
                if (stringBuilder.length() == 0 && key == '*') {
                    pairing = true;
                    if (controllerListener != null) {
                        controllerListener.onStartDecoding(this);
                    }
                }
                if (pairing) {
                    stringBuilder.append(key);
                }
                validateText(stringBuilder.toString());
            }
        }
        lastValue = key;
    }

    /**
     * A length of two is ignored, and longer texts are checked only once they end in '*'. "*12#3*"
     * becomes "12#3", which splits into ["12","3"]: host f12 with id 3. "*12#3#80*" splits into
     * ["12","3","80"]: port 80 with id 3. "*12#*" splits into ["12"] because split drops trailing
     * empty strings, so it reports an error.
     */
    private void validateText(String text) {
        if (text.length() == 1 && !text.equalsIgnoreCase("*")) {
            controllerListener.onErrorDecoding(this);
        } else if (text.length() > 2) {
            if (text.substring(text.length() - 1).equalsIgnoreCase("*")) {
                if (text.contains("#")) {
                    String[] result = text.replace("*", "").split("#");
                    if (result.length == 2) {
                        controllerListener.onStopDecoding(this, String.format("http://f%s.router.intercom.example/cgi-bin/getcfg?id=%s", result[0], result[1]));
                    } else if (result.length == 3) {
                        controllerListener.onStopDecoding(this, String.format("http://f%s.router.intercom.example:%s/cgi-bin/getcfg?id=%s", result[0], result[2], result[1]));
                    } else {
                        controllerListener.onErrorDecoding(this);
                    }
                } else {
                    controllerListener.onErrorDecoding(this);
                }
            }
        }
    }

    public interface ControllerListener {
        void onStartDecoding(Controller controller);

        void onStopDecoding(Controller controller, String url);

        void onErrorDecoding(Controller controller);

        int getAudioSource();
    }
}
