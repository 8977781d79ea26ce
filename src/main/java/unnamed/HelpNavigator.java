package unnamed;

import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

/**
 * Shows a page of the app's assets over the keyboard; a touch outside it closes it.
 */
public class HelpNavigator {
    public final BaseKbView kbView;

    public HelpNavigator(BaseKbView kbView) {
        this.kbView = kbView;
    }

    public void openPage(String path) {
        WebView page = new WebView(kbView.getContext());
        page.loadUrl("file:///android_asset/" + path);
        PopupWindow window = new PopupWindow(page, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        window.setOutsideTouchable(true);
        window.showAtLocation(kbView, Gravity.BOTTOM, 0, 0);
    }
}
