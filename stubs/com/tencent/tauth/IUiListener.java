// Stand-in for Tencent QQ connect's IUiListener (not served): the login answer callbacks this app implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
