/*
 * Drives UnityPlugin.SelectPhoto through the SelectPhoto activity for each source type. start has
 * the game start SelectPhoto and builds it from that intent, answer delivers a result to whatever
 * SelectPhoto started for result, and written checks the first message to Unity and returns the
 * decoded PNG's size as "WxH". Gallery picks get a JPEG in the cache as a file: Uri. Camera shots
 * get the file behind the FileProvider Uri named in the capture intent.
 */
package com.pelreno.game.slot.utils;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.unity3d.player.UnityPlayer;

import java.io.*;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** SelectPhoto: the gallery or camera answers, a PNG is written under the path and Unity hears where. */
@RunWith(RobolectricTestRunner.class)
public class SelectPhotoTest {
    private CustomUnityPlayerActivity unity;
    private String dir;
    private File in;

    @Before
    public void setUp() {
        unity = Robolectric.setupActivity(CustomUnityPlayerActivity.class);
        // This directory is passed to SelectPhoto as the place to write the PNG, and written reads
        // from it.
        dir = unity.getFilesDir() + "/pics";
        in = new File(unity.getCacheDir(), "in.jpg");
        // FileProvider caches its roots statically, and each test has its own data dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Unity asks for a photo; returns the SelectPhoto activity, waiting for the answer. */
    private SelectPhoto start(String type) {
        UnityPlugin.instance().SelectPhoto(type, dir, "Avatar");
        // The plugin's call starts SelectPhoto from the game activity, and that intent builds the
        // activity under test.
        return Robolectric.buildActivity(SelectPhoto.class, shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    private void answer(SelectPhoto photo, int result, Intent data) {
        // getNextStartedActivityForResult consumes the request, so only one answer can be given
        // per start.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, result, data);
    }

    private void jpeg(int width, int height, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // This writes a JPEG of the given size, RGB_565 at quality 90, for SelectPhoto to read
            // back.
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Picks an image of this size; returns the written PNG's size. */
    private String pick(String type, int width, int height) throws IOException {
        SelectPhoto photo = start(type);
        jpeg(width, height, in);
        answer(photo, RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        assertTrue(photo.isFinishing());
        // Types ending in "Crop" must write photo.png, and the others must write feedback.png.
        return written(type.endsWith("Crop") ? "photo.png" : "feedback.png");
    }

    private String written(String name) {
        String path = dir + "/" + name;
        // Unity's message names the object "Avatar", the method SelectPictureCompleted, and the
        // full path written.
        assertEquals("Avatar.SelectPictureCompleted|" + path, ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
        Bitmap png = BitmapFactory.decodeFile(path);
        return png.getWidth() + "x" + png.getHeight();
    }

    @Test
    public void galleryPickIsWrittenAsFeedback() throws IOException {
        // At 300 wide the pick is under the cap, so the size is kept as it is.
        assertEquals("300x200", pick("Gallery", 300, 200));
    }

    @Test
    public void galleryPickIsCappedAt1024Wide() throws IOException {
        // The width is cut to 1024 and the height scaled with it: 600 * 1024 / 2048 = 300.
        assertEquals("1024x300", pick("Gallery", 2048, 600));
    }

    @Test
    public void croppedPickIsA180Square() throws IOException {
        // Cropping ignores the 300 by 200 shape and gives a 180 by 180 square.
        assertEquals("180x180", pick("GalleryCrop", 300, 200));
    }

    @Test
    public void cameraShotComesThroughTheFileProvider() throws IOException {
        SelectPhoto photo = start("CameraCrop");
        // peek leaves the request queued so that answer can still take it afterwards.
        Intent capture = shadowOf(photo).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority is the package plus ".fileprovider", matching the provider declared for
        // the app.
        assertEquals("com.pelreno.game.slot.fileprovider", out.getAuthority());
        // the camera app writes the file behind that uri
        jpeg(400, 300, new File(photo.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        // The camera answers with no data, since the picture is already in the file named by
        // EXTRA_OUTPUT.
        answer(photo, RESULT_OK, null);
        assertEquals("180x180", written("photo.png"));
    }

    @Test
    public void cancelFinishesWithNoMessage() {
        // Both a gallery and a camera cancel must finish the activity, and neither may log
        // anything to Unity.
        for (String type : new String[]{"Gallery", "Camera"}) {
            SelectPhoto photo = start(type);
            answer(photo, RESULT_CANCELED, null);
            assertTrue(photo.isFinishing());
        }
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }

    @Test
    public void exifOrientationGivesTheRotation() throws IOException {
        jpeg(40, 20, in);
        ExifInterface exif = new ExifInterface(in);
        // Writing ORIENTATION_ROTATE_270 into the JPEG's EXIF should make readPictureDegree return
        // 270 when it reads the stream.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
        exif.saveAttributes();
        assertEquals(270, start("Gallery").readPictureDegree(new FileInputStream(in)));
    }
}
