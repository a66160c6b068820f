/*
 * Holds crew logo data keyed by integer id and returns the same map it was built with, not a copy.
 */
package com.jalvera.game.client.assets.data;

import com.jalvera.common.data.CrewLogoData;

import java.util.Map;

public class CrewLogoDataWrapper {

     private final Map<Integer, CrewLogoData> data;

     public CrewLogoDataWrapper(Map<Integer, CrewLogoData> data) {
          this.data = data;
     }

     public Map<Integer, CrewLogoData> getData() {
          return data;
     }
}
