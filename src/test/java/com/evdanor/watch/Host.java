package com.evdanor.watch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

//Test helper: does the host's part (permissions, the service start that Android makes) and talks to the server over HTTPS, trusting only the app's certificate.
final class Host {
    /**
     * cookie and csrf carry the session into each later request; code, bytes and headers describe
     * only the most recent response and are overwritten by every call.
     */
    static String cookie="", csrf=""; static int code; static byte[] bytes; static java.util.Map<String,java.util.List<String>> headers;
    static Application app() {return RuntimeEnvironment.getApplication();}
    /**
     * Each step runs main-looper tasks due within 100 ms of simulated time, so posted callbacks
     * fire without a real Looper.
     */
    static void idle() {shadowOf(Looper.getMainLooper()).idleFor(100,TimeUnit.MILLISECONDS);}
    static ServiceController<WatchService> start() throws Exception {
        // The session fields are cleared first so a cookie from an earlier test's service is not
        // sent to the new one.
        cookie=""; csrf=""; shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,Manifest.permission.POST_NOTIFICATIONS);
        ServiceController<WatchService> s=Robolectric.buildService(WatchService.class).create().startCommand(0,1);
        // The server field is set in the background after startCommand, so requests made before it
        // is non-null would fail to connect.
        until(()->s.get().server!=null); return s;
    }
    //The network the cloud paths need: validated, with internet.
    static void network() {
        // Robolectric reports no capabilities by default, so INTERNET and VALIDATED are attached
        // to the active network, and the app's connectivity checks pass.
        android.net.ConnectivityManager cm=app().getSystemService(android.net.ConnectivityManager.class); android.net.NetworkCapabilities n=org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(n).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(n).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED); shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(),n);
    }
    //A USB camera plugged in: the UVC stand-in lists the UsbManager's devices.
    static void plugIn() {android.hardware.usb.UsbDevice d=org.robolectric.shadow.api.Shadow.newInstanceOf(android.hardware.usb.UsbDevice.class); org.robolectric.util.ReflectionHelpers.setField(d,"mName","/dev/bus/usb/001/002"); shadowOf(app().getSystemService(android.hardware.usb.UsbManager.class)).addOrUpdateUsbDevice(d,true);}
    //The host's H.264 decoder (Robolectric has none): a grey NV12 picture for every frame.
    static void decoder() {org.robolectric.shadows.ShadowMediaCodec.addDecoder("video/avc",new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1<<20,640*480*3/2,(in,out)->{in.position(in.limit()); while (out.hasRemaining()) out.put((byte)128);}));}
    //Waits, idling the main looper, until the condition holds (at most 20 s).
    static void until(java.util.function.BooleanSupplier condition) throws Exception {for (int i=0;i<200&&!condition.getAsBoolean();i++) {idle(); Thread.sleep(100);} if (!condition.getAsBoolean()) throw new AssertionError("timed out");}
    static JSONObject call(String method,String path,Object body) throws Exception {
        // The key store is rebuilt on each call from Security.certificate(), so the TLS handshake
        // accepts only the certificate the app serves, even after it is recreated.
        KeyStore k=KeyStore.getInstance(KeyStore.getDefaultType()); k.load(null); k.setCertificateEntry("tablet",CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(new Security(app()).certificate())));
        TrustManagerFactory t=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); t.init(k); SSLContext ssl=SSLContext.getInstance("TLS"); ssl.init(null,t.getTrustManagers(),null);
        // Any host name is accepted, so the check rests on the certificate alone; the cookie
        // header is sent even when cookie is empty, as "watch=".
        HttpsURLConnection c=(HttpsURLConnection)new URL("https://127.0.0.1:8443"+path).openConnection(); c.setSSLSocketFactory(ssl.getSocketFactory()); c.setHostnameVerifier((h,s)->true); c.setRequestMethod(method); c.setRequestProperty("Cookie","watch="+cookie);
        // Only requests with a body send the CSRF header, so GETs never carry it and a POST uses
        // whatever token the last JSON response gave.
        if (body!=null) {c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); c.setRequestProperty("X-Watch-CSRF",csrf); try (OutputStream o=c.getOutputStream()) {o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
        // The value after the 6-character "watch=" prefix is kept up to the first ';', so
        // "watch=abc; Path=/" yields "abc".
        code=c.getResponseCode(); headers=c.getHeaderFields(); String set=c.getHeaderField("Set-Cookie"); if (set!=null) cookie=set.substring(6,set.indexOf(';'));
        // For status 400 and above the body is read from the error stream, which may be null,
        // leaving bytes empty.
        ByteArrayOutputStream b=new ByteArrayOutputStream(); try (InputStream in=code<400?c.getInputStream():c.getErrorStream()) {if (in!=null) in.transferTo(b);} bytes=b.toByteArray();
        // Non-JSON responses such as HTML or CSS return an empty object while bytes keeps the raw
        // content, and any response that includes csrf replaces the stored token.
        String type=c.getContentType(); JSONObject j=type!=null&&type.startsWith("application/json")?new JSONObject(new String(bytes,StandardCharsets.UTF_8)):new JSONObject(); if (j.has("csrf")) csrf=j.getString("csrf"); return j;
    }
    static JSONObject get(String path) throws Exception {return call("GET",path,null);}
    static JSONObject post(String path,JSONObject body) throws Exception {return call("POST",path,body);}
    /**
     * The first sign-in on a fresh app goes through /setup, later ones through /login, both with
     * the same password, so tests need not know which state they are in.
     */
    static void signIn() throws Exception {if (!new Security(app()).configured()) post("/setup",new JSONObject().put("password","correct horse")); else post("/login",new JSONObject().put("password","correct horse"));}
}
