/*
 * Drives CloudStorageService through a Messenger, as a bound client does, while a PhotoApiServer
 * serves a temporary folder and checks access tokens. Each test writes files into that folder,
 * sends request codes with MsgObj payloads, and checks the reply codes, result and error codes,
 * and the files on disk. setUp sets the "aucloud.api.server" property to the server's host before
 * it creates the service. ask posts one request and idles the main looper until the expected
 * number of replies arrives. replyHandler adds every reply to a list that ask copies and then
 * clears, so each call sees only its own replies.
 */
package com.teltario.service.cloudstorage.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.api.result.StorageResult;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.stub.PhotoApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The photo cloud's handler (type 8) answers the requests that a client sends the cloud-storage
 * service (its client codes), from the photo API server's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudMessageHandlerTest {
    /**
     * Filled only on the main looper by replyHandler; ask empties it after each request, so
     * replies never carry over between asks.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Handler replyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The reply is copied because the looper recycles a message after handleMessage
            // returns, and a kept reference would later hold other contents.
            replies.add(Message.obtain(msg));
        }
    };

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private PhotoApiServer server;
    private Messenger service;
    private Map<String, String> trust;

    @Before
    public void setUp() throws Exception {
        // The server is rooted at the temporary folder and accepts the token "tok"; 1000000 is the
        // total byte count that the usage check later compares with getTotalBytes.
        server = new PhotoApiServer(folder.getRoot(), "tok", 1000000);
        // The property is set before the service is created below, so requests made through that
        // service see this server's host.
        System.setProperty("aucloud.api.server", server.host());
        // Keeps what trustStore returns, so tearDown can pass it back to restore once the server
        // has stopped.
        trust = server.trustStore();
        replies.clear();
        // the file manager's way in: the service bound through its intent
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, "com.teltario.service.cloudstorage.CloudStorageService");
        // Robolectric creates the service, and the IBinder from onBind is wrapped in a Messenger,
        // the same way a client holds a bound service.
        service = new Messenger(Robolectric.buildService(CloudStorageService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        PhotoApiServer.restore(trust);
    }

    private static MsgObj request(String token) {
        // Storage type 8 with user "user" and a JSON auth string: request("tok") gives
        // {"access_token":"tok"}, and request("expired") gives a token the server refuses.
        return new MsgObj(new MsgObj.StorageObj(8, "user", "{\"access_token\":\"" + token + "\"}"));
    }

    private static FileObj file(String name) {
        FileObj file = new FileObj(name, "", false, 0, 0, "-WR", false);
        // The id comes from the server's own id function, so the handler can find the file by the
        // same id the server derives from the name.
        file.setFileId(PhotoApiServer.id(name));
        return file;
    }

    /** Sends a client request (the service's code) and gives its replies, once count came. */
    private List<Message> ask(int what, MsgObj msg, int count) throws Exception {
        Message request = Message.obtain(null, what, msg);
        request.replyTo = new Messenger(replyHandler);
        service.send(request);
        // Polls for up to 10 seconds. Each pass idles the main looper so that posted replies reach
        // replyHandler, then sleeps so that background work can go on.
        long end = System.currentTimeMillis() + 10000;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<Message> got = new ArrayList<>(replies);
        replies.clear();
        // The count must match exactly: too few means the wait timed out, and extra replies that
        // arrived before the loop ended fail here too.
        assertEquals(count, got.size());
        return got;
    }

    private static List<String> names(FileObj[] files) {
        List<String> names = new ArrayList<>();
        for (FileObj f : files) {
            // A directory gets a trailing slash, so album "Trip" reads as "Trip/" and the file
            // "beach.jpg" reads unchanged.
            names.add(f.getFileName() + (f.getIsDirectory() ? "/" : ""));
        }
        return names;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black image of the given size, encoded as JPEG by ImageIO, which is enough for
        // the server to treat it as a photo.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void listsAlbumsAndTheirMediaCreatesAnAlbumAndAddsMediaToIt() throws Exception {
        // One folder that holds a photo, and one photo at the root, so the album list can be
        // checked to hold only the folder.
        new File(folder.getRoot(), "Trip").mkdir();
        Files.write(new File(folder.getRoot(), "Trip/beach.jpg").toPath(), jpeg(4, 4));
        Files.write(new File(folder.getRoot(), "cat.jpg").toPath(), jpeg(4, 4));

        // Code 29 is answered with 129 in a single end page; the folder's only photo becomes its
        // cover id.
        Message albums = ask(29, request("tok"), 1).get(0);
        assertEquals(129, albums.what);
        assertTrue(((MsgObj) albums.obj).isEndPage());
        FileObj trip = ((MsgObj) albums.obj).getFileObjs()[0];
        assertEquals(List.of("Trip/"), names(((MsgObj) albums.obj).getFileObjs()));
        assertEquals(PhotoApiServer.id("beach.jpg"), trip.getCoverId());

        MsgObj list = request("tok");
        list.setFileObjPath(trip);
        // Code 8 with the album as the path lists the album's media.
        MsgObj page = (MsgObj) ask(8, list, 1).get(0).obj;
        assertEquals(1, page.getResultCode());
        assertEquals(List.of("beach.jpg"), names(page.getFileObjs()));

        MsgObj create = request("tok");
        // Code 16 with one directory FileObj creates the album; the reply carries the id the
        // server derives from the name "Pets".
        create.setFileObjs(new FileObj[] {new FileObj("Pets", "", true, 0, 0, "DWR", false)});
        MsgObj created = (MsgObj) ask(16, create, 1).get(0).obj;
        assertEquals(1, created.getResultCode());
        assertEquals(PhotoApiServer.id("Pets"), created.getFileObjs()[0].getFileId());

        MsgObj copy = request("tok");
        copy.setFileObjPath(created.getFileObjs()[0]);
        copy.setFileObjs(new FileObj[] {file("cat.jpg")});
        // Code 14 with the new album as the path and cat.jpg as the file is answered with 110, and
        // the file appears in Pets on disk.
        Message copied = ask(14, copy, 1).get(0);
        assertEquals(110, copied.what);
        assertEquals(1, ((MsgObj) copied.obj).getResultCode());
        assertTrue(new File(folder.getRoot(), "Pets/cat.jpg").isFile());
    }

    @Test
    public void thumbnailIsTurnedByItsOrientationAndInfoGivesTheSize() throws Exception {
        byte[] image = jpeg(300, 200);
        // an EXIF block (APP1) after the JFIF one, with orientation 6 (turned 90 degrees)
        int at = 4 + ((image[4] & 0xff) << 8 | (image[5] & 0xff));
        byte[] exif = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream turned = new ByteArrayOutputStream();
        // The image is rebuilt as its head up to the offset, then the new block, then the rest
        // unchanged.
        turned.write(image, 0, at);
        turned.write(exif);
        turned.write(image, at, image.length - at);
        Files.write(new File(folder.getRoot(), "photo.jpg").toPath(), turned.toByteArray());

        MsgObj thumbs = request("tok");
        // Code 11 asks for thumbnails of the listed files, with "medium" as the argument.
        thumbs.setArgument("medium");
        thumbs.setFileObjs(new FileObj[] {file("photo.jpg")});
        Message reply = ask(11, thumbs, 1).get(0);
        assertEquals(107, reply.what);
        FileObj thumb = ((MsgObj) reply.obj).getFileObjPath();
        Bitmap bitmap = thumb.getThumbnail();
        // The 300 by 200 image comes back 200 wide and 300 high, and its orientation value is
        // reported as the string "6".
        assertEquals(200, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        assertEquals("6", thumb.getImageObj().getOrientation());

        MsgObj info = request("tok");
        info.setFileObjPath(file("photo.jpg"));
        MsgObj answer = (MsgObj) ask(10, info, 1).get(0).obj;
        assertEquals(1, answer.getResultCode());
        // The size counts the whole written file, including the inserted block, so it is compared
        // with the spliced stream and not with the plain image.
        assertEquals(turned.size(), answer.getFileObjPath().getFileSize(), 0);
    }

    @Test
    public void allMediaPagesRunOnFromPhotosToVideosAndUsageCountsThem() throws Exception {
        Files.write(new File(folder.getRoot(), "a.jpg").toPath(), jpeg(4, 4));
        Files.write(new File(folder.getRoot(), "b.mp4").toPath(), new byte[100]);

        MsgObj search = request("tok");
        // Code 24 with the argument "104" is expected to answer in exactly two pages: photos
        // first, not ending, then videos as page 2, ending.
        search.setArgument("104");
        List<Message> pages = ask(24, search, 2);
        MsgObj photos = (MsgObj) pages.get(0).obj;
        MsgObj videos = (MsgObj) pages.get(1).obj;
        assertEquals(List.of("a.jpg"), names(photos.getFileObjs()));
        assertFalse(photos.isEndPage());
        assertEquals(List.of("b.mp4"), names(videos.getFileObjs()));
        assertEquals(2, videos.getPageNum());
        assertTrue(videos.isEndPage());

        // Code 19 succeeds. Usage is then read through an AuPhotoApiClient built here with the
        // same token.
        assertEquals(1, ((MsgObj) ask(19, request("tok"), 1).get(0).obj).getResultCode());
        AuPhotoApiClient client = new AuPhotoApiClient();
        client.setAccessToken("tok");
        StorageResult usage = client.getStorageUsage();
        // Used bytes are the 100-byte video plus the JPEG file's length, and total bytes are the
        // 1000000 given to the server.
        assertArrayEquals(new long[] {100 + new File(folder.getRoot(), "a.jpg").length(), 1000000},
                new long[] {usage.getUsedBytes(), usage.getTotalBytes()});
    }

    @Test
    public void rejectedOrMissingTokenAndUnsupportedJobsAreReportedByTheirCodes() throws Exception {
        // A token other than "tok" is refused with result -1 and error 2, and the reply is still
        // marked as the end page.
        MsgObj refused = (MsgObj) ask(29, request("expired"), 1).get(0).obj;
        assertEquals(-1, refused.getResultCode());
        assertEquals(2, refused.getErrorCode());
        assertTrue(refused.isEndPage());

        // An auth JSON without access_token is reported as error 4 before any file work.
        MsgObj noToken = new MsgObj(new MsgObj.StorageObj(8, "user", "{}"));
        assertEquals(4, ((MsgObj) ask(19, noToken, 1).get(0).obj).getErrorCode());

        MsgObj unknown = request("tok");
        // gone.jpg was never written, so asking for its info gives error 5.
        unknown.setFileObjPath(file("gone.jpg"));
        assertEquals(5, ((MsgObj) ask(10, unknown, 1).get(0).obj).getErrorCode());

        // The delete code is answered with 112, result -1 and error 1, which is how this handler
        // reports a job it does not support.
        Message delete = ask(17, request("tok"), 1).get(0);
        assertEquals(112, delete.what);
        assertEquals(-1, ((MsgObj) delete.obj).getResultCode());
        assertEquals(1, ((MsgObj) delete.obj).getErrorCode());
    }
}
