package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;

/**
 * One page of liked pages and the parameter that asks for the next one.
 */
public class LikedPageReponse {
    private ArrayList<FacebookPage> pages;
    private String loadedIsParam;

    public LikedPageReponse(ArrayList<FacebookPage> pages, String loadedIsParam) {
        this.pages = pages;
        this.loadedIsParam = loadedIsParam;
    }
}
