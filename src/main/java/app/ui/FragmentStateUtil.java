package app.ui;

import android.app.FragmentManager;

public abstract class FragmentStateUtil {

	/**
	 * Returns the fragment manager's isStateSaved() result unchanged (API 26).
	 */
	public static boolean isSaved(FragmentManager fragmentHolder) {
		return fragmentHolder.isStateSaved();
	}
}
