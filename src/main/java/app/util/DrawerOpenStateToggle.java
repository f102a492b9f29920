package app.util;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

public abstract class DrawerOpenStateToggle extends ActionBarDrawerToggle {

	private boolean opened = false;

	public DrawerOpenStateToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	public abstract void onDrawerOpenChanged(boolean opened);

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		super.onDrawerSlide(drawerView, slideOffset);
		if((!opened && slideOffset > 0) || (opened && slideOffset == 0)){
			opened = !opened;
			onDrawerOpenChanged(opened);
		}
	}

}
