/*
 * Checks the image helpers against the six known pixels of /pixels.png or against plain arrays:
 * turning and mirroring, alpha, shapes, fades, filling and gradients. pixels() also pins each
 * image's size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image helpers of GameConstants and Gradient. */
public class ImageHelpersTest {
    /** The pixels of /pixels.png, 3 wide and 2 high: a b c over d e f. */
    static final int A = 0xff102030, B = 0xff405060, C = 0xff708090, D = 0xffa0b0c0, E = 0xffd0e0f0, F = 0xff123456;

    /**
     * Starts the emulator and MIDlet once so that lcdui images can be made and /pixels.png loaded.
     */
    @BeforeClass
    public static void startTheDevice() throws Exception {
        Game.start();
    }

    static int[] pixels(Image image, int width, int height) {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    @Test
    public void loadRotatedImageTurnsAndMirrors() {
        // Each step of the turn argument turns the image a quarter counter-clockwise, so 1 puts c
        // f on top. With true the result equals mirroring left to right first, which puts a d on
        // top.
        assertArrayEquals(new int[]{C, F, B, E, A, D}, pixels(GameConstants.loadRotatedImage("/pixels.png", 1, false), 2, 3));
        assertArrayEquals(new int[]{F, E, D, C, B, A}, pixels(GameConstants.loadRotatedImage("/pixels.png", 2, false), 3, 2));
        assertArrayEquals(new int[]{D, A, E, B, F, C}, pixels(GameConstants.loadRotatedImage("/pixels.png", 3, false), 2, 3));
        assertArrayEquals(new int[]{A, B, C, D, E, F}, pixels(GameConstants.loadRotatedImage("/pixels.png", 0, false), 3, 2));
        assertArrayEquals(new int[]{C, B, A, F, E, D}, pixels(GameConstants.loadRotatedImage("/pixels.png", 0, true), 3, 2));
        assertArrayEquals(new int[]{A, D, B, E, C, F}, pixels(GameConstants.loadRotatedImage("/pixels.png", 1, true), 2, 3));
        assertArrayEquals(new int[]{D, E, F, A, B, C}, pixels(GameConstants.loadRotatedImage("/pixels.png", 2, true), 3, 2));
        assertArrayEquals(new int[]{F, C, E, B, D, A}, pixels(GameConstants.loadRotatedImage("/pixels.png", 3, true), 2, 3));
    }

    @Test
    public void alphaHelpersSetTheAlphaOfAnImageOrABlock() {
        int half = 0x80ffffff;
        // Each pixel's alpha byte is replaced by 0x80 while its colour stays.
        assertArrayEquals(new int[]{A & half, B & half, C & half, D & half, E & half, F & half},
                pixels(GameConstants.loadAlphaImage("/pixels.png", 0, 0, 0, 0x80), 3, 2));
        // Given a colour and size instead of an image, it yields a block of that colour with the
        // alpha as the top byte: 0x123456 and 0x40 give 0x40123456.
        int[] block = pixels(GameConstants.loadAlphaImage("", 0x123456, 2, 2, 0x40), 2, 2);
        assertArrayEquals(new int[]{0x40123456, 0x40123456, 0x40123456, 0x40123456}, block);

        // With -1 each pixel keeps its colour. Here both white pixels come out fully clear as
        // 0x00ffffff, and 0xff123456 takes alpha 0x7f.
        assertArrayEquals(new int[]{0x00ffffff, 0x00ffffff, 0x7f123456},
                GameConstants.applyAlpha(new int[]{0xffffffff, 0x00ffffff, 0xff123456}, -1, 0x7f));
        // A real colour replaces the pixels' colour too, so two zero pixels become 0x1000ab00.
        assertArrayEquals(new int[]{0x1000ab00, 0x1000ab00}, GameConstants.applyAlpha(new int[2], 0x00ab00, 0x10));

        // Shape 1 fills the whole 4 by 3 area, from index 0 to the last, 11.
        int[] rect = pixels(GameConstants.createShapeImage(1, 4, 3, 0, 0, 0x00ff00, 0x80), 4, 3);
        assertEquals(0x8000ff00, rect[0]);
        assertEquals(0x8000ff00, rect[11]);
        // Shape 0 with 0 and 360 is a disc: corner pixel 0 stays clear while 55, at row 5 column
        // 5, is filled.
        int[] disc = pixels(GameConstants.createShapeImage(0, 10, 10, 0, 360, 0x00ff00, 0x80), 10, 10);
        assertEquals(0x00ffffff, disc[0]);
        assertEquals(0x8000ff00, disc[55]);
    }

    @Test
    public void fadesLoseAlphaRowByRow() throws Exception {
        int blue = 0x0000ff;
        // Alpha falls from 0xff at the first pixel to 0x01 at the last. With true it starts at
        // 0x01 and rises row by row.
        assertArrayEquals(new int[]{0xff0000ff, 0xa90000ff, 0xa90000ff, 0x530000ff, 0x530000ff, 0x010000ff},
                GameConstants.fillAlphaGradient(new int[6], blue, 2, 3, false));
        assertArrayEquals(new int[]{0x010000ff, 0x010000ff, 0x530000ff, 0x530000ff, 0xa90000ff, 0xa90000ff},
                GameConstants.fillAlphaGradient(new int[6], blue, 2, 3, true));
        assertArrayEquals(new int[]{0xff0000ff, 0xa90000ff, 0xa90000ff, 0x530000ff, 0x530000ff, 0x010000ff},
                pixels(GameConstants.createFadeImage(blue, 2, 3, false), 2, 3));
        // Fading /pixels.png leaves a and b whole, sets c, d and e to alpha 0x7f, and leaves f at
        // 0x01.
        int[] faded = pixels(GameConstants.createAlphaImage(null, Image.createImage("/pixels.png"), false), 3, 2);
        assertArrayEquals(new int[]{A, B, C & 0x7fffffff, D & 0x7fffffff, E & 0x7fffffff, F & 0x01ffffff}, faded);
    }

    @Test
    public void fillArrayAndGradientFillEveryPlace() {
        int[] array = new int[10];
        GameConstants.fillArray(array, 7);
        assertArrayEquals(new int[]{7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, array);

        Image image = Image.createImage(4, 5);
        Gradient.drawGradient(image.getGraphics(), 0xff0000, 0x0000ff, 0, 0, 4, 5, Gradient.VERTICAL);
        int[] rgb = pixels(image, 4, 5);
        assertEquals(0xffff0000, rgb[0]);
        assertEquals(0xff660099, rgb[8]);
        assertEquals(0xff0000ff, rgb[19]);
        Gradient.drawGradient(image.getGraphics(), 0xff0000, 0x0000ff, 0, 0, 4, 5, Gradient.HORIZONTAL);
        rgb = pixels(image, 4, 5);
        assertEquals(0xffff0000, rgb[4]);
        assertEquals(0xff7f007f, rgb[5]);
        assertEquals(0xff0000ff, rgb[7]);
        // A gradient one row high paints only its start colour, so the bottom-right pixel turns
        // from blue to green.
        Gradient.drawGradient(image.getGraphics(), 0x00ff00, 0x0000ff, 0, 4, 4, 1, Gradient.VERTICAL);
        assertEquals(0xff00ff00, pixels(image, 4, 5)[19]);
    }
}
