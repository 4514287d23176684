/*
 * Builds a ListView in code from the screen titles and starts the matching screen activity when an
 * entry is tapped.
 */
package com.dorvezo.iza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio screens by their titles and opens the one tapped. It is the
 * parent that Up from a screen returns to (R.array.activity_000_classes).
 */
public class MainActivity extends Activity {
    /**
     * SCREENS and TITLES are parallel arrays: list position i shows TITLES[i] and opens
     * SCREENS[i], so a new screen must go into both at the same place.
     */
    private static final Class<?>[] SCREENS = {Audio583566.class, Audio583575.class, Audio605660.class};
    private static final int[] TITLES = {R.string.Audio583566_activity_title,
            R.string.Audio583575_activity_title, R.string.Audio605660_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are turned into strings first, because the ArrayAdapter shows strings rather
        // than resource ids.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, SCREENS[position])));
        setContentView(list);
    }
}
