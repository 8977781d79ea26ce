package unnamed;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The spell checker's suggestions, one text view each in the candidate bar.
 */
public class SuggestionList {
    public final ArrayList<String> items = new ArrayList<>();
    private final ViewGroup container;

    public SuggestionList(ViewGroup container) {
        this.container = container;
    }

    /** Shows the current items in place of the ones shown before. */
    public void refresh() {
        container.removeAllViews();
        for (String item : items) {
            TextView text = new TextView(container.getContext());
            text.setText(item);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setGravity(Gravity.CENTER);
            container.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }
}
