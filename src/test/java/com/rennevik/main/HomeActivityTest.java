package com.rennevik.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.rennevik.kava.KavaWebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    @Test
    public void launchUnpacksPagesAndLoadsHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.rennevik.videos", HomeActivity.class.getName());
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity a = c.get();
        KavaWebView web = (KavaWebView) a.findViewById(100);
        assertTrue(waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("Html/index.html")));
        assertTrue(new File(a.getFilesDir(), "Html/remote/index.html").isFile());
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
    }
}
