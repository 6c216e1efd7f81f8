package com.teltario.lite.facebook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.teltario.filemanager.Launcher;
import com.teltario.lite.facebook.ui.PostVideoActivity;
import com.teltario.stub.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example of the facebook posting part, doing a host app's part under Robolectric:
 * the Graph API stand-in runs on this machine, the SDK gets the user's access token and the
 * server's domain, FacebookShare is made on an activity, a link is shared (the SDK's share dialog
 * opens) and a video is posted through PostVideoActivity's publish item; then it prints what the
 * server holds:
 * mvn -q test-compile exec:exec@facebook
 */
public class FacebookExample {

    /**
     * The SDK opens every connection in chunked mode, which Android's HttpURLConnection ignores for a
     * GET and the JDK's (this host's) refuses: the connection is opened as the SDK does, without it.
     */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }

    public static void main(String[] args) {
        Launcher.run(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "com.facebook", shadows = ShadowGraphRequest.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            GraphServer graph = new GraphServer();
            HttpsURLConnection.setDefaultSSLSocketFactory(graph.sslContext().getSocketFactory());
            FacebookSdk.setFacebookDomain(graph.facebookDomain());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            FacebookShare share = new FacebookShare(host, "1234567890");
            AccessToken.setCurrentAccessToken(new AccessToken(graph.addUser("1001", "Example User"), "1234567890", "1001",
                    Arrays.asList(FacebookConfig.ALL_PERMISSIONS), null, AccessTokenSource.TEST_USER, null, null, null));

            share.share("https://example.org/trip", host);
            Intent dialog = shadowOf(host).getNextStartedActivity();
            System.out.println("Share dialog: " + dialog.getComponent().getClassName() + " " + dialog.getExtras());

            File video = new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4");
            video.getParentFile().mkdirs();
            Files.write(video.toPath(), new byte[40000]);
            PostVideoActivity screen = Robolectric.buildActivity(PostVideoActivity.class, new Intent(host, PostVideoActivity.class)
                    .putExtra("com.light.facebook.action.data.app_name", "Gallery")
                    .putExtra("com.light.facebook.action.data.data_path", "file://" + video.getPath())
                    .putExtra("com.light.facebook.action.data.message_tag", "#holiday")).setup().get();
            ((EditText) screen.findViewById(IdResources.video_description)).setText("Our trip");
            shadowOf(screen).clickMenuItem(IdResources.action_publish);
            for (int i = 0; i < 600 && graph.videos().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            for (GraphServer.Media posted : graph.videos()) {
                System.out.println("Video " + posted.id + " of user " + posted.ownerId + ": " + posted.fileName
                        + ", description \"" + posted.text.replace("\n", "\\n") + "\", " + posted.bytes.length + " bytes");
            }
            graph.stop();
        }
    }
}
