package com.renridor.flutter_singbox;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class DtoKt {
   /**
    * An empty list gives "[]".
    */
   public static final String stringListToJsonString(List<String> list) {
      String json = (new JSONArray(list)).toString();
      return json;
   }

   public static final String toJsonArrayString(List<NetworkInterfaceDto> list) throws JSONException {
      // Sized from the input list, since exactly one JSON entry is added per DTO.
      ArrayList list2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
      Iterator iterator = list.iterator();

      while (iterator.hasNext()) {
         NetworkInterfaceDto networkInterfaceDto = (NetworkInterfaceDto) iterator.next();
         // Input order is kept in the output array.
         list2.add(networkInterfaceDto.toJson());
      }

      String json = (new JSONArray(list2)).toString();
      return json;
   }
}
