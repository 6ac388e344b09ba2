/*
 * Shows the about screen as a single list: the app's name, then its installed version name, in a
 * simple one-line-per-row adapter. It also logs that the screen was opened.
 */
package com.dalralin.microphoneblockerantispyware;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The about screen: the app's name and its installed version.
 */
public class AboutUsListActivity extends AppCompatBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        String[] menuItemTitles = getResources().getStringArray(R.array.menu_items);
        // The subtitle is the last entry of the menu_items array, so that array must not be empty
        // or this line throws.
        setupActionBar(getString(R.string.title_actbar), menuItemTitles[menuItemTitles.length - 1]);
        ArrayList<String> rows = new ArrayList<>();
        rows.add(getString(R.string.app_name));
        // When the package lookup fails, the version row is skipped and the list shows the name
        // alone.
        try {
            rows.add(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ListView aboutList = findViewById(R.id.lvAbout);
        aboutList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        onMicEventLogged("About Screen");
    }

    /**
     * The base class implements View.OnClickListener without defining onClick, so every screen
     * must supply one; this screen reacts to no clicks.
     */
    @Override
    public void onClick(View view) {
    }
}
