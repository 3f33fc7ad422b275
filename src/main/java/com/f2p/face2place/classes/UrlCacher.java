/*
 * Caches response bytes in memory and persists the whole list through CacheManager under
 * requests/other, keyed by a type, a second id and an account token. Each add replaces any entry
 * with the same three keys and then saves. Each get returns the first match's bytes or null.
 * Overloads without a token use AccountsManager.getToken(), and those without an id use the empty
 * string, so entries stay separate per account. load restores the list and prunes empty and stale
 * entries.
 */
package com.f2p.face2place.classes;

import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UrlCacher {

    private static UrlCacher instance;

    public static UrlCacher getInstance(){
        if (instance == null) {
            instance = new UrlCacher();
        }
        return instance;
    }

    /**
     * save writes this whole list each time, so every change costs a full rewrite.
     */
    ArrayList<UrlCacherData> urls = new ArrayList<>();

    public void load(){
        ObjectInputStream object = null;
        try {
            object = CacheManager.getObject("requests", "other", CacheManager.fileDir);
            if(object != null) {
                urls = (ArrayList<UrlCacherData>) object.readObject();
                boolean to_save = false;
                for (UrlCacherData urlCacherData : new ArrayList<>(urls)) {
                    // Entries whose bytes decode to an empty string are dropped.
                    if (new String(urlCacherData.getData()).isEmpty()) {
                        urls.remove(urlCacherData);
                        to_save = true;
                        continue;
                    }
                    Date date = Calendar.getInstance().getTime();
                    long diff = date.getTime() - urlCacherData.getCreatedDate().getTime();
                    // Entries older than 14 whole days are dropped; the day count is truncated, so
                    // an entry 14 days and 23 hours old is kept and one 15 days old is removed.
                    if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 14) {
                        urls.remove(urlCacherData);
                        to_save = true;
                    }
                }
                // Saves once after pruning, and only if something was removed.
                if (to_save)
                    save();
            }
            object.close();
        }catch (Exception e){}
    }

    public void add(byte[] data,String type,String second_id,String token){
        // Empty data is never cached, so an empty response leaves any earlier entry for the same
        // key in place.
        if(data.length == 0 || new String(data).isEmpty()) return;
        urls.removeIf(urlCacherData -> urlCacherData.getType().equals(type) && urlCacherData.getId().equals(second_id) && urlCacherData.getToken().equals(token));
        urls.add(new UrlCacherData(data,type,second_id,Calendar.getInstance().getTime(),token));
        save();
    }

    public void add(byte[] data,String type,String second_id){
        if(data.length == 0 || new String(data).isEmpty()) return;
        urls.removeIf(urlCacherData -> urlCacherData.getType().equals(type) && urlCacherData.getId().equals(second_id) && urlCacherData.getToken().equals(AccountsManager.getToken()));
        urls.add(new UrlCacherData(data,type,second_id,Calendar.getInstance().getTime(),AccountsManager.getToken()));
        save();
    }

    /**
     * addT and getT address the entry of a type with no id under an explicit token.
     */
    public void addT(byte[] data,String type,String token){
        if(data.length == 0 || new String(data).isEmpty()) return;
        urls.removeIf(urlCacherData -> urlCacherData.getType().equals(type) && urlCacherData.getId().equals("") && urlCacherData.getToken().equals(token));
        urls.add(new UrlCacherData(data,type,"",Calendar.getInstance().getTime(),token));
        save();
    }

    public void add(byte[] data,String type){
        if(data.length == 0 || new String(data).isEmpty()) return;
        urls.removeIf(urlCacherData -> urlCacherData.getType().equals(type) && urlCacherData.getId().equals("") && urlCacherData.getToken().equals(AccountsManager.getToken()));
        urls.add(new UrlCacherData(data,type,"",Calendar.getInstance().getTime(),AccountsManager.getToken()));
        save();
    }

    public void save(){
        CacheManager.saveObject("requests", "other", CacheManager.fileDir,urls);
    }

    /**
     * Matches on type and id across all tokens and saves after each match.
     */
    public void remove(String type,String second_id){
        for (UrlCacherData urlCacherData : new ArrayList<>(urls)) {
            if(urlCacherData.getType().equals(type) && urlCacherData.getId().equals(second_id)) {
                urls.remove(urlCacherData);
                save();
            }
        }
    }

    /**
     * Lookups scan in list order; because add first removes entries with the same key, entries
     * added through add leave at most one match per key.
     */
    public byte[] get(String type){
        for (UrlCacherData urlCacherData : urls) {
            if(urlCacherData.getType().equals(type) && urlCacherData.getId().equals("") && urlCacherData.getToken().equals(AccountsManager.getToken())){
                return urlCacherData.getData();
            }
        }
        return null;
    }

    public byte[] get(String type,String second_id){
        for (UrlCacherData urlCacherData : urls) {
            if(urlCacherData.getType().equals(type) && urlCacherData.getId().equals(second_id) && urlCacherData.getToken().equals(AccountsManager.getToken())){
                return urlCacherData.getData();
            }
        }
        return null;
    }

    public byte[] getT(String type,String token){
        for (UrlCacherData urlCacherData : urls) {
            if(urlCacherData.getType().equals(type) && urlCacherData.getId().equals("") && urlCacherData.getToken().equals(token)){
                return urlCacherData.getData();
            }
        }
        return null;
    }

    public byte[] get(String type,String second_id,String token){
        for (UrlCacherData urlCacherData : urls) {
            if(urlCacherData.getType().equals(type) && urlCacherData.getId().equals(second_id) && urlCacherData.getToken().equals(token)){
                return urlCacherData.getData();
            }
        }
        return null;
    }

    /**
     * Clears memory and deletes the stored file rather than writing an empty list.
     */
    public void removeAll(){
        urls.clear();
        CacheManager.remove("requests", "other", CacheManager.fileDir);
    }

    /**
     * Drops every entry of one account and saves after each removal.
     */
    public void removeAll(String token){
        for (UrlCacherData urlCacherData : new ArrayList<>(urls)) {
            if(urlCacherData.getToken().equals(token)){
                urls.remove(urlCacherData);
                save();
            }
        }
    }

    public long getFileSize(){
        try {
            return getBytesFromList(urls);
        }catch (IOException e){
            return 0;
        }
    }

    /**
     * Measures the list by serializing it into a byte array and taking its length, so the result
     * counts the serialized form and not just the data bytes; getFileSize reports 0 if this fails.
     */
    public long getBytesFromList(ArrayList list) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(list);
        oos.close();
        return baos.toByteArray().length;
    }

    /**
     * serialVersionUID is fixed so that lists written by save can still be read by load after the
     * class is recompiled.
     */
    public static class UrlCacherData implements Serializable {
        private Date created_date;
        private byte[] data;
        private String type, id, token;
        private static final long serialVersionUID = 1L;

        public UrlCacherData(byte[] data, String type, String id, Date created_date, String token) {
            this.data = data;
            this.type = type;
            this.id = id;
            this.created_date = created_date;
            this.token = token;
        }

        public byte[] getData() {
            return data;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public Date getCreatedDate() {
            return created_date;
        }

        public String getToken() {
            return token;
        }
    }

}
