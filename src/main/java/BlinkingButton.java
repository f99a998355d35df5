/*
 * Draws one grid item using three images taken from the shared GameConstants arrays by imageIndex.
 * Each paint call shows hoverImage for six calls. It then shows normalImage until a random span of
 * about 1.5 to 5.5 seconds has passed, and the cycle repeats. paintAt draws the item relative to
 * the GameCanvas cursor, showing pressedImage while pressed is set and clearing that flag itself.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Food cell that alternates between the hover and normal image at random intervals, and shows
 * the pressed image for a few frames after a press.
 */
public class BlinkingButton {
	public Image normalImage = null;
	public Image hoverImage = null;
	public Image pressedImage = null;
    public int imageIndex = 0;
    public int x = 0, y = 0, slotIndex = 0;
    public boolean disabled = false, pressed = false;
	/**
	 * Counts the paintAt calls made while pressed is set, and goes back to 0 when the press ends.
	 */
	private int frameCounter = 0;
	private static byte pressedFrames = 1;
	private static Random random = new Random();
	private int blinkDuration = 0;
	private long startTime = 0;  
    private boolean blinking = false;
    private int idleFrames = 0;
    public static int palette[] = new int[]{0xff0000, 0xfff30f, 0xfd8d11, 0x2dff0f, 0x6fff2, 0x67cff, 0x9606ff, 0xff06e0};

    public BlinkingButton(int imageIndex){
    	this.imageIndex = imageIndex;
    	this.normalImage = GameConstants.normalImages[imageIndex];
    	this.hoverImage = GameConstants.hoverImages[imageIndex];
    	this.pressedImage = GameConstants.pressedImages[imageIndex];
    	
    	// Adds 1500 to a non-negative remainder below 4000, giving a span of 1500 to 5499 ms.
    	blinkDuration = (Math.abs(random.nextInt()) % 4000) + 1500; 
        startTime = System.currentTimeMillis();
    }
  
    public void paint(Graphics g){
    	if(!disabled){
    		if(blinking){
               long runTime = System.currentTimeMillis() - startTime;
               // The expiry check runs before drawing, so the call that ends a blink still draws
               // normalImage.
               if(runTime>=blinkDuration) {
            	   blinking = false;
               }
               g.drawImage(normalImage, x, y, Graphics.TOP | Graphics.LEFT);
    		} else {
                g.drawImage(hoverImage, x, y, Graphics.TOP | Graphics.LEFT);
                // Post-increment: the test passes only when idleFrames is already 5, so hoverImage
                // is drawn on six calls before a blink starts.
                if(idleFrames++ > 4){
                	blinking = true;
                	idleFrames = 0;
                	blinkDuration = (Math.abs(random.nextInt()) % 4000) + 1500;
                    startTime = System.currentTimeMillis();
                }
    		}
    	}
    }
  
    public void paintAt(Graphics g, int itemy){
    	if(pressed){
    		// The pressed image stays for pressedFrames + 2 calls, then the press resets.
    		if(frameCounter++ > pressedFrames){
    			frameCounter = 0;
    			pressed = false;
    		}
    		// Ignores x and y. Since 180+35+5 = 220 and GRID_OFFSET_Y is -60, the top edge lands
    		// at cursorY + itemy*30 + 160, centred on GRID_OFFSET_X + cursorX + 15.
    		g.drawImage(pressedImage, GameConstants.GRID_OFFSET_X+GameCanvas.cursorX+15, GameCanvas.cursorY+itemy*GameConstants.ROW_HEIGHT+180+35+5+GameConstants.GRID_OFFSET_Y, Graphics.TOP | Graphics.HCENTER);
    	}else {
    		g.drawImage(normalImage, GameConstants.GRID_OFFSET_X+GameCanvas.cursorX+15, GameCanvas.cursorY+itemy*GameConstants.ROW_HEIGHT+180+35+5+GameConstants.GRID_OFFSET_Y, Graphics.TOP | Graphics.HCENTER);
    	}
    }

    
}
