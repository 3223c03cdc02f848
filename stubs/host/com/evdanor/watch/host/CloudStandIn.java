// Stand-in for the vendor's cloud (a server that can't be had here): HTTPS on a loopback port with a certificate made at
// start for cloud.vendor.example and backup.worker.example (the run maps both names to 127.0.0.1 with stubs/hosts).
// PUT /recordings/<camera>/<day>/<start>.mp4 keeps the body and answers its receipt; GET /live-demand/<camera> says
// whether a viewer asked for that camera in the last 30 s (GET /view/<camera> asks, and returns the newest frame);
// POST /live/<camera> keeps a frame; POST /api/device-status keeps the battery report; GET / lists what it keeps.
// Calls other than / and /view need the account's Bearer token.
package com.evdanor.watch.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class CloudStandIn implements Closeable {
    public final Map<String,byte[]> recordings=new ConcurrentSkipListMap<>(), frames=new ConcurrentHashMap<>(); public volatile JSONObject deviceStatus;
    final Map<String,Long> viewed=new ConcurrentHashMap<>(); public final String token; final HttpsServer server; final X509Certificate certificate;
    public CloudStandIn(String token) throws Exception {
        this.token=token; KeyPairGenerator g=KeyPairGenerator.getInstance("EC"); g.initialize(256); KeyPair k=g.generateKeyPair(); X500Name name=new X500Name("CN=cloud.vendor.example");
        certificate=new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis()-86400000L), new Date(System.currentTimeMillis()+86400000L*365), name, k.getPublic())
            .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.dNSName, "cloud.vendor.example"), new GeneralName(GeneralName.dNSName, "backup.worker.example")}))
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(k.getPrivate())));
        KeyStore keys=KeyStore.getInstance("PKCS12"); keys.load(null); keys.setKeyEntry("cloud", k.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory km=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(keys, new char[0]); SSLContext ssl=SSLContext.getInstance("TLS"); ssl.init(km.getKeyManagers(), null, null);
        server=HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50); server.setHttpsConfigurator(new HttpsConfigurator(ssl)); server.createContext("/", this::handle); server.start();
    }
    public String url() {return "https://cloud.vendor.example:"+server.getAddress().getPort();}
    //A client context that trusts this stand-in's certificate, for the run's HTTPS connections.
    public SSLContext trust() throws Exception {KeyStore t=KeyStore.getInstance("PKCS12"); t.load(null); t.setCertificateEntry("cloud", certificate); TrustManagerFactory f=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); f.init(t); SSLContext c=SSLContext.getInstance("TLS"); c.init(null, f.getTrustManagers(), null); return c;}
    public void close() {server.stop(0);}
    void handle(HttpExchange x) throws IOException {
        try (x) {
            String path=x.getRequestURI().getPath(), method=x.getRequestMethod(); byte[] body=x.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/")) {StringBuilder b=new StringBuilder("<!doctype html><title>Cloud archive</title><h1>Cloud archive</h1><ul>"); recordings.forEach((k, v)->b.append("<li>").append(k).append(" · ").append(v.length).append(" bytes</li>")); send(x, 200, "text/html; charset=utf-8", b.append("</ul>").toString().getBytes(StandardCharsets.UTF_8)); return;}
            if (method.equals("GET") && path.startsWith("/view/")) {String camera=path.substring(6); viewed.put(camera, System.currentTimeMillis()); byte[] f=frames.get(camera); if (f==null) send(x, 404, "text/plain", "No frame yet".getBytes()); else send(x, 200, "image/jpeg", f); return;}
            if (!("Bearer "+token).equals(x.getRequestHeaders().getFirst("Authorization"))) {send(x, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes()); return;}
            if (method.equals("PUT") && path.startsWith("/recordings/")) {
                String key=path.substring(12); recordings.put(key, body); StringBuilder sha=new StringBuilder(); for (byte b:MessageDigest.getInstance("SHA-256").digest(body)) sha.append(String.format("%02x", b&255));
                send(x, 201, "application/json", new JSONObject().put("key", key).put("size", body.length).put("sha256", sha).toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/live-demand/")) send(x, 200, "application/json", new JSONObject().put("active", System.currentTimeMillis()-viewed.getOrDefault(path.substring(13), 0L)<30000).toString().getBytes());
            else if (method.equals("POST") && path.startsWith("/live/")) {frames.put(path.substring(6), body); send(x, 204, null, null);}
            else if (method.equals("POST") && path.equals("/api/device-status")) {deviceStatus=new JSONObject(new String(body, StandardCharsets.UTF_8)); send(x, 200, "application/json", "{}".getBytes());}
            else send(x, 404, "text/plain", "Not found".getBytes());
        } catch (Exception e) {send(x, 500, "text/plain", String.valueOf(e).getBytes());}
    }
    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type!=null) x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(code, body==null?-1:body.length); if (body!=null) try (OutputStream o=x.getResponseBody()) {o.write(body);}
    }
}
