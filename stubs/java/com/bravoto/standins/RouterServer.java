/*
 * Stand-in for the intercom router's pairing download (GET /cgi-bin/getcfg?id=...), which these
 * machines do not have. When it starts it makes the installation's pairing file: a zip of one
 * client certificate (.p12, made with the JDK's keytool, no password) and one .xml with the VPN
 * and gateway settings, all pointing at this machine. Unknown ids are 404.
 */
package com.bravoto.standins;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class RouterServer {
    private final Installation installation;
    private final String caCertificate;
    private HttpServer server;
    private byte[] zip;

    RouterServer(Installation installation, String caCertificate) {
        this.installation = installation;
        this.caCertificate = caCertificate;
    }

    /** The URL a QR code of this router gives. */
    String pairingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/getcfg?id=" + installation.pairingId;
    }

    void start(int port) throws Exception {
        zip = pairingZip();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/getcfg", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            boolean known = ("id=" + installation.pairingId).equals(query);
            byte[] body = known ? zip : "Unknown id".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", known ? "application/zip" : "text/plain");
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) server.stop(0);
    }

    private byte[] pairingZip() throws Exception {
        KeyStore keyStore = clientKeyStore();
        Certificate certificate = keyStore.getCertificate("client");
        String key = Base64.getMimeEncoder().encodeToString(keyStore.getKey("client", new char[0]).getEncoded());
        String cert = Base64.getMimeEncoder().encodeToString(certificate.getEncoded());
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n"
                + element("username", installation.user) + element("password", installation.password)
                + element("rlynx", "127.0.0.1") + element("vivo", "127.0.0.1")
                + element("wanip", "127.0.0.1") + element("wannetmask", "255.0.0.0")
                + element("server", "127.0.0.1") + element("local", installation.user + "@lynxed")
                + element("remote", "gateway@lynxed") + element("deskey", installation.desKey)
                + element("installation", installation.id) + element("block", installation.block)
                + element("homenumber", installation.home)
                + element("ca", caCertificate.trim()) + element("cert", cert) + element("key", key)
                + "<options>\n" + element("option", "remote 127.0.0.1 500") + element("option", "proto udp") + "</options>\n"
                + "</config>\n";
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        keyStore.store(p12, new char[0]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(installation.user + ".p12"));
            out.write(p12.toByteArray());
            out.putNextEntry(new ZipEntry(installation.pairingId + ".xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text + "</" + name + ">\n";
    }

    /** A new key pair and its self-signed certificate, under the alias "client". */
    private KeyStore clientKeyStore() throws Exception {
        File file = File.createTempFile("client", ".p12");
        file.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "client", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=" + installation.user, "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", installation.password, "-keypass", installation.password)
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore made = KeyStore.getInstance("PKCS12");
        made.load(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), installation.password.toCharArray());
        file.delete();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("client", made.getKey("client", installation.password.toCharArray()), new char[0],
                made.getCertificateChain("client"));
        return keyStore;
    }
}
