// Stand-in for XPopup (com.lxj.xpopup), which the registries here do not serve: the Builder calls
// that the app makes, each doing its work on Android's own AlertDialog, ProgressDialog or PopupMenu.
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {

    public static class Builder {
        private final Context context;
        private boolean touchOutside = true, backPressed = true;
        private View anchor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            touchOutside = dismiss;
            return this;
        }

        public Builder dismissOnBackPressed(boolean dismiss) {
            backPressed = dismiss;
            return this;
        }

        public Builder atView(View view) {
            anchor = view;
            return this;
        }

        private BasePopupView popup(Dialog dialog) {
            // In this order: a dialog that may close on a touch outside becomes cancelable.
            dialog.setCanceledOnTouchOutside(touchOutside);
            dialog.setCancelable(backPressed);
            return new BasePopupView(dialog);
        }

        public BasePopupView asLoading(String title) {
            ProgressDialog dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(title);
            return popup(dialog);
        }

        public BasePopupView asConfirm(String title, String content, OnConfirmListener listener) {
            return popup(new AlertDialog.Builder(context).setTitle(title).setMessage(content)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (dialog, which) -> listener.onConfirm()).create());
        }

        public BasePopupView asInputConfirm(String title, String content, OnInputConfirmListener listener) {
            EditText input = new EditText(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(input)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (dialog, which) -> listener.onConfirm(input.getText().toString()));
            if (content.length() > 0) {
                builder.setMessage(content);
            }
            return popup(builder.create());
        }

        public BasePopupView asCenterList(String title, String[] data, OnSelectListener listener) {
            return popup(new AlertDialog.Builder(context).setTitle(title)
                    .setItems(data, (dialog, which) -> listener.onSelect(which, data[which])).create());
        }

        public BasePopupView asBottomList(String title, String[] data, OnSelectListener listener) {
            // Shows the same centered dialog as asCenterList, whereas XPopup's bottom list pops up
            // from the bottom of the screen.
            return asCenterList(title, data, listener);
        }

        /** Icons are not shown; the checked position is shown checked. */
        public BasePopupView asBottomList(String title, String[] data, int[] iconIds, int checkedPosition, OnSelectListener listener) {
            return popup(new AlertDialog.Builder(context).setTitle(title)
                    .setSingleChoiceItems(data, checkedPosition, (dialog, which) -> {
                        dialog.dismiss();
                        listener.onSelect(which, data[which]);
                    }).create());
        }

        /** A menu attached to the view given to atView; icons are not shown. */
        public BasePopupView asAttachList(String[] data, int[] iconIds, OnSelectListener listener) {
            PopupMenu menu = new PopupMenu(context, anchor);
            for (int i = 0; i < data.length; i++) {
                menu.getMenu().add(0, i, i, data[i]);
            }
            menu.setOnMenuItemClickListener(item -> {
                listener.onSelect(item.getItemId(), data[item.getItemId()]);
                return true;
            });
            return new BasePopupView(menu);
        }
    }
}
