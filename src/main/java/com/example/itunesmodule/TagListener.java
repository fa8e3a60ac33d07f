package com.example.itunesmodule;

import java.util.ArrayList;

/**
 * Receives what a Library read finds: each item as foundTag, then all of them in one searchDone,
 * from a background thread.
 */
public interface TagListener {
    /**
     * Called from a background thread, so any UI change must be posted to the UI thread.
     */
    void foundTag(String tag, Response response);

    void searchDone(ArrayList<Response> responses);

    void searchDone();
}
