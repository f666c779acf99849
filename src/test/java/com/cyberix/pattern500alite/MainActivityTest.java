package com.cyberix.pattern500alite;

import static com.cyberix.pattern500alite.TestSupport.app;
import static com.cyberix.pattern500alite.TestSupport.obbDir;
import static com.cyberix.pattern500alite.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.cyberix.pattern500alite.expansion.ExpansionFileDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NOTICE = "이 어플은 apk를 다운로드 한 후 wifi를 통해서 데이터를 다운받아야 합니다. "
            + "초기에 한번만 다운받으면 됩니다. 대용량의 데이터를 다운받아야하기 때문에 반드시 wifi를 연결해서 받아야 합니다.";
    private static final String WAIT = "다운로드가 완료될때까지 강좌를 실행하지 마십시오";

    private static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static File documentsCopy() {
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Pattern/usage3.mp4");
    }

    private static File filesCopy() {
        return new File(app().getFilesDir(), "usage.mp4");
    }

    @Test
    public void startsTheDownloadAndOpensTheTabScreenOnStart() throws Exception {
        obbDir();
        grantStorage();
        MainActivity activity = launch();
        assertEquals(NOTICE, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(documentsCopy().length() > 0);
        assertEquals(documentsCopy().length(), filesCopy().length());
        assertEquals(WAIT, ShadowToast.getTextOfLatestToast());

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ExpansionFileDownloaderService.class.getName(), started.getComponent().getClassName());
        Service service = Robolectric.buildService(ExpansionFileDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());

        activity.findViewById(R.id.start).performClick();
        assertFalse(prefs().getBoolean("first", true));
        assertEquals(TabBarActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        MainActivity again = launch();
        assertEquals(TabBarActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutStoragePermissionItAsksAndADenialDoesNothing() {
        MainActivity activity = launch();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);

        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[] {granted, granted, PackageManager.PERMISSION_DENIED});
        assertFalse(documentsCopy().exists());
        assertNull(shadowOf(app()).getNextStartedService());

        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {granted, granted, granted});
        assertTrue(documentsCopy().exists());
        assertTrue(filesCopy().exists());

        // Granted as asked, the next launch asks no more: it shows the download notice alone.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int shown = ShadowAlertDialog.getShownDialogs().size();
        launch();
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void anExpansionFileOfTheCheckedSizeStartsNoDownload() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(
                new File(obbDir(), "main.38." + app().getPackageName() + ".obb"), "rw")) {
            file.setLength(43122373L);
        }
        grantStorage();
        launch();
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
