/*
 * Shows a static explanation screen about syncing. onCreate inflates the layout, sets up the
 * toolbar with a home arrow, then sizes the icon and fills the description. The icon is resized on
 * the first layout pass to a square one third of the screen's shorter side. The description joins
 * two string resources and renders them as HTML.
 */
package net.dalbetro.android.mynotes.controller.settings.sync;

import net.dalbetro.android.mynotes.R;

import app.ui.BaseToolbarActivity;

import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SyncDetailsActivity extends BaseToolbarActivity {
    /**
     * Set on the first global layout callback. The listener is never removed, so this flag is what
     * keeps later layout passes from resizing the icon again.
     */
    private boolean iconSized = false;

    private void setLogoSize() {
        final ImageView icon = (ImageView)findViewById(R.id.icon);

        // Listeners can only be added to a live observer; if it is not alive the icon simply keeps
        // the size from the layout file.
        if (icon.getViewTreeObserver().isAlive()) {
            icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    // Size the icon only once, on the first layout pass
                    if (!iconSized) {
                        iconSized = true;

                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // Taking the shorter side keeps the icon the same size in portrait and
                        // landscape; for example, a 1080x1920 display gives 1080 / 3 = 360, a
                        // 360x360 pixel icon.
                        int minDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
                        int size = minDimension / 3;
                        // Constructing LinearLayout params here requires the icon's parent to be a
                        // LinearLayout.
                        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    }
                }
            });
        }
    }

    private void setDescriptionText() {
        TextView descriptionTextView = (TextView)findViewById(R.id.text_description);
        String googleDriveName = getString(R.string.sync_google_drive);
        // The first resource takes the drive name as a format argument. The paragraphs are
        // separated with <br><br> because the text is parsed as HTML, where plain newlines would
        // not break lines.
        String description = getString(R.string.sync_details_description, googleDriveName) + "<br><br>" +
                getString(R.string.sync_details_supports_multiple_accounts);
        descriptionTextView.setText(Html.fromHtml(description));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_details);
        setupToolbar();
        setTitle(R.string.how_it_works);
        setHomeButtonEnabled(true);
        setLogoSize();
        setDescriptionText();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen; any other item returns false so it is not consumed
        // here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }
}
