// Stands in for the Gradle-only generated code of kotlinx.android.synthetic for layout fragment_app_list:
// the lookup in the fragment's view (null once the view is gone), typed as the platform type that code gives.
package kotlinx.android.synthetic.main.fragment_app_list;

import android.support.v4.app.Fragment;
import android.view.View;

final class FragmentViews {
    static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : view.<T>findViewById(id);
    }
}
