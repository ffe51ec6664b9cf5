/*
 * Downloads one image for a listener, first asking the device for the file's metadata and then
 * pulling and verifying the bytes. The first attempt of downloadFile runs on the calling thread.
 * Any failure that leads to a retry is rescheduled on a fresh Timer thread, so listener callbacks
 * can arrive on either thread. One counter, numberOfRetries, is shared by the metadata path and
 * the TCP path, and it is reset to 0 only when a decoded image is handed to onReceive. The
 * listener should be set before downloadFile, because every callback is skipped while it is null.
 */
package com.bravoto.sdk.lynxed.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.util.SHA1;
import com.bravoto.sdk.util.TCP;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fetches one image in two stages. A request on the given port returns an id, a TCP port and a
 * SHA-1. The file is then pulled over TCP into a fixed file in the app's cache directory and
 * checked against that hash. Every download overwrites the same file.
 */
class FileHandler {

    // region public interface
    public interface FileHandlerListener {
        void onReceive(Bitmap bitmap);

        void onError(Exception e);
    }
    // endregion

    // region private variables
    private static final int MAX_RETRIES = 5;
    /**
     * FileTransfer builds the same path in the same cache directory, so the two classes write the
     * same file.
     */
    private static final String VIVO_PIC_JPG = "/vivoPic.jpg";

    private final String vivoIp;
    private final String desKey;
    private final String localFile;
    private final MessageSender messageSender;

    /**
     * Not reset between downloadFile calls, only on success. A new request made after earlier
     * failures starts with whatever is left of the MAX_RETRIES budget.
     */
    private int numberOfRetries;
    private FileHandlerListener listener;
    // endregion

    // region constructor
    public FileHandler(String desKey, String vivoIp) {
        this.desKey = desKey;
        this.vivoIp = vivoIp;
        this.messageSender = new MessageSender(desKey);
        // Resolved once, so BravotoApp's context must be available when the handler is
        // constructed.
        this.localFile = BravotoApp.Companion.getContext().getCacheDir().getPath() + VIVO_PIC_JPG;
        this.numberOfRetries = 0;
    }
    // endregion

    // region public methods
    public void setListener(FileHandlerListener listener) {
        this.listener = listener;
    }

    /**
     * Results reach the caller only through the listener. A null reply ends the attempt with no
     * retry and no onError; a parse IOException goes to onError.
     */
    public void downloadFile(final String fileName, final int port) {
        // The caller's port is both where the request goes and a field inside the command.
        ProtoBuffers.Message message = MessageFactory.createGetFileCommand(fileName, port);
        android.util.Log.d("FileHandler", "Sending message GetFileCommand");
        // Waits for the reply. On a retry this runs on the Timer thread instead of the caller's
        // thread.
        byte[] bytes = messageSender.sendMessageWithResponse(vivoIp, port, message, desKey);
        android.util.Log.d("FileHandler", "GetFileCommand response...");

        if (bytes != null) {
            try {
                ProtoBuffers.Response response = MessageFactory.processMessageForResponse(bytes, Mobile.fileTransferGetFileResponse);
                android.util.Log.d("FileHandler", vivoIp + ":" + Integer.toString(port) + ";response=" + response);
                Mobile.FileTransferGetFileResponse fileTransferGetFileResponse = response.getExtension(Mobile.fileTransferGetFileResponse);

                boolean success = fileTransferGetFileResponse.getSuccess();
                // A refused request (success false) takes the metadata-retry path rather than
                // going to onError.
                if (success) {
                    String fileId = fileTransferGetFileResponse.getId();
                    int tcpPort = fileTransferGetFileResponse.getTcpPort();
                    String sha1 = fileTransferGetFileResponse.getSha1();
                    android.util.Log.i("FileHandler", "Downloading image " + fileId + " from tcpPort " + Integer.toString(tcpPort) + ". SHA1=" + sha1);

                    try {
                        // Calls the private (int, String) overload, which does the TCP transfer,
                        // the hash check and the display.
                        downloadFile(tcpPort, sha1);
                    } catch (final FileTransferException e) {
                        android.util.Log.e("FileHandler", "Error al obtener la foto", e);
                        // The retry reuses this reply's tcpPort and sha1 instead of asking for new
                        // metadata.
                        retryDownloadFile(tcpPort, sha1);
                    }

                } else {
                    retryDownloadMetadata(fileName, port);
                }
            } catch (IOException e) {
                android.util.Log.e("FileHandler", "### Error parsing incoming protobuffer  while getting available relays");
                android.util.Log.e("FileHandler", "Exception: " + e.getLocalizedMessage());
                if (listener != null) {
                    listener.onError(e);
                }
            }
        }
    }
    // endregion

