// Stand-in for an RTSP/H.264 IP camera (a device). Listens on a loopback port, asks for its account with a Digest
// challenge, answers OPTIONS, DESCRIBE, SETUP (RTP interleaved on the TCP connection), PLAY and TEARDOWN, and streams
// 640x480 H.264 over RTP at 10 frames a second: SPS and PPS as a STAP-A, an IDR frame every 2 s sent as FU-A
// fragments, P frames between. The slice payloads are synthetic.
package com.evdanor.watch.host;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtspCameraStandIn implements Closeable {
    static final byte[] SPS={0x67,0x42,(byte)0xc0,0x1e,(byte)0xf4,0x05,0x01,(byte)0xec,(byte)0x80}, PPS={0x68,(byte)0xce,0x3c,(byte)0x80};
    final ServerSocket server; final String user, password, realm="stand-in camera"; final Set<Socket> clients=ConcurrentHashMap.newKeySet();
    public RtspCameraStandIn(String user, String password) throws IOException {
        this.user=user; this.password=password; server=new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t=new Thread(this::accept, "rtsp-stand-in"); t.setDaemon(true); t.start();
    }
    public int port() {return server.getLocalPort();}
    public String address(String user, String password) {return "rtsp://"+user+":"+password+"@127.0.0.1:"+port()+"/stream";}
    public String address() {return address(user, password);}
    //Cuts every open stream, as a network drop would.
    public void drop() {for (Socket s:clients) try {s.close();} catch (IOException ignored) {}}
    public void close() throws IOException {server.close(); drop();}
    void accept() {while (!server.isClosed()) try {Socket s=server.accept(); clients.add(s); Thread t=new Thread(()->session(s), "rtsp-stand-in-session"); t.setDaemon(true); t.start();} catch (IOException ignored) {}}
    void session(Socket s) {
        String nonce=Long.toHexString(new Random().nextLong()); Thread[] stream={null};
        try (s; BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1))) {
            OutputStream out=s.getOutputStream();
            for (String line; (line=in.readLine())!=null; ) {
                if (line.isEmpty()) continue; String[] request=line.split(" "); Map<String,String> h=new HashMap<>();
                for (String l; (l=in.readLine())!=null && !l.isEmpty(); ) {int c=l.indexOf(':'); if (c>0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c+1).trim());}
                String cseq=h.getOrDefault("cseq", "0"), reply;
                if (!authorized(h.get("authorization"), request[0], request[1], nonce)) reply="401 Unauthorized\r\nWWW-Authenticate: Digest realm=\""+realm+"\", nonce=\""+nonce+"\"\r\n";
                else switch (request[0]) {
                    case "OPTIONS": reply="200 OK\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n"; break;
                    case "DESCRIBE": {String sdp="v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Stand-in\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                        +java.util.Base64.getEncoder().encodeToString(SPS)+","+java.util.Base64.getEncoder().encodeToString(PPS)+"\r\na=control:track1\r\n";
                        reply="200 OK\r\nContent-Base: "+request[1]+"/\r\nContent-Type: application/sdp\r\nContent-Length: "+sdp.length()+"\r\n\r\n"+sdp; break;}
                    case "SETUP": reply="200 OK\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 4711;timeout=60\r\n"; break;
                    case "PLAY": reply="200 OK\r\nSession: 4711\r\n"; break;
                    case "TEARDOWN": reply="200 OK\r\n"; break;
                    default: reply="405 Method Not Allowed\r\n";
                }
                synchronized (out) {out.write(("RTSP/1.0 "+reply.replaceFirst("\r\n", "\r\nCSeq: "+cseq+"\r\n")+(reply.contains("\r\n\r\n")?"":"\r\n")).getBytes(StandardCharsets.ISO_8859_1)); out.flush();}
                if (reply.startsWith("200") && request[0].equals("PLAY") && stream[0]==null) {stream[0]=new Thread(()->stream(out), "rtsp-stand-in-stream"); stream[0].setDaemon(true); stream[0].start();}
                if (request[0].equals("TEARDOWN")) break;
            }
        } catch (IOException ignored) {} finally {clients.remove(s); if (stream[0]!=null) stream[0].interrupt();}
    }
    boolean authorized(String header, String method, String uri, String nonce) {
        if (header==null || !header.startsWith("Digest ")) return false; Map<String,String> p=new HashMap<>(); Matcher m=Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header); while (m.find()) p.put(m.group(1), m.group(2));
        return user.equals(p.get("username")) && nonce.equals(p.get("nonce")) && md5(md5(user+":"+realm+":"+password)+":"+nonce+":"+md5(method+":"+p.get("uri"))).equals(p.get("response"));
    }
    static String md5(String s) {try {StringBuilder b=new StringBuilder(); for (byte x:MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x&255)); return b.toString();} catch (Exception e) {throw new IllegalStateException(e);}}
    void stream(OutputStream out) {
        Random random=new Random(); int seq=0;
        try {
            for (int n=0; !Thread.currentThread().isInterrupted(); n++) {
                long time=n*9000L; boolean idr=n%20==0;
                if (idr) {byte[] stap=new byte[1+2+SPS.length+2+PPS.length]; stap[0]=24; stap[2]=(byte)SPS.length; System.arraycopy(SPS, 0, stap, 3, SPS.length); stap[3+SPS.length+1]=(byte)PPS.length; System.arraycopy(PPS, 0, stap, 5+SPS.length, PPS.length); rtp(out, seq++, time, false, stap, 0, stap.length);}
                byte[] nal=new byte[idr?4000:300+random.nextInt(500)]; random.nextBytes(nal); nal[0]=(byte)(idr?0x65:0x41);
                if (nal.length<=1400) rtp(out, seq++, time, true, nal, 0, nal.length);
                else for (int off=1; off<nal.length; off+=1400) {int len=Math.min(1400, nal.length-off); byte[] fu=new byte[len+2]; fu[0]=(byte)((nal[0]&0xe0)|28); fu[1]=(byte)((nal[0]&31)|(off==1?0x80:0)|(off+len==nal.length?0x40:0)); System.arraycopy(nal, off, fu, 2, len); rtp(out, seq++, time, off+len==nal.length, fu, 0, fu.length);}
                Thread.sleep(100);
            }
        } catch (Exception ignored) {}
    }
    static void rtp(OutputStream out, int seq, long time, boolean marker, byte[] payload, int off, int len) throws IOException {
        byte[] p=new byte[4+12+len]; p[0]='$'; p[2]=(byte)((12+len)>>8); p[3]=(byte)(12+len); p[4]=(byte)0x80; p[5]=(byte)(96|(marker?0x80:0)); p[6]=(byte)(seq>>8); p[7]=(byte)seq;
        for (int i=0; i<4; i++) p[8+i]=(byte)(time>>(24-8*i)); p[12]=0x12; p[13]=0x34; System.arraycopy(payload, off, p, 16, len);
        synchronized (out) {out.write(p); out.flush();}
    }
}
