/*
 * Drives helper classes one at a time against a MainActivity that Robolectric launches: bridge
 * runnables, result handlers, drawable callbacks, sheet state, text parameters and line height.
 * Each test builds a helper with a kind or id and checks what it visibly does: the toast text, the
 * JavaScript last evaluated in the activity's WebView, a started service or requested permission,
 * window flags, or the helper's own public fields. The statics that outlive an activity are
 * cleared before each launch, so no test inherits a WebView or repository from another. Permission
 * dialogs are answered through PermissionAnswer, and the page callback that follows is then the
 * last script evaluated.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.graphics.PathParser;
import androidx.core.graphics.PathParser.PathDataNode;
import androidx.customview.view.AbsSavedState;

import app.bridge.ActivityResultHandler;
import app.bridge.ContentInfoHelper;
import app.bridge.JsBridge;
import app.bridge.KeepScreenOnRunnable;
import app.bridge.SettingsToastRunnable;
import app.bridge.ToastRunnable;
import app.drawable.TintAnimationCallback;
import app.drawable.VectorPath;
import app.motion.WalkRepository;
import app.sheet.SavedStateCreator;
import app.sheet.SheetStateUpdater;
import app.sheet.SideSheetSavedState;
import app.text.TextLayoutParams;
import app.widget.LineHeightTextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.renmetra.svetdushi.MainActivity;
import com.renmetra.svetdushi.PermissionAnswer;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import vector.VectorDrawableState;
import vector.VectorDrawableStateHolder;

/** The public calls that nothing in the app reaches yet, each through its own class. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /**
     * Rebuilt for every test by launch(); most helpers under test are handed this activity or read
     * its WebView.
     */
    private MainActivity activity;

    /**
     * Clears the retained WebView and the single repository, then runs the activity through
     * setup(); without the reset, a WebView or repository left by an earlier test would be reused
     * here.
     */
    @Before
    public void launch() {
        MainActivity.retainedWebView = null;
        WalkRepository.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Results reach the page as evaluated JavaScript, so the last script evaluated stands for the
     * last callback the page got.
     */
    private String lastJavascript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Kind 0 reports the notification permission answer, kind 1 a walk-tracking answer and kind 2
     * the return from the battery settings; each outcome shows up as a page callback, a toast or a
     * started service.
     */
    @Test
    public void activityResultHandlerKinds() {
        new ActivityResultHandler(activity, 0).onActivityResult(true);
        assertEquals("window.notificationPermissionGranted && window.notificationPermissionGranted()", lastJavascript());
        new ActivityResultHandler(activity, 0).onActivityResult(false);
        assertEquals("window.notificationPermissionDenied && window.notificationPermissionDenied()", lastJavascript());
        new ActivityResultHandler(activity, 1).onActivityResult(false);
        assertEquals("window.walkTrackingDenied && window.walkTrackingDenied()", lastJavascript());

        // Kind 2 is given null here; while the app is still under battery optimization it toasts
        // and starts no service.
        new ActivityResultHandler(activity, 2).onActivityResult(null);
        assertEquals("Для работы в фоне требуется отключить оптимизацию батареи", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Once the app is exempt, the same kind 2 result starts WalkDetectionService, stores
        // service_enabled as true, toasts and tells the page that tracking is on.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        new ActivityResultHandler(activity, 2).onActivityResult(null);
        assertEquals("com.renmetra.svetdushi.walk.WalkDetectionService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(WalkRepository.getInstance(activity).prefs.getBoolean("service_enabled", false));
        assertEquals("Отслеживание прогулок включено", ShadowToast.getTextOfLatestToast());
        assertEquals("window.walkTrackingEnabled && window.walkTrackingEnabled()", lastJavascript());

        // With the exemption already in place, a granted kind 1 answer toasts that detection
        // started.
        new ActivityResultHandler(activity, 1).onActivityResult(true);
        assertEquals("detection started", "Детекция ходьбы запущена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastAndSettingsRunnables() {
        // Kinds 0 to 4 each show one fixed toast, listed here in kind order; kinds 1 and 2 share a
        // text.
        String[] toasts = {"Для работы в фоне нужно отключить оптимизацию батареи", "Отслеживание прогулок включено",
                "Отслеживание прогулок включено", "Для работы в фоне требуется отключить оптимизацию батареи",
                "Не удалось открыть настройки батареи"};
        for (int kind = 0; kind < toasts.length; kind++) {
            new ToastRunnable(activity, kind).run();
            assertEquals(toasts[kind], ShadowToast.getTextOfLatestToast());
        }
        // Kind 5 asks for the notification permission, and the answer given through
        // PermissionAnswer reaches the page as the granted or denied callback.
        new ToastRunnable(activity, 5).run();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("window.notificationPermissionGranted && window.notificationPermissionGranted()", lastJavascript());
        new ToastRunnable(activity, 5).run();
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("window.notificationPermissionDenied && window.notificationPermissionDenied()", lastJavascript());
        // Kind 9 asks for activity recognition; a denial reports tracking denied, and a grant
        // after the battery exemption reports tracking enabled.
        new ToastRunnable(activity, 9).run();
        assertEquals("android.permission.ACTIVITY_RECOGNITION", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("window.walkTrackingDenied && window.walkTrackingDenied()", lastJavascript());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        new ToastRunnable(activity, 9).run();
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("window.walkTrackingEnabled && window.walkTrackingEnabled()", lastJavascript());
        // An unrelated script is evaluated first, so the next assertion shows that kind 7 itself
        // sends the granted callback rather than an earlier one still being the last.
        activity.webView.evaluateJavascript("other()", null);
        new ToastRunnable(activity, 7).run();
        assertEquals("window.notificationPermissionGranted && window.notificationPermissionGranted()", lastJavascript());

        // SettingsToastRunnable ids 0 to 3 map to the toasts of this array in order.
        JsBridge bridge = new JsBridge(activity);
        String[] settings = {"Уведомления отключены", "Уведомления настроены ✓", "Ошибка настройки уведомлений",
                "Отслеживание прогулок выключено"};
        for (int id = 0; id < settings.length; id++) {
            new SettingsToastRunnable(bridge, id).run();
            assertEquals(settings[id], ShadowToast.getTextOfLatestToast());
        }

        // KeepScreenOnRunnable sets FLAG_KEEP_SCREEN_ON on the activity's window for true and
        // clears it for false; only that bit is checked.
        new KeepScreenOnRunnable(true, activity).run();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        new KeepScreenOnRunnable(false, activity).run();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void contentInfoAndRoundedCorners() {
        // The helper's builder keeps what the setters are given: flags, link URI and extras all
        // come back from the built ContentInfo.
        ContentInfo.Builder builder = ContentInfoHelper.createContentInfoBuilder(ClipData.newPlainText("l", "t"), ContentInfo.SOURCE_CLIPBOARD);
        ContentInfoHelper.setContentFlags(builder, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT);
        ContentInfoHelper.setContentLinkUri(builder, Uri.parse("https://example.org/"));
        Bundle extras = new Bundle();
        extras.putString("k", "v");
        ContentInfoHelper.setContentExtras(builder, extras);
        ContentInfo info = builder.build();
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.getFlags());
        assertEquals("https://example.org/", info.getLinkUri().toString());
        assertEquals("v", info.getExtras().getString("k"));

        // RoundedCorner takes the position, the radius, then the center x and y; the radii 12 and
        // 16 differ, so each getter is shown to read its own corner.
        WindowInsets insets = new WindowInsets.Builder()
                .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 12, 12, 12))
                .setRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 16, 84, 16))
                .build();
        assertEquals(12, ContentInfoHelper.getTopLeftRoundedCorner(insets).getRadius());
        assertEquals(16, ContentInfoHelper.getTopRightRoundedCorner(insets).getRadius());
    }

    /** Remembers the last tint list it was given. */
    private static final class TintRecorder extends ColorDrawable {
        /**
         * Records the list instead of tinting, so the test sees exactly which object the callback
         * handed over.
         */
        ColorStateList tint;

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
        }
    }

    /**
     * With no tint list in the holder, start and end leave the drawable's tint untouched, still
     * null.
     */
    @Test
    public void tintAnimationCallbackFixesThenRestoresTheTint() {
        VectorDrawableStateHolder holder = new VectorDrawableStateHolder();
        TintAnimationCallback callback = new TintAnimationCallback(new VectorDrawableState(holder));
        TintRecorder drawable = new TintRecorder();
        callback.onAnimationStart(drawable);
        callback.onAnimationEnd(drawable);
        assertNull("nothing without a tint list", drawable.tint);

        // Pressed maps to red and anything else to blue; with the drawable pressed, start fixes a
        // non-stateful list of red, and end hands back the holder's own list object.
        holder.tintList = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.RED, Color.BLUE});
        holder.drawableState = new int[]{android.R.attr.state_pressed};
        callback.onAnimationStart(drawable);
        assertEquals(Color.RED, drawable.tint.getDefaultColor());
        assertFalse(drawable.tint.isStateful());
        callback.onAnimationEnd(drawable);
        assertSame(holder.tintList, drawable.tint);
    }

    @Test
    public void vectorPathMorphsOrReplaces() {
        VectorPath path = new VectorPath() {};
        // original and first keep the array and first node now in the path, so later steps can
        // check which objects survive.
        path.setPathData(PathParser.createNodesFromPathData("M0 0 L1 1"));
        PathDataNode[] original = path.pathData;
        PathDataNode first = original[0];

        // M then L with two numbers each matches the current shape, so the values are copied into
        // the existing nodes: the same array and node objects remain, and the L node now reads 7
        // and 8.
        PathDataNode[] sameShape = PathParser.createNodesFromPathData("M5 6 L7 8");
        path.setPathData(sameShape);
        assertSame(original, path.pathData);
        assertSame(first, path.pathData[0]);
        assertEquals(8f, path.pathData[1].mParams[1], 0f);

        // A curve node carries six numbers where L had two, so the shapes differ and the path
        // takes a deep copy: a new array and new parameter arrays, not the caller's.
        PathDataNode[] otherShape = PathParser.createNodesFromPathData("M1 2 C1 2 3 4 5 6");
        path.setPathData(otherShape);
        assertNotSame(otherShape, path.pathData);
        assertNotSame(otherShape[1].mParams, path.pathData[1].mParams);
        assertEquals('C', path.pathData[1].mType);
        assertEquals(6f, path.pathData[1].mParams[5], 0f);
        // Null clears the data instead of being copied.
        path.setPathData(null);
        assertNull(path.pathData);

        // The copy constructor keeps the name and deep-copies the nodes, so changing one path's
        // numbers cannot change the other's.
        path.setPathData(otherShape);
        path.pathName = "leaf";
        VectorPath copy = new VectorPath(path) {};
        assertEquals("leaf", copy.getPathName());
        assertNotSame(path.pathData, copy.pathData);
        assertNotSame(path.pathData[0].mParams, copy.pathData[0].mParams);
    }

    @Test
    public void sideSheetStateSurvivesAParcel() {
        // The saved state takes the behavior's current state, here 5, and writes it to the parcel.
        SideSheetBehavior<View> behavior = new SideSheetBehavior<>();
        behavior.state = 5;
        Parcel parcel = Parcel.obtain();
        new SideSheetSavedState(behavior).writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so the position is reset before each
        // read.
        parcel.setDataPosition(0);
        assertEquals(5, SideSheetSavedState.CREATOR.createFromParcel(parcel).state);
        parcel.setDataPosition(0);
        // The class-loader variant of the creator yields the same state as the plain one.
        Object viaLoader = ((Parcelable.ClassLoaderCreator<?>) SideSheetSavedState.CREATOR).createFromParcel(parcel, getClass().getClassLoader());
        assertEquals(5, ((SideSheetSavedState) viaLoader).state);
        assertEquals(3, SideSheetSavedState.CREATOR.newArray(3).length);

        // SavedStateCreator(6) returns the shared EMPTY_STATE for a parcel whose super state is
        // null, and throws IllegalStateException for a Bundle super state.
        Parcel empty = Parcel.obtain();
        empty.writeParcelable(null, 0);
        empty.setDataPosition(0);
        assertSame(AbsSavedState.EMPTY_STATE, new SavedStateCreator(6).createFromParcel(empty));
        Parcel nonEmpty = Parcel.obtain();
        nonEmpty.writeParcelable(new Bundle(), 0);
        nonEmpty.setDataPosition(0);
        assertThrows(IllegalStateException.class, () -> new SavedStateCreator(6).createFromParcel(nonEmpty));
    }

    @Test
    public void sheetStateUpdaterKeepsTheLastState() {
        // The sheet is made the activity's content so that it is attached to a window while
        // updates are posted.
        View sheet = new View(activity);
        activity.setContentView(sheet);
        SideSheetBehavior<View> side = new SideSheetBehavior<>();
        BottomSheetBehavior<View> bottom = new BottomSheetBehavior<>();
        SheetStateUpdater sideUpdater = new SheetStateUpdater(side);
        SheetStateUpdater bottomUpdater = new SheetStateUpdater(bottom);

        // Without a view in the behavior's reference, setState records nothing: posted stays false
        // and lastState keeps its initial 0.
        sideUpdater.setState(3);
        assertFalse("no view: nothing recorded", sideUpdater.posted);
        assertEquals(0, sideUpdater.lastState);

        side.viewRef = new WeakReference<>(sheet);
        bottom.viewRef = new WeakReference<>(sheet);
        // Two calls before the looper runs leave posted true and overwrite lastState, so 3 is
        // replaced by 4 and only 4 reaches the behavior.
        for (SheetStateUpdater updater : new SheetStateUpdater[]{sideUpdater, bottomUpdater}) {
            updater.setState(3);
            updater.setState(4);
            assertTrue(updater.posted);
            assertEquals(4, updater.lastState);
        }
        // Running the main looper executes the posted SheetStateRunnable, which clears posted and
        // writes lastState into the side or bottom behavior.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(sideUpdater.posted);
        assertEquals(4, side.state);
        assertEquals(4, bottom.state);
    }

    /**
     * A paint that differs from a new TextPaint only by its text size.
     */
    private static TextPaint paint(float size) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        return paint;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy paint keeps no elegant text height
    public void textLayoutParamsEquality() {
        // Two sets of parameters built separately but alike must compare equal and give the same
        // hash code.
        TextLayoutParams params = new TextLayoutParams(paint(14), TextDirectionHeuristics.LTR, 1, 1);
        TextLayoutParams equal = new TextLayoutParams(paint(14), TextDirectionHeuristics.LTR, 1, 1);
        assertEquals(params, equal);
        assertEquals(params.hashCode(), equal.hashCode());

        // Changing any one of the direction heuristic, either int or the text size makes the
        // parameters unequal.
        assertNotEquals(params, new TextLayoutParams(paint(14), TextDirectionHeuristics.RTL, 1, 1));
        assertNotEquals(params, new TextLayoutParams(paint(14), TextDirectionHeuristics.LTR, 2, 1));
        assertNotEquals(params, new TextLayoutParams(paint(14), TextDirectionHeuristics.LTR, 1, 0));
        assertNotEquals(params, new TextLayoutParams(paint(20), TextDirectionHeuristics.LTR, 1, 1));
        // The flag is flipped from whatever the first paint holds and checked to differ, so the
        // last inequality can come only from elegant text height.
        TextPaint elegant = paint(14);
        elegant.setElegantTextHeight(!params.paint.isElegantTextHeight());
        assertNotEquals(params.paint.isElegantTextHeight(), elegant.isElegantTextHeight());
        assertNotEquals(params, new TextLayoutParams(elegant, TextDirectionHeuristics.LTR, 1, 1));
    }

    /**
     * Looks a style up by name in the app's package; getIdentifier gives 0 when there is none.
     */
    private int style(String name) {
        return activity.getResources().getIdentifier(name, "style", activity.getPackageName());
    }

    @Test
    public void lineHeightFromTheTextAppearance() {
        // With LineHeightBoth the view takes 20, which the message ties to the platform attribute;
        // LineHeightApp gives 30.
        LineHeightTextView view = new LineHeightTextView(activity, null, 0);
        view.setTextAppearance(activity, style("LineHeightBoth"));
        assertEquals("the platform attribute first", 20, view.getLineHeight());
        view.setTextAppearance(activity, style("LineHeightApp"));
        assertEquals(30, view.getLineHeight());

        // Applying LineHeightOff to the theme with force makes the same LineHeightBoth appearance
        // give 30 instead of 20, so a theme setting decides whether the platform attribute is
        // read.
        activity.getTheme().applyStyle(style("LineHeightOff"), true);
        view.setTextAppearance(activity, style("LineHeightBoth"));
        assertEquals("turned off by the theme", 30, view.getLineHeight());
    }
}
