/*
 * Turns a field map into one stored string, either as a rule-ordered delimited line or as JSON.
 */
package com.pelvara.SDK;

import com.pelvara.util.LogUtils;

import java.util.Map;

import org.json.JSONObject;

public class Map2String {

    /**
     * rule[0] gives how many header entries follow it, and field names start after those headers.
     * For rule {"1","v","a","b"}, the map {a:"x|y"} and div ",", fields a and b give "xy,," and
     * the trailing character is cut, returning "xy,". A non-numeric rule[0] throws
     * NumberFormatException out of this method.
     */
    public static String map2String(Map<String, String> map, String[] rule, String div){
        StringBuffer res0 = new StringBuffer();

        int minLength = Integer.parseInt(rule[0]) + 1; // rule length for judging
        if (rule.length > minLength){
            for (int j = minLength; j < rule.length; j ++){

                if (map.containsKey(rule[j])){
                    String str = map.get(rule[j]);
                    String tmp = "";
                    if (str != null && !str.isEmpty()) {
                        // Tabs, newlines, carriage returns and pipes are stripped so a value
                        // cannot add extra fields or lines.
                        tmp = str.replaceAll("[\\t\\n\\r]", "");
                        tmp = tmp.replaceAll("\\|", "");
                    }
                    res0.append(tmp);
                    res0.append(div);
                }else{
                    res0.append("");
                    res0.append(div);
                }

            }

            // Only one character is removed, so a multi-character div keeps part of its last copy.
            // A result of length 1 or less, such as a lone "," from one empty field, returns "".
            if (res0.length() > 1){
                res0.deleteCharAt(res0.length() - 1);  // last div will be droped
                return res0.toString();
            }

            LogUtils.e("parse str Conf E :");
            return "";

        }else {
            LogUtils.e("parse Conf E :");
            return "";
        }
    }

    /**
     * Returns null instead of throwing if JSON conversion fails.
     */
    public static String map2String(Map<String, String> map){

        try {
            JSONObject jso = new JSONObject(map);
            return jso.toString();
        }catch (Exception e){
            LogUtils.e("Map map2String Failed:" + e.toString());
        }

        return null;
    }

}
