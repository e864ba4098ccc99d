/*
 * Defines the numeric action codes for long-press menu entries and builds one list of entries for
 * each kind of touched content: link, image, image holding a QR code, email address and phone
 * number. Each list is built on its first request, and the same list object is returned on every
 * later call. A change a caller makes to a list therefore shows up in every later menu.
 * HomePopWindow chooses the list, and its listener receives the chosen entry's action code.
 */
package com.pelnotix.browser.browser.webview.popup;

import java.util.ArrayList;
import java.util.List;

public class MenuConfig {
    private List<MenuItem> linkMenuItems;
    private List<MenuItem> imageMenuItems;
    private List<MenuItem> imageQrMenuItems;
    private List<MenuItem> mailMenuItems;
    private List<MenuItem> phoneMenuItems;
    private MenuConfig() {

    }
    /**
     * BrowserTab.onMenuItemSelected tells entries apart only by these values, so each code must
     * stay distinct from the others.
     */
    public static int ACTION_NEW_WINDOW = 1;
    public static int ACTION_NEW_BACKGROUND_WINDOW = 2;
    public static int ACTION_COPY_LINK = 3;
    public static int ACTION_SAVE_IMAGE = 4;
    public static int ACTION_VIEW_IMAGE = 5;
    public static int ACTION_SEND_EMAIL = 6;
    public static int ACTION_SAVE_CONTACT_EMAIL = 7;
    public static int ACTION_COPY_EMAIL = 8;
    public static int ACTION_SHARE = 9;
    public static int ACTION_DIAL = 10;
    public static int ACTION_COPY_NUMBER = 11;
    public static int ACTION_SEND_SMS = 12;
    public static int ACTION_SAVE_CONTACT_PHONE = 13;
    public static int ACTION_SCAN_QR = 14;
    public static int ACTION_SHARE_IMAGE = 15;
    private static MenuConfig instance;
    /**
     * Creates the instance on the first call, with no locking.
     */
    public static MenuConfig getInstance() {
        if (instance == null) {
            instance = new MenuConfig();
        }
        return instance;
    }

    /**
     * Built once; later calls return the cached list with the same four entries in the same order.
     */
    public List<MenuItem> getLinkMenuItems() {
        if (linkMenuItems == null) {
            linkMenuItems = new ArrayList<>();
            linkMenuItems.add(new MenuItem("新窗口打开", ACTION_NEW_WINDOW));
            linkMenuItems.add(new MenuItem("后台窗口打开", ACTION_NEW_BACKGROUND_WINDOW));
            linkMenuItems.add(new MenuItem("复制链接地址", ACTION_COPY_LINK));
            linkMenuItems.add(new MenuItem("分享", ACTION_SHARE));
        }
        return linkMenuItems;
    }

    public List<MenuItem> getImageMenuItems() {
        if (imageMenuItems == null) {
            imageMenuItems = new ArrayList<>();
            imageMenuItems.add(new MenuItem("查看图片", ACTION_VIEW_IMAGE));
            imageMenuItems.add(new MenuItem("保存图片", ACTION_SAVE_IMAGE));
            imageMenuItems.add(new MenuItem("分享图片", ACTION_SHARE_IMAGE));
        }
        return imageMenuItems;
    }

    /**
     * Has the same view and save entries as getImageMenuItems, a share entry that uses
     * ACTION_SHARE_IMAGE, and a scan entry. For the scan entry, HomePopWindow passes the decoded
     * text instead of the image URL.
     */
    public List<MenuItem> getImageQrMenuItems() {
        if (imageQrMenuItems == null) {
            imageQrMenuItems = new ArrayList<>();
            imageQrMenuItems.add(new MenuItem("查看图片", ACTION_VIEW_IMAGE));
            imageQrMenuItems.add(new MenuItem("保存图片", ACTION_SAVE_IMAGE));
            imageQrMenuItems.add(new MenuItem("分享", ACTION_SHARE_IMAGE));
            imageQrMenuItems.add(new MenuItem("识别二维码", ACTION_SCAN_QR));
        }
        return imageQrMenuItems;
    }

    public List<MenuItem> getMailMenuItems() {
        if (mailMenuItems == null) {
            mailMenuItems = new ArrayList<>();
            mailMenuItems.add(new MenuItem("发送邮件", ACTION_SEND_EMAIL));
            mailMenuItems.add(new MenuItem("保存联系人", ACTION_SAVE_CONTACT_EMAIL));
            mailMenuItems.add(new MenuItem("复制邮件地址", ACTION_COPY_EMAIL));
        }
        return mailMenuItems;
    }

    public List<MenuItem> getPhoneMenuItems() {
        if (phoneMenuItems == null) {
            phoneMenuItems = new ArrayList<>();
            phoneMenuItems.add(new MenuItem("呼叫号码", ACTION_DIAL));
            phoneMenuItems.add(new MenuItem("复制号码", ACTION_COPY_NUMBER));
            phoneMenuItems.add(new MenuItem("发送短信", ACTION_SEND_SMS));
            phoneMenuItems.add(new MenuItem("保存联系人", ACTION_SAVE_CONTACT_PHONE));
        }
        return phoneMenuItems;
    }

    /**
     * title is the text shown in the popup row, and action is the code passed to the listener. The
     * no-argument constructor leaves title null and action 0, which matches no code.
     */
    public static class MenuItem {
        public String title;
        public int action;

        public MenuItem() {

        }
        public MenuItem(String title, int action) {
            this.title = title;
            this.action = action;
        }
    }
}
