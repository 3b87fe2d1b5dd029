/*
 * Builds a weather snapshot from JSON text: the place name, the temperature in Celsius, humidity,
 * cloud cover and the icon of the first listed condition.
 */
package com.ralretec.app.android.domain;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import lombok.Data;

@Data
public class Weather implements Serializable {

    String name;
    double temp;
    double humidity;
    double clouds;
    String icon;

    public Weather(String input) {
        Gson gson = new Gson();
        // Gson turns untyped numbers into Double and nested objects into LinkedTreeMap, which is
        // why the casts below hold; a missing key gives null, and the cast or unboxing then
        // throws.
        HashMap<String, Object> json = gson.fromJson(input, HashMap.class);

        name = (String) json.get("name");

        LinkedTreeMap<String, Object> main = (LinkedTreeMap<String, Object>) json.get("main");
        temp = (double) main.get("temp");
        temp = temp - 273.15;   // 켈빈 to 섭씨
        humidity = (double) main.get("humidity");

        LinkedTreeMap<String, Object> clouds = (LinkedTreeMap<String, Object>) json.get("clouds");
        this.clouds = (double) clouds.get("all");

        List<LinkedTreeMap> weatherList = (List<LinkedTreeMap>) json.get("weather");
        LinkedTreeMap<String, Object> weatherMap = weatherList.get(0);
        icon = (String) weatherMap.get("icon");
    }
}
