// Stand-in for the MaterialShowcaseView library, which is not served here. Instead of a spotlight
// over each target view, start() shows each item's content in a dialog, one after another, with the
// item's dismiss text on its button. As in the real library a sequence with an id is shown once:
// after each item the number seen is saved under the library's own preferences name, so a tour cut
// short goes on from there, and -1 marks it finished.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String STATUS = "status_";
    private static final int SEQUENCE_FINISHED = -1;

    private final Activity activity;
    private final String sequenceId;
    private final List<String[]> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private int position;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText) {
        items.add(new String[]{content, dismissText});
        return this;
    }

    public void start() {
        position = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(STATUS + sequenceId, 0);
        if (position == SEQUENCE_FINISHED) {
            return;
        }
        showNext();
    }

    private void showNext() {
        if (position >= items.size()) {
            save(SEQUENCE_FINISHED);
            return;
        }
        final String[] item = items.get(position);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(item[0])
                    .setPositiveButton(item[1], null)
                    .setOnDismissListener(dialog -> {
                        position++;
                        save(position);
                        showNext();
                    })
                    .show();
        }, config.delay);
    }

    private void save(int status) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(STATUS + sequenceId, status).apply();
    }
}
