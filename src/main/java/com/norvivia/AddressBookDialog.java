/*
 * Shows an expandable list titled 通讯录 whose rows come from a CategoryListAdapter built with this
 * dialog and the platform release string. Child-row clicks go to an AddressBookChildClickListener
 * that also holds this dialog. Cancelling the dialog makes the owning activity's addButton
 * clickable again.
 */
package com.norvivia;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

final class AddressBookDialog extends Dialog {
    final ShareActivity shareActivity;
    private ExpandableListView listView;
    private ExpandableListAdapter adapter;

    public AddressBookDialog(final ShareActivity shareActivity, Context context) {
        super(context);
        this.shareActivity = shareActivity;
        final String sdkVersion = Build.VERSION.RELEASE;
        setTitle("通讯录");
        listView = new ExpandableListView(getContext());
        adapter = new CategoryListAdapter(this, sdkVersion);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new AddressBookChildClickListener(this));
        setContentView(listView);
        // A transparent cache color hint stops the list from painting a solid background behind
        // rows while it scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public void cancel() {
        // Dialog.cancel also runs on the back key, so the button is restored however the dialog is
        // closed.
        shareActivity.addButton.setClickable(true);
        super.cancel();
    }
}
