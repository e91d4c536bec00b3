/*
 * Holds one update offer: target version name and code, description, download URL, and an abolish
 * threshold with a required count. It decides, from the installed package's version code, whether
 * to offer the update or abolish the installed build. An instance is filled from an XML stream,
 * from a file written by saveToFile, or from a Parcel. toJson is the shared form that saveToFile
 * and writeToParcel serialize, and readFromJson reads it back. Abolish counts live in
 * UpdateRecordStore, keyed by installed version code, so abolish() raises the count that
 * shouldAbolish compares with abolishTimes.
 */
package com.brivanix.game.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import com.brivanix.game.util.GzipUtil;
import com.brivanix.game.storage.StorageFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UpdateInfo implements Parcelable {

    public String versionName;
    public long versionCode;
    public String description;
    public String url;
    /**
     * Not part of toJson, so saveToFile drops it; only the Parcel carries it, as a trailing int.
     */
    public boolean downloaded;
    /**
     * Defaults to true, and only the XML tag A changes it: to true when its text is 0, to false
     * for any other number. Neither JSON nor the Parcel carries it.
     */
    public boolean notify = true;
    public boolean ignorable;
    /**
     * Installed version codes at or below this value count toward abolishing; it is compared with
     * the int from getVersionCode.
     */
    public long abolishBelowCode;
    public int abolishTimes;

    public UpdateInfo() {
    }

    /**
     * Reads must follow writeToParcel's order: the JSON string first, then downloaded as 1 or 0. If
     * the JSON is unparsable, the fields keep their defaults but downloaded is still read.
     */
    protected UpdateInfo(android.os.Parcel in) {
        try {
            readFromJson(new JSONObject(in.readString()));
        }catch(JSONException e){}
        downloaded = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the whole file and parses it as JSON. When fv is 1 or more, the real fields sit
     * gzip-encoded under data, as saveToFile writes them; a missing or 0 fv means they are at top
     * level. Parse and I/O errors propagate, and the stream is closed either way.
     */
    public UpdateInfo(File from) throws Exception {
        FileInputStream inputStream = null;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        int len = 0;
        try {
            inputStream = new FileInputStream(from);
            while ((len = inputStream.read(buf)) != -1)
                bytesOut.write(buf, 0, len);

            byte[] data = bytesOut.toByteArray();
            // Decodes the bytes with the platform default charset, the same charset getBytes uses
            // in saveToFile.
            JSONObject json = new JSONObject(new String(data));
            int version = json.optInt("fv");
            if( version >= 1 ){
                String desc = GzipUtil.decode(json.optString("data"));
                readFromJson(new JSONObject(desc));
            }else{
                readFromJson(json);
            }
        }finally{
            if(inputStream != null){
                try {
                    inputStream.close();
                }catch (IOException e){}
            }
        }
    }

    /**
     * Walks a UTF-8 XML document and fills fields from the text of known tags found anywhere in
     * it; other tags are ignored. VERNAME, VERCODE, URL, DESC and V- match case-insensitively, A
     * and N only exactly. A non-numeric code or count throws NumberFormatException.
     */
    public UpdateInfo(InputStream in) throws Exception {
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(in,"utf-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("VERNAME".equalsIgnoreCase(pullParser.getName())) {
                        versionName = pullParser.nextText();
                    } else if ("VERCODE".equalsIgnoreCase(pullParser.getName())) {
                        versionCode = Long.parseLong(pullParser.nextText());
                    } else if ("URL".equalsIgnoreCase(pullParser.getName())) {
                        url = pullParser.nextText();
                    } else if ("DESC".equalsIgnoreCase(pullParser.getName())) {
                        description = pullParser.nextText();
                    } else if ("V-".equalsIgnoreCase(pullParser.getName())) {
                        abolishBelowCode = Long.parseLong(pullParser.nextText());
                    } else if ("A".equals(pullParser.getName())) {
                        notify = Integer.parseInt(pullParser.nextText()) == 0;
                    } else if ("N".equals(pullParser.getName())) {
                        abolishTimes = Integer.parseInt(pullParser.nextText());
                    }
                    break;
            }

            eventType = pullParser.next();
        }
    }

    /**
     * Missing keys give 0 or an empty string, so a description read here is never null and
     * needsUpdate then depends only on the version codes. Fields outside toJson, such as url and
     * downloaded, are left unchanged.
     */
    private void readFromJson(JSONObject json){
        versionCode = json.optLong("vc");
        versionName = json.optString("vn");
        description = json.optString("desc");
        abolishBelowCode = json.optInt("abolish");
        abolishTimes = json.optInt("abolish_times");
    }

    /**
     * Needs downloaded and an installed code at or below abolishBelowCode. It is then true once the
     * count recorded for this installed version reaches abolishTimes. An abolishTimes of 0 is true
     * at once.
     */
    public boolean shouldAbolish(Context context){
        // Example: abolishBelowCode 20, abolishTimes 3, installed code 18 and stored record 18:2
        // give false; one more abolish() stores 18:3 and this returns true.
        int currentVersion = getVersionCode(context);
        if( downloaded && currentVersion <= abolishBelowCode ){
            int times = UpdateRecordStore.getInstance().getAbolishTimes(currentVersion);
            return times >= abolishTimes;
        }
        return false;
    }

    public void abolish(Context context){
        int currentVersion = getVersionCode(context);
        if( downloaded && currentVersion <= abolishBelowCode ){
            UpdateRecordStore.getInstance().incrementAbolishTimes(currentVersion);
        }
    }

    /**
     * Example: installed code 12, versionCode 15 and a non-null description give true; equal codes
     * or a null description give false.
     */
    public boolean needsUpdate(Context context) {
        int vc = getVersionCode(context);
        if( vc < versionCode ){
            return description != null;
        }
        return false;
    }

    /**
     * Falls back to Integer.MAX_VALUE when the package lookup fails. That makes needsUpdate false,
     * and the abolish checks fail unless abolishBelowCode is at least that large.
     */
    private int getVersionCode(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Writes the envelope the File constructor reads: fv set to 1 and data holding the
     * gzip-encoded toJson string. Every failure is swallowed, so a caller cannot tell a missing or
     * partial file from success.
     */
    public void saveToFile(File file){
        OutputStream os = null;
        try {
            os = StorageFiles.openOutputStream(file);
            String data = GzipUtil.encode(toJson().toString());
            JSONObject json = new JSONObject();
            json.put("fv", 1);
            json.put("data", data);
            byte[] bytes = json.toString().getBytes();
            os.write(bytes, 0, bytes.length);
        }catch (FileNotFoundException e){

        }catch (Exception e){

        }finally {
            if( os != null ){
                try {
                    os.close();
                }catch (IOException e){}
            }
        }
    }

    /**
     * Serializes only the version, description and abolish fields. Putting a null value removes
     * the key, so a null versionName or description is absent from the result.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("vn", versionName);
            json.put("vc", versionCode);
            json.put("desc", description);
            json.put("abolish", abolishBelowCode);
            json.put("abolish_times", abolishTimes);
        }catch (JSONException e){}
        return json;
    }


    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // The order must match the Parcel constructor: the JSON string first, then downloaded.
        dest.writeString(toJson().toString());
        dest.writeInt(downloaded ? 1:0);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(android.os.Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
