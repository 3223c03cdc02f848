// Host stand-in for Android's media provider (Robolectric has none): MediaStore.Downloads items are files under
// <external storage>/<relative path>/<display name>.
package com.evdanor.watch.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsStandIn extends ContentProvider {
    public static final Map<Long,File> items=new ConcurrentHashMap<>(); static final AtomicLong next=new AtomicLong();
    public boolean onCreate() {return true;}
    public Uri insert(Uri uri, ContentValues v) {File d=new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.Downloads.RELATIVE_PATH)); d.mkdirs(); long id=next.incrementAndGet(); items.put(id, new File(d, v.getAsString(MediaStore.Downloads.DISPLAY_NAME))); return ContentUris.withAppendedId(uri, id);}
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {File f=items.get(ContentUris.parseId(uri)); if (f==null) throw new FileNotFoundException(uri.toString()); return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));}
    public int update(Uri uri, ContentValues v, String s, String[] a) {return items.containsKey(ContentUris.parseId(uri))?1:0;}
    public int delete(Uri uri, String s, String[] a) {File f=items.remove(ContentUris.parseId(uri)); return f!=null && f.delete()?1:0;}
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {return null;}
    public String getType(Uri uri) {return "video/mp4";}
}
