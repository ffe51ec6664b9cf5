package com.bravoto.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

import com.bravoto.standins.StandIns;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * The app as its user sees it: the stand-ins run on loopback, the launcher activity starts, and
 * each command the user types acts on the screen; the screen is printed after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    private static final String HELP = "Commands: show | tap <id or text> | type <id> <text> | back | menu <title>\n"
            + "  grant | deny (a permission request) | scroll <id> | wait <ms>\n"
            + "  scan [text] (a QR code, by default the router's, to the camera) | dtmf <keys> (tones to the microphone) | quit";

    private Host host;
    private Screen screen;
    private StandIns standIns;

    @Test
    public void session() throws Exception {
        standIns = StandIns.start(org.robolectric.RuntimeEnvironment.getApplication());
        host = new Host();
        screen = new Screen(host);
        try {
            host.start();
            host.run(1500);
            System.out.println(HELP);
            System.out.print(screen.show());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.equals("quit")) break;
                try {
                    command(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                System.out.print(screen.show());
            }
        } finally {
            host.stop();
            standIns.stop();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        switch (words[0]) {
            case "show":
                break;
            case "tap":
                screen.tap(rest);
                break;
            case "type":
                ((EditText) screen.find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                host.back();
                break;
            case "menu":
                menu(rest);
                break;
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"));
                break;
            case "scroll":
                screen.find(rest).scrollBy(0, 10000);
                break;
            case "wait":
                host.run(Long.parseLong(rest));
                return;
            case "scan":
                scan(rest.isEmpty() ? standIns.pairingUrl() : rest);
                break;
            case "dtmf":
                Dtmf.play(rest);
                host.run(Dtmf.LEAD_MS + rest.length() * 2 * Dtmf.TONE_MS + 2000);
                break;
            default:
                System.out.println(HELP);
        }
        host.run(1500);
    }

    /** The permissions the screen asked for: the user grants or denies them all. */
    private void answerPermissions(boolean grant) {
        Activity top = host.top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("No permission was asked for");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** An item of the toolbar's menu. */
    private void menu(String title) {
        androidx.appcompat.widget.Toolbar toolbar = host.top().findViewById(
                host.app.getResources().getIdentifier("toolbar", "id", host.app.getPackageName()));
        android.view.Menu menu = toolbar == null ? null : toolbar.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** The router's QR code, held in front of the camera the screen opened. */
    private void scan(String text) throws Exception {
        Activity top = host.top();
        Camera camera = null;
        for (Field field : top.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(top);
            }
        }
        if (camera == null) throw new IllegalStateException("No camera is open");
        int width = 640;
        int height = 480;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - (width - 400) / 2;
                int cy = y - (height - 400) / 2;
                boolean dark = cx >= 0 && cx < 400 && cy >= 0 && cy < 400 && code.get(cx, cy);
                frame[y * width + x] = (byte) (dark ? 20 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

}
