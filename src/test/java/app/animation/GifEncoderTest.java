/*
 * Checks GifEncoder by decoding its output with the JDK's ImageIO GIF reader. The public helpers
 * gifReader and frameCount are also used by the activity tests to count the frames in shared and
 * saved files. Colours are compared loosely, because a GIF stores palette indices rather than
 * exact pixel values.
 */
package app.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    public static ImageReader gifReader(InputStream in) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(in));
        return reader;
    }

    public static int frameCount(InputStream in) throws IOException {
        // The stream is closed here, so callers hand their stream over to this method.
        try (InputStream stream = in) {
            return gifReader(stream).getNumImages(true);
        }
    }

    private static Bitmap solid(int w, int h, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static void assertNear(int expected, int rgb) {
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            // Each of the red, green and blue channels must lie within 23 of the expected value;
            // for example 0xf00a05 passes for 0xff0000. The hex string of the actual pixel is the
            // failure message.
            assertTrue(Integer.toHexString(rgb), Math.abs(((expected >> shift) & 0xff) - ((rgb >> shift) & 0xff)) < 24);
        }
    }

    @Test
    public void framesReadBackInOrderAtTheFirstFramesSize() throws IOException {
        // The null entry is skipped, so blue becomes frame 1, and the 30x30 green frame still
        // comes out at the first frame's size of 20x10.
        List<Bitmap> frames = new ArrayList<>(Arrays.asList(
                solid(20, 10, Color.RED), null, solid(20, 10, Color.BLUE), solid(30, 30, Color.GREEN)));
        ImageReader reader = gifReader(new ByteArrayInputStream(GifEncoder.encode(frames)));
        assertEquals(3, reader.getNumImages(true));
        for (int i = 0; i < 3; i++) {
            assertEquals(20, reader.getWidth(i));
            assertEquals(10, reader.getHeight(i));
        }
        assertNear(0xff0000, reader.read(0).getRGB(5, 5));
        // Pixel (19, 9) is the bottom-right corner of a 20x10 frame, so the whole frame area was
        // filled.
        assertNear(0x0000ff, reader.read(1).getRGB(19, 9));
    }

    @Test
    public void transparentBlackTurnsWhiteAndNoFramesLeaveHeaderAndTrailer() throws IOException {
        ImageReader reader = gifReader(new ByteArrayInputStream(
                GifEncoder.encode(new ArrayList<>(Arrays.asList(solid(8, 8, Color.TRANSPARENT))))));
        // A fully transparent pixel comes back white rather than black.
        assertNear(0xffffff, reader.read(0).getRGB(3, 3));
        // With no frames, the output is only the GIF89a signature followed by the ';' trailer
        // byte.
        assertArrayEquals("GIF89a;".getBytes(), GifEncoder.encode(new ArrayList<>()));
    }
}