    // region private methods
    private void downloadFile(int tcpPort, String sha1) throws FileTransferException {
        try {
            // Any failure of the transfer, checked or not, is wrapped so the caller sees one
            // exception type.
            TCP.receive(vivoIp, tcpPort, localFile);
        } catch (Exception ex) {
            throw new FileTransferException("Receive Packet failed", ex);
        }
        String sha1FromFile = SHA1.getSHA1FromFile(localFile);
        android.util.Log.d("FileHandler", "SHA1 CHECK: Downloaded " + sha1FromFile + " Expected " + sha1);

        // An empty file is rejected before the hash comparison, even though sha1FromFile was
        // already computed.
        if (new File(localFile).length() == 0) {
            throw new FileTransferException("0 bytes file");
        } else {
            // Exact String comparison: the expected hash must match the computed one character for
            // character, case included.
            if ((sha1FromFile == null) || !sha1.equals(sha1FromFile)) {
                throw new FileTransferException("File '" + localFile + "' SHA1 mismatch.");
            }
        }
        // Reached only with a non-empty file whose hash matched.
        showImage(tcpPort, sha1);
    }

    /**
     * Repeats the whole request on a Timer thread after 1000 ms. Once numberOfRetries reaches
     * MAX_RETRIES this sends onError instead.
     */
    private void retryDownloadMetadata(final String fileName, final int port) {
        // The check runs when a retry is scheduled and the counter rises inside the task. A chain
        // starting at 0 therefore runs five delayed retries as the counter goes 0→5, and the next
        // failure gets onError.
        if (numberOfRetries < MAX_RETRIES) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   // Each retry gets its own Timer, which is cancelled as soon as
                                   // its single task starts so that its thread ends after this
                                   // run.
                                   timer.cancel();
                                   try {
                                       android.util.Log.d(FileHandler.class.getName(), "Intento de descarga numero " + numberOfRetries);
                                       numberOfRetries++;
                                       // This may schedule yet another retry through
                                       // retryDownloadMetadata or retryDownloadFile, so the chain
                                       // goes on until it succeeds or hits the limit.
                                       downloadFile(fileName, port);
                                   } catch (Exception e) {
                                       if (listener != null) {
                                           listener.onError(e);
                                       }
                                       android.util.Log.d(FileHandler.class.getName(), e.getMessage(), e);
                                   }
                               }
                           }
                    , 1000);
        } else if (listener != null) {
            listener.onError(new FileTransferException("No more retries"));
        }
    }

    /**
     * Inside the timer, a FileTransferException from the TCP stage goes to onError instead of
     * scheduling another retry. Each failure on this path therefore gets one delayed retry, and
     * none once numberOfRetries reaches MAX_RETRIES: onError is sent instead.
     */
    private void retryDownloadFile(final int tcpPort, final String sha1) {
        if (numberOfRetries < MAX_RETRIES) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   timer.cancel();
                                   try {
                                       android.util.Log.d(FileHandler.class.getName(), "Intento de descarga numero " + numberOfRetries);
                                       numberOfRetries++;
                                       downloadFile(tcpPort, sha1);
                                   } catch (Exception e) {
                                       if (listener != null) {
                                           listener.onError(e);
                                       }
                                       android.util.Log.d(FileHandler.class.getName(), e.getMessage(), e);
                                   }
                               }
                           }
                    , 1000);
        } else if (listener != null) {
            listener.onError(new FileTransferException("No more retries"));
        }
    }

    private void showImage(int tcpPort, String sha1) {
        try {
            if (new File(localFile).length() == 0) {
                retryDownloadFile(tcpPort, sha1);
            } else {
                // BitmapFactory.decodeFile returns null for data it cannot decode, so onReceive
                // can be given a null bitmap.
                Bitmap decodeFile = BitmapFactory.decodeFile(localFile);
                // Restores the full retry budget for the next download.
                numberOfRetries = 0;
                if (listener != null) {
                    listener.onReceive(decodeFile);
                }
            }
        } catch (Exception e) {
            // Also catches exceptions thrown by the listener's own onReceive, which then reach the
            // same listener's onError.
            if (listener != null) {
                listener.onError(e);
            }
            android.util.Log.e(FileHandler.class.getName(), "Error decoding image", e);
        }
    }
    // endregion
}
