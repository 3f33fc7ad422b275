/*
 * Holds a user's first name, last name, email and a picture, where the picture URL sits two levels
 * down: getPicture().getData().getUrl(). Each level may be null, so reading the URL needs a null
 * check at every step. Both picture classes are inner classes and need an enclosing GetFBUserInfo
 * to be constructed.
 */
package com.f2p.face2place.handlers.jsonformats;

public class GetFBUserInfo {
    private String first_name;
    private String last_name;
    private String email;
    private GetFBUserInfoPictureData picture;

    /**
     * Stores the four values unchecked.
     */
    public GetFBUserInfo(String first_name,String last_name,String email,GetFBUserInfoPictureData picture){
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.picture = picture;
    }

    public String getFirstName() {
        return first_name;
    }
    public String getLastName() {
        return last_name;
    }
    public String getEmail() {
        return email;
    }
    public GetFBUserInfoPictureData getPicture() {
        return picture;
    }

    public class GetFBUserInfoPictureDataUserPicture{
        private String url;

        public GetFBUserInfoPictureDataUserPicture(String url){
            this.url = url;
        }
        public String getUrl() {
            return url;
        }
    }

    public class GetFBUserInfoPictureData{
        private GetFBUserInfoPictureDataUserPicture data;

        public GetFBUserInfoPictureData(GetFBUserInfoPictureDataUserPicture data){
            this.data = data;
        }
        public GetFBUserInfoPictureDataUserPicture getData() {
            return data;
        }
    }
}
