/*
 * Stand-in for the maker's client library (rhythm.android.app), written from the app's calls:
 * the application base class. onCreate builds the Server from the app's properties; the Server
 * calls handleUpgrade when the guide offers a newer version.
 */
package rhythm.android.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public abstract class RhythmApplication extends Application {
    private Server server;

    @Override
    public void onCreate() {
        super.onCreate();
        Properties props;
        try {
            props = getProperties();
        } catch (IOException e) {
            throw new RuntimeException("Could not read properties", e);
        }
        server = new Server(this, props != null ? props : new Properties());
    }

    /** The app's settings: base-uri, user, user-agent, X-rnmd-ua, X-rnmd-ua-video, http-timeout. */
    protected abstract Properties getProperties() throws IOException;

    public Server getServer() {
        return server;
    }

    public void destroy() {
        server.shutdown();
    }

    /** Called by the Server when the guide offers an app version. */
    public void handleUpgrade(String newVersion, String description, boolean forced) {
    }

    /** A random id made on first use and kept in the library's own preferences. */
    protected String determineUserId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("rhythmPrefs", Context.MODE_PRIVATE);
        String id = prefs.getString("userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("userId", id).commit();
        }
        return id;
    }

    protected String addDeviceString(String prefix) {
        return prefix + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
    }

    protected String addRhythmSDKString(String prefix, String sdkVersion) {
        return prefix + "/" + sdkVersion + "/" + Build.VERSION.RELEASE;
    }
}
