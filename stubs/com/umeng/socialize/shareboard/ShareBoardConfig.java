// Stand-in for Umeng share's ShareBoardConfig (not served): only the setters this app calls.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {
    public String titleText = "", cancelButtonText = "";

    /**
     * The indicator and color setters are ignored here; Umeng applies them to the board.
     */
    public ShareBoardConfig setIndicatorVisibility(boolean visible) { return this; }

    public ShareBoardConfig setShareboardBackgroundColor(int color) { return this; }

    public ShareBoardConfig setTitleText(String text) {
        titleText = text;
        return this;
    }

    public ShareBoardConfig setTitleTextColor(int color) { return this; }

    public ShareBoardConfig setCancelButtonText(String text) {
        cancelButtonText = text;
        return this;
    }

    public ShareBoardConfig setCancelButtonTextColor(int color) { return this; }
}
