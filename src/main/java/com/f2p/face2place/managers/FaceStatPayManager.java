/*
 * Wraps GetPayStat, a read-only holder for an id, avatar, name and fasestat string. The
 * constructor overwrites the field defaults, so every value comes from its arguments, nulls
 * included.
 */
package com.f2p.face2place.managers;

public class FaceStatPayManager {

  public static class GetPayStat {

    private String id = null;
    private String avatar = "";
    private String name;
    private String fasestat;

    public GetPayStat(String id, String avatar, String name, String fasestat) {
      this.id = id;
      this.avatar = avatar;
      this.name = name;
      this.fasestat = fasestat;
    }

    public String getId() {
      return id;
    }

    public String getAvatar() {
      return avatar;
    }

    public String getName() {
      return name;
    }

    public String getFaseStat() {
      return fasestat;
    }
  }
}
