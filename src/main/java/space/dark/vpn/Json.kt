package space.dark.vpn

import org.json.JSONArray
import org.json.JSONObject

/** The array's objects, skipping entries that are not objects. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
