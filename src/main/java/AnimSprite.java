import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation over one image. The .sprite file is a list of whole numbers: the frame count,
 * then for each frame its rectangle x y w h in the image and where its top-left goes relative to
 * the point given to paint(); then the sequence count, and for each sequence its length and its
 * frame numbers.
 */
public class AnimSprite {
    private Image image;
    private int[][] frames;
    private int[][] sequences;
    private int sequence = 0;
    /**
     * Place in the current sequence, not a frame number.
     */
    private int frame = 0;
    /**
     * Full plays of the current sequence since it was picked or last reported done.
     */
    private int plays = 0;
    private int speed = 0;
    private long lastStep = 0;

    /**
     * The .sprite file is read as a resource path relative to this class, so a leading '/' means
     * the jar root.
     */
    public AnimSprite(String file, Image image) throws IOException {
        this.image = image;
        InputStream in = this.getClass().getResourceAsStream(file);
        // Each frame row holds x, y, w, h of its rectangle, then the x and y offsets added to the
        // point given to paint().
        this.frames = new int[this.readInt(in)][6];
        for (int index = 0; index < this.frames.length; ++index) {
            for (int value = 0; value < 6; ++value) {
                this.frames[index][value] = this.readInt(in);
            }
        }

        // Sequences may differ in length, so each row is sized by its own count.
        this.sequences = new int[this.readInt(in)][];
        for (int index = 0; index < this.sequences.length; ++index) {
            this.sequences[index] = new int[this.readInt(in)];
            for (int step = 0; step < this.sequences[index].length; ++step) {
                this.sequences[index][step] = this.readInt(in);
            }
        }
        in.close();
    }

    /**
     * Reads the next whole number, skipping the white space before it.
     */
    private int readInt(InputStream in) throws IOException {
        int ch = in.read();
        // Any character other than a digit or '-' counts as a separator. Only the end of file
        // before a number throws.
        while (ch != '-' && (ch < '0' || ch > '9')) {
            if (ch == -1) {
                throw new IOException("sprite file ends early");
            }
            ch = in.read();
        }

        // A '-' not followed by a digit reads as 0.
        boolean negative = ch == '-';
        if (negative) {
            ch = in.read();
        }
        int value = 0;
        // The character that ends a number is read and dropped, so a '-' right after digits is
        // lost and the next number reads positive.
        while (ch >= '0' && ch <= '9') {
            value = value * 10 + ch - '0';
            ch = in.read();
        }
        return negative ? -value : value;
    }

    /**
     * The least time in ms between two frame steps.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Another sequence starts at its first frame; the current one goes on as it is.
     */
    public void setSequence(int sequence) {
        if (sequence != this.sequence) {
            this.sequence = sequence;
            this.frame = 0;
            this.plays = 0;
        }
    }

    /**
     * Steps to the next frame once the speed has passed. After the last frame it goes back to the
     * first and counts one full play.
     */
    public void update() {
        long now = System.currentTimeMillis();
        // lastStep starts at 0, so the first update always steps. With speed 0, every call steps.
        if (now - this.lastStep >= this.speed) {
            this.lastStep = now;
            // plays rises only on wrapping, so a one-frame sequence counts a play at every step.
            if (++this.frame >= this.sequences[this.sequence].length) {
                this.frame = 0;
                ++this.plays;
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        // frame indexes the sequence; that entry picks the row in frames.
        int[] rect = this.frames[this.sequences[this.sequence][this.frame]];
        g.drawRegion(this.image, rect[0], rect[1], rect[2], rect[3], 0, x + rect[4], y + rect[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True once the sequence has been played through the given number of times; counting then
     * starts again.
     */
    public boolean isSequenceDone(int times) {
        // A times of 0 or less is true on every call.
        if (this.plays >= times) {
            this.plays = 0;
            return true;
        }
        return false;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getFrameCount() {
        return this.sequences[this.sequence].length;
    }
}
