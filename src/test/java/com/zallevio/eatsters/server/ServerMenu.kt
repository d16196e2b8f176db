package com.zallevio.eatsters.server

import com.google.gson.JsonObject

/** Takes the side dish [id] of the side dish category [category] off the menu ([hidden]) or puts it back. */
fun BackendServer.hideSideDish(category: Int, id: Int, hidden: Boolean) {
    @Suppress("UNCHECKED_CAST")
    val categories = BackendServer::class.java.getDeclaredField("sideDishCategories").apply { isAccessible = true }.get(this) as Map<Int, JsonObject>
    val side = categories[category]!!.getAsJsonArray("dish_category_side_dishes").map { it.asJsonObject }.first { it["id"].asInt == id }
    if (hidden) side.addProperty("is_hidden", true) else side.remove("is_hidden")
}
