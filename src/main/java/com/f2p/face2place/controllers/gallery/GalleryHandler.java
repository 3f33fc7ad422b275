/*
 * Loads check-in records and turns them into the per-author content that a GalleryFragment shows.
 * It also keeps two gallery display settings in step with the app config. getCachedInfo tries the
 * UrlCacher entry for an author first and, on a miss, hands off to getInfo, which posts a "get"
 * request and parses the reply in the same way. Both paths check the JSON field by field, turn
 * each usable gallery item into a GalleryData.AuthorContent, and replace the entry at the given
 * index in gallery.authors with a ready Author. Only getInfo writes or clears the cache, can mark
 * the entry loading, broken or error, and reports to the single static completion listener.
 */
package com.f2p.face2place.controllers.gallery;

import com.bumptech.glide.Glide;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.handlers.jsonformats.GetCheckinInfo;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * Holds only static members, so every field below is shared by all galleries that use the class
 * rather than owned by one fragment instance.
 */
public class GalleryHandler {
    /**
     * Single slot for completion callbacks. setCompletionListener overwrites it, so only the most
     * recently registered listener hears results, and every notification is skipped while it is
     * null.
     */
    private static OnCompletionListener listener;
    /**
     * Called from getInfo, both from its early-return guard and from the connection callback once
     * a reply or failure has been handled.
     */
    public interface OnCompletionListener {
        /**
         * isSuccess is true only after an author entry has been rebuilt from a valid network
         * reply. index is the position in gallery.authors that the request was made for, so the
         * receiver can refresh that one entry.
         */
        void completion(Boolean isSuccess, Integer index);
    }

    public static ArrayList<String> array_checkins = new ArrayList<String>();
    /**
     * Starts at -1, a value that can never be a valid list position.
     */
    public static Integer start_index = -1;
    /**
     * Starts empty. This static field is separate from the fragment's own att_id, which is the one
     * the parsing code below reads and clears.
     */
    public static String att_id = "";
    /**
     * Both parsing paths build a local list that is also named reactions and shadows this field,
     * so neither of them writes to it.
     */
    public static List<GalleryData.AuthorContentReactions> reactions = new ArrayList<>();

    /**
     * Both references start null and are static, so whatever is stored in them outlives any single
     * fragment until it is replaced.
     */
    public static UniversalFragment array_controller = null;
    public static NavigationActivity liked_parent = null;

    /**
     * Applies the autoplay choice to the given fragment at once and also records it in the gallery
     * settings reached through AppConfigManager. The first write affects only this fragment
     * instance; the second updates the shared settings object.
     */
    static void setAutoPlay(GalleryFragment gallery, Boolean autoplay) {
        // Written before the config, so the fragment's flag changes even if the settings chain
        // below throws.
        gallery.isAutoPlay = autoplay;
        AppConfigManager.getInstance().set().getSettings().getGallery().setAutoplay(autoplay);
    }

    /**
     * Same two-step pattern as setAutoPlay: the fragment flag first, then the matching gallery
     * setting in the app config.
     */
    static void setCropped(GalleryFragment gallery, Boolean cropped) {
        // Sets the crop mode on this fragment instance only.
        gallery.isCropped = cropped;
        AppConfigManager.getInstance().set().getSettings().getGallery().setCropped(cropped);
    }

