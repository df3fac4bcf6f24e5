package com.zendavio.basebookingapp.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.MainActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The steps of the reservation and trip jobs: my reservations, a list pulled down, a dialog's field, started screens. */
abstract class TripScreens extends Screens {

    static void openMyReservations(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(MainActivity.MY_RESERVATIONS_ID, 0);
    }

    /** The activity started no screen of this app (a system request, such as for a permission, aside). */
    static void assertNoScreenStarted(Activity activity) {
        shadowOf(getMainLooper()).idle();
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            assertNull(String.valueOf(intent), intent.getComponent());
        }
    }

    /** Pulls the list down: the end of the gesture calls the listener the screen registered. */
    static void pullToRefresh(Activity activity, int id) {
        SwipeRefreshLayout.OnRefreshListener listener = field(activity.findViewById(id), "mListener");
        listener.onRefresh();
    }

    /** Types into the dialog's text field. */
    static void type(Dialog dialog, String text) {
        EditText field = first(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull("no text field in the dialog", field);
        field.setText(text);
    }
}
