/*
 * Plain holder for the four strings used to share something: a title, a summary, a target url and
 * an image, all set through the constructor.
 */
package com.brivanix.game.data;

public class ShareInfo {

    public String title;
    public String summary;
    public String url;
    public String image;

    public ShareInfo(String title, String summary, String url, String image) {
        this.title = title;
        this.summary = summary;
        this.url = url;
        this.image = image;
    }
}
