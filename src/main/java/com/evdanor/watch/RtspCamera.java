/*
 * Pulls H.264 video from an RTSP camera over one TCP connection and writes it into MP4 segments
 * with MediaMuxer. connect performs the handshake through request, send and reply. run then feeds
 * each packet into handle, which rebuilds access units from RTP payloads through nal and passes
 * each finished unit to flush. flush keeps a 90 kHz clock, rolls to a new segment at a sync frame
 * once SEGMENT_TICKS have passed, and offers sync frames to preview, which turns one into a JPEG
 * at most once a second. The camera's own thread drives the stream, while stop, running on another
 * thread, touches the same socket, muxer and decoder.
 */
package com.evdanor.watch;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//An RTSP/H.264 IP camera: RTP interleaved over the RTSP connection, recorded into MP4 segments, with a live image about once a second.
final class RtspCamera {
    /**
     * SEGMENT_TICKS turns the service's segment length in milliseconds into 90 kHz RTP ticks, for
     * example 600000 ms times 90 gives 54,000,000 ticks. SPROP captures the two Base64 parameter
     * sets from the SDP, the first taken as SPS and the second as PPS.
     */
    static final long RETRY=3000, SEGMENT_TICKS=WatchService.SEGMENT*90; static final byte[] START={0,0,0,1}; static final Pattern SPROP=Pattern.compile("sprop-parameter-sets=([^;,\\s]+),([^;\\s]+)");
    /**
     * A parsed RTSP response. Header names are stored lowercased by reply, and challenge is the
     * WWW-Authenticate value picked for authentication.
     */
    static final class Reply {int code; final Map<String,String> headers=new HashMap<>(); String body="", challenge;}
    final String id, address; final WatchService owner;
    /**
     * socket is volatile because close and stop run on a different thread than run.
     */
    volatile boolean running, recording; Thread thread; volatile Socket socket; DataInputStream in; OutputStream out;
    int cseq; String base, session, user, password, challenge; long keepAlive;
    /**
     * unit collects the current access unit in Annex B form, with a start code before each NAL. fu
     * holds an FU-A fragment in progress and is null between fragments. unitTime is the RTP
     * timestamp of the unit being built, lastTime is the timestamp of the last flushed unit, and
     * clock is the running 90 kHz tick total.
     */
    byte[] sps, pps; final ByteArrayOutputStream unit=new ByteArrayOutputStream(); ByteArrayOutputStream fu; boolean unitKey; long unitTime=-1, lastTime=-1, clock;
    /**
     * segmentStart is the clock value at the first sample of the open segment. previewAt is the
     * wall-clock time of the last preview attempt.
     */
    MediaMuxer muxer; int track; WatchService.Segment segment; long segmentStart; MediaCodec decoder; long previewAt;
    RtspCamera(String id,String address,WatchService owner) {this.id=id; this.address=address; this.owner=owner;}

