package com.zallevio.eatsters

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zallevio.eatsters.server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/** The server the app talks to (AppTestRunner shares it with every sandbox). */
val appServer: BackendServer get() = AppTestRunner.server

/** A call to the backend replacement as another device (a friend, the restaurant's side) makes it. */
fun BackendServer.call(method: String, path: String, token: String? = null, json: String? = null, form: String? = null): JsonObject {
    val c = URL(url() + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    token?.let { c.setRequestProperty("Authorization", it) }
    if (json != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
    }
    if (form != null) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
    }
    val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
    return JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
}

/** An order of one Margherita at Pizzeria Napoli; [extra] adds fields of the order, e.g. `,"requested_time":123`. */
fun BackendServer.placeOrder(token: String, extra: String = ""","pick_up_option":1"""): Int {
    val body = """{"order":{"restaurant_id":1,"order_items_attributes":[{"meal_id":101,"amount":1}]$extra}}"""
    return call("POST", "v3/orders", token, body)["id"].asInt
}

/** A field of the server's record of the order [id] (for what no endpoint returns, e.g. who declined its invite). */
fun BackendServer.orderField(id: Int, field: String): Any? {
    val orders = BackendServer::class.java.getDeclaredField("orders").apply { isAccessible = true }.get(this) as List<*>
    val order = orders.first { o -> o!!.javaClass.getDeclaredField("id").apply { isAccessible = true }.get(o) == id }!!
    return order.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(order)
}

/** A field of the server's record of the user with [email] (for what no endpoint returns, e.g. the device token). */
fun BackendServer.userField(email: String, field: String): Any? {
    val users = BackendServer::class.java.getDeclaredField("users").apply { isAccessible = true }.get(this) as Map<*, *>
    val user = users.values.first { u -> u!!.javaClass.getDeclaredField("email").apply { isAccessible = true }.get(u) == email }!!
    return user.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(user)
}

/** A new user with no orders and no subscriptions; returns its token. */
fun BackendServer.register(email: String, extra: String = ""): String =
    call("POST", "v3/user/register", form = "email=$email&password=secret123$extra")["token"].asString

/** Runs [block] while the server drops the app's requests unanswered, as a device with no connection sees it. */
fun BackendServer.offline(block: () -> Unit) = answering("/v3/", { it.close() }, block)

/** Runs [block] while [answer] takes the app's requests under [path] in the server's place; gives [block]'s result. */
fun <T> BackendServer.answering(path: String, answer: (HttpExchange) -> Unit, block: () -> T): T {
    val http = BackendServer::class.java.getDeclaredField("http").apply { isAccessible = true }.get(this) as HttpServer
    http.createContext(path, answer)
    try {
        return block()
    } finally {
        http.removeContext(path)
    }
}

/** Hands [exchange] on to the server, which answers it as it answers any. */
fun BackendServer.answer(exchange: HttpExchange) {
    BackendServer::class.java.getDeclaredMethod("handle", HttpExchange::class.java).apply { isAccessible = true }.invoke(this, exchange)
}
