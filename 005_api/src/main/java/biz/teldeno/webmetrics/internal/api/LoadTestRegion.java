package biz.teldeno.webmetrics.internal.api;

/**
 * Enum that represents all possible load test regions and locations.
 */
public enum LoadTestRegion {
       US_EAST,
       US_WEST,
       EU_WEST,
       AP_SOUTHEAST,
       AP_NORTHEAST;


       /**
        * Returns a short location code for the region; the final fallback is reached only if a
        * constant is added without a case.
        */
       public String getLocation() {
           switch(this) {
               case AP_NORTHEAST: return "TOKYO";
               case AP_SOUTHEAST: return "SING";
               case EU_WEST: return "DUBLIN";
               case US_EAST: return "DC";
               case US_WEST: return "SF";
           }
           
           return "UNKNOWN";
       }

}
