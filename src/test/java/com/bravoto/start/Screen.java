/*
 * Finds views in the top activity, searching its latest shown dialog first, by resource id name or
 * by displayed text. It then drives them with synthetic touches, menu actions, permission answers
 * and camera frames through Robolectric shadows. Every lookup and the text rendering go through
 * roots(), so a dialog owned by the top activity takes precedence over views beneath it. show()
 * prints new toasts and the system screens the Host collected, then walks the view tree with
 * describe(). The toasts field is the only state kept between calls.
 */
package com.bravoto.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen as its user meets it: views found by id or by the text they show, touched with a
 * finger, and the whole screen put in words.
 */
public final class Screen {
    /**
     * Supplies the application, the top activity, recorded system screens and the VPN consent
     * state; each query reads it at call time, so the Screen follows activity changes.
     */
    private final Host host;
    /**
     * Count of toasts already reported by show(); a toast line appears only when Robolectric's
     * shown-toast count rises past it.
     */
    private int toasts;

    public Screen(Host host) {
        this.host = host;
    }

    /**
     * Searches each root in turn, the dialog before the window. Within a root it tries the id name
     * first and the visible text second, and returns the first hit, so an id named login wins over
     * a button labelled Login in the same root. It throws IllegalArgumentException when nothing
     * matches, which shows() relies on.
     */
    public View find(String target) {
        for (View root : roots()) {
            View view = byId(root, target);
            if (view == null) view = byText(root, target);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("Nothing on the screen is " + target);
    }

    /** Whether the screen shows the view. */
    public boolean shows(String target) {
        // Only the not-found case becomes false; any other exception from find still propagates.
        try {
            find(target);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private View byId(View root, String name) {
        // getIdentifier yields 0 for an unknown name, so text such as "Sign in" falls through to
        // the text search with a null here.
        int id = host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        // A view that is gone, invisible or has a hidden ancestor counts as absent.
        return view != null && view.isShown() ? view : null;
    }

    private View byText(View view, String text) {
        // Hidden subtrees are pruned: nothing below a view that is not shown is searched.
        if (!view.isShown()) return null;
        // The comparison ignores case but needs the whole text, so "ok" matches "OK" but not "OK,
        // continue".
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()))) return view;
        // Lists and spinners match by their adapter items' toString, and the AdapterView itself is
        // returned; tap() then picks the item by position.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (text.equalsIgnoreCase(String.valueOf(adapter.getItem(i)))) return view;
            }
        }
        // The search is depth-first with children in index order, so the first match in layout
        // order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger on the view (or on the clickable view around it). */
    public void tap(String target) {
        View view = find(target);
        // find returned an AdapterView only because one of its items matched. Each matching item
        // gets performItemClick with its position as both position and id, and a null view.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (target.equalsIgnoreCase(String.valueOf(adapter.getItem(i)))) ((AdapterView<?>) view).performItemClick(null, i, i);
            }
        } else {
            tap(view);
        }
    }

    public void tap(View view) {
        // Climbs to the nearest clickable or long-clickable ancestor, so tapping a label inside a
        // row reaches the row's listener. It stops at the root when no ancestor is clickable.
        while (!view.isClickable() && !view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // A down and an up 50 ms apart at (1, 1) in the view's own coordinates form one click
        // inside its bounds; both events share the same down time, as a single gesture needs.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The permissions the screen asked for: the user grants or denies them all. */
    public void answerPermissions(boolean grant) {
        Activity top = host.top();
        // Uses the last request the top activity made; earlier requests are not answered here.
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("No permission was asked for");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The permissions are granted on the application before the callback, so checks made
        // inside onRequestPermissionsResult already see them; a denial changes nothing stored.
        if (grant) shadowOf(host.app).grantPermissions(request.requestedPermissions);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** An item of the toolbar's menu. */
    public void menu(String title) {
        // Only a view with id toolbar in the top activity is searched. A missing toolbar or menu
        // ends in the same not-found error as an unknown title.
        androidx.appcompat.widget.Toolbar toolbar = host.top().findViewById(
                host.app.getResources().getIdentifier("toolbar", "id", host.app.getPackageName()));
        android.view.Menu menu = toolbar == null ? null : toolbar.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                // Runs the item's action as a selection would, without opening the menu.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** A QR code held in front of the camera the screen opened. */
    public void scan(String text) throws Exception {
        Activity top = host.top();
        Camera camera = null;
        // Reads the Camera from the top activity's own declared fields by reflection, so fields of
        // superclasses are not seen; with several Camera fields, the last in reflection order is
        // used.
        for (Field field : top.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(top);
            }
        }
        if (camera == null) throw new IllegalStateException("No camera is open");
        int width = 640;
        int height = 480;
        Camera.Parameters parameters = camera.getParameters();
        // Sets the camera's parameters to the same 640x480 size as the frame handed to the preview
        // callback.
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // The frame has YUV 4:2:0 size: 640*480 = 307200 luminance bytes plus half that again,
        // 460800 in all; only the luminance plane is drawn.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The 400x400 code sits centred at offsets (640-400)/2 = 120 and (480-400)/2 = 40,
                // so pixel (120, 40) reads module (0, 0); everything outside the code is
                // background.
                int cx = x - (width - 400) / 2;
                int cy = y - (height - 400) / 2;
                boolean dark = cx >= 0 && cx < 400 && cy >= 0 && cy < 400 && code.get(cx, cy);
                // Dark modules become luminance 20 and the rest 235.
                frame[y * width + x] = (byte) (dark ? 20 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The top activity's latest dialog that shows, then the activity's window. */
    private List<View> roots() {
        // The list is empty when no activity is on top, so find throws for any target.
        List<View> roots = new ArrayList<>();
        Activity top = host.top();
        if (top == null) return roots;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks the dialogs newest first and stops at the first showing dialog of this activity,
        // so at most one dialog is searched; dialogs of other activities are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && owner(dialogs.get(i).getContext()) == top) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
                break;
            }
        }
        // The window's decor view comes last, so views in the dialog win lookups.
        roots.add(top.getWindow().getDecorView());
        return roots;
    }

    /**
     * Unwraps ContextWrapper layers, such as a dialog's themed context, until an Activity appears;
     * any other context gives null.
     */
    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** What the screen shows: new toasts, system screens, the top activity and its dialog. */
    public String show() {
        StringBuilder screen = new StringBuilder();
        // Several toasts between two calls yield one line, carrying the latest text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Intent system : host.systemScreens) screen.append("[system screen] ").append(system).append('\n');
        // Clearing after printing shows each recorded system screen once.
        host.systemScreens.clear();
        // The consent prompt is printed on every show for as long as the host reports it pending.
        if (host.askingVpnConsent()) screen.append("[system screen] Connection request: the app wants to set up a VPN connection (grant | deny)\n");
        Activity top = host.top();
        if (top == null) {
            screen.append("(the app is closed)\n");
        } else {
            screen.append("== ").append(top.getClass().getSimpleName()).append(" ==\n");
            for (View root : roots()) {
                // Comparing by reference with the window's decor view tells the dialog root apart
                // for the markers.
                if (root != top.getWindow().getDecorView()) screen.append("-- dialog --\n");
                describe(root, screen);
                if (root != top.getWindow().getDecorView()) screen.append("-- end of dialog --\n");
            }
        }
        return screen.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) return;
        // Only ids in the app's own package, whose top byte is 0x7f, are printed by entry name;
        // framework ids and views without ids get no label.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? "#" + host.app.getResources().getResourceEntryName(view.getId()) + " " : "";
        String state = view.isEnabled() ? "" : " (disabled)";
        // EditText is tested before the TextView case because it is a TextView. Inside that case
        // CompoundButton is checked before Button for the same reason.
        if (view instanceof EditText) {
            out.append(id).append("[").append(((EditText) view).getText()).append("] ")
                    .append(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint()).append(state).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.CompoundButton
                    ? (((android.widget.CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    : view instanceof android.widget.Button ? "(button) " : "";
            out.append(id).append(kind).append(((TextView) view).getText()).append(state).append('\n');
        } else if (view instanceof ImageView && (view.isClickable() || view.getContentDescription() != null)) {
            out.append(id).append("<").append(view.getContentDescription() == null ? "image" : view.getContentDescription())
                    .append(">").append(state).append('\n');
        } else if (view instanceof android.widget.SeekBar) {
            android.widget.SeekBar bar = (android.widget.SeekBar) view;
            out.append(id).append("slider ").append(bar.getProgress()).append('/').append(bar.getMax()).append(state).append('\n');
        } else if (view instanceof android.webkit.WebView) {
            out.append(id).append("web page ").append(((android.webkit.WebView) view).getUrl()).append('\n');
        }
        // An adapter view prints at most its first 12 items, then a count line: 30 items give 12
        // lines and "... 30 items". Its child views are not walked.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < Math.min(adapter.getCount(), 12); i++) {
                out.append("  - ").append(adapter.getItem(i)).append('\n');
            }
            if (adapter != null && adapter.getCount() > 12) out.append("  ... ").append(adapter.getCount()).append(" items\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
