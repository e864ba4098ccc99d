/*
 * Holds an app's package name, icon and install state; DownloadActivity launches the package when
 * installState is 1.
 */
package com.pelnotix.browser.activity.childs.down;

import android.graphics.drawable.Drawable;

public class DownloadRecord {

    /**
     * 应用的包名
     */
    public String packageName;

    /**
     * 应用的logo
     */
    public Drawable icon;

    /**
     * 安装状态
     */
    public int installState;

}
