/*
 * Reads a launching Intent into the ActivityInput fields: location id, landscape uri, date, time,
 * live flag and default-launch flag. The location id comes from the "locationId" extra first, then
 * from a geoname_id in JSON data, then from the location_id query of an http weather URL. VIEW
 * data that is not JSON and is a file or content URI becomes the landscape uri. Notification
 * categories log analytics and may map the location to "#home". The last step decides whether the
 * launch counts as default.
 */
package app.main

import telemetry.Analytics as AnalyticsLogger
import android.content.Intent
import android.net.Uri
import host.AppHost
import java.util.regex.Pattern
import json.JsonUtil
import location.LocationIdUtil
import org.json.JSONException
import org.json.JSONObject
import rs.core.file.UriUtil
import rs.core.p
import time.TimeUtil
import ui.ActivityInput
import uris.UriInfoParser
import yo.activity.YoActivityInputException

class YoActivityInput : ActivityInput() {
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var urlDataString = intent.dataString
        val locationIdExtra = intent.getStringExtra("locationId")
        locationId = locationIdExtra
        // Extra ids must start with "#" or "gn:". Any other id throws IllegalStateException, after
        // locationId has already been set.
        if (locationIdExtra != null && !locationIdExtra.startsWith("#") && !locationIdExtra.startsWith("gn:")) {
            throw IllegalStateException("gn missing, id=" + locationIdExtra)
        }
        // Only VIEW intents with data that is not the literal "error" are parsed here.
        if ("android.intent.action.VIEW" == action && urlDataString != null && urlDataString != "error") {
            var js: JSONObject? = null
            // Data is searched for a location only when no extra id was given.
            if (locationId == null) {
                try {
                    // Data that fails to parse as JSON leaves js null, and it is then handled as a
                    // URI below.
                    js = JSONObject(urlDataString)
                    val geonameId = JsonUtil.getString(js, "geoname_id")
                    locationId = geonameId
                    if (geonameId != null) {
                        if (!geonameId.startsWith("gn:")) {
                            // A geoname_id without the "gn:" prefix is normalized by
                            // LocationIdUtil.
                            locationId = LocationIdUtil.normalize(geonameId)
                        }
                    }
                } catch (ignore: JSONException) {
                    js = null
                }
                if (locationId == null) {
                    val index = urlDataString.indexOf("http://")
                    if (index != -1) {
                        val uri = Uri.parse(urlDataString)
                        if (WEATHER_URL_PATTERN.matcher(urlDataString).matches()) {
                            val queryLocationId = uri.getQueryParameter("location_id")
                            locationId = queryLocationId
                            if (queryLocationId != null && !queryLocationId.startsWith("gn:")) {
                                throw IllegalStateException("gn missing, id=" + queryLocationId)
                            }
                        }
                    }
                }
            }
            // JSON data never sets landscapeUri, and only non-JSON data reaches this branch.
            if (js == null) {
                // web links are skipped, local file and content uris are opened
                if (urlDataString.indexOf("http://") == 0 || urlDataString.indexOf("https://") == 0 || UriUtil.isAppUri(urlDataString)) urlDataString = null
                if (urlDataString != null) {
                    p("YoActivityInput", "parse: view $urlDataString")

                    val uri = intent.data ?: throw IllegalStateException("Required value was null.")
                    val scheme = uri.scheme
                    // Any file-scheme URI is accepted as a landscape without further checks.
                    if (scheme != null && scheme.startsWith("file")) {
                        landscapeUri = uri.toString()
                    }
                    if (scheme != null && scheme.startsWith("content")) {
                        val uriInfo = UriInfoParser.parse(uri.toString())
                        val segment = uri.lastPathSegment
                        // A content URI whose last segment ends in ".yla" is accepted directly.
                        // Otherwise UriInfoParser decides: null throws after clearing
                        // landscapeUri, a landscape or photo is accepted, and anything else leaves
                        // landscapeUri unchanged.
                        if (segment != null && segment.endsWith(".yla")) {
                            landscapeUri = uri.toString()
                        } else if (uriInfo == null) {
                            landscapeUri = null
                            throw YoActivityInputException("Can not open uri")
                        } else if (uriInfo.isLandscape() || uriInfo.isPhoto()) {
                            landscapeUri = uri.toString()
                        }
                    }
                }
            }
        }
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification") || intent.hasCategory("alert_notification")) {
            if (intent.hasCategory("rain_notification")) {
                AnalyticsLogger.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                AnalyticsLogger.logEvent("temperature_leap_notification_app_opened", null)
            }
            if (intent.hasCategory("alert_notification")) {
                AnalyticsLogger.logEvent("alert_notification_app_opened", null)
                // An alert notification always opens the home location.
                locationId = "#home"
            }
            // A notification id equal to the resolved home id is rewritten to "#home", so both
            // forms are treated alike below.
            if (locationId != null) {
                val currentLocationId: String = AppHost.model.locationManager.resolveHomeId()
                if (locationId == currentLocationId) {
                    locationId = "#home"
                }
            }
        }

        date = TimeUtil.parseDate(intent.getStringExtra("date"))
        time = TimeUtil.parseTime(intent.getStringExtra("time"))
        // Reset here so that only the final branch can set it to true.
        isDefaultLaunch = false

        isLive = intent.getBooleanExtra("live", false)
        // Any action other than MAIN is never a default launch. A MAIN or null-action intent
        // counts as default only when the location is absent or home and no time, date, landscape
        // uri or "origin" extra is present. A MAIN intent for another location stays false.
        if (action != null && "android.intent.action.MAIN" != action) {
            // other sources
            isDefaultLaunch = false
        } else if (locationId == null || "#home" == locationId) {
            isDefaultLaunch = TimeUtil.isNaN(time) && TimeUtil.isNaN(date) && (landscapeUri == null) && (intent.getStringExtra("origin") == null)
        }
    }

    companion object {
        /**
         * Matches only http, ignores case, and must match the whole data string.
         */
        private val WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
