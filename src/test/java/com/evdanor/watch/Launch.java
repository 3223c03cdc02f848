package com.evdanor.watch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evdanor.watch.host.CloudStandIn;
import com.evdanor.watch.host.DownloadsStandIn;
import com.evdanor.watch.host.FolderStandIn;
import com.evdanor.watch.host.RtspCameraStandIn;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

//Starts the app as its host (Robolectric) does: WatchApp, MainActivity and the service it asks for, with the user's
//Allow on the permission prompt and the stand-ins plugged in. Runs until stopped: mvn -B test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        Host.plugIn(); Host.network(); Host.decoder(); FolderStandIn.register(); Robolectric.setupContentProvider(DownloadsStandIn.class,"media");
        Security random=new Security(Host.app()); RtspCameraStandIn camera=new RtspCameraStandIn("admin",random.random().substring(0,12)); CloudStandIn cloud=new CloudStandIn(random.random());
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.trust().getSocketFactory());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA,Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> activity=Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(WatchService.class,shadowOf(Host.app()).getNextStartedService()).create().startCommand(0,1);
        Host.until(()->shadowOf(activity.get().web).getLastLoadedUrl()!=null);
        System.out.println("\nevdaNor Watch: "+shadowOf(activity.get().web).getLastLoadedUrl()+"\nRTSP camera stand-in: "+camera.address()+"\nCloud stand-in: "+cloud.url()+"/ token "+cloud.token+"\n");
        while (true) {Host.idle(); Thread.sleep(100);}
    }
}
