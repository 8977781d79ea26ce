package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * The candidate view: whether it is shown, and the suggestions it lists.
 */
public class CandidateBar {
    public boolean visible;
    public final SuggestionList suggestions;

    public CandidateBar(View view) {
        this.suggestions = new SuggestionList((ViewGroup) view);
    }
}
