package app.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

public abstract class ViewAnimationHelper {

	public static void clearAnimationAndTag(View view){
		view.clearAnimation();
		view.setTag(Boolean.FALSE);
	}

	public static void startAnimationOnce(Context context, View view, int animation){
		if(!Boolean.TRUE.equals(view.getTag())){
			view.startAnimation(AnimationUtils.loadAnimation(context, animation));
			view.setTag(Boolean.TRUE);
		}
	}

}
