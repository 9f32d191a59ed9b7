package app.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import common.util.math.helpers.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Encodes bitmaps into an animated GIF in memory. Each frame is quantized separately to 256
 * colors: the first uses the global table, later ones a local table.
 */
public class GifEncoder
{

    protected int width;
    protected int height;

    protected int backgroundIndex;// transparent color index

    protected OutputStream output;
    protected Bitmap image;
    protected byte[] pixels; // BGR byte array from frame
    protected byte[] indexedPixels; // converted frame indexed to palette
    protected int colorDepth; // number of bit planes
    protected byte[] colorTable; // RGB palette
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int transparentColor = -1;   // transparent color if given
    protected int repeat = -1;   // repeat count, -1 - no repeat
    protected int delay = 0; // frame delay (hundredths)
    protected boolean started = false; // ready to output frames
    protected boolean[] usedEntry = new boolean[256]; // active palette entries
    protected int paletteBits = 7;  // color table size field
    protected int disposalCode = -1; // disposal code (-1 = use default)
    protected boolean closeStream = false; // close stream when finished
    protected boolean firstFrame = true;
    protected boolean sizeSet = false; // if false, get size from first frame
    protected int sampleFactor = 10; // default sample interval for quantizer


    /**
     * Needs pixels from extractPixels as B,G,R triples. Fills a 768-byte RGB colorTable and
     * indexedPixels, then drops pixels, so it runs once per extracted frame.
     */
    protected void quantize() // extract palette, remap original pixels
    {
        // neural-net color quantization: learn the palette from sampled pixels,
        // then map every pixel to its closest palette entry
        final byte[] rgb = pixels;
        final int len = rgb.length;
        final int nPix = len / 3;
        indexedPixels = new byte[nPix];
        int sampleInterval = sampleFactor;
        int[] netIndex = new int[256]; // lookup by green value into the sorted network
        int[] bias = new int[256];
        int[] freq = new int[256];
        int[] radPower = new int[32];
        int[][] network = new int[256][]; // b,g,r,index
        for (int j = 0; j < 256; j++)
        {
            network[j] = new int[4];
            int[] n = network[j];
            // Neurons start spaced along the gray axis in the 16x color space: j = 255 gives 255 *
            // 16 = 4080 for b, g and r.
            int initial = (j << 12) / 256;
            n[2] = initial;
            n[1] = initial;
            n[0] = initial;
            freq[j] = 256;
            bias[j] = 0;
        }
        // Strides are 3 times a prime (1509 = 3 * 503), so they move whole pixels. Images under
        // 503 pixels are learned from every pixel.
        int step = 1509;
        if (len < 1509)
        {
            sampleInterval = 1;
        }
        // With the default sample factor 10, alphaDec = 9 / 3 + 30 = 33. A 100x100 frame (len
        // 30000) gives 1000 samples, decaying every 10.
        int alphaDec = (sampleInterval - 1) / 3 + 30;
        int samplePixels = len / (sampleInterval * 3);
        int delta = samplePixels / 100;

        // precompute radius power
        for (int j = 0; j < 32; j++)
        {
            // radPower[0] = 1024 * 256 / 1024 * 1024 = 262144, equal to the constant passed to
            // computeDelta; j = 31 gives 15 * 1024 = 15360.
            radPower[j] = (1024 - j * j) * 256 / 1024 * 1024;
        }
        // pixel stride through the image, chosen from primes near 500
        if (len < 1509)
        {
            step = 3;// check for small images
        }
        else if (len % 499 != 0)
        {
            // The prime is picked so it does not divide the pixel count, so wrapping lands on
            // spread-out pixels. If 499, 491 and 487 all divide it, 503 stays.
            step = 1497;
        }
        else if (len % 491 != 0)
        {
            step = 1473;
        }
        else if (len % 487 != 0)
        {
            step = 1461;
        }
        int i = 0;
        int pix = 0;
        // rad 32 equals radius 2048 >> 6; alpha 1024 is a learning rate of 1.0 with 10 fractional
        // bits.
        int rad = 32;
        int alpha = 1024;
        int radius = 2048;

        // learn the sample
        while (i < samplePixels)
        {
            int b = (rgb[pix + 0] & 0xff) << 4;
            int g = (rgb[pix + 1] & 0xff) << 4;
            int r = (rgb[pix + 2] & 0xff) << 4;

            // find the closest neuron and the closest neuron with bias applied
            int bestD = Integer.MAX_VALUE;
            int bestPos = -1;
            int bestBiasPos = -1;
            int bestBiasD = Integer.MAX_VALUE;
            for (int j = 0; j < 256; j++)
            {
                int[] n = network[j];
                int dist = n[0] - b;
                if (dist < 0)
                {
                    dist = -dist;
                }
                int a = n[1] - g;
                if (a < 0)
                {
                    a = -a;
                }
                dist += a;
                a = n[2] - r;
                if (a < 0)
                {
                    a = -a;
                }
                dist += a;
                if (dist < bestD)
                {
                    bestPos = j;
                    bestD = dist;
                }
                int biasDist = dist - (bias[j] >> 12);
                if (biasDist < bestBiasD)
                {
                    bestBiasPos = j;
                    bestBiasD = biasDist;
                }
                // Each neuron's frequency decays by 1/1024 per sample and its bias grows to match,
                // so rarely winning neurons get easier to pick in the biased search.
                int betaFreq = freq[j] >> 10;
                freq[j] -= betaFreq;
                bias[j] += betaFreq << 10;
            }
            // The plain nearest neuron loses 65536 of bias, adding 65536 >> 12 = 16 to its biased
            // distance next time, which spreads neurons over the colors in use.
            freq[bestPos] += 64;
            bias[bestPos] -= 65536;

            // move the chosen neuron towards the sample
            int[] n = network[bestBiasPos];
            n[0] -= (n[0] - b) * alpha / 1024;
            n[1] -= (n[1] - g) * alpha / 1024;
            n[2] -= (n[2] - r) * alpha / 1024;

            // move its neighbours within the radius as well
            if (rad != 0)
            {
                // Only neighbours strictly between lo and hi are updated, so clamping to -1 and
                // 256 keeps indices within 0..255.
                int lo = bestBiasPos - rad;
                if (lo < -1)
                {
                    lo = -1;
                }
                int hi = bestBiasPos + rad;
                if (hi > 256)
                {
                    hi = 256;
                }
                int up = bestBiasPos + 1;
                int down = bestBiasPos - 1;
                int m = 1;
                while (up < hi || down > lo)
                {
                    // m stays below rad, and radPower is rebuilt for every j below rad, so only
                    // current entries are read.
                    int a = radPower[m++];
                    if (up < hi)
                    {
                        int[] p = network[up++];
                        try
                        {
                            p[0] -= ResourceHelper.computeDelta(p[0], b, a, 262144);
                            p[1] -= ResourceHelper.computeDelta(p[1], g, a, 262144);
                            p[2] -= ResourceHelper.computeDelta(p[2], r, a, 262144);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    if (down > lo)
                    {
                        int[] p = network[down--];
                        try
                        {
                            p[0] -= ResourceHelper.computeDelta(p[0], b, a, 262144);
                            p[1] -= ResourceHelper.computeDelta(p[1], g, a, 262144);
                            p[2] -= ResourceHelper.computeDelta(p[2], r, a, 262144);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            // shift along pixel scan line
            pix += step;
            if (pix >= len)
            {
                pix -= len;
            }
            i++;
            // Fewer than 100 samples gives delta 0; forcing 1 avoids division by zero and decays
            // after every sample.
            if (delta == 0)
            {
                delta = 1;
            }
            if (i % delta == 0)
            {
                // decrease alpha and radius
                alpha -= alpha / alphaDec;
                // 2048 becomes 1980, so rad drops from 32 to 1980 >> 6 = 30. At rad 1 or less,
                // neighbour updates stop.
                radius -= radius / 30;
                rad = radius >> 6;
                if (rad <= 1)
                {
                    rad = 0;
                }
                for (int j = 0; j < rad; j++)
                {
                    int radSquared = rad * rad;
                    radPower[j] = (radSquared - j * j) * 256 / radSquared * alpha;
                }
            }
        }

        // unbias the network and remember each neuron's original position
        for (int j = 0; j < 256; j++)
        {
            // Back to 0..255. Index 3 keeps each neuron's position before sorting, which becomes
            // its palette index.
            network[j][0] >>= 4;
            network[j][1] >>= 4;
            network[j][2] >>= 4;
            network[j][3] = j;
        }

        // sort the network by green and build the green lookup index
        int startPos = 0;
        int previousCol = 0;
        // Selection sort by green. netIndex[g] gets the midpoint of the run sharing green g; green
        // values no neuron has point at the next run's start.
        for (int j = 0; j < 256; j++)
        {
            int[] p = network[j];
            int smallVal = p[1];
            int smallPos = j;
            for (int next = j + 1; next < 256; next++)
            {
                int[] candidate = network[next];
                if (candidate[1] < smallVal)
                {
                    smallVal = candidate[1];
                    smallPos = next;
                }
            }
            int[] q = network[smallPos];
            if (j != smallPos)
            {
                int temp = q[0];
                q[0] = p[0];
                p[0] = temp;
                temp = q[1];
                q[1] = p[1];
                p[1] = temp;
                temp = q[2];
                q[2] = p[2];
                p[2] = temp;
                temp = q[3];
                q[3] = p[3];
                p[3] = temp;
            }
            if (smallVal != previousCol)
            {
                netIndex[previousCol] = (startPos + j) >> 1;
                for (int next = previousCol + 1; next < smallVal; next++)
                {
                    netIndex[next] = j;
                }
                startPos = j;
                previousCol = smallVal;
            }
        }
        netIndex[previousCol] = (startPos + 255) >> 1;
        for (int next = previousCol + 1; next < 256; next++)
        {
            netIndex[next] = 255;
        }

        // build the palette in original neuron order
        byte[] paletteBytes = new byte[768];
        // order maps an original index to its sorted slot, so the palette is written in original
        // order and p[3] indexes it directly.
        int[] order = new int[256];
        for (int j = 0; j < 256; j++)
        {
            order[network[j][3]] = j;
        }
        int k = 0;
        for (int j = 0; j < 256; j++)
        {
            int[] n = network[order[j]];
            paletteBytes[k++] = (byte) n[0];
            paletteBytes[k++] = (byte) n[1];
            paletteBytes[k++] = (byte) n[2];
        }
        colorTable = paletteBytes;
        // convert map from BGR to RGB
        for (int j = 0; j < colorTable.length; j += 3)
        {
            byte temp = colorTable[j];
            colorTable[j] = colorTable[j + 2];
            colorTable[j + 2] = temp;
            usedEntry[j / 3] = false;
        }

        // map image pixels to new palette
        k = 0;
        for (int j = 0; j < nPix; j++)
        {
            int b = rgb[k++] & 0xff;
            int g = rgb[k++] & 0xff;
            int r = rgb[k++] & 0xff;
            // The search expands both ways from the nearest green. Because the network is sorted
            // by green, a direction stops once the green difference alone reaches bestD.
            int up = netIndex[g];
            int down = up - 1;
            int best = -1;
            // 1000 exceeds the largest Manhattan distance, 3 * 255 = 765, so the first neuron
            // examined always sets best.
            int bestD = 1000;// biggest possible error
            while (up < 256 || down >= 0)
            {
                if (up < 256)
                {
                    int[] p = network[up];
                    int dist = p[1] - g;
                    if (dist >= bestD)
                    {
                        up = 256; // stop iter
                    }
                    else
                    {
                        up++;
                        if (dist < 0)
                        {
                            dist = -dist;
                        }
                        int a = p[0] - b;
                        if (a < 0)
                        {
                            a = -a;
                        }
                        dist += a;
                        if (dist < bestD)
                        {
                            a = p[2] - r;
                            if (a < 0)
                            {
                                a = -a;
                            }
                            dist += a;
                            if (dist < bestD)
                            {
                                bestD = dist;
                                best = p[3];
                            }
                        }
                    }
                }
                if (down >= 0)
                {
                    int[] p = network[down];
                    int dist = g - p[1];
                    if (dist >= bestD)
                    {
                        down = -1; // stop iter
                    }
                    else
                    {
                        down--;
                        if (dist < 0)
                        {
                            dist = -dist;
                        }
                        int a = p[0] - b;
                        if (a < 0)
                        {
                            a = -a;
                        }
                        dist += a;
                        if (dist < bestD)
                        {
                            a = p[2] - r;
                            if (a < 0)
                            {
                                a = -a;
                            }
                            dist += a;
                            if (dist < bestD)
                            {
                                bestD = dist;
                                best = p[3];
                            }
                        }
                    }
                }
            }
            usedEntry[best] = true;
            indexedPixels[j] = (byte) best;
        }

        pixels = null;
        colorDepth = 8;
        paletteBits = 7;

        // get closest match to transparent color if specified
        if (transparentColor != -1)
        {
            // Only entries this frame uses qualify. dMin = 2^24 exceeds the largest squared
            // distance, 3 * 255^2 = 195075.
            int closest;
            if (colorTable == null)
            {
                closest = -1;
            }
            else
            {
                int r = (transparentColor >> 16) & 0xff;
                int g = (transparentColor >> 8) & 0xff;
                int b = (transparentColor >> 0) & 0xff;
                closest = 0;
                int dMin = 16777216; // largest possible distance
                int tableLength = colorTable.length;
                for (int j = 0; j < tableLength; )
                {
                    int dr = r - (colorTable[j++] & 0xff);
                    int dg = g - (colorTable[j++] & 0xff);
                    int db = b - (colorTable[j] & 0xff);
                    int d = db * db + (dg * dg + dr * dr);
                    int index = j / 3;
                    if (usedEntry[index] && d < dMin)
                    {
                        closest = index;
                        dMin = d;
                    }
                    j++;
                }
            }
            backgroundIndex = closest;
        }
    }

    /**
     * Extracts image pixels into byte array "pixels"
     */

    protected void extractPixels()
    {
        // create new image with right size/format
        if (image.getWidth() != width || image.getHeight() != height)
        {
            // A frame sized unlike the first is drawn at the top-left of a width x height RGB_565
            // bitmap, so it is cropped or padded.
            Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(temp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(image, 0, 0, paint);
            image = temp;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int iLen = w * h;
        int[] data = new int[iLen];
        image.getPixels(data, 0, w, 0, 0, w, h);

        int i = 0;
        while (i < iLen)
        {
            // Pixels that are exactly 0 (fully transparent black) become opaque white; any other
            // alpha is ignored.
            if (data[i] == 0)
            {
                data[i] = 0xffffffff;
            }
            i++;
        }

        pixels = new byte[data.length * 3];
        int count = 0;
        for (int argb : data)
        {
            pixels[count++] = (byte) (argb >> 0 & 0xFF);// bVal
            pixels[count++] = (byte) (argb >> 8 & 0xFF);// gVal
            pixels[count++] = (byte) (argb >> 16 & 0xFF);// rVal
        }
    }

    public static byte[] encode(List<Bitmap> bitmaps)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GifEncoder en = new GifEncoder();
        // 36 hundredths gives 0.36 s per frame. repeat stays -1, so no loop extension is written.
        en.delay = 36;
        en.closeStream = false;
        en.output = bos;
        boolean headerWritten = false;
        try
        {
            en.writeString("GIF89a"); // header
            headerWritten = true;
        }
        catch (IOException e)
        {
        }
        en.started = headerWritten;
        // Null bitmaps are skipped. An empty list yields only the header and the 0x3b trailer.
        for (Bitmap bm : bitmaps)
        {
            if (bm != null && en.started)
            {
                try
                {
                    // Size comes from the first non-null frame; a width or height below 1 falls
                    // back to 320 or 240.
                    if (!en.sizeSet)
                    {
                        // use first frame's size
                        en.width = bm.getWidth();
                        en.height = bm.getHeight();
                        if (en.width < 1)
                            en.width = 320;
                        if (en.height < 1)
                            en.height = 240;
                        en.sizeSet = true;
                    }
                    en.image = bm;
                    en.extractPixels(); // convert to correct format if necessary
                    en.quantize(); // quantize to (maximum) 256 colors
                    if (en.firstFrame)
                    {
                        en.writeShort(en.width); // logical screen descriptor
                        en.writeShort(en.height);
                        en.output.write(0x80 | // global color table flag = 1 (gct used)
                                0x70 | // color resolution = 7
                                0x00 | // gct sort flag = 0
                                en.paletteBits); // gct size
                        en.output.write(0); // background color index
                        en.output.write(0); // pixel aspect ratio - assume 1:1
                        en.writePalette(); // global color table
                        if (en.repeat >= 0)
                        {
                            en.writeNetscapeExt(); // use NS app extension to indicate reps
                        }
                    }

                    en.writeGraphicControlExt(); // write graphic control extension
                    en.writeImageDesc(); // image descriptor
                    // Later frames each carry their own table because each is quantized
                    // separately.
                    if (!en.firstFrame)
                    {
                        en.writePalette(); // local color table
                    }

                    // encode and write pixel data
                    LzwEncoder encoder = new LzwEncoder(en.width, en.height, en.indexedPixels, en.colorDepth);
                    encoder.encode(en.output);
                    // Cleared only after writeImageDesc has read it, so the first frame's
                    // descriptor declares no local table.
                    en.firstFrame = false;
                }
                catch (IOException e)
                {
                }
            }
        }
        if (en.started)
        {
            en.started = false;
            try
            {
                en.output.write(0x3b); // gif trailer
                en.output.flush();
                if (en.closeStream)
                {
                    en.output.close();
                }
            }
            catch (IOException e)
            {
            }
            // reset for subsequent use
            en.backgroundIndex = 0;
            en.output = null;
            en.image = null;
            en.pixels = (en.indexedPixels = null);
            en.colorTable = null;
            en.closeStream = false;
            en.firstFrame = true;
        }
        return bos.toByteArray();
    }

    /**
     * Little-endian: 300 is written as 0x2C, then 0x01.
     */
    protected void writeShort(int value) throws IOException
    {
        /**
         * Writes Least Significant Byte first
         */
        output.write(value & 0xFF);
        output.write((value >> 8) & 0xFF);
    }

    protected void writeString(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
        {
            // Only the low byte of each char is written, so strings must be ASCII.
            output.write((byte) s.charAt(i));
        }
    }

    protected void writeGraphicControlExt() throws IOException
    {
        /**
         * Writes Graphic Control Extension
         */
        output.write(0x21); // extension introducer
        output.write(0xf9); // graphic control label
        output.write(4); // block size
        int transp, disp;
        if (transparentColor == -1)
        {
            disp = 0; // disposal code (do not use)
            transp = 0; // transparency flag
        }
        else
        {
            disp = 2; // disposal code (back to background color)
            transp = 1; // transparency flag
        }

        // set disposal code
        if (disposalCode >= 0)
        {
            disp = disposalCode & 7; // user override
        }
        // Disposal sits in bits 2-4: disposal 2 with transparency gives packed 0x09.
        disp <<= 2;

        int packed = 0x00 | // reserved (0)
                disp |
                0x00 | // user input (0)
                transp; // has transparent

        output.write(packed); // packed fields
        writeShort(delay); // delay 1/100ths of a second
        output.write(backgroundIndex); // transparent color index
        output.write(0); // block terminator
    }

    /**
     * Later frames get packed byte 0x80 | 7 = 0x87, declaring a 256-entry local table that
     * writePalette must follow.
     */
    protected void writeImageDesc() throws IOException
    {
	  /*
       * building the Image Descriptor Header
	   * 
	   * Offset Length Contents 0 1 byte '0x2C' Image Separator 1 2 bytes <Left
	   * Position> 3 2 bytes <Top Position> 5 2 bytes <Width> 7 2 bytes <Height>
	   * 9 1 byte < Packed Fields > as below... 0 - - - - - - - Global Color
	   * Table Flag 1 - - - - - - Interlace Flag 2 - - - - - Sort Flag 3 - - - -
	   * Reserved 4 - - - -
	   */
        output.write(0x2c); // image separator
        writeShort(offsetX); // image position x,y = 0,0
        writeShort(offsetY);
        writeShort(width); // image size
        writeShort(height);
        // packed fields
        if (firstFrame)
        {
            // no LCT - GCT is used for first (or only) frame
            output.write(0);
        }
        else
        {
            // specify normal LCT
            output.write(0x80 | // local color table present, 1 bit
                    0x00 | // interlace flag off, 1 bit
                    0x00 | // sort flag off, 1 bit
                    0x00 | // reserved, 2 bits
                    paletteBits); // palette size, 3 bits
        }
    }

    protected void writeNetscapeExt() throws IOException
    {
        /**
         * Writes Netscape application extension to define repeat count.
         */
        output.write(0x21); // extension introducer
        output.write(0xff); // app extension label
        output.write(11); // block size
        writeString("NETSCAPE" + "2.0"); // app id + auth code
        output.write(3); // sub-block size
        output.write(1); // loop sub-block id
        writeShort(repeat); // loop count (extra iterations, 0=repeat forever)
        output.write(0); // block terminator
    }

    protected void writePalette() throws IOException
    {
        output.write(colorTable, 0, colorTable.length);
        // Pads the table to 768 bytes to match the 256 entries the size fields declare; quantize
        // already fills 768, so n is 0.
        int n = (3 * 256) - colorTable.length;
        for (int i = 0; i < n; i++)
        {
            output.write(0);
        }
    }
}
