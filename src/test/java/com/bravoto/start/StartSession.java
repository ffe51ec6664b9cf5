package com.bravoto.start;

import android.widget.EditText;

import com.bravoto.standins.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app as its user sees it: the stand-ins run on loopback, the launcher activity starts, and
 * each command the user types acts on the screen; the screen is printed after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    /**
     * Also printed for any unknown command word.
     */
    private static final String HELP = "Commands: show | tap <id or text> | type <id> <text> | back | menu <title>\n"
            + "  grant | deny (the VPN consent, else a permission request) | network off | network on | scroll <id> | wait <ms>\n"
            + "  scan [text] (a QR code, by default the router's, to the camera) | dtmf [keys] (DTMF tones, by default the router's, to the microphone) | quit";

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
            // Lets the launcher run for 1500 ms before the first screen is printed.
            host.run(1500);
            System.out.println(HELP);
            System.out.print(screen.show());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without an echo, so a
                // commented script can be piped in.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // quit is echoed and leaves the loop; the end of input leaves it too.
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
        // The split keeps at most three words, so for "type user ana lopez" words[2] is "ana
        // lopez". rest keeps everything after the first space, so "tap Sign in" taps the text
        // "Sign in".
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
                screen.menu(rest);
                break;
            case "grant":
            case "deny":
                // A pending VPN consent takes the answer first; only when none is pending does the
                // answer go to the last permission request.
                if (host.askingVpnConsent()) host.answerVpnConsent(words[0].equals("grant"));
                else screen.answerPermissions(words[0].equals("grant"));
                break;
            case "network":
                // Any word other than on turns the network off.
                host.network(rest.equals("on"));
                break;
            case "scroll":
                screen.find(rest).scrollBy(0, 10000);
                break;
            case "wait":
                // Returns early, so the wait is the only time given, without the extra 1500 ms
                // other commands get.
                host.run(Long.parseLong(rest));
                return;
            case "scan":
                screen.scan(rest.isEmpty() ? standIns.pairingUrl() : rest);
                break;
            case "dtmf":
                String keys = rest.isEmpty() ? standIns.pairingDtmf() : rest;
                Dtmf.play(keys);
                // Runs long enough for the lead, every tone and gap, plus 2000 ms: for 4 keys that
                // is LEAD_MS + 4*(TONE_MS+GAP_MS) + 2000.
                host.run(Dtmf.LEAD_MS + keys.length() * (Dtmf.TONE_MS + Dtmf.GAP_MS) + 2000);
                break;
            default:
                System.out.println(HELP);
        }
        // Every command except wait, including show and an unknown word, gets 1500 ms of host time
        // before the screen is printed.
        host.run(1500);
    }

}
