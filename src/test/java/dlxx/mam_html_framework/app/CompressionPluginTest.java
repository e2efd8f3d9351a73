/*
 * Calls the compression Cordova plugin through the test Bridge on a running MainActivity and
 * checks the files it writes. The photo helper builds a rotated, noisy JPEG, so getSmallPicture
 * has to follow the EXIF orientation and also lower the quality to meet a byte limit. The second
 * test sends raw bytes through getPicturePath's Base64 decoding and back. Native graphics mode
 * makes Bitmap, JPEG encoding and decoding run for real.
 */
package dlxx.mam_html_framework.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.util.Base64;

import dlxx.mam_html_framework.Acticity.MainActivity;
import dlxx.mam_html_framework.testing.AppTestRunner;
import dlxx.mam_html_framework.testing.TestSupport.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressionPluginTest {

    /** A noisy 1600x800 photo stored with EXIF orientation "rotate 90". */
    private static File photo(MainActivity activity) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the image, and so every compressed size, the same on each run.
        Random random = new Random(1);
        // Only every fourth pixel in each direction gets a random colour. The scattered noise
        // keeps the JPEG too large for the limit at full quality.
        for (int y = 0; y < 800; y += 4) {
            for (int x = 0; x < 1600; x += 4) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            }
        }
        File file = new File(activity.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation tag is written after the JPEG, so the stored pixels stay 1600 wide and
        // only the tag says to turn them.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void smallPictureIsTurnedAndShrunkDownToQualityTen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(main);
        File photo = photo(main);

        // The arguments are the source path and the byte limit, and the result is the path of the
        // compressed file.
        String path = bridge.call("AppContentCompressionCordovaPlugin", "getSmallPicture",
                new JSONArray().put(photo.getAbsolutePath()).put(60000)).json().getString("result");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // Worked through: 1600x800 sampled by 2 gives 800x400, and turning it 90 degrees gives 400
        // wide by 800 high.
        assertEquals("halved (sample 2) and turned upright", 400, bounds.outWidth);
        assertEquals(800, bounds.outHeight);
        long fitted = new File(path).length();
        assertTrue(fitted <= 60000);

        // A 10-byte limit cannot be met, so this shows the lowest quality is a floor. The file
        // shrinks below the 60000-byte result but stays above the limit.
        String floor = bridge.call("AppContentCompressionCordovaPlugin", "getSmallPicture",
                new JSONArray().put(photo.getAbsolutePath()).put(10)).json().getString("result");
        long smallest = new File(floor).length();
        assertTrue("quality goes down to 10 and stops above the size asked", smallest < fitted && smallest > 10);
    }

    @Test
    public void picturePathWritesTheBase64Image() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Includes a zero and a 0xff byte, so any lossy text conversion would show up in the byte
        // comparison.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 1, 2};
        String path = new Bridge(main).call("AppContentCompressionCordovaPlugin", "getPicturePath",
                new JSONArray().put(Base64.encodeToString(image, Base64.DEFAULT))).json().getString("result");
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
    }
}
