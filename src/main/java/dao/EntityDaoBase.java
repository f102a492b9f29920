package dao;

import android.view.View;
import android.view.ViewGroup;

/**
 * A message view that LocalDataHelper.showMessage put into a host view; dismiss takes it out.
 */
public class EntityDaoBase {
    private final View view;

    public EntityDaoBase(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public void dismiss() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