    /**
     * Fills one author entry from the cached check-in reply when there is one, and otherwise
     * starts a background network load for it. index must be a valid position in gallery.authors,
     * because the entry is read before anything else. A cache hit that fails to parse or pass the
     * checks leaves the entry untouched, keeps the cache entry, changes no status and calls no
     * listener. Only the fetch started on a miss reports back.
     */
    static void getCachedInfo(GalleryFragment gallery, Integer index) {
        // Cache entries are keyed by the "checkin_info" group plus the author's id. getInfo writes
        // the same key after a good reply and clears it after a bad one.
        byte[] data = UrlCacher.getInstance().get("checkin_info", gallery.authors.get(index).getId());
        if (data != null) {
            // Any exception in parsing or building ends in the empty catch and leaves the entry as
            // it was. This includes a missing map or location object, which the chained getters in
            // the check below reach without a null test.
            try {
                // The bytes are decoded with the platform default charset and parsed by org.json
                // first, then turned back into text for Gson. Malformed JSON throws here instead
                // of yielding a partly filled object.
                GetCheckinInfo getCheckinInfo = new Gson().fromJson(String.valueOf(new JSONObject(new String(data))), GetCheckinInfo.class);

                // A reply without a result object is ignored on this path.
                if (getCheckinInfo.getResult() != null) {
                    // The result must carry its id and name, a user with a name and a non-empty
                    // avatar, a content type, a non-empty gallery list, a non-empty promo icon, a
                    // place id and subscription flag, and the map point icon and both coordinates.
                    // A single missing value skips the whole record.
                    if (getCheckinInfo.getResult().getId() != null &&
                            getCheckinInfo.getResult().getName() != null &&
                            getCheckinInfo.getResult().getUser() != null &&
                            getCheckinInfo.getResult().getUser().getName() != null &&
                            getCheckinInfo.getResult().getUser().getAvatar() != null &&
                            !getCheckinInfo.getResult().getUser().getAvatar().isEmpty() &&
                            getCheckinInfo.getResult().getContentType() != null &&
                            getCheckinInfo.getResult().getGallery() != null &&
                            !getCheckinInfo.getResult().getGallery().isEmpty() &&
                            getCheckinInfo.getResult().getGallery().size() != 0 &&
                            getCheckinInfo.getResult().getPromoIcon() != null &&
                            !getCheckinInfo.getResult().getPromoIcon().isEmpty() &&
                            getCheckinInfo.getResult().getPlace() != null &&
                            getCheckinInfo.getResult().getPlace().getId() != null &&
                            getCheckinInfo.getResult().getPlace().getSubscribed() != null &&
                            getCheckinInfo.getResult().getMap().getPointIcon() != null &&
                            getCheckinInfo.getResult().getMap().getLocation().getLatitude() != null &&
                            getCheckinInfo.getResult().getMap().getLocation().getLongitude() != null) {
                        // Holds the accepted gallery items in server order. Items that fail the
                        // checks below or have an unrecognized type are left out, so positions
                        // here can differ from positions in the reply.
                        ArrayList<GalleryData.AuthorContent> content = new ArrayList<GalleryData.AuthorContent>();

                        // Gathers the URL of each item that is added to content, for all three
                        // handled item types.
                        ArrayList<String> preload_image_array = new ArrayList<String>();
                        // Starts from the entry's current content position. It changes only if the
                        // attachment id below is found, and it is clamped after the loop.
                        Integer content_position = gallery.authors.get(index).getContentPosition();
                        // The loop runs over every item in the reply. Rejected items are skipped
                        // one by one, without failing the record.
                        for (int i = 0; i < getCheckinInfo.getResult().getGallery().size(); i++) {
                            // An item needs an id, a non-empty URL and type, both timestamp forms,
                            // a total reaction count with a user list, a link and a comments URL.
                            // The caption, the viewer's own reaction count, the comment count, and
                            // the video and download fields may be missing.
                            if (getCheckinInfo.getResult().getGallery().get(i).getId() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getUrl() != null &&
                                    !getCheckinInfo.getResult().getGallery().get(i).getUrl().isEmpty() &&
                                    getCheckinInfo.getResult().getGallery().get(i).getType() != null &&
                                    !getCheckinInfo.getResult().getGallery().get(i).getType().isEmpty() &&
                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getReactions() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getLink() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getComments() != null &&
                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl() != null) {
                                // The fragment's att_id names an attachment to open on. The match
                                // is checked before the item is added, so content.size() is the
                                // index the item will get. For example, with items 0 and 2
                                // accepted, item 1 rejected, and att_id equal to item 3's id,
                                // content_position becomes 2.
                                if (!gallery.att_id.isEmpty()) {
                                    if (getCheckinInfo.getResult().getGallery().get(i).getId().equals(gallery.att_id)) {
                                        // If this item then reaches the switch with an
                                        // unrecognized type, it is not added. The position then
                                        // points at whichever item is added next, or past the end,
                                        // where the clamp sends it to 0.
                                        content_position = content.size();
                                        // Clearing it makes only the first match count. It also
                                        // stops a later load of this or any other author from
                                        // comparing against the same attachment.
                                        gallery.att_id = "";
                                    }
                                }


                                // The viewer's own reaction count defaults to 0 when it is absent.
                                // The total count is not defaulted, because it is required above.
                                Integer reactions_count = 0;
                                // Only the null case is replaced; a count of 0 sent by the server
                                // passes through unchanged.
                                if (getCheckinInfo.getResult().getGallery().get(i).getReactions().getMyCount() != null) {
                                    reactions_count = getCheckinInfo.getResult().getGallery().get(i).getReactions().getMyCount();
                                }

                                // A missing comment count also defaults to 0. Only the comments
                                // URL is mandatory.
                                Integer comments_count = 0;
                                if (getCheckinInfo.getResult().getGallery().get(i).getComments().getCount() != null) {
                                    comments_count = getCheckinInfo.getResult().getGallery().get(i).getComments().getCount();
                                }

                                // Local list that shadows the static reactions field. Each item
                                // gets a fresh list, so items never share reaction entries.
                                ArrayList<GalleryData.AuthorContentReactions> reactions = new ArrayList<GalleryData.AuthorContentReactions>();
                                // Users are filtered one at a time. A user without an id, a
                                // non-empty avatar or a count is dropped without rejecting the
                                // item, and an empty user list gives an empty reactions list.
                                for (int r = 0; r < getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().size(); r++) {
                                    if (getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getId() != null &&
                                            getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getAvatar() != null &&
                                            !getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getAvatar().isEmpty() &&
                                            getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getCount() != null) {
                                        // Each kept user becomes one entry holding the id, the
                                        // avatar and that user's count, in the order the reply
                                        // lists them.
                                        reactions.add(new GalleryData.AuthorContentReactions(
                                                getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getId(),
                                                getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getAvatar(),
                                                getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getCount()
                                        ));
                                    }
                                }

                                // Only "image", "video" and "map" are handled. With no default
                                // branch, any other type string produces no content entry. The
                                // three branches differ only in the ContentType and the last four
                                // constructor arguments.
                                switch (getCheckinInfo.getResult().getGallery().get(i).getType()) {
                                    case "image":
                                        // A null or empty caption is passed on as null, so
                                        // consumers see a single form for "no caption".
                                        if (getCheckinInfo.getResult().getGallery().get(i).getCaption() != null && !getCheckinInfo.getResult().getGallery().get(i).getCaption().isEmpty()) {
                                            // Images carry no muted flag, original file or
                                            // preview, so those three slots are null. The download
                                            // URL is passed through even when it is absent.
                                            content.add(new GalleryData.AuthorContent(
                                                    getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                    GalleryData.ContentType.photo,
                                                    getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getCaption(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                    reactions_count,
                                                    reactions,
                                                    getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                    comments_count,
                                                    null,
                                                    null,
                                                    null,
                                                    getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                            ));
                                        } else {
                                            content.add(new GalleryData.AuthorContent(
                                                    getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                    GalleryData.ContentType.photo,
                                                    getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                    null,
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                    reactions_count,
                                                    reactions,
                                                    getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                    comments_count,
                                                    null,
                                                    null,
                                                    null,
                                                    getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                            ));
                                        }
                                        // The URL is collected whichever caption branch ran.
                                        preload_image_array.add(getCheckinInfo.getResult().getGallery().get(i).getUrl());
                                        break;
                                    case "video":
                                        if (getCheckinInfo.getResult().getGallery().get(i).getCaption() != null && !getCheckinInfo.getResult().getGallery().get(i).getCaption().isEmpty()) {
                                            // Videos fill all four trailing slots: the muted flag,
                                            // original file, preview and download URL. None of
                                            // these is checked for null above, so any of them can
                                            // arrive as null.
                                            content.add(new GalleryData.AuthorContent(
                                                    getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                    GalleryData.ContentType.video,
                                                    getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getCaption(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                    reactions_count,
                                                    reactions,
                                                    getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                    comments_count,
                                                    getCheckinInfo.getResult().getGallery().get(i).getMuted(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getOriginalFile(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getPreview(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                            ));
                                        } else {
                                            content.add(new GalleryData.AuthorContent(
                                                    getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                    GalleryData.ContentType.video,
                                                    getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                    null,
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                    reactions_count,
                                                    reactions,
                                                    getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                    comments_count,
                                                    getCheckinInfo.getResult().getGallery().get(i).getMuted(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getOriginalFile(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getPreview(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                            ));
                                        }
                                        // Video entries add their main URL, not the preview, to
                                        // the collected list.
                                        preload_image_array.add(getCheckinInfo.getResult().getGallery().get(i).getUrl());
                                        break;
                                    // Map items pass null for all four trailing slots, including
                                    // the download URL that images and videos carry.
                                    case "map":
                                        if (getCheckinInfo.getResult().getGallery().get(i).getCaption() != null && !getCheckinInfo.getResult().getGallery().get(i).getCaption().isEmpty()) {
                                            content.add(new GalleryData.AuthorContent(
                                                    getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                    GalleryData.ContentType.map,
                                                    getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getCaption(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                    reactions_count,
                                                    reactions,
                                                    getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                    comments_count,
                                                    null,
                                                    null,
                                                    null,
                                                    null
                                            ));
                                        } else {
                                            content.add(new GalleryData.AuthorContent(
                                                    getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                    GalleryData.ContentType.map,
                                                    getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                    null,
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                    reactions_count,
                                                    reactions,
                                                    getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                    comments_count,
                                                    null,
                                                    null,
                                                    null,
                                                    null
                                            ));
                                        }
                                        // Map URLs are collected in the same way as image and
                                        // video URLs.
                                        preload_image_array.add(getCheckinInfo.getResult().getGallery().get(i).getUrl());
                                        break;
                                }
                            }
                        }

                        // An empty list means no item survived. On this cached path the entry is
                        // then left unchanged.
                        if (!content.isEmpty()) {
                            // A position past the end falls back to the first item. For example, a
                            // stored position of 5 with three accepted items gives 5 > 2, so the
                            // viewer starts at 0; a position of 2 would be kept.
                            Integer to_start = content_position;
                            if (to_start > content.size() - 1) {
                                to_start = 0;
                            }

                            // Replaces the entry wholesale with status ready. Only indexInPlaces
                            // is carried over from the old entry; everything else comes from the
                            // reply, and the location is built from the map point icon and the
                            // coordinates.
                            gallery.authors.set(index, new GalleryData.Author(content, to_start, getCheckinInfo.getResult().getUser().getAvatar(), getCheckinInfo.getResult().getUser().getId(), getCheckinInfo.getResult().getUser().getSubscribed(), getCheckinInfo.getResult().getIcon(), getCheckinInfo.getResult().getPlace().getId(), getCheckinInfo.getResult().getName(), getCheckinInfo.getResult().getPlace().getSubscribed(), getCheckinInfo.getResult().getId(), gallery.authors.get(index).getIndexInPlaces(), GalleryData.ContentStatus.ready, new GalleryData.AuthorLocation(getCheckinInfo.getResult().getMap().getPointIcon(), getCheckinInfo.getResult().getMap().getLocation().getLatitude(), getCheckinInfo.getResult().getMap().getLocation().getLongitude()), getCheckinInfo.getResult().getUser().getChat()));

                        }
                    }
                }
            } catch (Exception ignore) { }
        } else {
            // A miss starts a background load. back = true keeps the entry's status unchanged and
            // bypasses the in-flight guard in getInfo; the listener hears the outcome later.
            getInfo(gallery, index, true);
        }
    }

    /**
     * Any later call replaces the previous listener, and passing null silences all notifications.
     */
    public static void setCompletionListener(OnCompletionListener l) {
        listener = l;
    }

    /**
     * Fetches one author's check-in record over the network and applies it as getCachedInfo does,
     * adding cache upkeep, status changes and listener calls. back = false is a foreground load:
     * it refuses to start while the entry is already loading, and it marks the entry loading,
     * broken or error. back = true leaves the status alone and always sends a request. The method
     * returns at once, and the result is applied from the connection callback.
     */
    static void getInfo(GalleryFragment gallery, Integer index, Boolean back) {
        // Guards against a second foreground request for an entry that is already loading. The
        // caller gets an immediate failure for that index instead of a duplicate request.
        if (gallery.authors.get(index).getStatus() == GalleryData.ContentStatus.loading && !back) {
            if (listener != null) {
                // This failure report looks the same to the listener as a failed load, even though
                // no request was made.
                listener.completion(false, index);
            }
            return;
        }

        // Only foreground loads mark the entry loading, so a background refresh does not trip the
        // guard above for a later foreground call.
        if (!back) {
            gallery.authors.get(index).setStatus(GalleryData.ContentStatus.loading);
        }

        // The form carries the current account token, the fixed action "get" and the author's id,
        // which is the same id used as the cache key.
        FormBody.Builder body = new FormBody.Builder();
        body.add("token", AccountsManager.getToken());
        body.add("action", "get");
        // The id is read when the request is built, before any reply could replace the entry.
        body.add("id", gallery.authors.get(index).getId());

        // The callback finds the entry by the index captured here, not by id, both when reading it
        // and when replacing it.
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Decoded the same way as on the cached path. Any exception from here on goes
                    // to the catch, which clears the cache entry and reports failure.
                    GetCheckinInfo getCheckinInfo = new Gson().fromJson(String.valueOf(new JSONObject(new String(data))), GetCheckinInfo.class);

                    if (getCheckinInfo.getResult() != null) {
                        // Uses the same required fields as the cached path. A reply that fails
                        // them is treated as a bad reply below, not as a network error.
                        if (getCheckinInfo.getResult().getId() != null &&
                                getCheckinInfo.getResult().getName() != null &&
                                getCheckinInfo.getResult().getUser() != null &&
                                getCheckinInfo.getResult().getUser().getName() != null &&
                                getCheckinInfo.getResult().getUser().getAvatar() != null &&
                                !getCheckinInfo.getResult().getUser().getAvatar().isEmpty() &&
                                getCheckinInfo.getResult().getContentType() != null &&
                                getCheckinInfo.getResult().getGallery() != null &&
                                !getCheckinInfo.getResult().getGallery().isEmpty() &&
                                getCheckinInfo.getResult().getGallery().size() != 0 &&
                                getCheckinInfo.getResult().getPromoIcon() != null &&
                                !getCheckinInfo.getResult().getPromoIcon().isEmpty() &&
                                getCheckinInfo.getResult().getPlace() != null &&
                                getCheckinInfo.getResult().getPlace().getId() != null &&
                                getCheckinInfo.getResult().getPlace().getSubscribed() != null &&
                                getCheckinInfo.getResult().getMap().getPointIcon() != null &&
                                getCheckinInfo.getResult().getMap().getLocation().getLatitude() != null &&
                                getCheckinInfo.getResult().getMap().getLocation().getLongitude() != null) {
                            // Built exactly as in getCachedInfo, so a cached reply and a fresh one
                            // produce the same content list for the same data.
                            ArrayList<GalleryData.AuthorContent> content = new ArrayList<GalleryData.AuthorContent>();

                            ArrayList<String> preload_image_array = new ArrayList<String>();
                            // The starting position and the attachment lookup follow the same
                            // rules as the cached path, including clearing the fragment's att_id
                            // on the first match.
                            Integer content_position = gallery.authors.get(index).getContentPosition();
                            for (int i = 0; i < getCheckinInfo.getResult().getGallery().size(); i++) {
                                // Per-item requirements are the same as on the cached path.
                                // Rejected items are skipped silently and do not fail the load by
                                // themselves.
                                if (getCheckinInfo.getResult().getGallery().get(i).getId() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getUrl() != null &&
                                        !getCheckinInfo.getResult().getGallery().get(i).getUrl().isEmpty() &&
                                        getCheckinInfo.getResult().getGallery().get(i).getType() != null &&
                                        !getCheckinInfo.getResult().getGallery().get(i).getType().isEmpty() &&
                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getReactions() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getLink() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getComments() != null &&
                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl() != null) {
                                    // For example, with att_id set and the first two accepted
                                    // items not matching, a match on the third sets
                                    // content_position to 2.
                                    if (!gallery.att_id.isEmpty()) {
                                        if (getCheckinInfo.getResult().getGallery().get(i).getId().equals(gallery.att_id)) {
                                            content_position = content.size();
                                            gallery.att_id = "";
                                        }
                                    }

                                    // The defaults of 0 for the viewer's reaction count and the
                                    // comment count mirror the cached path.
                                    Integer reactions_count = 0;
                                    if (getCheckinInfo.getResult().getGallery().get(i).getReactions().getMyCount() != null) {
                                        reactions_count = getCheckinInfo.getResult().getGallery().get(i).getReactions().getMyCount();
                                    }

                                    Integer comments_count = 0;
                                    if (getCheckinInfo.getResult().getGallery().get(i).getComments().getCount() != null) {
                                        comments_count = getCheckinInfo.getResult().getGallery().get(i).getComments().getCount();
                                    }

                                    // Reaction users are filtered per user by the same three-field
                                    // rule as above.
                                    ArrayList<GalleryData.AuthorContentReactions> reactions = new ArrayList<GalleryData.AuthorContentReactions>();
                                    for (int r = 0; r < getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().size(); r++) {
                                        if (getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getId() != null &&
                                                getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getAvatar() != null &&
                                                !getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getAvatar().isEmpty() &&
                                                getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getCount() != null) {
                                            reactions.add(new GalleryData.AuthorContentReactions(
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getId(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getAvatar(),
                                                    getCheckinInfo.getResult().getGallery().get(i).getReactions().getUsers().get(r).getCount()
                                            ));
                                        }
                                    }

                                    // Types other than image, video and map are dropped here too.
                                    // This can leave content empty even though the reply passed
                                    // validation.
                                    switch (getCheckinInfo.getResult().getGallery().get(i).getType()) {
                                        case "image":
                                            if (getCheckinInfo.getResult().getGallery().get(i).getCaption() != null && !getCheckinInfo.getResult().getGallery().get(i).getCaption().isEmpty()) {
                                                content.add(new GalleryData.AuthorContent(
                                                        getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                        GalleryData.ContentType.photo,
                                                        getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getCaption(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                        reactions_count,
                                                        reactions,
                                                        getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                        comments_count,
                                                        null,
                                                        null,
                                                        null,
                                                        getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                                ));
                                            } else {
                                                content.add(new GalleryData.AuthorContent(
                                                        getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                        GalleryData.ContentType.photo,
                                                        getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                        null,
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                        reactions_count,
                                                        reactions,
                                                        getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                        comments_count,
                                                        null,
                                                        null,
                                                        null,
                                                        getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                                ));
                                            }
                                            preload_image_array.add(getCheckinInfo.getResult().getGallery().get(i).getUrl());
                                            break;
                                        case "video":
                                            if (getCheckinInfo.getResult().getGallery().get(i).getCaption() != null && !getCheckinInfo.getResult().getGallery().get(i).getCaption().isEmpty()) {
                                                content.add(new GalleryData.AuthorContent(
                                                        getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                        GalleryData.ContentType.video,
                                                        getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getCaption(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                        reactions_count,
                                                        reactions,
                                                        getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                        comments_count,
                                                        getCheckinInfo.getResult().getGallery().get(i).getMuted(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getOriginalFile(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getPreview(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                                ));
                                            } else {
                                                content.add(new GalleryData.AuthorContent(
                                                        getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                        GalleryData.ContentType.video,
                                                        getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                        null,
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                        reactions_count,
                                                        reactions,
                                                        getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                        comments_count,
                                                        getCheckinInfo.getResult().getGallery().get(i).getMuted(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getOriginalFile(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getPreview(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getDownloadUrl()
                                                ));
                                            }
                                            preload_image_array.add(getCheckinInfo.getResult().getGallery().get(i).getUrl());
                                            break;
                                        case "map":
                                            if (getCheckinInfo.getResult().getGallery().get(i).getCaption() != null && !getCheckinInfo.getResult().getGallery().get(i).getCaption().isEmpty()) {
                                                content.add(new GalleryData.AuthorContent(
                                                        getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                        GalleryData.ContentType.map,
                                                        getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getCaption(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                        reactions_count,
                                                        reactions,
                                                        getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                        comments_count,
                                                        null,
                                                        null,
                                                        null,
                                                        null
                                                ));
                                            } else {
                                                content.add(new GalleryData.AuthorContent(
                                                        getCheckinInfo.getResult().getGallery().get(i).getId(),
                                                        GalleryData.ContentType.map,
                                                        getCheckinInfo.getResult().getGallery().get(i).getUrl(),
                                                        null,
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getMin(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getTimestamp().getFull(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getReactions().getTotalCount(),
                                                        reactions_count,
                                                        reactions,
                                                        getCheckinInfo.getResult().getGallery().get(i).getLink(),
                                                        getCheckinInfo.getResult().getGallery().get(i).getComments().getUrl(),
                                                        comments_count,
                                                        null,
                                                        null,
                                                        null,
                                                        null
                                                ));
                                            }
                                            preload_image_array.add(getCheckinInfo.getResult().getGallery().get(i).getUrl());
                                            break;
                                    }
                                }
                            }

                            // A reply with at least one usable item counts as a success. Otherwise
                            // it is handled like a malformed reply.
                            if (!content.isEmpty()) {
                                // Same clamp as on the cached path. For example, with one accepted
                                // item, any stored position above 0 resets to 0.
                                Integer to_start = content_position;
                                if (to_start > content.size() - 1) {
                                    to_start = 0;
                                }

                                // The raw reply bytes are cached only after they have produced
                                // content. A later getCachedInfo hit therefore parses a reply that
                                // this code has already turned into at least one item.
                                UrlCacher.getInstance().add(data, "checkin_info", gallery.authors.get(index).getId());
                                // The new Author is ready whatever the value of back, so a
                                // background refresh also moves the entry to ready.
                                gallery.authors.set(index, new GalleryData.Author(content, to_start, getCheckinInfo.getResult().getUser().getAvatar(), getCheckinInfo.getResult().getUser().getId(), getCheckinInfo.getResult().getUser().getSubscribed(), getCheckinInfo.getResult().getIcon(), getCheckinInfo.getResult().getPlace().getId(), getCheckinInfo.getResult().getName(), getCheckinInfo.getResult().getPlace().getSubscribed(), getCheckinInfo.getResult().getId(), gallery.authors.get(index).getIndexInPlaces(), GalleryData.ContentStatus.ready, new GalleryData.AuthorLocation(getCheckinInfo.getResult().getMap().getPointIcon(), getCheckinInfo.getResult().getMap().getLocation().getLatitude(), getCheckinInfo.getResult().getMap().getLocation().getLongitude()), getCheckinInfo.getResult().getUser().getChat()));

                                // Success is reported only after the entry is replaced, so the
                                // listener sees the new data at that index.
                                if (listener != null) {
                                    listener.completion(true, index);
                                }
                            } else {
                                // Clearing the cache here makes the next getCachedInfo for this
                                // author miss and fetch again, rather than reparse a reply that
                                // gave no content.
                                UrlCacher.getInstance().remove("checkin_info", gallery.authors.get(index).getId());
                                // Background loads leave the status as it was. Only a foreground
                                // load marks the entry broken.
                                if (!back) {
                                    gallery.authors.get(index).setStatus(GalleryData.ContentStatus.broken);
                                }
                                if (listener != null) {
                                    listener.completion(false, index);
                                }
                            }
                        } else {
                            // A required field is missing: same cleanup, status change and failure
                            // report as for an empty content list.
                            UrlCacher.getInstance().remove("checkin_info", gallery.authors.get(index).getId());
                            if (!back) {
                                gallery.authors.get(index).setStatus(GalleryData.ContentStatus.broken);
                            }
                            if (listener != null) {
                                listener.completion(false, index);
                            }
                        }
                    } else {
                        // A reply with no result object at all gets the same cleanup.
                        UrlCacher.getInstance().remove("checkin_info", gallery.authors.get(index).getId());
                        if (!back) {
                            gallery.authors.get(index).setStatus(GalleryData.ContentStatus.broken);
                        }
                        if (listener != null) {
                            listener.completion(false, index);
                        }
                    }
                } catch (Exception ignore) {
                    // Parse errors and exceptions from the chained getters end here. The cache
                    // entry is removed so the same bytes are not parsed again from the cache.
                    UrlCacher.getInstance().remove("checkin_info", gallery.authors.get(index).getId());
                    if (!back) {
                        gallery.authors.get(index).setStatus(GalleryData.ContentStatus.broken);
                    }
                    if (listener != null) {
                        listener.completion(false, index);
                    }
                }
            }

            @Override
            public void onFailure() {
                // A transport failure is marked error rather than broken, and the cache entry is
                // kept, so any reply cached earlier stays available.
                if (!back) {
                    gallery.authors.get(index).setStatus(GalleryData.ContentStatus.error);
                }
                if (listener != null) {
                    // The listener gets the same false result as for a bad reply; only the entry's
                    // status tells the two cases apart.
                    listener.completion(false, index);
                }
            }

            // Progress updates are ignored.
            @Override
            public void onProgress(double progress) {

            }
        });
    }

    /**
     * Starts a preload for each URL in list order; an empty list does nothing.
     */
    private static void preloadImages(GalleryFragment gallery, ArrayList<String> images) {
        for (String image : images) {
            preloadImage(gallery, image);
        }
    }

    private static void preloadImage(GalleryFragment gallery, String image) {
        // Glide.with(gallery) ties the load to the fragment's lifecycle. preload() fetches the
        // image into Glide's caches without a view target, so a later load of the same URL can be
        // served from cache.
        Glide.with(gallery).load(image).preload();
    }

}
