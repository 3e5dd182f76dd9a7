/*
 * Builds a multiple-choice list of every activity that answers the launcher intent. Package names
 * are kept in a list whose index matches the row. Rows are pre-checked when their package is in
 * the string set stored under the key passed as the "list_name" extra. Each row click rebuilds the
 * set from all checked rows and writes it back, so the stored set mirrors the screen after every
 * click.
 */
package com.pelrovik.repeatclick;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the apps that have a launcher entry, each with a check mark. The package names of the
 * checked ones are stored as a string set under the "list_name" extra's key.
 */
public class SelectAppsActivity extends ListActivity {
    private SharedPreferences prefs;
    private String listName;
    /**
     * Index i is the package of row i. Both onCreate and onListItemClick depend on this order
     * matching the adapter's labels.
     */
    private List<String> packageNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listName = getIntent().getStringExtra("list_name");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> labels = new ArrayList<String>();
        // An app with two launcher activities adds its package twice. The stored set keeps it
        // once, and on reopening both of its rows come back checked.
        for (ResolveInfo info : packageManager.queryIntentActivities(launcherIntent, 0)) {
            packageNames.add(info.activityInfo.packageName);
            labels.add(info.loadLabel(packageManager).toString());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Set<String> chosen = prefs.getStringSet(listName, new HashSet<String>());
        for (int i = 0; i < packageNames.size(); i++) {
            listView.setItemChecked(i, chosen.contains(packageNames.get(i)));
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The list has already toggled the row, so the checked rows are the new choice.
        Set<String> chosen = new HashSet<String>();
        for (int i = 0; i < packageNames.size(); i++) {
            if (listView.isItemChecked(i)) chosen.add(packageNames.get(i));
        }
        // A new set is stored on each click rather than the one read in onCreate being changed.
        // apply writes in the background.
        prefs.edit().putStringSet(listName, chosen).apply();
    }
}
