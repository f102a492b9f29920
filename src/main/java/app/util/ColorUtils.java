package app.util;

import android.graphics.Color;

public abstract class ColorUtils {

	public static double getColorDarkness(int color){
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return 1 - (0.299 * r + 0.587 * g + 0.114 * b)/255;
	}

}
