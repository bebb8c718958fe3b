// Stand-in for the app builder's SDK, which no registry serves: just what TableDetails calls.
package com.appbuilder.sdk.android;

import java.io.Serializable;

public class Widget implements Serializable {

    private String title = "";
    private String cachePath = "";
    private int order;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
