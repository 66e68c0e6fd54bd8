// Stand-in for the Play800 data SDK (a reporting service): the login that LoginSDK reports.
package com.play800.CommonData;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginInfo {
    final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setUid(String uid) {
        values.put("uid", uid);
    }

    public void setSid(String sid) {
        values.put("sid", sid);
    }

    public void setUsername(String username) {
        values.put("username", username);
    }

    public void setRoleid(String roleid) {
        values.put("roleid", roleid);
    }

    public void setRolename(String rolename) {
        values.put("rolename", rolename);
    }

    public void setGold(String gold) {
        values.put("gold", gold);
    }

    public void setLevel(String level) {
        values.put("level", level);
    }

    public void setOnlinetime(String onlinetime) {
        values.put("onlinetime", onlinetime);
    }
}
