/*
 * Shows the screen titles as a list and, on a tap, starts the activity at the same position in
 * SCREENS. The two arrays are read side by side, so their orders must match.
 */
package com.mivorio.dev605259.app891864;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: it lists the radio screens by their titles and opens the one tapped. */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Activity classes opened by onItemClick. Entry i is the screen titled by TITLES[i], so a new
     * screen goes into both arrays at the same place.
     */
    static final Class<?>[] SCREENS = {
            Radio250273.class,
            Radio250274.class,
            Radio250278.class,
            Radio250279.class,
            Radio250280.class,
            Radio250281.class,
            Radio250282.class,
            Radio250285.class,
            Radio250287.class,
            Radio250288.class,
            Radio250289.class,
            Radio250290.class,
            Radio250292.class,
    };
    /**
     * String resources that become the list's labels in onCreate. The array must have as many
     * entries as SCREENS, and each index must match.
     */
    private static final int[] TITLES = {
            R.string.Radio250273_activity_title,
            R.string.Radio250274_activity_title,
            R.string.Radio250278_activity_title,
            R.string.Radio250279_activity_title,
            R.string.Radio250280_activity_title,
            R.string.Radio250281_activity_title,
            R.string.Radio250282_activity_title,
            R.string.Radio250285_activity_title,
            R.string.Radio250287_activity_title,
            R.string.Radio250288_activity_title,
            R.string.Radio250289_activity_title,
            R.string.Radio250290_activity_title,
            R.string.Radio250292_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each title id is resolved once here, so the adapter holds plain strings in TITLES order.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The ListView is the whole content view, built in code without a layout resource.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is also the index into SCREENS, because the adapter keeps TITLES order;
        // for example, the third row opens SCREENS[2].
        startActivity(new Intent(this, SCREENS[position]));
    }
}
