/*
 * Serializes lists to JSON array strings. Plain strings go in directly; network interface DTOs are
 * each turned into a JSONObject by their toJson first.
 */
package com.renridor.flutter_singbox;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DtoKt {
   public static final String stringListToJsonString(List<String> list) {
      return new JSONArray(list).toString();
   }

   public static final String toJsonArrayString(List<NetworkInterfaceDto> list) throws JSONException {
      // A List is always a Collection, so the capacity hint is its size; the default of 10 does
      // not apply.
      ArrayList<JSONObject> jsonObjects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
      Iterator<NetworkInterfaceDto> iterator = list.iterator();

      while (iterator.hasNext()) {
         jsonObjects.add(iterator.next().toJson());
      }

      return new JSONArray(jsonObjects).toString();
   }
}
