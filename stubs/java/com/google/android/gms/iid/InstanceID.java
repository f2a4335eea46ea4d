// Stand-in for Play services' InstanceID: a stable per-install instance id kept in preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).commit();
        }
        return new InstanceID(id);
    }

    public String getId() {
        return id;
    }
}
