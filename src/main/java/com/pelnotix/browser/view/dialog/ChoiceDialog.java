package com.pelnotix.browser.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Single-choice list dialog: lists the items with the current one marked; a tap on an item hands
 * its position to the listener and closes the dialog.
 */
public class ChoiceDialog {

    /**
     * @param items    the choices, in the order whose positions the listener receives
     * @param current  the item to mark; nothing is marked when it is not among the items
     * @param listener called with the tapped position
     */
    public static void show(Activity activity, String[] items, String current,
                            final AdapterView.OnItemClickListener listener) {
        // A dialog shown on a finishing activity can fail, so nothing is shown.
        if (activity == null || activity.isFinishing() || items == null) {
            return;
        }
        ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_single_choice, items));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Compared with equals; when current appears twice, only the first match is marked.
        int checked = indexOf(items, current);
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
            // Scrolls the list so the marked item is in view when the dialog opens.
            listView.setSelection(checked);
        }

        // Final so the item listener can dismiss it. The caller's listener runs first, while the
        // dialog is still showing.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(listView).create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static int indexOf(String[] items, String current) {
        // A null current marks nothing, and so does a string found in no item.
        if (current == null) {
            return -1;
        }
        for (int i = 0; i < items.length; i++) {
            if (current.equals(items[i])) {
                return i;
            }
        }
        return -1;
    }
}
