/*
 * Keeps camera definitions and recording entries in the SQLite database watch.db, and opens the
 * "watch" SharedPreferences for settings. Cameras are saved from JSON and looked up by id for
 * their RTSP source or display name. A recording row is added only for a non-empty file, listed by
 * overlap with a time range, counted while cloud is 0, and removed with its file once it ends
 * before the retention cutoff. Files are addressed by Uri: file: paths go through File, and others
 * go through the content resolver.
 */
package com.evdanor.watch;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

//Settings (prefs "watch"), the stored IP cameras and the list of recorded segments.
public class Store extends SQLiteOpenHelper {
    final Context context; final Security security; final SharedPreferences prefs;
    /**
     * The database file is watch.db at schema version 1.
     */
    public Store(Context c,Security s) {super(c,"watch.db",null,1); context=c; security=s; prefs=c.getSharedPreferences("watch",Context.MODE_PRIVATE);}
    @Override public void onCreate(SQLiteDatabase db) {
        // cloud is stored as 0 or 1, returned as a boolean by recordings and counted at 0 by
        // queueStatus. attempts, retryAfter and lastError have defaults, so add leaves them unset.
        db.execSQL("CREATE TABLE recordings (id INTEGER PRIMARY KEY AUTOINCREMENT, camera TEXT NOT NULL, uri TEXT NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, size INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, cloud INTEGER NOT NULL DEFAULT 0, retryAfter INTEGER NOT NULL DEFAULT 0, lastError TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE cameras (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, source TEXT NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db,int from,int to) {}
    String saveCamera(JSONObject b) throws IOException {
        // Missing fields read as empty, and an empty id means a new camera.
        String id=b.optString("id",""), name=b.optString("name","").trim(), source=b.optString("source","").trim();
        if (name.isEmpty()) throw new IOException("Enter a camera name"); if (!source.startsWith("rtsp://")) throw new IOException("Invalid RTSP address");
        ContentValues v=new ContentValues(); v.put("name",name); v.put("source",source);
        // The new row id is returned as a string.
        if (id.isEmpty()) return ""+getWritableDatabase().insertOrThrow("cameras",null,v);
        // An id that matches no row is an error rather than an insert.
        if (getWritableDatabase().update("cameras",v,"id=?",new String[]{id})!=1) throw new IOException("Unknown camera"); return id;
    }
    //id, name and source of every stored camera, in the order they were added.
    JSONArray cameras() throws Exception {JSONArray a=new JSONArray(); try (Cursor c=getReadableDatabase().rawQuery("SELECT id,name,source FROM cameras ORDER BY id",null)) {while (c.moveToNext()) a.put(new JSONObject().put("id",c.getString(0)).put("name",c.getString(1)).put("source",c.getString(2)));} return a;}
    /**
     * Throws for an unknown id.
     */
    String source(String id) throws IOException {try (Cursor c=getReadableDatabase().rawQuery("SELECT source FROM cameras WHERE id=?",new String[]{id})) {if (c.moveToNext()) return c.getString(0);} throw new IOException("Unknown camera");}
    /**
     * "usb" is reserved for the USB camera, and an unknown id falls back to the id itself.
     */
    String cameraName(String id) {if (id.equals("usb")) return "USB camera"; try (Cursor c=getReadableDatabase().rawQuery("SELECT name FROM cameras WHERE id=?",new String[]{id})) {return c.moveToNext()?c.getString(0):id;}}
    //An empty file is not listed; says whether the recording was added.
    boolean add(String camera,Uri uri,long start,long end) {long size=size(uri); if (size<=0) return false; ContentValues v=new ContentValues(); v.put("camera",camera); v.put("uri",uri.toString()); v.put("start",start); v.put("end",end); v.put("size",size); getWritableDatabase().insert("recordings",null,v); return true;}
    //Recordings overlapping since..until, newest first; camera "" means all.
    JSONArray recordings(String camera,long since,long until) throws Exception {
        JSONArray a=new JSONArray();
        // A recording overlaps the range when start<=until and end>=since, so one from 10:00 to
        // 10:10 matches since 10:05. camera is bound twice so that "" turns the filter off.
        try (Cursor c=getReadableDatabase().rawQuery("SELECT id,camera,start,end,size,cloud FROM recordings WHERE (?='' OR camera=?) AND start<=? AND end>=? ORDER BY start DESC",new String[]{camera,camera,""+until,""+since})) {
            while (c.moveToNext()) a.put(new JSONObject().put("id",c.getLong(0)).put("camera",c.getString(1)).put("name",cameraName(c.getString(1))).put("start",c.getLong(2)).put("end",c.getLong(3)).put("size",c.getLong(4)).put("cloud",c.getInt(5)==1));
        }
        return a;
    }
    /**
     * Throws FileNotFoundException when no row has the id.
     */
    Uri recording(long id) throws FileNotFoundException {try (Cursor c=getReadableDatabase().rawQuery("SELECT uri FROM recordings WHERE id=?",new String[]{""+id})) {if (c.moveToNext()) return Uri.parse(c.getString(0));} throw new FileNotFoundException("Recording not found");}
    /**
     * A null descriptor or any exception gives 0, and a negative stat size is raised to 0, so add
     * skips such files.
     */
    long size(Uri u) {if ("file".equals(u.getScheme())) return new File(u.getPath()).length(); try (ParcelFileDescriptor p=context.getContentResolver().openFileDescriptor(u,"r")) {return p==null?0:Math.max(0,p.getStatSize());} catch (Exception e) {return 0;}}
    /**
     * pending counts the rows whose cloud flag is 0.
     */
    JSONObject queueStatus() throws Exception {try (Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM recordings WHERE cloud=0",null)) {c.moveToNext(); return new JSONObject().put("pending",c.getLong(0));}}
    /**
     * Deletes either a plain file or a document, and any exception becomes false.
     */
    boolean delete(Uri u) {try {return "file".equals(u.getScheme())?new File(u.getPath()).delete():DocumentsContract.deleteDocument(context.getContentResolver(),u);} catch (Exception e) {return false;}}
    //The row stays, marked uploaded, so the cloud copy is still listed.
    void removeVerifiedLocal(long id,Uri u) {delete(u);}
    //Deletes the file and row of every recording that ended before the retention window.
    void removeExpired(long now) {
        // Retention.cutoff(now) is the oldest end time kept, and rows ending before it are
        // removed.
        try (Cursor c=getReadableDatabase().rawQuery("SELECT id,uri FROM recordings WHERE end<?",new String[]{""+Retention.cutoff(now)})) {
            // The row is deleted after the file delete is attempted, whatever that result is.
            while (c.moveToNext()) {delete(Uri.parse(c.getString(1))); getWritableDatabase().delete("recordings","id=?",new String[]{c.getString(0)});}
        }
    }
}
