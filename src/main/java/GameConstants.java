/*
 * Holds the game's fixed numbers, static slots for shared images, and helpers that build images
 * pixel by pixel. Each image helper works on a row-major ARGB int array, where the pixel at row r,
 * column c sits at r*width + c. It moves pixels or rewrites their alpha bytes, then passes the
 * array to Image.createRGBImage with alpha processing on. In applyAlpha and fillAlphaGradient, a
 * color of -1 keeps each pixel's RGB and changes only its alpha, while any other value paints
 * every pixel that color.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameConstants {
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	
	//key mappings for key events
		
	public static final int KEY_SOFT_LEFT = -6;	
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;

	
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	
	public static final int KEY_FIRE = -5;
	
	public static final int KEY_BACK = -10;
	public static final int KEY_CLEAR = -11;
	
	public static final int SENTINEL_VALUE = 999;
	/**
	 * Digit, star and pound codes are the characters' own values (48 to 57, 42 and 35), the same
	 * numbers MIDP's Canvas reports for those keys.
	 */
	public static final int KEY_NUM1 = '1';
	public static final int KEY_NUM2 = '2';
	public static final int KEY_NUM3 = '3';
	public static final int KEY_NUM4 = '4';
	public static final int KEY_NUM5 = '5';
	public static final int KEY_NUM6 = '6';
	public static final int KEY_NUM7 = '7';
	public static final int KEY_NUM8 = '8';
	public static final int KEY_NUM9 = '9';
	public static final int KEY_NUM0 = '0';
	public static final int KEY_STAR = '*';
	public static final int KEY_POUND = '#';
	
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Falls back to CHAR_WIDTH_DEFAULT, which is 180, when the font reports a width of 0 for the
	 * CJK character.
	 */
	public static final int CJK_CHAR_WIDTH = font.charWidth('国')==0?GameConstants.CHAR_WIDTH_DEFAULT:font.charWidth('国');
	public static final int FONT_HEIGHT = font.getHeight();
	
	public static final byte TILE_KIND_0 = 0;
	public static final byte TILE_KIND_1 = 1;
	public static final byte TILE_KIND_2 = 2;
	public static final byte TILE_KIND_3 = 3;
	public static final byte TILE_KIND_4 = 4;
	public static final byte TILE_KIND_5 = 5;
	public static final byte TILE_KIND_6 = 6;
	public static final byte TILE_KIND_7 = 7;
	public static final byte TILE_KIND_8 = 8;
	public static final byte TILE_KIND_9 = 9;

	public static final byte TILE_KIND_10 = 10;
	public static final byte TILE_KIND_11 = 11;
	public static final byte TILE_KIND_12 = 12;
	public static final byte TILE_KIND_13 = 13;
	public static final byte TILE_KIND_14 = 14;
	public static final byte TILE_KIND_15 = 15;
	public static final byte TILE_KIND_16 = 16;
	public static final byte TILE_KIND_17 = 17;
	public static final byte TILE_KIND_18 = 18;
	
	public static final int ITEM_HEIGHT = 30;
	public static final int MAX_LEVEL = 5;
	/**
	 * Uses integer division, so with a 15-pixel font this gives 270/15 - 5 = 13.
	 */
	public static final int ROW_COUNT = 270 / FONT_HEIGHT - MAX_LEVEL;
	public static final int ROW_HEIGHT = 30;
    public static final int CENTER_X = 120;
	public static final int BORDER = 8;
    public static final int MARGIN = 6;
    public static final int PADDING = 6;
    public static final int SPACING = 7;
	public static final int KEY_PLUS = '+';
	public static final int GAP = 7;
	public static final int COUNT = 4;
	public static final int ZERO = 0;
	public static final int CHAR_WIDTH_DEFAULT = 180;
	public static final int KEY_HASH = '#';
	public static final int GRID_OFFSET_X = 50;
	public static final int GRID_OFFSET_Y = -60;
	public static final int ANGLE_RIGHT = 90;
	public static final int DEPTH = 30;
    
    public static final int LIMIT = 100;

	/**
	 * Each array has seven slots, indexed by BlinkingButton's imageIndex (0 to 6), and the entries
	 * start out null.
	 */
	public static Image[] normalImages = new Image[7];
	public static Image[] hoverImages = new Image[7];
	public static Image[] pressedImages = new Image[7];
	
	public static Image STICK_IMAGE = null;
	public static Image BACKGROUND_IMAGE = null;
	public static Image LOAD_IMAGE = null;
	public static Image LOAD_FONT_IMAGE = null;
	public static Image SLIDE_PANEL_IMAGE = null;
	public static Image DIGIT_FONT_IMAGE = null;
	public static Image TITLE_IMAGE = null;
	public static Image TITLE_FONT_IMAGE = null;
	public static Image TIMER_BAR_IMAGE = null;
	public static Image BACK_IMAGE = null;
	public static Image ENTER_IMAGE = null;
	public static Image HERO_IMAGE = null;
	public static Image SKILL_IMAGE = null;
	public static Image ARROW_IMAGE = null;
	public static Image SOFT_KEY_IMAGE = null;
	public static Image CONTINUE_IMAGE = null;
	public static Image HAND_IMAGE = null;
	
	public static final int DIR_UP = 0;
	public static final int DIR_RIGHT = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_LEFT = 3;
	
	/**
	 * Angle counts quarter turns 0 to 3; without mirror, angle 0 gives the image unchanged.
	 */
	public static Image loadRotatedImage(String filename,int angle,boolean mirror) {
		Image sourceImage = null, rotatedImage;
		try {
			sourceImage = Image.createImage(filename);
		} catch (Exception error) {
		}
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();
		int newwidth = 0, newheight = 0;
		int[] rgb = new int[width * height];
		int[] newRgb = new int[width * height];
		sourceImage.getRGB(rgb, 0, width, 0, 0, width, height);
		int i = 0, j = 0;
		if(mirror){
			switch (angle) {
			case 1:
				// Sends (r, c) to new row c, column r, which is a transpose; the new image is
				// height pixels wide.
				for (i = 0; i < newRgb.length; i++) {
					System.arraycopy(rgb, i, newRgb, i % width * height + i
							/ width, 1);
				}
				newwidth = height;
				newheight = width;
				break;
			case 2:
				// Moves row r to row height-1-r and keeps the columns, which is a vertical flip.
				for (i = 0; i < newRgb.length; i++) {
					System.arraycopy(rgb, i, newRgb, newRgb.length
							- (i / width + 1) * width + i % width, 1);
				}
				newwidth = width;
				newheight = height;
				break;
			case 3:
				// The target is (width-1-c)*height + (height-1-r), that is new row width-1-c,
				// column height-1-r.
				for (i = 0; i < newRgb.length; i++) {
					System.arraycopy(rgb, i, newRgb, newRgb.length - i % width
							* height - i / width - 1, 1);
				}
				newwidth = height;
				newheight = width;
				break;
			case 0:
				// The target is r*width + (width-1-c), so each row is reversed, a horizontal flip.
				for (i = 0; i < newRgb.length; i++) {
					System.arraycopy(rgb, i, newRgb, width-i-1+(i/ width + i / width)*width, 1);
				}
				newwidth = width;
				newheight = height;
				break;
			} 
		} else {
			switch (angle) {
			case 1:
				for (i = 0; i < newRgb.length; i++) {
					// The target is (width-1-c)*height + r, a counterclockwise quarter turn; the i
					// < width branch is the same formula for row 0. For a 3x2 image, pixel 2 (row
					// 0, column 2) goes to 2*(3-2)-2 = 0, the new top-left.
					j = (i < width) ? height * (width - i) - height : height * (width - i % width)-height + i / width;
					System.arraycopy(rgb, i, newRgb, j, 1);
				}
				newwidth = height;
				newheight = width;
				break;
			case 2:
				for (i = 0; i < newRgb.length; i++) {
					System.arraycopy(rgb, i, newRgb, newRgb.length - i-1, 1);
				}
				newwidth = width;
				newheight = height;
				break;
			case 3:
				for (i = 0; i < newRgb.length; i++) {
					// The target is c*height + (height-1-r), a clockwise quarter turn, so the
					// source top-left lands at the new top-right.
					j = (i < width) ? height * (i + 1) - 1 : height * (i
							% width + 1) - 1 - i / width;
					System.arraycopy(rgb, i, newRgb, j, 1);
				}
				newwidth = height;
				newheight = width;
				break;
			case 0:
				System.arraycopy(rgb, 0, newRgb, 0, newRgb.length);
				newwidth = width;
				newheight = height;
				break;
			}			
		}
		// An angle outside 0 to 3 matches no case and leaves both sizes at 0, which createRGBImage
		// rejects with IllegalArgumentException.
		rotatedImage = Image.createRGBImage(newRgb, newwidth, newheight, true);
		rgb = null;
		newRgb = null;
		return rotatedImage;
	}
	
	//以下是几种产生Alpha透明效果的方法
