package viewer;

import android.app.Activity;
import android.app.Fragment;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.List;

import net.dalbetro.android.mynotes.controller.note.NoteFragment;

/**
 * One NoteFragment page per note id of the pager activity's list. The pages read their note from
 * the activity by position, so the list is shared, not copied.
 */
@SuppressWarnings("deprecation")
public class NotePagerAdapter extends FragmentStatePagerAdapter {
    private final List noteIds;

    public NotePagerAdapter(Activity activity, List noteIds) {
        super(activity.getFragmentManager());
        this.noteIds = noteIds;
    }

    @Override
    public Fragment getItem(int position) {
        return NoteFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return noteIds.size();
    }

    /**
     * Every page is rebuilt on a change: positions shift when a note is closed.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
