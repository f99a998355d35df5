import javax.microedition.lcdui.Graphics;

public class Gradient {
	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;
	public static void drawGradient(Graphics g, int color1, int color2, int x, int y, int width, int height, int style) {
		int n = style==VERTICAL?height:width;
		for(int i = 0; i < n; i ++) {
			// k runs from n down to 0, so the first line is color1 and the last is color2; a
			// single line is color1.
			int k = n > 1 ? n * (n - 1 - i) / (n - 1) : n;
 			g.setColor(blendColor(color1, color2, k, n));
 			if(style==VERTICAL)
 				g.drawLine(x, y + i, x + width - 1, y + i);
 			else
 				g.drawLine(x + i, y, x + i, y + height - 1);
		}
	}
	/**
	 * Mixes each channel as ratio/total of color1 plus the rest of color2; alpha bits are dropped.
	 */
	static int blendColor(int color1, int color2, int ratio, int total) {
 		int newRed = ((((color1 >> 16) & 0xff) * ratio) + (((color2 >> 16) & 0xff) * (total - ratio))) / total;
 		int newGreen = ((((color1 >> 8) & 0xff) * ratio) + (((color2 >> 8) & 0xff) * (total - ratio))) / total;
 		int newBlue = ((((color1 >> 0) & 0xff) * ratio) + (((color2 >> 0) & 0xff) * (total - ratio))) / total; 
 		return (newRed << 16) | (newGreen << 8) | (newBlue << 0);
	}
}
