package app.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public abstract class TransparentSpanUtils {

	public static CharSequence makeTransparent(CharSequence text){
		SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

}
