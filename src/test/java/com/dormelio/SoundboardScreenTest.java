package com.dormelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    static List<String> rowTitles(Audioplayer_1605877251_619a831663 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartBuildsTheListThroughTheManager() {
        Audioplayer_1605877251_619a831663 activity = host.launch();
        assertTrue(host.await(() -> Audioplayer_1605877251_619a831663_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED));
        activity.findViewById(R.id.recycler).measure(0, 0);
        activity.findViewById(R.id.recycler).layout(0, 0, 480, 800);
        assertEquals(List.of("Bell", "Chime", "Gong", "Tone Radio"), rowTitles(activity));
    }
}
