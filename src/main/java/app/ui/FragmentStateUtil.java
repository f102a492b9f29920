package app.ui;

public abstract class FragmentStateUtil {

	/**
	 * Returns the holder's isStateSaved() result unchanged.
	 */
	public static boolean isSaved(FragmentManagerHolder fragmentHolder) {
		return fragmentHolder.isStateSaved();
	}
}