//create alpha effect method 1:
	public static Image loadAlphaImage(String filename,int alpha_color,int w,int h,int alpha){
		Image sourceImage = null;
		if(filename!=""){
			try {
				sourceImage = Image.createImage(filename);
			} catch (Exception error) {
			}
			// The w and h arguments are replaced by the loaded image's size, so they only matter
			// for the solid-colour path below.
			w = sourceImage.getWidth();
			h = sourceImage.getHeight();
			int rgb[] = new int[w*h];
			sourceImage.getRGB(rgb, 0, w, 0, 0, w, h);
			return Image.createRGBImage(applyAlpha(rgb,-1,alpha),w,h,true);
		}
		// A fresh zero-filled array of w*h pixels becomes a solid block of alpha_color at the
		// given alpha.
		return Image.createRGBImage(applyAlpha(new int[w*h],alpha_color,alpha),w,h,true);
	}

	public static Image createShapeImage(int shape,int width,int height,int arc0,int arc1,int rgb,int alpha){
		// A new mutable image starts out white. After the shape is drawn, pixels that are still
		// white (read back as -1) become fully transparent and the rest get the requested alpha.
		// Drawing with rgb 0xFFFFFF therefore gives an invisible image, and a shape other than 0
		// or 1 draws nothing.
		Image dest = Image.createImage(width,height);
		Graphics g = dest.getGraphics();
		g.setColor(rgb);
		switch(shape){
			case 0:
				g.fillArc(0,0,width,height,arc0,arc1);
				break;
			case 1:
				g.fillRoundRect(0,0,width,height,arc0,arc1);
				break;				
		}
		int[] dstrgb = new int[width*height];
		int length = dstrgb.length;
		dest.getRGB(dstrgb,0,width,0,0,width,height);

		for(int i=0;i<length;i++){
			dstrgb[i] = (dstrgb[i]==-1?0:alpha)<<24 | ((dstrgb[i])&0x00ffffff);
		}
		return Image.createRGBImage(dstrgb,width,height,true);
	}
	
	public static int[] applyAlpha(int[] rgb,int color,int alpha){
		int length = rgb.length;
		if(color==-1){
			for(int i=0;i<length;i++){
				// Pixels equal to 0x00FFFFFF are left as they are, and opaque white becomes fully
				// transparent. Every other pixel keeps its RGB under the new alpha byte, so
				// 0xFF336699 with alpha 0x80 gives 0x80336699.
				if(rgb[i]==0XFFFFFF){
				}else{
					rgb[i] = (rgb[i]==0XFFFFFFFF?0:alpha)<<24 | ((0X00FFFFFF)&rgb[i]);
				}
			}	
			return rgb;
		}else {
			for(int i=0;i<length;i++){
				// The fill colour's top byte is ORed with the alpha, so it should be 0; for
				// example, 0xFF0000 with alpha 128 gives 0x80FF0000. Because -1 selects the keep
				// mode, opaque white 0xFFFFFFFF cannot be used as a fill.
				rgb[i] = (alpha<<24)|color;
			}
			return rgb;
		}
	}	
		
	public static Image createFadeImage(int color,int width,int height,boolean order){
		return Image.createRGBImage(fillAlphaGradient(new int[width*height],color,width,height,order),width,height,true);
	}

	public static Image createAlphaImage(String filename,Image tmpImg,boolean order){		
		Image sourceImage = null;
		if(filename != null) {
			try {
				sourceImage = Image.createImage(filename);
			} catch (Exception error) {
			}
		}else{
			sourceImage = tmpImg;
		}
		int w = sourceImage.getWidth();
		int h = sourceImage.getHeight();
		int rgb[] = new int[w*h];
		sourceImage.getRGB(rgb, 0, w, 0, 0, w, h);
		rgb = fillAlphaGradient(rgb,-1,w,h,order);
		return Image.createRGBImage(rgb,w,h,true);
	}
	
	public static int[] fillAlphaGradient(int[] rgb,int color,int w,int h,boolean order){
		int alpha = 0;
		int pixelAlpha = 0;
		// Alpha drops by alphaGap per row. For h = 50 the gap is 255/50+1 = 6, so rows get 255,
		// 249, and so on down to 9, then 3. Once the 254 cap is reached the value stays at 1, and
		// it never falls below 1.
		int alphaGap = h<=255?(255/h+1):h/255+1;
		int length = rgb.length;
		if(order){
			// Walking backward, the increment fires on the very first pixel. The bottom row
			// therefore starts at 255-alphaGap, and the rows grow more transparent toward the top.
			for(int i=length-1;i>=0;i--){
				if((i+1)%w==0) alpha = alpha<255-alphaGap?alpha+alphaGap:254;
				pixelAlpha = 255 - alpha;
				if(color!=-1){
					rgb[i] = (pixelAlpha<<24)|color;
				} else {
					if(rgb[i] != 0XFFFFFF) {
						rgb[i] = (rgb[i]==0XFFFFFFFF?0:pixelAlpha)<<24 | ((rgb[i])&0X00FFFFFF);
					}
				}
			}
		} else {
			for(int i=0;i<length;i++){
				// Walking forward, the increment fires on each row's last pixel, so that pixel
				// already carries the next row's alpha. The top row's other pixels stay at 255,
				// and the image fades toward the bottom.
				if((i+1)%w==0) alpha = alpha<255-alphaGap?alpha+alphaGap:254;
				pixelAlpha = 255 - alpha;
				if(color!=-1){
					rgb[i] = (pixelAlpha<<24)|color;
				} else {
					if(rgb[i] != 0XFFFFFF) {
						rgb[i] = (rgb[i]==0XFFFFFFFF?0:pixelAlpha)<<24 | ((rgb[i])&0X00FFFFFF);
					}
				}
			}
		}
		return rgb;
	}
	
	// fills the array by repeatedly copying the already filled prefix, doubling it each pass
	public final static void fillArray(int arr[], int value) {
		int count = 1;
		// The array must not be empty, because index 0 is written before any length check.
		arr[0] = value;
		if (arr.length < 2) {
			return;
		}
		int filled = 1;
		while (filled < arr.length) {
			System.arraycopy(arr, 0, arr, filled, count);
			filled += count;
			count = filled;
			// Clamps the last copy to the space that is left. With length 5, copies of 1, 2, then
			// 1 element fill index 1, indexes 2 and 3, and index 4.
			if (filled + count > arr.length) {
				count = arr.length - filled;
			}
		}
	}
}
