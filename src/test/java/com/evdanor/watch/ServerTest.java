/*
 * Tests the HTTPS server's sign-in rules, with a new WatchService for each test. They cover
 * password setup and its minimum length, login, logout and the 401 that follows. They also cover
 * refusing setup from a non-local address, locking out after five wrong passwords and rejecting a
 * POST whose CSRF token does not match. Most checks go through Host over TLS; the remote-address
 * test calls server.serve directly with a proxied session.
 */
package com.evdanor.watch;

import static org.junit.Assert.*;

import fi.iki.elonen.NanoHTTPD;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    ServiceController<WatchService> service;
    @Before public void start() throws Exception {service=Host.start();}
    @After public void stop() {service.destroy();}

    @Test public void passwordSignInSignOut() throws Exception {
        // A password under 8 characters is refused before any is stored.
        assertEquals("Password must be at least 8 characters",Host.post("/setup",new JSONObject().put("password","short")).getString("error"));
        Host.signIn(); assertEquals(200,Host.code); assertTrue(Host.get("/meta").getBoolean("configured"));
        assertEquals("A password already exists",Host.post("/setup",new JSONObject().put("password","another password")).getString("error"));
        // The built-in USB camera is listed first, with id "usb".
        assertEquals("usb",Host.get("/state").getJSONArray("cameras").getJSONObject(0).getString("id"));
        Host.post("/logout",new JSONObject()); assertEquals(200,Host.code);
        // After logout the old cookie no longer works.
        Host.get("/state"); assertEquals(401,Host.code);
        Host.signIn(); assertEquals(200,Host.code); Host.get("/auth"); assertEquals(200,Host.code);
    }
    @Test public void setupOnlyFromTheTablet() throws Exception {
        Map<String,String> headers=new HashMap<>(); headers.put("content-length","30"); headers.put("content-type","application/json");
        // A dynamic proxy stands in for the NanoHTTPD session; only the methods below return
        // values, and all others return null.
        NanoHTTPD.IHTTPSession remote=(NanoHTTPD.IHTTPSession)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[]{NanoHTTPD.IHTTPSession.class},(p,m,a)->{switch (m.getName()) {
            case "getUri": return "/setup"; case "getMethod": return NanoHTTPD.Method.POST; case "getHeaders": return headers; case "getRemoteIpAddress": return "192.0.2.7";
            // parseBody fills postData the way NanoHTTPD does, so the request would be a valid
            // setup if it came from the tablet.
            case "parseBody": ((Map<String,String>)a[0]).put("postData","{\"password\":\"correct horse\"}"); return null; default: return null;}});
        // The 403 must come without storing a password.
        assertEquals(403,service.get().server.serve(remote).getStatus().getRequestStatus()); assertFalse(service.get().security.configured());
    }
    @Test public void fiveWrongPasswordsLockOut() throws Exception {
        // Clearing the cookie makes the logins below anonymous attempts against an existing
        // password.
        Host.signIn(); Host.cookie="";
        for (int i=0;i<5;i++) assertEquals("Incorrect password",Host.post("/login",new JSONObject().put("password","wrong password")).getString("error"));
        // After five failures even the correct password is refused, so the lockout does not depend
        // on the password being wrong.
        assertEquals("Too many attempts. Wait one minute.",Host.post("/login",new JSONObject().put("password","correct horse")).getString("error"));
    }
    @Test public void postWithoutCsrfIsRefused() throws Exception {
        // The session stays valid while the CSRF header no longer matches it.
        Host.signIn(); Host.csrf="forged";
        assertEquals("Please sign in again",Host.post("/toggle",new JSONObject().put("id","usb").put("enabled",true)).getString("error"));
        // The refused toggle must leave the USB camera disabled.
        assertFalse(service.get().isEnabled("usb"));
    }
}
