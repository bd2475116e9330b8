// Stand-in for XPopup's BasePopupView (XPopup is not served by the registries here): a popup built
// on Android's own Dialog or, for a list attached to a view, PopupMenu.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.widget.PopupMenu;

public class BasePopupView {
    private final Dialog dialog;
    private final PopupMenu menu;

    public BasePopupView(Dialog dialog) {
        this.dialog = dialog;
        this.menu = null;
    }

    public BasePopupView(PopupMenu menu) {
        this.dialog = null;
        this.menu = menu;
    }

    public BasePopupView show() {
        if (menu != null) {
            menu.show();
        } else {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (menu != null) {
            menu.dismiss();
        } else {
            dialog.dismiss();
        }
    }
}
