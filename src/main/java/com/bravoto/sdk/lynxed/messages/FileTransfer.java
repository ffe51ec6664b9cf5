/*
 * Downloads one image for a listener. It asks the device at destinationIp for the file's metadata,
 * pulls the bytes over TCP into the app cache, and checks their SHA-1 before decoding. The request
 * parameters and the try counter are static, so every FileTransfer shares them: each
 * downloadImageFile call overwrites them, and retryDownload resends whatever request was stored
 * last. Every retry, whether the metadata was refused or the transfer failed, repeats the full
 * request after 1000 ms on a new Timer thread. The first attempt runs on the calling thread, so
 * listener callbacks can arrive on either thread.
 */
package com.bravoto.sdk.lynxed.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bravoto.lynx.protobuffers.Mobile;
import com.bravoto.lynx.protobuffers.ProtoBuffers;
import com.bravoto.sdk.common.BravotoApp;
import com.bravoto.sdk.util.SHA1;
import com.bravoto.sdk.util.TCP;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FileTransfer extends MessageSender {

    private static final int MAX_TRIES = 5;

    private static String destinationIp;
    private static int port;
    private static String fileName;
    /**
     * Reset only by the constructor, not after a success, so MAX_TRIES covers all downloads since
     * the last FileTransfer was created. Once five retries have run, every later retryDownload
     * goes straight to onError.
     */
    private static int numberOfTries;
    /**
     * The same path FileHandler writes to, and each download overwrites it.
     */
    private final String localFile = BravotoApp.Companion.getContext().getCacheDir().getPath() + "/vivoPic.jpg";
    private FileTransferListener listener;

    public FileTransfer(String desKey) {
        super(desKey);
        // Constructing any instance restores the shared budget for all instances.
        numberOfTries = 0;
    }

    public void setListener(FileTransferListener listener) {
        this.listener = listener;
    }

    /**
     * A null reply ends silently. A failure while parsing or reading the reply goes to onError, and
     * no retry follows.
     */
    public void downloadImageFile(final String destinationIp, final String fileName, final int port) throws InvalidProtocolBufferException {

        // Stored before sending, so a retry of this call, or a public retryDownload, resends the
        // same request.
        FileTransfer.port = port;
        FileTransfer.fileName = fileName;
        FileTransfer.destinationIp = destinationIp;

        ProtoBuffers.Message message = MessageFactory.createGetFileCommand(fileName, port);
        Log.d("ENET", "Sending message GetFileCommand");
        // The caller's port is both the destination and a field inside the command.
        byte[] bytes = sendMessageWithResponse(destinationIp, port, message, desKey);
        Log.d("ENET", "GetFileCommand response...");

        if (bytes != null) {
            try {
                ProtoBuffers.Response response = MessageFactory.processMessageForResponse(bytes, Mobile.fileTransferGetFileResponse);
                Log.d("ENET " + this.getClass().getSimpleName(), destinationIp + ":" + Integer.toString(port) + ";response=" + response);
                Mobile.FileTransferGetFileResponse fileTransferGetFileResponse = response.getExtension(Mobile.fileTransferGetFileResponse);

                boolean success = fileTransferGetFileResponse.getSuccess();
                if (success) {
                    String fileId = fileTransferGetFileResponse.getId();
                    int tcpPort = fileTransferGetFileResponse.getTcpPort();
                    String sha1 = fileTransferGetFileResponse.getSha1();
                    Log.i("Caller Pic", "Downloading image " + fileId + " from tcpPort " + Integer.toString(tcpPort) + ". SHA1=" + sha1);

                    try {
                        // A thrown FileTransferException leaves showImage uncalled and falls
                        // through to a full retry below.
                        download(destinationIp, tcpPort, sha1);
                    } catch (final FileTransferException e) {
                        Log.d("Caller Pic", "Error al obtener la foto", e);
                        retryDownload();
                    }

                } else {
                    retryDownload();
                }
            } catch (Exception e) {
                Log.d("ENET", "Error al interpretar el mensaje de retorno", e);
                if (listener != null) {
                    listener.onError(e);
                }
            }
        }
    }

    /**
     * Public, so callers can also trigger a retry. Each call uses one of MAX_TRIES and sends
     * onError once numberOfTries reaches it. After 1000 ms it resends using the static fields.
     */
    public void retryDownload() {
        // Checked when a retry is scheduled and incremented inside the task. Starting from 0, five
        // delayed retries run as the counter goes 0→5, and the next call gets onError.
        if (numberOfTries < MAX_TRIES) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   timer.cancel();
                                   try {
                                       Log.d(FileTransfer.class.getName(), "Intento de descarga numero " + numberOfTries);
                                       numberOfTries++;

                                       // Overwrites the static fields with their own values and
                                       // may schedule another retry, continuing the chain until
                                       // success or the limit.
                                       downloadImageFile(destinationIp, fileName, port);
                                   } catch (Exception e) {
                                       if (listener != null) {
                                           listener.onError(e);
                                       }
                                       Log.d(FileTransfer.class.getName(), e.getMessage(), e);
                                   }
                               }
                           }
                    , 1000);
        } else if (listener != null) {
            listener.onError(new FileTransferException("No more retries"));
        }
    }

    private void download(String destinationIp, int tcpPort, String sha1) throws FileTransferException {
        try {
            TCP.receive(destinationIp, tcpPort, localFile);
        } catch (Exception ex) {
            throw new FileTransferException("Receive Packet failed", ex);
        }
        String sha1FromFile = SHA1.getSHA1FromFile(localFile);
        Log.d("FileTransfer", "SHA1 CHECK: Downloaded " + sha1FromFile + " Expected " + sha1);

        // Empty files are rejected before the hash check, and the hash comparison that follows is
        // exact, case included.
        if (new File(localFile).length() == 0) {
            throw new FileTransferException("0 bytes file");
        } else if ((sha1FromFile == null) || !sha1.equals(sha1FromFile)) {
            throw new FileTransferException("File '" + localFile + "' SHA1 mismatch.");
        }
        showImage();
    }

    /**
     * An empty file schedules another full retry, and an undecodable file gives onReceived a null
     * bitmap.
     */
    private void showImage() {
        try {
            if (new File(localFile).length() == 0) {
                retryDownload();
            } else {
                Bitmap decodeFile = BitmapFactory.decodeFile(localFile);
                if (listener != null) {
                    listener.onReceived(decodeFile);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            Log.d(FileTransfer.class.getName(), "Error decoding image", e);
        }
    }


    /**
     * onError receives parse failures, exceptions from a retry task, decode errors and the final
     * "No more retries" FileTransferException.
     */
    public interface FileTransferListener {
        void onReceived(Bitmap bitmap);

        void onError(Exception e);
    }
}
