package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;

import app.reflection.ReflectionUtils;

public abstract class ViewHelper {

	public static void disableDrawerElevationShadow(){
		try {
			ReflectionUtils.setStaticField(DrawerLayout.class, "SET_DRAWER_SHADOW_FROM_ELEVATION", Boolean.FALSE, true);
		}
		catch(Exception ignored){
		}
	}

	public static void hideKeyboard(Activity activity){
		View view = activity.getCurrentFocus();
		if(view != null){
			hideKeyboardFromView(activity, view);
		}
	}

	public static void hideKeyboardFromView(Context context, View view){
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputManager != null)
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static View inflateSafely(LayoutInflater inflator, int resource, ViewGroup root, boolean attachToRoot){
		try{
			return inflator.inflate(resource, root, attachToRoot);
		}
		catch(InflateException x){
			// second attempt after a failed inflation
			return inflator.inflate(resource, root, attachToRoot);
		}
	}

	public static boolean isTextEllipsized(final TextView view){
		Layout layout = view.getLayout();
		if(layout != null){
			final int last = layout.getLineCount() - 1;
			if(last >= 0)
				return layout.getEllipsisCount(last) > 0;
		}
		return false;
	}

	public static void setHintSmallSize(EditText editText){
		String hint = editText.getHint().toString();
		SpannableString ss = new SpannableString(hint);
		ss.setSpan(new HighlightSpan(FontProvider.getRobotoCondensedRegular()), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(0.85f), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setHint(ss);
	}

	public static int measureHeight(View view){
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	public static int measureWidth(View view){
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredWidth();
	}

	public static void restoreExpandableListState(Bundle state, ExpandableListView expandableListView){
		boolean[] expandedGroups = state.getBooleanArray("expandedGroups");
		if(expandedGroups != null){
			for(int i = 0; i < expandedGroups.length; i++){
				if(expandedGroups[i])
					expandableListView.expandGroup(i);
			}
		}
		int index = state.getInt("firstVisiblePosition", -1);
		int top = state.getInt("firstItemTop", -1);
		if(index != -1 && top != -1)
			expandableListView.setSelectionFromTop(index, top);
	}

	public static void saveExpandableListState(Bundle outState, ExpandableListView expandableListView){
		int count = expandableListView.getExpandableListAdapter().getGroupCount();
		boolean[] expandedGroups = new boolean[count];
		for(int i = 0; i < count; i++){
			expandedGroups[i] = expandableListView.isGroupExpanded(i);
		}
		outState.putBooleanArray("expandedGroups", expandedGroups);
		outState.putInt("firstVisiblePosition", expandableListView.getFirstVisiblePosition());
		View view = expandableListView.getChildAt(0);
		int top = view != null ? view.getTop() : 0;
		outState.putInt("firstItemTop", top);
	}

	public static void setImageResourceSafely(ImageView imageView, Context context, int resource){
		try{
			Resources resources = context.getResources();
			if(resources != null){
				Drawable drawable = resources.getDrawable(resource);
				if(drawable != null){
					imageView.setImageDrawable(drawable);
				}
			}
		}
		catch(Exception ignored){
		}
	}

	public static void setCursorDrawable(EditText editText, int id){
		if(Build.VERSION.SDK_INT >= 29){
			EditTextUtils.setCursorDrawable(editText, id);
		}
		else{
			try{
				Field f = ReflectionUtils.findField(TextView.class, "mCursorDrawableRes", true);
				if(f != null)
					f.set(editText, id);
			}
			catch(Exception ignored){
			}
		}
	}

	public static void setTextAndMoveCursorToEnd(EditText editText, String value){
		editText.setText(value);
		editText.setSelection(value.length());
	}

	public static void setVisibilityIfChanged(View view, int visibility){
		if(view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	public static void showKeyboard(Activity activity){
		View view = activity.getCurrentFocus();
		if(view != null)
			showKeyboardForView(activity, view);
	}

	public static void showKeyboardForView(Context context, View view){
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputManager != null)
			inputManager.showSoftInput(view, 0);
	}

}
