package com.cyberix.pattern500alite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;

import androidx.core.content.FileProvider;

import com.cyberix.pattern500alite.db.SelectedDBAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the tests share: Android's part of binding a service, the expansion zip a test puts in
 * place, and running the main looper (and with it ExoPlayer's clock) until something happens.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android's part of bindService: creates the service, binds it with the intent the activity
     * will send and hands its binder to the activity's connection.
     */
    public static <S extends Service> S serviceForBind(Class<S> serviceClass, Intent bindIntent) {
        S service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), serviceClass), service.onBind(bindIntent));
        return service;
    }

    /**
     * Runs the main looper in 10 ms steps, in about real time, until done holds; false when
     * maxMillis of looper time passed first.
     */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        for (long waited = 0; waited < maxMillis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * Silent 16-bit mono PCM WAV at 8 kHz.
     */
    public static byte[] wav(int millis) {
        int dataSize = millis * 16;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(new byte[dataSize]);
        return out.toByteArray();
    }

    /**
     * The app's obb folder, empty. Robolectric's device has no shared storage until it is given
     * one, and keeps that folder from test to test.
     */
    public static File obbDir() {
        ShadowEnvironment.addExternalDir("storage");
        File dir = app().getObbDir();
        for (File file : dir.listFiles()) {
            file.delete();
        }
        return dir;
    }

    /**
     * The expansion zip in the obb folder, named as the app looks for it, with a WAV lecture of
     * the given length in 01.mp3 and 02.mp3.
     */
    public static File putExpansionFile(int lectureMillis) throws IOException {
        File file = new File(obbDir(), "main.38." + app().getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : new String[] {"01.mp3", "02.mp3"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(wav(lectureMillis));
                zip.closeEntry();
            }
        }
        return file;
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("PatternPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The font buttons step one at a time within 17..23, and each tap saves FONT_SIZE.
     */
    public static void assertFontButtons(Activity activity) {
        for (int i = 0; i < 8; i++) {
            activity.findViewById(R.id.large).performClick();
        }
        assertEquals(23, prefs().getInt("FONT_SIZE", 0));
        activity.findViewById(R.id.small).performClick();
        assertEquals(22, prefs().getInt("FONT_SIZE", 0));
        for (int i = 0; i < 8; i++) {
            activity.findViewById(R.id.small).performClick();
        }
        assertEquals(17, prefs().getInt("FONT_SIZE", 0));
    }

    /**
     * A finger pressed on the view and moved down by dy pixels (up for a negative dy), then lifted.
     */
    public static void drag(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    /** The drawable resource an image view shows. */
    public static int imageOf(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Whether the chosen-sentences database holds the sentence. */
    public static boolean isChosen(int lecture, int sentence) {
        SelectedDBAdapter db = new SelectedDBAdapter(app());
        db.open();
        boolean chosen = db.isSelected(lecture, sentence);
        db.close();
        return chosen;
    }

    /**
     * Robolectric gives each test new folders, but FileProvider keeps the folders of the first
     * test that asked it for a uri; this makes it read them again.
     */
    public static void forgetFileProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The number a wheel shows in its middle row. */
    public static String wheelShows(Activity activity, int id) {
        return ((TextView) ((ViewGroup) activity.findViewById(id)).getChildAt(1)).getText().toString();
    }

    /**
     * On the repeat and test setup screens: the lecture wheels stop at 1 and 2, and turning start
     * past end moves end up to it.
     */
    public static void assertWheelsStayInRangeAndEndFollowsStart(Activity activity) {
        drag(activity.findViewById(R.id.start), 200);
        assertEquals("1", wheelShows(activity, R.id.start));
        drag(activity.findViewById(R.id.end), 60);
        assertEquals("1", wheelShows(activity, R.id.end));

        drag(activity.findViewById(R.id.start), -60);
        assertEquals("2", wheelShows(activity, R.id.start));
        assertEquals("2", wheelShows(activity, R.id.end));
    }

    /**
     * On the repeat and test setup screens: the chosen type and speed segments are highlighted
     * (white text), the others plain.
     */
    public static void assertSegmentsMoveTheirHighlight(Activity activity) {
        int white = activity.getResources().getColor(android.R.color.white);
        int plain = activity.getResources().getColor(R.color.default_top);
        TextView all = activity.findViewById(R.id.all);
        TextView selected = activity.findViewById(R.id.selected);
        TextView normal = activity.findViewById(R.id.normal);
        TextView slow = activity.findViewById(R.id.slow);
        assertEquals(white, all.getCurrentTextColor());
        assertEquals(white, normal.getCurrentTextColor());

        selected.performClick();
        slow.performClick();
        assertEquals(plain, all.getCurrentTextColor());
        assertEquals(white, selected.getCurrentTextColor());
        assertEquals(plain, normal.getCurrentTextColor());
        assertEquals(white, slow.getCurrentTextColor());
    }

    /** Headphones unplugged: Android's broadcast that audio is about to come out of the speaker. */
    public static void unplugHeadphones() {
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many call-state listeners the telephony service still calls. */
    public static int callListeners(Activity activity) throws ReflectiveOperationException {
        Field field = ShadowTelephonyManager.class.getDeclaredField("phoneStateRegistrations");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(shadowOf((TelephonyManager) activity.getSystemService(
                Context.TELEPHONY_SERVICE)))).size();
    }

    /**
     * A ringing call is answered: each state goes to the activity's listener in turn.
     */
    public static void answeredCall(Activity activity) {
        callState(activity, TelephonyManager.CALL_STATE_RINGING);
        callState(activity, TelephonyManager.CALL_STATE_OFFHOOK);
    }

    /** A phone call rings (or ends, with TelephonyManager.CALL_STATE_IDLE) while the activity shows. */
    public static void callState(Activity activity, int state) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }
}
