package com.easy.xlx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startShowsNameAndVersionAndAsksForPermissions() {
        SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);

        TextView info = activity.findViewById(R.id.splash_info);
        assertEquals(activity.getString(R.string.app_name) + "1.1", info.getText().toString());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
