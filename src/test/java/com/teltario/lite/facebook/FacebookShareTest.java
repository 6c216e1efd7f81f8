/*
 * Runs the share component and the video-posting screen under Robolectric against a local
 * GraphServer, then checks what the server received and what the app showed. setUp sends every
 * HTTPS connection and the SDK's Facebook domain to that server and signs in a user it created.
 * tearDown restores the default socket factory and stops the server. Uploads and album reads
 * finish in the background, and waitFor drives them by pumping the main looper. Each test detects
 * completion either through a posted notification title or through a callback filling an
 * AtomicReference.
 */
package com.teltario.lite.facebook;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.teltario.lite.facebook.callback.PhotoListCallback;
import com.teltario.lite.facebook.ui.PostVideoActivity;
import com.teltario.lite.facebook.upload.ImageUpload;
import com.teltario.stub.GraphServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting a video, sharing a link and a photo, and reading album photos, against the Graph stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook", shadows = FacebookExample.ShadowGraphRequest.class)
public class FacebookShareTest {
    /**
     * Used both to build FacebookShare and in the access token, so the token belongs to the same
     * app the share component was built for.
     */
    private static final String APP_ID = "1234567890";

    private GraphServer graph;
    /**
     * Saved in setUp so tearDown can restore the process-wide default that setUp replaces; without
     * it, later tests would keep handshaking with this server's SSL context.
     */
    private SSLSocketFactory defaultSockets;
    private Activity host;
    private FacebookShare share;
    /**
     * External-storage Pictures folder that picture() writes into; setUp creates it before any
     * test runs.
     */
    private File pictures;

