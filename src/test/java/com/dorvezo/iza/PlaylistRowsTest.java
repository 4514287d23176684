package com.dorvezo.iza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRowsTest {
    @Test
    public void rows() throws Exception {
        Host.reset();
        Host.serve(AudioService.class, "com.dorvezo.iza.audio.action.START", true);
        Host.serve(AudioService.class, "com.dorvezo.iza.audio.action.PLAY", false);
        Host.serve(AudioCacheService.class, null, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Audio583566 a = Robolectric.buildActivity(Audio583566.class).setup().get();
        Host.idle();
        RecyclerView list = a.findViewById(R.id.recycler);
        System.out.println("rows " + list.getChildCount() + " list " + list);
        list.getChildAt(1).performClick();
        Host.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.row_title)).getText() + " | " + ((TextView) row.findViewById(R.id.row_state)).getText() + " vis " + row.findViewById(R.id.row_state).getVisibility());
        }
        System.out.println("longclick " + list.getChildAt(2).performLongClick());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dialog " + d);
    }
}
