// Host stand-in for the system's document picker and storage provider: one folder, offered as the document tree that
// the user picks; its documents are plain files in <external storage>/picked.
package com.evdanor.watch.host;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class FolderStandIn extends DocumentsProvider {
    public static final String AUTHORITY="com.evdanor.watch.host.folder";
    public static Uri tree() {return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "picked");}
    public static File folder() {File f=new File(Environment.getExternalStorageDirectory(), "picked"); f.mkdirs(); return f;}
    public static void register() {ProviderInfo i=new ProviderInfo(); i.authority=AUTHORITY; i.exported=true; i.grantUriPermissions=true; i.readPermission=i.writePermission=android.Manifest.permission.MANAGE_DOCUMENTS; Robolectric.buildContentProvider(FolderStandIn.class).create(i);}
    File file(String id) {return id.equals("picked")?folder():new File(folder(), id.substring(id.indexOf('/')+1));}
    public boolean onCreate() {return true;}
    public Cursor queryRoots(String[] p) {return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});}
    public Cursor queryDocument(String id, String[] p) {MatrixCursor c=new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_SIZE}); c.addRow(new Object[]{id, file(id).length()}); return c;}
    public Cursor queryChildDocuments(String parent, String[] p, String sort) {MatrixCursor c=new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}); for (String n:folder().list()) c.addRow(new Object[]{"picked/"+n}); return c;}
    public boolean isChildDocument(String parent, String id) {return id.startsWith(parent+"/");}
    public String createDocument(String parent, String mime, String name) throws FileNotFoundException {try {if (!file("picked/"+name).createNewFile()) throw new FileNotFoundException(name);} catch (IOException e) {throw new FileNotFoundException(e.getMessage());} return "picked/"+name;}
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException {return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));}
    public void deleteDocument(String id) throws FileNotFoundException {if (!file(id).delete()) throw new FileNotFoundException(id);}
}
