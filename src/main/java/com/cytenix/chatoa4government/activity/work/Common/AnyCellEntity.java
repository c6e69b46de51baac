/*
 * Holds one list row's data: the type picks which cell layout the adapter builds, and the string
 * fields fill its text, picture and link.
 */
package com.cytenix.chatoa4government.activity.work.Common;

public class AnyCellEntity {
    public enum AnyType {
        Word,
        PicWord_H,
        WordPic_H,
        PicWord_V,
        Pic2Word,
        Pic3Word,
        Pic3Word_ext
    }

    public AnyType type;
    public String image;
    public String title;
    public String title1;
    public String title2;
    public String content;
    public String time;
    public String tag;
    public String url;
}
