/*
 * Stand-in for the strongSwan VPN client (its charon IKEv2 daemon and Android services), which
 * these machines cannot run. Only the members the SDK calls are here.
 */
package com.bravoto.sdk.vpn.strongswan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The VPN profiles, kept in an SQLite database of the app. The database stays open for the app's
 * life, so that open() and close() from several threads do not close it under another's feet.
 */
public class VpnProfileDataSource {
    private static final String TABLE = "vpnprofile";
    private static final String[] COLUMNS = {"_id", "name", "gateway", "vpn_type", "username", "password",
            "certificate", "user_certificate", "local_id", "remote_id", "mtu", "port", "split_tunneling"};

    private final SQLiteOpenHelper helper;

    public VpnProfileDataSource(Context context) {
        helper = new SQLiteOpenHelper(context, "strongswan.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, gateway TEXT,"
                        + " vpn_type TEXT, username TEXT, password TEXT, certificate TEXT, user_certificate TEXT,"
                        + " local_id TEXT, remote_id TEXT, mtu INTEGER, port INTEGER, split_tunneling INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Opens nothing in this stub, because the helper opens the database on first use in
     * database(); strongSwan's open() creates its database helper and opens the writable database
     * here.
     */
    public VpnProfileDataSource open() {
        return this;
    }

    /**
     * Closes nothing in this stub, unlike strongSwan, whose close() closes its database helper.
     */
    public void close() {
    }

    private SQLiteDatabase database() {
        return helper.getWritableDatabase();
    }

    /** Stores the profile and returns it with its new id, or null. */
    public VpnProfile insertProfile(VpnProfile profile) {
        long id = database().insert(TABLE, null, values(profile));
        if (id < 0) return null;
        profile.setId(id);
        return profile;
    }

    public boolean updateVpnProfile(VpnProfile profile) {
        return database().update(TABLE, values(profile), "_id = ?", new String[]{Long.toString(profile.getId())}) > 0;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return database().delete(TABLE, "_id = ?", new String[]{Long.toString(profile.getId())}) > 0;
    }

    public VpnProfile getVpnProfile(long id) {
        try (Cursor cursor = database().query(TABLE, COLUMNS, "_id = ?", new String[]{Long.toString(id)}, null, null, null)) {
            return cursor.moveToFirst() ? profile(cursor) : null;
        }
    }

    public List<VpnProfile> getAllVpnProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        try (Cursor cursor = database().query(TABLE, COLUMNS, null, null, null, null, null)) {
            while (cursor.moveToNext()) profiles.add(profile(cursor));
        }
        return profiles;
    }

    private static ContentValues values(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put("name", profile.getName());
        values.put("gateway", profile.getGateway());
        // Stores the enum constant's name, where strongSwan stores the type's own identifier
        // string and reads it back through VpnType.fromIdentifier rather than valueOf.
        values.put("vpn_type", profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put("username", profile.getUsername());
        values.put("password", profile.getPassword());
        values.put("certificate", profile.getCertificateAlias());
        values.put("user_certificate", profile.getUserCertificateAlias());
        values.put("local_id", profile.getLocalId());
        values.put("remote_id", profile.getRemoteId());
        values.put("mtu", profile.getMTU());
        values.put("port", profile.getPort());
        values.put("split_tunneling", profile.getSplitTunneling());
        return values;
    }

    private static VpnProfile profile(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.setId(cursor.getLong(0));
        profile.setName(cursor.getString(1));
        profile.setGateway(cursor.getString(2));
        profile.setVpnType(cursor.isNull(3) ? null : VpnType.valueOf(cursor.getString(3)));
        profile.setUsername(cursor.getString(4));
        profile.setPassword(cursor.getString(5));
        profile.setCertificateAlias(cursor.getString(6));
        profile.setUserCertificateAlias(cursor.getString(7));
        profile.setLocalId(cursor.getString(8));
        profile.setRemoteId(cursor.getString(9));
        profile.setMTU(cursor.isNull(10) ? null : cursor.getInt(10));
        profile.setPort(cursor.isNull(11) ? null : cursor.getInt(11));
        profile.setSplitTunneling(cursor.isNull(12) ? null : cursor.getInt(12));
        return profile;
    }
}
