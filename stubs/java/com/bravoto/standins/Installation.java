/*
 * Part of the stand-ins for the building's side (router, gateway, door panels, call-control API):
 * the one installation they serve, made when they start.
 */
package com.bravoto.standins;

import java.security.SecureRandom;

final class Installation {
    final String id = "INST-" + random(6);
    final String block = "A";
    final String home = "1A";
    final int apartments = 4;
    /** 3DES key of the gateway: 24 characters. */
    final String desKey = random(24);
    final String user = "resident-" + random(4);
    final String password = random(12);
    /** Id of the pairing file the router serves: digits, so that the router can play it as DTMF. */
    final String pairingId = String.valueOf(10000000 + new SecureRandom().nextInt(90000000));

    private static String random(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
        return text.toString();
    }
}
