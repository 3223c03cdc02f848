/*
 * Serves the watch web UI and JSON API over TLS 1.2/1.3 with NanoHTTPD. serve routes on URI and
 * method. Static assets, /meta, /setup and /login need no session, and every other route needs a
 * cookie session from login(). Each POST past that point must carry the session's CSRF token in
 * x-watch-csrf before body() parses its JSON. Sessions and per-IP login attempts sit in concurrent
 * maps shared by request threads, and two semaphores let only one clip export and one camera probe
 * run at once. Any exception in a handler becomes a 400 JSON error carrying its message.
 */
package com.evdanor.watch;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

//Local, authenticated, same-origin web interface. Binds only to loopback.
public class WatchServer extends NanoHTTPD {
    /**
     * Holds the CSRF token for one session and its last-activity time in epoch milliseconds.
     */
    static class Login {String csrf; long seen; Login(String c) {csrf=c; seen=System.currentTimeMillis();}}
    /**
     * Counts consecutive failed logins from one IP, and holds the epoch-ms time a lockout ends.
     */
    static class Attempt {int n; long until;}
    /**
     * logins is keyed by the random session cookie value, and attempts by remote IP address.
     */
    final WatchService owner; final Security security; final Map<String,Login> logins=new ConcurrentHashMap<>(); final Map<String,Attempt> attempts=new ConcurrentHashMap<>();
    final Semaphore clipping=new Semaphore(1), probing=new Semaphore(1); //serialize expensive device/network work
    WatchServer(WatchService o) throws Exception {super("127.0.0.1", 8443); owner=o; security=o.security; makeSecure(security.tls().getServerSocketFactory(),new String[]{"TLSv1.2","TLSv1.3"});}
    /**
     * Every JSON reply goes through headers(), so API responses get the same no-store and CSP
     * headers as assets.
     */
    Response json(Response.Status s, JSONObject o) {Response r=newFixedLengthResponse(s,"application/json; charset=utf-8",o.toString()); headers(r); return r;}
    JSONObject obj(String k,Object v) throws JSONException {return new JSONObject().put(k,v);}
    void headers(Response r) {r.addHeader("Cache-Control","no-store"); r.addHeader("X-Content-Type-Options","nosniff"); r.addHeader("X-Frame-Options","DENY"); r.addHeader("Referrer-Policy","no-referrer"); r.addHeader("Content-Security-Policy","default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' blob:; media-src 'self' blob:; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'self'");}
    //parse the session cookie from the raw header
    String cookie(IHTTPSession s) {for (String p:s.getHeaders().getOrDefault("cookie","").split(";")) {String[] x=p.trim().split("=",2); if (x.length==2 && x[0].equals("watch")) return x[1];} return "";}
    /**
     * Sessions expire after 30 idle minutes (1,800,000 ms). Each successful lookup slides the
     * window forward, and expired entries are removed only when looked up here.
     */
    Login login(IHTTPSession s) {String t=cookie(s); Login l=logins.get(t); if (l==null) return null; if (System.currentTimeMillis()-l.seen>1800000L) {logins.remove(t); return null;} l.seen=System.currentTimeMillis(); return l;}
    /**
     * The cookie value and the CSRF token are two separate random values. Only the CSRF token goes
     * in the JSON body, and the cookie is HttpOnly. With more than 100 sessions stored, all of
     * them are dropped before the new one is added.
     */
    Response signedIn() {String t=security.random(); Login l=new Login(security.random()); if (logins.size()>100) logins.clear(); logins.put(t,l); try {Response r=json(Response.Status.OK,obj("csrf",l.csrf)); r.addHeader("Set-Cookie","watch="+t+"; Path=/; HttpOnly; Secure; SameSite=Strict"); return r;} catch (Exception e) {return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,"text/plain","Login failed");}}
    boolean local(IHTTPSession s) {return s.getRemoteIpAddress().equals("127.0.0.1")||s.getRemoteIpAddress().equals("::1")||s.getRemoteIpAddress().equals("0:0:0:0:0:0:0:1");}
    /**
     * A missing or non-numeric content-length makes the checks fail or makes parseLong throw, and
     * serve turns either into a 400. Any transfer-encoding header is refused, so chunked bodies
     * never reach parseBody.
     */
    JSONObject body(IHTTPSession s) throws Exception {
        String lenStr=s.getHeaders().getOrDefault("content-length","0");
        if (Long.parseLong(lenStr)<1||Long.parseLong(lenStr)>16384L||s.getHeaders().containsKey("transfer-encoding")) throw new IOException("Request too large");
        String ct=s.getHeaders().getOrDefault("content-type","");
        if (!ct.startsWith("application/json")) throw new IOException("JSON required");
        String origin=s.getHeaders().get("origin"); if (origin!=null&&!origin.equals("https://"+s.getHeaders().get("host"))) throw new IOException("Invalid origin");
        // NanoHTTPD puts the raw POST body under postData, and an absent entry parses as an empty
        // object.
        Map<String,String> files=new HashMap<>(); s.parseBody(files); return new JSONObject(files.getOrDefault("postData","{}"));
    }
    String param(IHTTPSession s,String k,String d) {List<String> v=s.getParameters().get(k); return v==null||v.isEmpty()?d:v.get(0);}
    @Override public Response serve(IHTTPSession s) {
        try {
            String uri=s.getUri(); boolean post=s.getMethod()==Method.POST;
            // HEAD is allowed and is routed like GET in every branch below.
            if (s.getMethod()!=Method.GET&&s.getMethod()!=Method.HEAD&&!post) return json(Response.Status.METHOD_NOT_ALLOWED,obj("error","Unsupported method"));
            // Only these three fixed paths are read from the APK assets, and the content type is
            // chosen from the file extension.
            if (!post && (uri.equals("/")||uri.equals("/ui.js")||uri.equals("/style.css"))) {String asset=uri.equals("/")?"index.html":uri.substring(1); InputStream in=owner.getAssets().open(asset); Response r=newChunkedResponse(Response.Status.OK,asset.endsWith("js")?"text/javascript":asset.endsWith("css")?"text/css":"text/html; charset=utf-8",in); headers(r); return r;}
            if (uri.equals("/meta")&&!post) return json(Response.Status.OK,new JSONObject().put("configured",security.configured()).put("local",local(s)));
            // The body is validated before the loopback check, so a remote request with a bad body
            // gets a 400, not a 403. A successful setup signs the caller in at once.
            if (uri.equals("/setup")&&post) {JSONObject b=body(s); if (!local(s)) return json(Response.Status.FORBIDDEN,obj("error","Create the password on the tablet")); security.setup(b.optString("password")); return signedIn();}
            // Every fifth consecutive failure from one IP starts a 60-second lockout and resets
            // the count. Failures one to four return 401, the fifth sets until=now+60000, and any
            // attempt before then gets 403 without a password check. The synchronized block makes
            // check-and-update atomic for concurrent requests from the same IP. Success resets
            // both fields, and the whole map is cleared once it tracks more than 200 IPs.
            if (uri.equals("/login")&&post) {JSONObject b=body(s); String ip=s.getRemoteIpAddress();long now=System.currentTimeMillis(); Attempt a=attempts.computeIfAbsent(ip,k->new Attempt()); synchronized(a){if (now<a.until) return json(Response.Status.FORBIDDEN,obj("error","Too many attempts. Wait one minute.")); if (!security.verify(b.optString("password"))) {a.n++; if (a.n>=5) {a.until=now+60000L;a.n=0;} return json(Response.Status.UNAUTHORIZED,obj("error","Incorrect password"));} a.n=0;a.until=0;} if(attempts.size()>200) attempts.clear(); return signedIn();}
            Login l=login(s); if (l==null) return json(Response.Status.UNAUTHORIZED,obj("error","Please sign in"));
            if (uri.equals("/auth")&&!post) return json(Response.Status.OK,obj("csrf",l.csrf));
            // The token is compared before the body is read, so a POST without a matching token is
            // refused without parsing.
            JSONObject b=null; if (post) {if (!l.csrf.equals(s.getHeaders().get("x-watch-csrf"))) return json(Response.Status.FORBIDDEN,obj("error","Please sign in again")); b=body(s);} //CSRF defense
            // Max-Age=0 tells the browser to drop the cookie, and the server-side session is
            // removed as well.
            if (uri.equals("/logout")&&post) {logins.remove(cookie(s)); Response r=json(Response.Status.OK,obj("ok",true)); r.addHeader("Set-Cookie","watch=; Path=/; Max-Age=0; HttpOnly; Secure; SameSite=Strict"); return r;}
            if (uri.equals("/state")&&!post) return json(Response.Status.OK,owner.state());
            // Accepts auto or WIDTHxHEIGHT with 3 to 4 digits each, such as 1280x720. commit
            // writes synchronously before applyUsbSize is posted to the main handler.
            if (uri.equals("/quality")&&post) {if (owner.isEnabled("usb")) throw new IOException("Stop USB recording before changing quality"); String q=b.optString("quality"); if (!q.equals("auto")&&!q.matches("[0-9]{3,4}x[0-9]{3,4}")) throw new IOException("Invalid resolution"); owner.store.prefs.edit().putString("usbQuality",q).commit(); if (owner.usbOpen) owner.main.post(owner::applyUsbSize); return json(Response.Status.OK,obj("ok",true));}
            if (uri.equals("/camera/test")&&post) {if (!probing.tryAcquire()) throw new IOException("Another camera test is running"); RtspCamera test=null; try{String address=b.optString("source"); if (address.length()>1024||address.contains("\r")||address.contains("\n")||!address.startsWith("rtsp://")) throw new IOException("Invalid RTSP address"); test=new RtspCamera("probe",address,owner); test.connect(); return json(Response.Status.OK,obj("ok",true).put("message","H.264 RTSP connection successful"));} catch(Exception e){throw new IOException("Camera connection failed. Check IP, local camera account, RTSP and H.264 mode.");} finally{if(test!=null) test.stop(); probing.release(); owner.states.remove("probe");}}
            // An enabled camera cannot be edited. The id saveCamera returns is echoed back to the
            // client.
            if (uri.equals("/camera")&&post) {String id=b.optString("id",""); if (owner.isEnabled(id)) throw new IOException("Stop the camera before editing"); return json(Response.Status.OK,obj("id",owner.store.saveCamera(b)));}
            // getString and getBoolean throw when a field is missing or mistyped, which serve
            // reports as a 400.
            if (uri.equals("/toggle")&&post) {owner.toggle(b.getString("id"),b.getBoolean("enabled")); return json(Response.Status.OK,obj("ok",true));}
            // Enabling requires a URL that passes checkCloudUrl and a token of at least 24 characters.
            // Trailing slashes are stripped and the token is stored encrypted. Disabling only
            // clears the flag and keeps the URL and token.
            if (uri.equals("/cloud")&&post) {SharedPreferences.Editor e; if (b.optBoolean("enabled")) {String url=b.getString("url"); checkCloudUrl(url); String token=b.getString("token"); if (token.length()<24) throw new IOException("Cloud token must be at least 24 characters"); e=owner.store.prefs.edit().putString("cloudUrl",url.replaceAll("/+$","")).putString("cloudToken",security.encrypt(token)).putBoolean("cloudPrimary",true).putBoolean("cloudEnabled",true);} else e=owner.store.prefs.edit().putBoolean("cloudEnabled",false); e.commit(); owner.requestUpload(); return json(Response.Status.OK,obj("ok",true));}
            // since defaults to 0 and until to Long.MAX_VALUE, so omitting both asks for the whole
            // range. Non-numeric values give a 400.
            if (uri.equals("/recordings")&&!post) return json(Response.Status.OK,obj("recordings",owner.store.recordings(param(s,"camera",""),Long.parseLong(param(s,"since","0")),Long.parseLong(param(s,"until",String.valueOf(Long.MAX_VALUE))))));
            // Returns 404 when no frame is held, the camera is disabled, or the latest frame is
            // more than 5 seconds old.
            if (uri.equals("/frame")&&!post) {String id=param(s,"camera","usb"); byte[] data=owner.frames.get(id); if (data==null||!owner.isEnabled(id)||System.currentTimeMillis()-owner.frameTimes.getOrDefault(id,0L)>5000) return json(Response.Status.NOT_FOUND,obj("error","Waiting for live image")); Response r=newFixedLengthResponse(Response.Status.OK,"image/jpeg",new ByteArrayInputStream(data),data.length); headers(r); return r;}
            // download=1 adds a Content-Disposition header so the browser saves the file instead
            // of playing it.
            if (uri.equals("/video")&&!post) {long id=Long.parseLong(param(s,"id","0")); return file(s,owner.store.recording(id),"camera-"+id+".mp4",param(s,"download","0").equals("1"));}
            // from and to arrive in seconds and are passed as microseconds, so 2.5 becomes
            // 2,500,000. The temporary clip file is deleted when NanoHTTPD closes the wrapped
            // stream. The permit is released as soon as serve returns the response.
            if (uri.equals("/clip")&&post) {if (!clipping.tryAcquire()) return json(Response.Status.SERVICE_UNAVAILABLE,obj("error","Another clip is exporting")); try{long id=b.getLong("id"); File out=Clipper.clip(owner,owner.store.recording(id),(long)(b.getDouble("from")*1e6),(long)(b.getDouble("to")*1e6)); InputStream in=new FilterInputStream(new FileInputStream(out)){@Override public void close() throws IOException{try{super.close();}finally{out.delete();}}}; Response r=newFixedLengthResponse(Response.Status.OK,"video/mp4",in,out.length()); headers(r); r.addHeader("Content-Disposition","attachment; filename=\"clip-"+id+".mp4\""); return r;} finally{clipping.release();}}
            return json(Response.Status.NOT_FOUND,obj("error","Not found"));
        } catch (Exception e) {try {return json(Response.Status.BAD_REQUEST,obj("error",e.getMessage()==null?"Request failed":e.getMessage()));} catch(Exception ignored){return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,"text/plain","Request failed");}}
    }
    /**
     * Requires https, a host, no user info, query or fragment, a path that is empty or just /, and
     * one of the two listed hosts. A string that is not a valid URI makes the URI constructor
     * throw.
     */
    void checkCloudUrl(String value) throws Exception {
        URI u=new URI(value); if (!"https".equals(u.getScheme())||u.getHost()==null||u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null||(!u.getPath().isEmpty()&&!u.getPath().equals("/"))||(!u.getHost().equals("cloud.vendor.example")&&!u.getHost().equals("backup.worker.example"))) throw new IOException("Cloud endpoint must be an HTTPS URL without credentials or query");
    }
    Response file(IHTTPSession s,Uri u,String name,boolean download) throws Exception {
        // A size of zero or less is reported as missing, and serve turns that into a 400.
        long size=owner.store.size(u); if (size<=0) throw new FileNotFoundException("Recording unavailable; check SD card");
        // end is inclusive, so a full 1000-byte file covers 0 to 999.
        long start=0,end=size-1; boolean partial=false; String range=s.getHeaders().get("range"); //single byte range only
        if (range!=null) try{if(!range.matches("bytes=\\d*-\\d*")) throw new Exception(); String[] p=range.substring(6).split("-",-1); if(p[0].isEmpty()){long suffix=Long.parseLong(p[1]); if(suffix<=0) throw new Exception(); start=Math.max(0,size-suffix);}else{start=Long.parseLong(p[0]); if(!p[1].isEmpty()) end=Math.min(end,Long.parseLong(p[1]));}partial=true; if(start<0||start>=size||end<start) throw new Exception();}catch(Exception e){Response r=newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE,"text/plain","");r.addHeader("Content-Range","bytes */"+size);headers(r);return r;}
        // file: URIs are opened directly, and other schemes go through the ContentResolver. A null
        // descriptor becomes an IOException.
        InputStream in=u.getScheme().equals("file")?new FileInputStream(new File(u.getPath())):Optional.ofNullable(owner.getContentResolver().openFileDescriptor(u,"r")).map(ParcelFileDescriptor.AutoCloseInputStream::new).orElseThrow(()->new IOException("File unavailable"));
        // skip may return 0 without reaching end of stream, so one byte is read to tell the two
        // apart. End of stream before start closes the stream and throws.
        long skipped=0; while(skipped<start){long n=in.skip(start-skipped); if(n==0){if(in.read()<0){in.close();throw new IOException("Truncated recording");} n=1;} skipped+=n;}
        // The length is end-start+1, so the range 800 to 999 sends 200 bytes with status 206.
        Response r=newFixedLengthResponse(partial?Response.Status.PARTIAL_CONTENT:Response.Status.OK,"video/mp4",in,end-start+1); headers(r); r.addHeader("Accept-Ranges","bytes"); if(partial) r.addHeader("Content-Range","bytes "+start+"-"+end+"/"+size); if(download) r.addHeader("Content-Disposition","attachment; filename=\""+name+"\""); return r;
    }
}
