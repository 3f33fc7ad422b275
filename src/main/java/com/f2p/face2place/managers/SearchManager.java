/*
 * Holds the current search results, query text and position as shared static state, and clear
 * resets all three.
 */
package com.f2p.face2place.managers;

import com.f2p.face2place.handlers.jsonformats.GetSearch;

import java.util.ArrayList;

public class SearchManager {
    public static ArrayList<GetSearch.GetSearchResult> search = new ArrayList<>();
    public static String search_text = "";
    public static int position = 0;

    public static void clear() {
        position = 0;
        search.clear();
        search_text = "";
    }
}
