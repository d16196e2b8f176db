// Stand-in for the Places SDK's PlacesClient (com.google.android.libraries.places, served only in
// versions unusable here): resolves a place id from the table of places that the backend replacement
// also offers as search predictions, the "places" list [{place_id, name, lat, lng}] of the JSON file
// named by the system property eatsters.places (default stubs/server/seed.json). An unknown id, or a
// file that can't be read, fails the task.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PlacesClient {

  public static final String PLACES_FILE_PROPERTY = "eatsters.places";

  public PlacesClient() {}

  public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
    String file = System.getProperty(PLACES_FILE_PROPERTY, "stubs/server/seed.json");
    JsonElement places;
    try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
      places = JsonParser.parseReader(reader).getAsJsonObject().get("places");
    } catch (IOException | RuntimeException e) {
      return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "Can't read places from " + file + ": " + e)));
    }
    if (places != null && places.isJsonArray()) {
      for (JsonElement element : places.getAsJsonArray()) {
        JsonObject place = element.getAsJsonObject();
        if (request.getPlaceId() != null && request.getPlaceId().equals(place.get("place_id").getAsString())) {
          boolean id = request.getPlaceFields().contains(Place.Field.ID);
          boolean name = request.getPlaceFields().contains(Place.Field.NAME);
          boolean latLng = request.getPlaceFields().contains(Place.Field.LAT_LNG);
          return Tasks.forResult(new FetchPlaceResponse(new Place(
              id ? request.getPlaceId() : null,
              name ? place.get("name").getAsString() : null,
              latLng ? new LatLng(place.get("lat").getAsDouble(), place.get("lng").getAsDouble()) : null)));
        }
      }
    }
    return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place with id " + request.getPlaceId())));
  }
}
