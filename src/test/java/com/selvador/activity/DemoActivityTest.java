/*
 * Drives the main server-list screen under Robolectric: each test sets preferences, launches the
 * activity through host, clicks views and checks the rendered text, drawables, visibility and the
 * preferences written back. Refresh and connect finish later, so those tests poll with
 * host.waitFor or host.idleUntil rather than asserting right after the click. Rows are read only
 * after forcing a layout of the RecyclerView, because that layout is what creates its child views.
 */
package com.selvador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvador.AppTest;
import com.selvador.Application;
import com.selvador.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DemoActivityTest extends AppTest {
    /**
     * The intent carries nothing, so everything the screen starts with must be set up before this
     * call.
     */
    private DemoActivity open() {
        return host.launch(DemoActivity.class, new Intent());
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, and laying out into a fixed 1000 by 2000 box binds
     * the visible rows; without it findViewByPosition returns null, as it also does for a position
     * outside the laid-out rows.
     */
    private View row(DemoActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Compares icons by the resource id Robolectric recorded when the drawable was loaded; the
     * view must be an ImageView or the cast throws.
     */
    private int drawableOf(View view) {
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsServersSelectionAndValidity() {
        signedIn();
        prefs().edit().putInt("selectedServerPos", 1).commit();
        DemoActivity activity = open();
        View first = row(activity, 0);
        View second = row(activity, 1);
        assertEquals("Dubai 1", text(first, R.id.tv_server_name));
        // The selected row (position 1) is labelled START and carries the checked icon, while the
        // other row reads STOP.
        assertEquals("STOP", text(first, R.id.connected_text));
        assertEquals("START", text(second, R.id.connected_text));
        assertEquals(R.drawable.checked, drawableOf(second.findViewById(R.id.image_server_list)));
        assertEquals(R.drawable.etisalat, drawableOf(first.findViewById(R.id.server_logo)));
        assertEquals(R.drawable.du, drawableOf(second.findViewById(R.id.server_logo)));
        assertEquals("2099-12-31", text(activity.getWindow().getDecorView(), R.id.validity_text_new));
        assertEquals("30 Days Remaining", text(activity.getWindow().getDecorView(), R.id.expiry_text1));

        // Clicking a row moves the selection: the new position is saved, the label and checked
        // icon move to that row, and only that server's isConnected is set.
        first.findViewById(R.id.clickable_row).performClick();
        assertEquals("START", text(first, R.id.connected_text));
        assertEquals(R.drawable.checked, drawableOf(first.findViewById(R.id.image_server_list)));
        assertEquals(0, prefs().getInt("selectedServerPos", -1));
        assertTrue(activity.serverList.get(0).isConnected);
        assertFalse(activity.serverList.get(1).isConnected);
    }

    @Test
    public void expiredAccountAndUnknownNetwork() {
        signedIn();
        // "zero" is what AccountServer sends as expire_in_days for a past validity date, and the
        // screen must show Expired in place of the date; the lone stored server's network is not a
        // known one, so its logo is no_image.
        prefs().edit().putString("remainingDays", "zero")
                .putString("serverList", "[" + server("127.0.0.4", "Abu Dhabi", 3) + "]").commit();
        DemoActivity activity = open();
        assertEquals("Expired", text(activity.getWindow().getDecorView(), R.id.validity_text_new));
        assertEquals(R.drawable.no_image, drawableOf(row(activity, 0).findViewById(R.id.server_logo)));
    }

    @Test
    public void selectionBeyondTheListOpensConnectsNothingAndRefreshes() {
        signedIn();
        // With no stored list and a selected position of 3, the list is empty: the empty-state
        // text shows and Connect must not start a session.
        prefs().edit().remove("serverList").putInt("selectedServerPos", 3).commit();
        DemoActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_server_text).getVisibility());
        activity.findViewById(R.id.bt_connect).performClick();
        assertFalse(Application.isOpenConnect);

        activity.findViewById(R.id.refresh).performClick(); // the account's three servers, fewer than position 3 needs
        RecyclerView list = activity.findViewById(R.id.list_view_server_list);
        // Refresh fills the adapter later, so the item count is polled; the empty-state text then
        // hides even though position 3 is still past the end.
        host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.no_server_text).getVisibility());
    }

    @Test
    public void pausedScreenChecksLogoutAgainOnlyWhenResumed() {
        signedIn();
        // setup() brings the activity up to resumed, then pause() runs; the logout flag is set
        // only after pausing.
        ActivityController<DemoActivity> screen = Robolectric.buildActivity(DemoActivity.class).setup().pause();
        prefs().edit().putBoolean("shouldAutoLogout", true).commit();
        // Two handler intervals of fake time would let a periodic check run twice, yet loggedIn
        // must survive them; resuming must then clear it after a single idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(screen.get().HANDLER_INTERVAL * 2));
        assertTrue(prefs().getBoolean("loggedIn", false));
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("loggedIn", true));
    }

    @Test
    public void connectReachesConnectedAndDisconnectShowsList() {
        signedIn();
        prefs().edit().putInt("selectedServerPos", 1).commit();
        DemoActivity activity = open();
        activity.findViewById(R.id.bt_connect).performClick();
        host.waitFor(() -> Application.isConnected);
        assertEquals("127.0.0.3", prefs().getString("anyConnectServer", null));
        // One second of fake time lets the screen refresh its status; session time must be under
        // ten seconds (0:00:00 to 0:00:09), and 64 B equals the engine stub's KEEPALIVE_BYTES.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        assertEquals("Connected", text(screen, R.id.connected_status_text));
        assertTrue(text(screen, R.id.session_time_text).matches("0:00:0\\d"));
        assertEquals("64 B", text(screen, R.id.upload_speed_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_connected_layout).getVisibility());

        activity.findViewById(R.id.disconnect_connection).performClick();
        assertEquals("Disconnected", text(screen, R.id.connected_status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverlistLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connectionLayout).getVisibility());
    }

    @Test
    public void refreshReplacesListFromServer() {
        signedIn();
        DemoActivity activity = open();
        activity.findViewById(R.id.refresh).performClick();
        // The account's three servers replace both the in-memory list and the stored JSON, so the
        // new server is row 2.
        host.waitFor(() -> activity.serverList.size() == 3);
        assertEquals("Abu Dhabi", text(row(activity, 2), R.id.tv_server_name));
        assertTrue(prefs().getString("serverList", "").contains("127.0.0.4"));
    }

    @Test
    public void failedRefreshShowsMessageOrErrorAndReconnects() {
        signedIn();
        // A password that does not match the account gets an Invalid PIN answer, shown in the
        // status text; once the server is stopped, the screen shows its own error and then
        // reconnects from the stored list.
        prefs().edit().putString("password", "999").commit();
        DemoActivity activity = open();
        View screen = activity.getWindow().getDecorView();
        activity.findViewById(R.id.refresh).performClick();
        host.idleUntil(() -> "Invalid PIN".equals(text(screen, R.id.connected_status_text)));

        server.stop();
        activity.findViewById(R.id.refresh).performClick();
        host.idleUntil(() -> "Could not refresh".equals(text(screen, R.id.connected_status_text)));
        host.waitFor(() -> Application.isConnected);
        assertEquals("127.0.0.2", prefs().getString("anyConnectServer", null));
    }

    @Test
    public void swipeRefreshRereadsStoredList() throws Exception {
        signedIn();
        DemoActivity activity = open();
        prefs().edit().putString("serverList", "[" + server("127.0.0.4", "Abu Dhabi", 3) + "]").commit();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called directly; a rename of that field in the library
        // breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("Abu Dhabi", activity.serverList.get(0).ipName);
        assertEquals(1, activity.serverList.size());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void infoDialogShowsUserIdAndCloses() {
        signedIn();
        open().findViewById(R.id.help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(PIN, text(dialog.getWindow().getDecorView(), R.id.user_id_text));
        dialog.findViewById(R.id.infobtnCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logoutDialogNoKeepsSessionYesLogsOut() {
        signedIn();
        DemoActivity activity = open();
        activity.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs().getBoolean("loggedIn", false));

        activity.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        // One host step lets the logout open LoginActivity, after which login state and validity
        // must be cleared.
        host.step();
        assertTrue(host.current() instanceof LoginActivity);
        assertFalse(prefs().getBoolean("loggedIn", false));
        assertEquals("", prefs().getString("validity", ""));
    }

    @Test
    public void storedCredentialsFileIsReadWhenNothingIsStored() throws Exception {
        signedIn();
        // Without userName and udid in preferences, the screen falls back to files in external
        // storage, which needs the read permission; a line such as user7~~pass7 splits at ~~ into
        // user and password.
        prefs().edit().remove("userName").remove("udid").commit();
        grant(host.app, Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = Environment.getExternalStorageDirectory();
        Files.write(new File(dir, "credentials.txt").toPath(), "user7~~pass7\n".getBytes());
        Files.write(new File(dir, "udid.txt").toPath(), "device-7".getBytes());
        open();
        assertEquals("user7", prefs().getString("userName", ""));
        assertEquals("pass7", prefs().getString("password", ""));
        assertEquals("device-7", prefs().getString("udid", ""));
    }
}
