package com.fr.json;

/**
 * Stand-in for the host's JSON object: org.json's, with the host's factory method.
 */
public class JSONObject extends org.json.JSONObject {

    public static JSONObject create() {
        return new JSONObject();
    }
}
