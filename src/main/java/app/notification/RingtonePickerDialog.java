/*
 * Lets the user pick a notification sound from a single-choice list, plays a preview of each pick,
 * and stores the pick when the assign button is pressed. onCreate restores any pending pick from
 * saved state, then builds the list: entry 0 is a "none" placeholder, followed by one entry per
 * notification sound from RingtoneManager. Choosing a row stops the running preview, records that
 * row's URI and title, and posts playback. Choosing entry 0 previews the system default
 * notification sound, and on assign it resets the stored ringtone. Assigning notifies the listener
 * found in onAttach; onStop ends any preview.
 */
package app.notification;

import app.about.AppPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ui.BaseDialogFragment;

public class RingtonePickerDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

  /**
   * Holds RingtoneItem objects whose indexes match the dialog rows. Index 0 is the placeholder
   * with an empty id and base URI.
   */
  private final List ringtones = new ArrayList();
  /**
   * True when row 0 was picked. Saving then resets the stored ringtone instead of storing
   * ringtoneUri.
   */
  private boolean autoRingtone;
  private MediaPlayer player;
  /**
   * Pending pick, null until a row is chosen. The assign button does nothing while it is null.
   */
  private Uri ringtoneUri;
  private String ringtoneTitle;
  private RingtoneChangeListener listener3;

  /**
   * Starts at 1 to skip the placeholder. The stored string is compared with each full URI, and 0
   * is returned when none matches, so row 0 is checked.
   */
  private int getCurrentIndex() {
    String currentUriStr = AppPreferences.getNotificationRingtoneUri();
    for (int i = 1; i < ringtones.size(); i++) {
      if (currentUriStr.equals(getUri(i).toString())) return i;
    }
    return 0;
  }

  private String getTitle(int position) {
    RingtoneItem item = (RingtoneItem) ringtones.get(position);
    return item.title;
  }

  private String[] getTitles() {
    String[] titles = new String[ringtones.size()];
    for (int i = 0; i < ringtones.size(); i++) {
      RingtoneItem item = (RingtoneItem) ringtones.get(i);
      titles[i] = item.title;
    }
    return titles;
  }

  private Uri getUri(int position) {
    RingtoneItem item = (RingtoneItem) ringtones.get(position);
    return Uri.withAppendedPath(Uri.parse(item.baseUri), item.mediaId);
  }

  /**
   * The placeholder goes in first, so cursor rows start at index 1, matching the row indexes
   * getCurrentIndex and onClick use.
   */
  private void loadRingtones() {
    ringtones.add(new RingtoneItem("", getString(R.string.sound_none), ""));

    RingtoneManager manager = new RingtoneManager(getActivity());
    manager.setType(RingtoneManager.TYPE_NOTIFICATION);
    Cursor cursor = manager.getCursor();

    if (cursor.moveToFirst()) {
      do {
        String mediaId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        String baseUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
        ringtones.add(new RingtoneItem(mediaId, title, baseUri));
      } while (cursor.moveToNext());
    }
  }

  public static RingtonePickerDialog newInstance() {
    return new RingtonePickerDialog();
  }

  /**
   * Plays on the notification stream, so the preview follows notification volume. prepare() blocks
   * until the source is ready.
   */
  private void playPreview(Uri ringtoneUri) {
    try {
      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
      player.setDataSource(getActivity(), ringtoneUri);
      player.setLooping(false);
      player.setVolume(1.0f, 1.0f);
      player.prepare();
    } catch (IOException e) {
      player.release();
      player = null;
    }
    if (player != null) player.start();
  }

  /**
   * Releases the player and sets it to null, so a second call does nothing.
   */
  private void stopPreview() {
    if (player != null) {
      if (player.isPlaying()) player.stop();
      player.release();
      player = null;
    }
  }

  /**
   * Prefers the target fragment, then the host activity. If neither implements
   * RingtoneChangeListener the listener stays null, and saving skips the callback.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (getTargetFragment() instanceof RingtoneChangeListener) {
      listener3 = (RingtoneChangeListener) getTargetFragment();
    } else if (activity instanceof RingtoneChangeListener) {
      listener3 = (RingtoneChangeListener) activity;
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The negative button has a null listener, so any value of which other than the positive
    // button is a list row index.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      if (ringtoneUri != null) {
        if (autoRingtone) {
          AppPreferences.resetNotificationRingtone();
        } else {
          AppPreferences.setNotificationRingtone(ringtoneUri.toString(), ringtoneTitle);
        }
        if (listener3 != null) listener3.onRingtoneChanged();
      }
    } else {
      // The previous preview stops before the new pick, so at most one MediaPlayer plays.
      stopPreview();
      autoRingtone = (which == 0);
      ringtoneUri = autoRingtone ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : getUri(which);
      ringtoneTitle = getTitle(which);
      if (ringtoneUri != null) {
        // Playback is posted, so the click returns before prepare() runs. The runnable reads the
        // ringtoneUri field when it runs.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            playPreview(ringtoneUri);
          }
        });
      }
    }
  }

  /**
   * Restores a pick made before recreation, so assign can still save it. The list itself is
   * rebuilt from RingtoneManager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      autoRingtone = savedInstanceState.getBoolean("isAutoRingtone", false);
      ringtoneUri = savedInstanceState.getParcelable("ringtoneUri");
      ringtoneTitle = savedInstanceState.getString("ringtoneTitle", "");
    }
    loadRingtones();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getActivity().getString(R.string.notification_sound));
    // The initially checked row comes from the stored preference, not from the restored pick.
    builder.setSingleChoiceItems(getTitles(), getCurrentIndex(), this);
    builder.setPositiveButton(R.string.sound_assign, this);
    builder.setNegativeButton(R.string.cancel, null);
    return builder.create();
  }

  /**
   * These keys must match the ones read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("isAutoRingtone", autoRingtone);
    outState.putParcelable("ringtoneUri", ringtoneUri);
    outState.putString("ringtoneTitle", ringtoneTitle);
  }

  /**
   * Stops the sound when the dialog leaves the screen, so a preview does not outlive it.
   */
  @Override
  public void onStop() {
    super.onStop();
    stopPreview();
  }

  /**
   * Called only after the preferences have been updated by an assign.
   */
  public interface RingtoneChangeListener {

    public void onRingtoneChanged();

  }

  /**
   * Holds the strings as read from the cursor. The placeholder uses an empty id and an empty base
   * URI.
   */
  private static class RingtoneItem {

    String baseUri;
    String mediaId;
    String title;

    public RingtoneItem(String mediaId, String title, String baseUri) {
      this.mediaId = mediaId;
      this.title = title;
      this.baseUri = baseUri;
    }

  }

}
