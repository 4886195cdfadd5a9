/*
 * HOST STAND-IN (Robolectric): the device's media scanner service. Robolectric's media scanner
 * shadow records only the static scanFile, and without a media provider an instance connection
 * cannot scan. This shadow, named in robolectric.properties, connects at once, records each path
 * that a connection scans with Robolectric's shadow (ShadowMediaScannerConnection.getSavedPaths())
 * and reports the scan completed on the main looper, as the service would. See README.
 */
package stubs.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection {
    private MediaScannerConnection.MediaScannerConnectionClient client;
    private Context context;

    @Implementation
    protected void __constructor__(Context context, MediaScannerConnection.MediaScannerConnectionClient client) {
        this.context = context;
        this.client = client;
    }

    @Implementation
    protected void connect() {
        if (client != null)
            client.onMediaScannerConnected();
    }

    @Implementation
    protected void disconnect() {
    }

    @Implementation
    protected void scanFile(final String path, String mimeType) {
        ShadowMediaScannerConnection.scanFile(context, new String[] {path}, new String[] {mimeType}, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (client != null)
                    client.onScanCompleted(path, null);
            }
        });
    }
}
