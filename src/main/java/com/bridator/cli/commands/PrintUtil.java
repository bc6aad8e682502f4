/*
 * Turns a server JSON reply into shell output: a non-null errMsg field wins over the given success
 * text.
 */
package com.bridator.cli.commands;

import javax.json.JsonObject;

public class PrintUtil {

    public static String catchError(JsonObject obj, String out) {
        String errMsg = obj.getString("errMsg", null);
        if (errMsg != null) {
            return "Error: " + errMsg;
        }
        return out;
    }
}