    //OPTIONS, DESCRIBE (H.264 required), SETUP interleaved, PLAY, then the first RTP packet within 5 s.
    void connect() throws IOException {
        // Port 554 is used when the address gives none.
        owner.states.put(id,"Connecting"); URI u=URI.create(address); int port=u.getPort()<0?554:u.getPort(); if (u.getHost()==null) throw new IOException("Invalid RTSP address");
        // Credentials in the address are percent-decoded, and a user part without a colon gets an
        // empty password.
        if (u.getRawUserInfo()!=null) {String[] p=u.getRawUserInfo().split(":",2); user=URLDecoder.decode(p[0],"UTF-8"); password=p.length>1?URLDecoder.decode(p[1],"UTF-8"):"";}
        // base rebuilds the URL without the user info, and an empty path becomes "/".
        base="rtsp://"+u.getHost()+":"+port+(u.getRawPath()==null||u.getRawPath().isEmpty()?"/":u.getRawPath())+(u.getRawQuery()==null?"":"?"+u.getRawQuery());
        // Parse state is cleared so a reconnect does not join a half-built unit to the new stream.
        // clock is kept, so sample times keep rising across reconnects.
        unit.reset(); fu=null; unitKey=false; unitTime=lastTime=-1; session=challenge=null;
        // The connect and every read time out after 5 s, so a silent camera makes packet throw and
        // run reconnect.
        Socket s=new Socket(); socket=s; s.connect(new InetSocketAddress(u.getHost(),port),5000); s.setSoTimeout(5000); in=new DataInputStream(new BufferedInputStream(s.getInputStream())); out=s.getOutputStream();
        request("OPTIONS",base,"");
        // Content-Base, when the camera sends it, is the base for a relative track control.
        Reply d=request("DESCRIBE",base,"Accept: application/sdp\r\n"); String control=null, contentBase=d.headers.getOrDefault("content-base",base); boolean video=false, h264=false;
        for (String line:d.body.split("\r?\n")) {
            // Only attributes after an m=video line count, and any other m= line turns this off
            // until the next video section.
            if (line.startsWith("m=")) video=line.startsWith("m=video"); if (!video) continue;
            if (line.matches("a=rtpmap:\\d+ H264/.*")) h264=true; else if (line.startsWith("a=control:")) control=line.substring(10).trim();
            // Parameter sets from the SDP let recording start before in-band SPS and PPS arrive.
            // nal replaces them when the stream carries its own.
            Matcher m=SPROP.matcher(line); if (m.find()) {sps=Base64.getDecoder().decode(m.group(1)); pps=Base64.getDecoder().decode(m.group(2));}
        }
        if (!h264) throw new IOException("The camera does not send H.264");
        String track=control==null||control.equals("*")?contentBase:control.startsWith("rtsp://")?control:contentBase+(contentBase.endsWith("/")?"":"/")+control;
        // The session id is the part before any ";timeout" parameter, and send adds it to later
        // requests when it is non-empty.
        session=request("SETUP",track,"Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n").headers.getOrDefault("session","").split(";")[0].trim();
        // Handling one packet here makes connect fail, and run retry, when PLAY succeeds but no
        // media arrives within the read timeout.
        request("PLAY",base,"Range: npt=0.000-\r\n"); keepAlive=System.currentTimeMillis(); handle(packet()); owner.states.put(id,"Connected");
    }
    //A 401 is answered once with the account (Basic or Digest, as the camera asks).
    Reply request(String method,String url,String extra) throws IOException {
        // tries allows one retry after a 401. A second 401, or a 401 with no user or no challenge,
        // ends with an error.
        for (int tries=0;;tries++) {
            send(method,url,extra); Reply r=reply();
            // Storing the challenge makes send add Authorization to this retry and to every later
            // request.
            if (r.code==401&&tries==0&&user!=null&&r.challenge!=null) {challenge=r.challenge; continue;}
            if (r.code==401) throw new IOException("The camera refused the account");
            if (r.code!=200) throw new IOException(method+" failed: "+r.code); return r;
        }
    }
    synchronized void send(String method,String url,String extra) throws IOException {
        // CSeq goes up on each request. The method is synchronized because stop sends TEARDOWN
        // from another thread while run sends keep-alives.
        StringBuilder b=new StringBuilder(method+" "+url+" RTSP/1.0\r\nCSeq: "+(++cseq)+"\r\nUser-Agent: evdaNor Watch\r\n"+extra);
        if (session!=null&&!session.isEmpty()) b.append("Session: ").append(session).append("\r\n");
        if (challenge!=null) b.append("Authorization: ").append(authorization(method,url)).append("\r\n");
        out.write(b.append("\r\n").toString().getBytes(StandardCharsets.UTF_8)); out.flush();
    }
    String authorization(String method,String url) {
        // A challenge that does not start with "Digest" (case-insensitive) gets Basic.
        if (!challenge.regionMatches(true,0,"Digest",0,6)) return "Basic "+Base64.getEncoder().encodeToString((user+":"+password).getBytes(StandardCharsets.UTF_8));
        // The Digest response without qop is MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
        // A missing realm or nonce becomes an empty string through param.
        String realm=param("realm"), nonce=param("nonce"), response=md5(md5(user+":"+realm+":"+password)+":"+nonce+":"+md5(method+":"+url));
        return "Digest username=\""+user+"\", realm=\""+realm+"\", nonce=\""+nonce+"\", uri=\""+url+"\", response=\""+response+"\"";
    }
    /**
     * name is used as part of the regex, and only quoted values match.
     */
    String param(String name) {Matcher m=Pattern.compile(name+"=\"([^\"]*)\"").matcher(challenge); return m.find()?m.group(1):"";}
    /**
     * Masking with 255 turns each signed byte into 0..255, so it formats as two lowercase hex
     * digits.
     */
    static String md5(String s) {try {StringBuilder h=new StringBuilder(); for (byte b:MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format(Locale.ROOT,"%02x",b&255)); return h.toString();} catch (Exception e) {throw new IllegalStateException(e);}}
    /**
     * Reads one line byte by byte and drops CR. Each byte becomes one char, so non-ASCII bytes are
     * not decoded as UTF-8.
     */
    String line() throws IOException {StringBuilder b=new StringBuilder(); for (int c;(c=in.read())!='\n';) {if (c<0) throw new EOFException("The camera closed the connection"); if (c!='\r') b.append((char)c);} return b.toString();}
    Reply reply() throws IOException {
        // The status code is the second space-separated word, for example "RTSP/1.0 401
        // Unauthorized" gives 401.
        Reply r=new Reply(); String status=line(); String[] p=status.split(" "); if (!status.startsWith("RTSP/")||p.length<2) throw new IOException("Not an RTSP camera"); r.code=Integer.parseInt(p[1]);
        // Headers are read up to the blank line, lines without a colon are skipped, and a repeated
        // header keeps its last value. Among several WWW-Authenticate headers the first is kept
        // unless a later one starts with Digest, so Digest is preferred over Basic.
        for (String l;!(l=line()).isEmpty();) {int c=l.indexOf(':'); if (c<0) continue; String k=l.substring(0,c).trim().toLowerCase(Locale.ROOT), v=l.substring(c+1).trim(); r.headers.put(k,v); if (k.equals("www-authenticate")&&(r.challenge==null||v.startsWith("Digest"))) r.challenge=v;}
        // The body length comes from Content-Length and is 0 when that header is absent.
        byte[] body=new byte[Integer.parseInt(r.headers.getOrDefault("content-length","0"))]; in.readFully(body); r.body=new String(body,StandardCharsets.UTF_8); return r;
    }
    //The next RTP packet on channel 0; RTCP and interleaved RTSP replies are skipped.
    byte[] packet() throws IOException {
        while (true) {int b=in.read(); if (b<0) throw new EOFException("The camera closed the connection");
            // An interleaved frame is "$", a channel byte, a 16-bit length and then the payload.
            // Every channel other than 0 is read fully and dropped.
            if (b=='$') {int channel=in.readUnsignedByte(); byte[] d=new byte[in.readUnsignedShort()]; in.readFully(d); if (channel==0) return d;}
            else if (b=='R') {int length=0; for (String l;!(l=line()).isEmpty();) if (l.toLowerCase(Locale.ROOT).startsWith("content-length:")) length=Integer.parseInt(l.substring(15).trim()); in.skipBytes(length);}}
    }
    //RTP to H.264 access units: single NAL units, STAP-A and FU-A; a unit ends with the marker bit or a new timestamp.
    void handle(byte[] p) throws IOException {
        // The payload starts after the 12-byte RTP header plus 4 bytes per CSRC, taken from the
        // low 4 bits of byte 0. With the X bit set, the extension adds 4 bytes plus 4 per word in
        // its length field. With the P bit set, the last byte gives the padding to trim. For
        // example, 2 CSRCs and no extension put the payload at offset 20.
        if (p.length<12) return; int off=12+4*(p[0]&15); if ((p[0]&0x10)!=0&&off+4<=p.length) off+=4+4*(((p[off+2]&255)<<8)|(p[off+3]&255)); int end=p.length-((p[0]&0x20)!=0?p[p.length-1]&255:0); if (off>=end) return;
        // A new timestamp closes the unit in progress before this packet is added, which covers
        // streams that do not set the marker bit.
        long ts=((p[4]&255L)<<24)|((p[5]&255)<<16)|((p[6]&255)<<8)|(p[7]&255); if (ts!=unitTime&&unit.size()>0) flush(); unitTime=ts;
        // The type is the low 5 bits of the first payload byte: 24 is STAP-A, 28 is FU-A and 1..23
        // is a single NAL. Any other type is ignored.
        int type=p[off]&31;
        // STAP-A puts a 16-bit size before each NAL, and a size that runs past the payload stops
        // the loop. For FU-A, the start bit opens fu with a NAL header rebuilt from the
        // indicator's F/NRI bits and the fragment type. Fragments with no prior start are dropped,
        // and the end bit passes the whole NAL to nal.
        if (type==24) for (int i=off+1;i+2<=end;) {int n=((p[i]&255)<<8)|(p[i+1]&255); i+=2; if (i+n>end) break; nal(p,i,n); i+=n;}
        else if (type==28&&off+2<end) {int h=p[off+1]; if ((h&0x80)!=0) {fu=new ByteArrayOutputStream(); fu.write((p[off]&0xe0)|(h&31));} if (fu!=null) {fu.write(p,off+2,end-off-2); if ((h&0x40)!=0) {byte[] n=fu.toByteArray(); fu=null; nal(n,0,n.length);}}}
        else if (type>=1&&type<=23) nal(p,off,end-off);
        // The marker bit ends the access unit at once instead of waiting for the next timestamp.
        if ((p[1]&0x80)!=0&&unit.size()>0) flush();
    }
    /**
     * The latest SPS and PPS replace the stored ones, so new segments and the decoder use current
     * parameter sets. An IDR (type 5) marks the unit as a sync frame. Every NAL, including SPS and
     * PPS, goes into the unit after a 4-byte start code.
     */
    void nal(byte[] b,int o,int n) {int t=b[o]&31; if (t==7) sps=Arrays.copyOfRange(b,o,o+n); else if (t==8) pps=Arrays.copyOfRange(b,o,o+n); else if (t==5) unitKey=true; unit.write(START,0,4); unit.write(b,o,n);}
    void flush() throws IOException {
        // The clock advances by the timestamp difference modulo 2^32, so a wrap from 4294967000 to
        // 200 adds 496 ticks. The first unit after a connect adds 0.
        byte[] au=unit.toByteArray(); boolean key=unitKey; unit.reset(); unitKey=false; clock+=lastTime<0?0:(unitTime-lastTime)&0xffffffffL; lastTime=unitTime;
        // The clock and unit state advance even when not recording, and only sync frames reach
        // preview.
        if (!recording) return; if (key) preview(au);
        // Segments roll only at a sync frame, so each new file starts decodable. With a 2 s
        // keyframe interval, for example, a segment can run up to about 2 s past SEGMENT.
        if (muxer!=null&&key&&clock-segmentStart>=SEGMENT_TICKS) finishSegment();
        // A segment opens only at a sync frame with both parameter sets known, and units before
        // that are dropped.
        if (muxer==null) {if (!key||sps==null||pps==null) return; startSegment();}
        // The time is in microseconds from ticks since segment start, because ticks*100/9 equals
        // ticks/90*1000. For example, 90,000 ticks give 1,000,000 µs.
        MediaCodec.BufferInfo info=new MediaCodec.BufferInfo(); info.set(0,au.length,(clock-segmentStart)*100/9,key?MediaCodec.BUFFER_FLAG_KEY_FRAME:0); muxer.writeSampleData(track,ByteBuffer.wrap(au),info);
    }
    /**
     * The size comes from the SPS, and SPS and PPS go in as csd-0 and csd-1 in Annex B form.
     */
    MediaFormat format() {int[] size=size(sps); MediaFormat f=MediaFormat.createVideoFormat("video/avc",size[0],size[1]); f.setByteBuffer("csd-0",ByteBuffer.wrap(annexB(sps))); f.setByteBuffer("csd-1",ByteBuffer.wrap(annexB(pps))); return f;}
    static byte[] annexB(byte[] nal) {byte[] b=new byte[nal.length+4]; System.arraycopy(START,0,b,0,4); System.arraycopy(nal,0,b,4,nal.length); return b;}
    void startSegment() throws IOException {
        // segmentStart is set to the clock at the opening sync frame, so that sample gets time 0.
        // The muxer writes to a path or to a document descriptor, whichever the Segment carries.
        segment=owner.segment(id); segmentStart=clock; muxer=segment.file!=null?new MediaMuxer(segment.file.getPath(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4):new MediaMuxer(segment.fd.getFileDescriptor(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The track is added before start, as MediaMuxer requires.
        track=muxer.addTrack(format()); muxer.start(); owner.states.put(id,"Recording");
    }
    /**
     * The method is synchronized because run and stop can both end a segment. A failing stop is
     * ignored, and the muxer is still released before owner.finish stores or drops the file.
     */
    synchronized void finishSegment() {if (muxer==null) return; try {muxer.stop();} catch (Exception ignored) {} muxer.release(); muxer=null; owner.finish(segment); segment=null;}
    //A sync frame decoded to NV21 becomes the live image, at most once a second.
    void preview(byte[] au) {
        // The throttle uses wall-clock time, not stream time.
        if (System.currentTimeMillis()-previewAt<1000) return; previewAt=System.currentTimeMillis();
        try {
            // The decoder is created from the current SPS and PPS on first use and kept across
            // previews.
            if (decoder==null) {decoder=MediaCodec.createDecoderByType("video/avc"); decoder.configure(format(),null,null,0); decoder.start();}
            // Waits up to 100 ms for an input buffer and skips this frame if none is free.
            int i=decoder.dequeueInputBuffer(100_000); if (i<0) return; decoder.getInputBuffer(i).put(au); decoder.queueInputBuffer(i,0,au.length,clock*100/9,0);
            MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
            // Makes up to ten 50 ms waits for output. Negative results, including format-change
            // notices, just use up a try.
            for (int tries=0;tries<10;tries++) {int o=decoder.dequeueOutputBuffer(info,50_000); if (o<0) continue;
                // Stride and slice height default to width and height when the decoder does not
                // report them.
                MediaFormat f=decoder.getOutputFormat(); int w=f.getInteger(MediaFormat.KEY_WIDTH), h=f.getInteger(MediaFormat.KEY_HEIGHT), stride=f.containsKey("stride")?f.getInteger("stride"):w, slice=f.containsKey("slice-height")?f.getInteger("slice-height"):h;
                // Color format 19 is read as planar, with a U plane followed by a V plane.
                // Anything else is read as interleaved UV. chroma is where chroma data starts,
                // after stride*slice luma bytes.
                boolean planar=f.containsKey(MediaFormat.KEY_COLOR_FORMAT)&&f.getInteger(MediaFormat.KEY_COLOR_FORMAT)==19; ByteBuffer b=decoder.getOutputBuffer(o); byte[] nv21=new byte[w*h*3/2]; int chroma=info.offset+stride*slice;
                // Copies each luma row and drops the row padding past the width.
                for (int y=0;y<h;y++) {b.position(info.offset+y*stride); b.get(nv21,y*w,w);}
                // NV21 stores V then U pairs. Planar input takes V from the second quarter-size
                // plane and U from the first, while semi-planar input swaps each UV pair. For
                // w=640 and h=480, chroma starts at nv21 index 307200.
                for (int y=0;y<h/2;y++) for (int x=0;x<w/2;x++) {int d=w*h+y*w+2*x; if (planar) {nv21[d]=b.get(chroma+stride/2*slice/2+y*stride/2+x); nv21[d+1]=b.get(chroma+y*stride/2+x);} else {nv21[d]=b.get(chroma+y*stride+2*x+1); nv21[d+1]=b.get(chroma+y*stride+2*x);}}
                // Only the first decoded frame of the call is used.
                decoder.releaseOutputBuffer(o,false); owner.frame(id,Preview.jpeg(nv21,w,h)); return;
            }
        } catch (Exception e) {if (decoder!=null) decoder.release(); decoder=null;}
    }
    //Width and height from the SPS (ITU-T H.264 7.3.2.1.1), emulation prevention bytes removed.
    static int[] size(byte[] sps) {
        // The loop starts at 1 to skip the NAL header byte. A 3 after two zero bytes is an
        // emulation prevention byte and is dropped.
        ByteArrayOutputStream r=new ByteArrayOutputStream(); for (int i=1,zeros=0;i<sps.length;i++) {if (zeros>=2&&sps[i]==3) {zeros=0; continue;} zeros=sps[i]==0?zeros+1:0; r.write(sps[i]);}
        // Reads profile_idc, skips the constraint flags and level_idc (16 bits), then reads
        // seq_parameter_set_id.
        Bits b=new Bits(r.toByteArray()); int profile=b.u(8); b.u(16); b.ue();
        // These profiles carry chroma format, bit depths and optional scaling lists, which have to
        // be read past to reach the size fields.
        if (profile==100||profile==110||profile==122||profile==244||profile==44||profile==83||profile==86||profile==118||profile==128||profile==138||profile==139||profile==134||profile==135) {
            // chroma_format_idc 3 adds a colour-plane flag. Then come the two bit depths and the
            // transform bypass flag.
            int chroma=b.ue(); if (chroma==3) b.u(1); b.ue(); b.ue(); b.u(1);
            // The scaling lists are parsed only to move the position forward: 8 or 12 lists, the
            // first six of 16 entries and the rest of 64.
            if (b.u(1)==1) for (int i=0;i<(chroma!=3?8:12);i++) if (b.u(1)==1) for (int j=0,last=8,next=8;j<(i<6?16:64);j++) {if (next!=0) next=(last+b.se()+256)%256; last=next==0?last:next;}
        }
        // log2_max_frame_num is read, then the fields for picture order count types 0 and 1.
        b.ue(); int poc=b.ue(); if (poc==0) b.ue(); else if (poc==1) {b.u(1); b.se(); b.se(); for (int n=b.ue();n>0;n--) b.se();}
        // Reads the reference frame count and gaps flag, then the size in macroblocks minus one,
        // frame_mbs_only, the field flag when needed, direct_8x8, and the crop offsets when
        // cropping is on.
        b.ue(); b.u(1); int w=b.ue()+1, h=b.ue()+1, frames=b.u(1); if (frames==0) b.u(1); b.u(1); int l=0,rt=0,t=0,bt=0; if (b.u(1)==1) {l=b.ue(); rt=b.ue(); t=b.ue(); bt=b.ue();}
        // The crop unit of 2 assumes 4:2:0, and frame_mbs_only 0 doubles the height. For example,
        // 120x68 macroblocks with a bottom crop of 4 give 1920 by 1088-8 = 1080.
        return new int[]{w*16-2*(l+rt),(2-frames)*(h*16-2*(t+bt))};
    }
    /**
     * A big-endian bit reader in which reads past the end return 0 bits.
     */
    static final class Bits {final byte[] d; int pos; Bits(byte[] d) {this.d=d;}
        int u(int n) {int v=0; for (int i=0;i<n;i++,pos++) v=(v<<1)|(pos/8<d.length?(d[pos/8]>>(7-pos%8))&1:0); return v;}
        /**
         * Exp-Golomb decoding counts leading zeros, capped at 32, then reads that many bits. For
         * example, bits 00111 give z=2 and value 3+3=6.
         */
        int ue() {int z=0; while (u(1)==0&&z<32) z++; return (1<<z)-1+u(z);}
        /**
         * Maps 1, 2, 3, 4 to 1, -1, 2, -2.
         */
        int se() {int v=ue(); return (v&1)==1?(v+1)/2:-(v/2);}}

    //Records until stopped; a dropped stream is said in the state and reconnected after a pause.
    void start() {recording=running=true; thread=new Thread(this::run,"rtsp-"+id); thread.start();}
    /**
     * Each failure closes the socket and finishes any open segment, so the next connection starts
     * a new file.
     */
    void run() {
        while (running) {
            // Every 30 s an OPTIONS request keeps the session alive. Its reply arrives among the
            // media, and packet skips it.
            try {connect(); while (running) {handle(packet()); if (System.currentTimeMillis()-keepAlive>30000) {keepAlive=System.currentTimeMillis(); send("OPTIONS",base,"");}}}
            catch (Exception e) {close(); finishSegment(); if (running) {owner.states.put(id,"Offline — retrying"); try {Thread.sleep(RETRY);} catch (InterruptedException ignored) {}}}
        }
    }
    /**
     * The field is read and cleared first, so a second call finds null.
     */
    void close() {Socket s=socket; socket=null; if (s!=null) try {s.close();} catch (IOException ignored) {}}
    void stop() {
        // running is cleared first so run stops retrying. TEARDOWN is sent only with a live socket
        // and a session, and closing the socket unblocks the reading thread.
        running=false; if (socket!=null&&session!=null) try {send("TEARDOWN",base,"");} catch (Exception ignored) {} close();
        // The interrupt cuts a retry sleep short, and the join waits up to 5 s.
        Thread t=thread; if (t!=null) {t.interrupt(); try {t.join(5000);} catch (InterruptedException ignored) {}}
        // The segment and decoder are released after the thread stops or the wait runs out.
        finishSegment(); if (decoder!=null) {decoder.release(); decoder=null;}
    }
}
