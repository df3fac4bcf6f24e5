/*
 * Caches app state as JSON strings in the activity's secure preferences, with one key per kind of
 * data, using a single Gson instance that has date adapters registered. Most getters deserialize
 * inside a try block and fall back to null or an empty collection. Setters serialize and save with
 * apply, except setMapLayout, which commits. Geo fences are stored under a key prefix followed by
 * the location id. clear drops session data but keeps the runtime configuration, the analytics
 * flag, the map layout and the saved position and zoom.
 */
package com.zendavio.basebookingapp.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerData;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.UTCDate;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.tools.DateTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.UTCDateTimeTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.UTCDateTypeAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class CacheAdapter {

    private static final String RUNTIME_CONFIG_KEY = "runtime_config";
    private static final String USE_ANALYTICS_KEY = "use_analytics";

    /**
     * Although these fields are not final, they serve as fixed preference keys.
     */
    private static String REQUEST_PARAMETER_KEY = "request_parameter";
    private static String PROFILE_KEY = "profile";
    private static String SELECTED_CUSTOMER_KEY = "selected_customer";

    private static String PROVIDER_CONFIG_KEY = "provider_config";
    private static String RESERVATIONS_KEY = "reservations";

    /**
     * This is a prefix. A fence for location 42 is stored under "geo_fences42", and
     * removeAllGeoFences deletes every key that starts with it.
     */
    private static String GEO_FENCES_KEY = "geo_fences";
    private static String LAYER_DATA_KEY = "layer_data";

    private static String DRIVERS_KEY = "drivers";

    private static String MAP_LAYOUT_KEY = "mapLayout";

    private static String QUESTION_DEFINITIONS_KEY = "questionDefinitions";

    private static String LAST_USED_KM_KEY = "lastUsedKM";

    private static String LAT_LNG_ZOOM_KEY = "latLngZoom";

    /**
     * Shared by every getter and setter, so Date, UTCDate and DateTime values are written and read
     * back through the same adapters.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(UTCDate.class, new UTCDateTypeAdapter())
            .registerTypeAdapter(DateTime.class, new UTCDateTimeTypeAdapter()).create();

    public static Gson getGson() {
        return gson;
    }
    
    public static void clear(AbstractWebserviceActivity context) {
        // Every removal is batched into one editor; the geo fences are removed afterwards in a
        // separate edit because their keys depend on location ids.
        context.getSecurePreferences().edit().remove(REQUEST_PARAMETER_KEY).remove(PROFILE_KEY).remove(SELECTED_CUSTOMER_KEY).remove(DRIVERS_KEY).remove(PROVIDER_CONFIG_KEY)
                             .remove(RESERVATIONS_KEY).remove(LAYER_DATA_KEY).remove(QUESTION_DEFINITIONS_KEY).remove(LAST_USED_KM_KEY).apply();
        removeAllGeoFences(context);
    }

    public static RequestParameter getRequestParameter(AbstractWebserviceActivity context) {
        RequestParameter requestParameter = null;
        try {
            // When nothing is stored, the empty default makes Gson return null. Unlike the other
            // getters, a parse failure is logged here before null is returned.
            requestParameter = gson.fromJson(context.getSecurePreferences().getString(REQUEST_PARAMETER_KEY, ""), RequestParameter.class);
        } catch (Exception e) {context.log("" + e);}
        return requestParameter;
    }

    public static void setRequestParameter(AbstractWebserviceActivity context, RequestParameter requestParameter) {
        context.getSecurePreferences().edit().putString(REQUEST_PARAMETER_KEY, gson.toJson(requestParameter)).apply();
    }

    public static Profile getProfile(AbstractWebserviceActivity context) {
        Profile profile = null;
        try {
            profile = gson.fromJson(context.getSecurePreferences().getString(PROFILE_KEY, ""), Profile.class);
        } catch (Exception e) {}
        return profile;
    }

    public static void setProfile(AbstractWebserviceActivity context, Profile profile) {
        context.getSecurePreferences().edit().putString(PROFILE_KEY, gson.toJson(profile)).apply();
    }

    public static Customer getSelectedCustomer(AbstractWebserviceActivity context) {
        Customer customer = null;
        try {
            customer = gson.fromJson(context.getSecurePreferences().getString(SELECTED_CUSTOMER_KEY, ""), Customer.class);
        } catch (Exception e) {}
        return customer;
    }

    public static void setSelectedCustomer(AbstractWebserviceActivity context, Customer selectedCustomer) {
        context.getSecurePreferences().edit().putString(SELECTED_CUSTOMER_KEY, gson.toJson(selectedCustomer)).apply();
    }

    public static ProviderConfiguration getProviderConfiguration(AbstractWebserviceActivity context) {
        ProviderConfiguration providerConfiguration = null;
        try {
            providerConfiguration = gson.fromJson(context.getSecurePreferences().getString(PROVIDER_CONFIG_KEY, ""), ProviderConfiguration.class);
        } catch (Exception e) {}
        return providerConfiguration;
    }

    public static void setProviderConfiguration(AbstractWebserviceActivity context, ProviderConfiguration providerConfiguration) {
        context.getSecurePreferences().edit().putString(PROVIDER_CONFIG_KEY, gson.toJson(providerConfiguration)).apply();
    }

    public static void clearReservations(AbstractWebserviceActivity context) {
        context.getSecurePreferences().edit().remove(RESERVATIONS_KEY).apply();
    }

    public static ArrayList<Reservation> getReservations(AbstractWebserviceActivity context) {
        ArrayList<Reservation> reservations;
        try {
            String json = context.getSecurePreferences().getString(RESERVATIONS_KEY, "");
            // The raw JSON is logged on both read and write.
            context.log("Get reservations: " + json);
            // A parse exception yields an empty list. A missing key gives the empty default
            // string, for which Gson returns null, so callers can still receive null.
            reservations = gson.fromJson(json, new TypeToken<ArrayList<Reservation>>() {}.getType());
        } catch (Exception e) {
            reservations = new ArrayList<Reservation>();
        }
        return reservations;
    }

    public static void setReservations(AbstractWebserviceActivity context, ArrayList<Reservation> reservations) {
        String jsonReservation = gson.toJson(reservations);
        context.log("Save reservations: " + jsonReservation);
        context.getSecurePreferences().edit().putString(RESERVATIONS_KEY, jsonReservation).apply();
    }

    public static ArrayList<Driver> getDrivers(AbstractWebserviceActivity context) {
        ArrayList<Driver> drivers = null;
        try {
            // Returns null when nothing is stored or parsing fails.
            drivers = gson.fromJson(context.getSecurePreferences().getString(DRIVERS_KEY, ""), new TypeToken<ArrayList<Driver>>() {}.getType());
        } catch (Exception e) {}
        return drivers;
    }

    public static void setDrivers(AbstractWebserviceActivity context, ArrayList<Driver> drivers) {
        context.getSecurePreferences().edit().putString(DRIVERS_KEY, gson.toJson(drivers)).apply();
    }

    public static RuntimeConfiguration getRuntimeConfiguration(AbstractWebserviceActivity context) {
        // The "{}" default produces a configuration object with default field values. There is no
        // try block here, so malformed stored JSON throws to the caller.
        return gson.fromJson(context.getSecurePreferences().getString(RUNTIME_CONFIG_KEY, "{}"),
                RuntimeConfiguration.class);
    }

    public static void setRuntimeConfiguration(AbstractWebserviceActivity context, RuntimeConfiguration runtimeConfiguration) {
        context.getSecurePreferences().edit().putString(RUNTIME_CONFIG_KEY, gson.toJson(runtimeConfiguration)).apply();
    }

    public static MapLayout getMapLayout(AbstractWebserviceActivity context) {
        return gson.fromJson(context.getSecurePreferences().getString(MAP_LAYOUT_KEY, "{}"), MapLayout.class);
    }

    public static void setMapLayout(AbstractWebserviceActivity context, MapLayout mapLayout) {
        // commit writes synchronously, whereas every other setter in this class uses the
        // asynchronous apply.
        context.getSecurePreferences().edit().putString(MAP_LAYOUT_KEY, gson.toJson(mapLayout)).commit();
    }

    private static int getLocationIdFromGeoFence(FeatureCollection fc) {
        // The location id is taken from the first feature only; a collection with no features
        // makes get(0) throw.
        return fc.getFeatures().get(0).getProperties().getLocationId();
    }

    public static void addGeoFence(AbstractWebserviceActivity context, FeatureCollection fc) {
        context.getSecurePreferences().edit().putString(GEO_FENCES_KEY + getLocationIdFromGeoFence(fc), gson.toJson(fc)).apply();
    }

    public static void removeAllGeoFences(AbstractWebserviceActivity context) {
        SecurePreferences.Editor securePreferencesBuilder = context.getSecurePreferences().edit();
        // Keys are collected from a snapshot of all entries and removed through one editor that is
        // applied once.
        Set<String> keys = context.getSecurePreferences().getAll().keySet();
        for (String key : keys) {
            if (key != null && key.startsWith(GEO_FENCES_KEY)) {
                securePreferencesBuilder.remove(key);
            }
        }
        securePreferencesBuilder.apply();
    }

    public static boolean containsGeoFence(AbstractWebserviceActivity context, int locationId) {
        return context.getSecurePreferences().contains(GEO_FENCES_KEY + locationId);
    }

    public static FeatureCollection getGeoFence(AbstractWebserviceActivity context, int locationId) {

        // The contains check means an absent fence returns null instead of parsing the "{}"
        // default into an empty collection.
        return !context.getSecurePreferences().contains(GEO_FENCES_KEY + locationId) ? null :
                gson.fromJson(context.getSecurePreferences().getString(GEO_FENCES_KEY + locationId, "{}"), FeatureCollection.class);
    }

    public static void addLayerData(AbstractWebserviceActivity context, LayerData layerData) {
        // Read, add and write back the whole set. Because HashSet.add does not replace an equal
        // element, re-adding a LayerData that is equal to a stored one keeps the stored version.
        HashSet<LayerData> layerDataSet = getAllLayerData(context);
        layerDataSet.add(layerData);
        setLayerData(context, layerDataSet);
    }

    public static LayerData getLayerData(AbstractWebserviceActivity context, Layer layer) {
        HashSet<LayerData> layerDataSet = getAllLayerData(context);
        // A linear scan comparing each entry's layer by equals; null is returned when none
        // matches.
        for (LayerData layerData : layerDataSet) {
            if (layerData.getLayer().equals(layer)) {
                return layerData;
            }
        }
        return null;
    }

    public static HashSet<LayerData> getAllLayerData(AbstractWebserviceActivity context) {
        HashSet<LayerData> layerDataSet;
        try {
            // Defaults to an empty JSON array, and any parse failure also yields an empty set, so
            // callers never get null from this method.
            layerDataSet = gson.fromJson(context.getSecurePreferences().getString(LAYER_DATA_KEY, "[]"), new TypeToken<HashSet<LayerData>>() {}.getType());
        } catch (Exception e) {
            layerDataSet = new HashSet<>();
        }
        return layerDataSet;
    }

    public static void setLayerData(AbstractWebserviceActivity context, HashSet<LayerData> layerDataSet) {
        context.getSecurePreferences().edit().putString(LAYER_DATA_KEY, gson.toJson(layerDataSet)).apply();
    }

    public static boolean containsQuestionDefinitions(AbstractWebserviceActivity context, int reservationId) {
        try {
            // The int id is boxed as the map key. The catch covers a null map, and a missing entry
            // returns false.
            return getAllQuestionDefinitions(context).get(reservationId) != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    public static HashMap<Integer, ArrayList<QuestionDefinition>> getAllQuestionDefinitions(AbstractWebserviceActivity context) {
        HashMap<Integer, ArrayList<QuestionDefinition>> questionDefinitionHashMap;
        try {
            // Any parse failure falls back to an empty map, so the callers below can work on the
            // result directly.
            questionDefinitionHashMap = gson.fromJson(context.getSecurePreferences().getString(QUESTION_DEFINITIONS_KEY, "[]"), new TypeToken<HashMap<Integer, ArrayList<QuestionDefinition>>>() {}.getType());
        } catch (Exception e) {
            questionDefinitionHashMap = new HashMap<>();
        }
        return questionDefinitionHashMap;
    }

    public static void setAllQuestionDefinitions(AbstractWebserviceActivity context, HashMap<Integer, ArrayList<QuestionDefinition>> questionDefinitionHashMap) {
        context.getSecurePreferences().edit().putString(QUESTION_DEFINITIONS_KEY, gson.toJson(questionDefinitionHashMap)).apply();
    }

    public static void addQuestionDefinitions(AbstractWebserviceActivity context, int reservationId, ArrayList<QuestionDefinition> questionDefinitions) {
        HashMap<Integer, ArrayList<QuestionDefinition>> questionDefinitionHashMap = getAllQuestionDefinitions(context);
        // Overwrites any definitions already stored for this reservation id.
        questionDefinitionHashMap.put(reservationId, questionDefinitions);
        setAllQuestionDefinitions(context, questionDefinitionHashMap);
    }

    public static ArrayList<QuestionDefinition> getQuestionDefinitions(AbstractWebserviceActivity context, int reservationId, ArrayList<QuestionAskTime> questionAskTimes) {
        ArrayList<QuestionDefinition> questionDefinitions;
        try {
            // Keeps only definitions whose ask time is in the given list. For example, stored [A
            // asked at X, B asked at Y] filtered by [X] returns [A]. A missing entry or a null
            // list throws a NullPointerException, which yields an empty list.
            ArrayList<QuestionDefinition> fetchedQuestionDefinitions = getAllQuestionDefinitions(context).get(reservationId);
            questionDefinitions = new ArrayList<>();
            for (QuestionDefinition questionDefinition : fetchedQuestionDefinitions) {
                if (questionAskTimes.contains(questionDefinition.getWhenToAsk())) {
                    questionDefinitions.add(questionDefinition);
                }
            }
        } catch (NullPointerException e) {
            questionDefinitions = new ArrayList<>();
        }
        return questionDefinitions;
    }

    public static int getLastUsedKM(AbstractWebserviceActivity context) {
        // Returns 0 when no value has been stored yet.
        return context.getSecurePreferences().getInt(LAST_USED_KM_KEY, 0);
    }

    public static void setLastUsedKM(AbstractWebserviceActivity context, int km) {
        context.getSecurePreferences().edit().putInt(LAST_USED_KM_KEY, km).apply();
    }

    public static LatLngZoom getLatLngZoom(AbstractWebserviceActivity context) {
        LatLngZoom latLngZoom = null;
        try {
            latLngZoom = gson.fromJson(context.getSecurePreferences().getString(LAT_LNG_ZOOM_KEY, ""), LatLngZoom.class);
        } catch (Exception e) {}
        return latLngZoom;
    }

    public static void setLatLngZoom(AbstractWebserviceActivity context, LatLngZoom latLngZoom) {
        context.getSecurePreferences().edit().putString(LAT_LNG_ZOOM_KEY, gson.toJson(latLngZoom)).apply();
    }

    public static boolean getUseAnalytics(AbstractWebserviceActivity context) {
        // Analytics counts as enabled until a value has been stored.
        return context.getSecurePreferences().getBoolean(USE_ANALYTICS_KEY, true);
    }

    public static void setUseAnalytics(AbstractWebserviceActivity context, boolean useAnalytics) {
        context.getSecurePreferences().edit().putBoolean(USE_ANALYTICS_KEY, useAnalytics).apply();
    }

}
