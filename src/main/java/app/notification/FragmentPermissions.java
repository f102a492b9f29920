/*
 * Forwards a permission request, with its request code, to the given fragment's own
 * requestPermissions method.
 */
package app.notification;

public abstract class FragmentPermissions {

  public static void requestPermissions(NotificationSettingsFragment fragment, String[] permissions, int requestCode) {
    fragment.requestPermissions(permissions, requestCode);
  }

}