    @Before
    public void setUp() throws Exception {
        graph = new GraphServer();
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is static, so this affects every HTTPS connection in the process
        // until tearDown puts the saved one back.
        HttpsURLConnection.setDefaultSSLSocketFactory(graph.sslContext().getSocketFactory());
        // Sends the SDK's Graph requests to the server's domain.
        FacebookSdk.setFacebookDomain(graph.facebookDomain());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        share = new FacebookShare(host, APP_ID);
        // Signs in the user the server has just added; its id 1001 is what the tests later expect
        // as owner and author.
        signIn(graph.addUser("1001", "Test User"));
        pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets);
        graph.stop();
    }

    /** Sign-in stand-in: the user's token set through the SDK. */
    private static void signIn(String token) {
        // Makes a token for user 1001 with every permission in FacebookConfig.ALL_PERMISSIONS,
        // expiring a day from now (86400000 ms), and sets it as current so the SDK attaches it to
        // each Graph request.
        AccessToken.setCurrentAccessToken(new AccessToken(token, APP_ID, "1001",
                Arrays.asList(FacebookConfig.ALL_PERMISSIONS), null, AccessTokenSource.TEST_USER, null, null,
                new Date(System.currentTimeMillis() + 86400000L)));
    }

    /**
     * Writes a solid PNG of the given size into Pictures; PNG is lossless, so the width and height
     * the server and album read back match the arguments.
     */
    private File picture(String name, int width, int height) throws Exception {
        File file = new File(pictures, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Polls done every 50 ms and runs due main-looper tasks each round so callbacks posted by
     * background work are delivered; fails with "timed out" once 30 seconds pass.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * True when any posted notification's title equals title; String.valueOf turns a missing title
     * into the text "null" instead of throwing.
     */
    private boolean notified(String title) {
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a possibly private field by searching the object's class and then each superclass,
     * returning the first declared match; throws only when no class in the chain has it.
     */
    private static Object field(Object media, String name) throws Exception {
        for (Class<?> c = media.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(media);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Calls fetchPage on the share's album callback and blocks until onPhotosLoaded runs. error
     * doubles as the done flag: it is "" on success or the message otherwise. onError and
     * onErrorDetail leave it null, so a failure reported only through them ends in waitFor's
     * timeout.
     */
    private List<ImageUpload> readAlbum(String albumId, AtomicReference<String> error) throws Exception {
        AtomicReference<List<ImageUpload>> photos = new AtomicReference<>();
        share.albumCallback.fetchPage(albumId, 4, new PhotoListCallback() {
            @Override
            public void onPhotosLoaded(List<ImageUpload> imageList, String message) {
                photos.set(imageList);
                error.set(message == null ? "" : message);
            }

            @Override
            public void onError(int errorCode) {
            }

            @Override
            public void onErrorDetail(int errorCode, int subErrorCode, String detailError) {
            }
        });
        waitFor(() -> error.get() != null);
        return photos.get();
    }

    @Test
    public void postVideoScreenPostsTheVideoWithItsDescriptionAndTag() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/trip.mp4");
        video.getParentFile().mkdirs();
        // A fixed seed (7) makes the 40000 bytes repeatable so the server's copy can be compared
        // byte for byte.
        byte[] content = new byte[40000];
        new java.util.Random(7).nextBytes(content);
        Files.write(video.toPath(), content);
        Intent intent = new Intent(host, PostVideoActivity.class)
                .putExtra("com.light.facebook.action.data.app_name", "Gallery")
                .putExtra("com.light.facebook.action.data.thumbnail_path", picture("trip.png", 64, 36).getPath())
                .putExtra("com.light.facebook.action.data.data_path", "file://" + video.getPath())
                .putExtra("com.light.facebook.action.data.message_tag", "#holiday");
        PostVideoActivity screen = Robolectric.buildActivity(PostVideoActivity.class, intent).setup().get();
        ((android.widget.EditText) screen.findViewById(IdResources.video_description)).setText("Our trip");

        // Publishing finishes the screen at once while the upload continues in the background, so
        // the test waits for the notification before checking the server.
        shadowOf(screen).clickMenuItem(IdResources.action_publish);

        assertTrue(screen.isFinishing());
        waitFor(() -> notified("Gallery: upload to Facebook complete"));
        assertEquals(1, graph.videos().size());
        GraphServer.Media posted = graph.videos().get(0);
        assertEquals("1001", posted.ownerId);
        assertEquals("trip.mp4", posted.fileName);
        // The posted text is the description, then two blank lines, then the tag.
        assertEquals("Our trip\n\n\n#holiday", posted.text);
        assertArrayEquals(content, posted.bytes);
    }

    @Test
    public void playOpensTheVideoOfAContentUriInTheViewer() {
        Intent intent = new Intent(host, PostVideoActivity.class)
                .putExtra("com.light.facebook.action.data.app_name", "Gallery")
                .putExtra("com.light.facebook.action.data.data_path", "content://media/external/video/media/42");
        PostVideoActivity screen = Robolectric.buildActivity(PostVideoActivity.class, intent).setup().get();

        screen.findViewById(IdResources.play_button).performClick();

        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://media/external/video/media/42", viewer.getDataString());
        assertEquals("42", viewer.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void shareOpensTheShareDialogWithTheLink() {
        // The link share goes through the SDK's dialog, which Robolectric records as
        // FacebookActivity being started rather than shown.
        share.share("https://example.org/trip", host);

        Intent dialog = shadowOf(host).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        // Only the extras' string form is searched, so the check holds whatever key the SDK stores
        // the link under; the failure message prints the extras.
        assertTrue(String.valueOf(dialog.getExtras()), String.valueOf(dialog.getExtras()).contains("https://example.org/trip"));
    }

    @Test
    public void sharedPhotoIsReadBackFromItsAlbum() throws Exception {
        File photo = picture("sunset.png", 120, 80);

        // Given a picture file, this call ends up as a photo on the server, which the assertions
        // below check.
        share.shareCallback.uploadVideo("", "Sunset", photo.getPath(), "Gallery", 2, null);

        waitFor(() -> notified("Gallery: upload to Facebook complete"));
        assertEquals(1, graph.photos().size());
        GraphServer.Media posted = graph.photos().get(0);
        assertEquals("Sunset", posted.text);
        assertEquals(120, posted.width);

        AtomicReference<String> error = new AtomicReference<>();
        // Reads back through the album id the server assigned to the upload.
        List<ImageUpload> album = readAlbum(posted.albumId, error);
        assertEquals("", error.get());
        assertEquals(1, album.size());
        ImageUpload read = album.get(0);
        assertEquals(posted.id, field(read, "graphId"));
        assertEquals(posted.albumId, field(read, "albumId"));
        assertEquals("1001", field(read, "fromId"));
        assertEquals("Sunset", field(read, "name"));
        assertEquals(120, field(read, "width"));
        assertEquals(80, field(read, "height"));
        // The only photo on the page is at index 0; createdTime is only checked to be set, and
        // source must end with /<photo id>/picture.
        assertEquals(0, field(read, "index"));
        assertTrue((Long) field(read, "createdTime") > 0);
        assertTrue(((String) field(read, "source")).endsWith("/" + posted.id + "/picture"));
    }

    @Test
    public void albumReadWithARefusedTokenReportsTheGraphError() throws Exception {
        // Replaces the token with one the server never issued, so the Graph request is refused.
        signIn("not-a-token");

        AtomicReference<String> error = new AtomicReference<>();
        List<ImageUpload> album = readAlbum("42", error);

        // A refused request still reaches onPhotosLoaded, with a null list and the server's error
        // message.
        assertNull(album);
        assertEquals("Invalid OAuth access token.", error.get());
    }
}
