// Stand-in for XPopup's listener of the same name (XPopup is not served by the registries here).
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {
    void onConfirm(String text);
}
