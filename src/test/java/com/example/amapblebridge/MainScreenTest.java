package com.example.amapblebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  @Test public void bothScreensOpenWithTheirViews() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("桥接未启动", ((TextView) main.findViewById(R.id.text_status)).getText().toString());
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertEquals("蜂鸣器音量 100%",
        ((TextView) settings.findViewById(R.id.volume_label)).getText().toString());
    assertNotNull(settings.findViewById(R.id.wiring_3v3));
  }
}
