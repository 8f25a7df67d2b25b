/*
 * Starts MainActivity under Robolectric and registers three modules on an AppContext host. It
 * calls their functions and prints the results, then builds the three list views and hangs them in
 * a column inside the React root. Props come from example.json, and the test must set them only
 * after the views are attached. It then advances the main looper and real time together, draws the
 * decor view into a bitmap and stops the file server last, because the emoji view loads its uri
 * from that server while the looper runs.
 */
package com.ixvalix.nechat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import expo.modules.nechaticon.NechatAppIconModule
import expo.modules.nechatlist.NechatNativeListModule
import expo.modules.voippushtoken.ExpoVoipPushTokenModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * The start: MainActivity under Robolectric, then what the JavaScript app does when it opens, on
 * the stand-in host. The props come from example.json; example/ is served over HTTP on this
 * machine for the emoji. The screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
  // JavaScript hands objects as maps, arrays as lists and numbers as doubles.
  private fun js(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { js(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { js(value.get(it)) }
    is Number -> value.toDouble()
    else -> value
  }

  @Test
  fun start() {
    // Port 0 lets the system pick a free port, which is read back from server.address when the
    // emoji uri is built; backlog 0 takes the system default.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The request path is joined onto the example directory, so a request for /a.json reads
    // example/a.json.
    server.createContext("/") { exchange ->
      val body = File("example" + exchange.requestURI.path).readBytes()
      // The length header carries the exact byte count, and it is sent before the body is written.
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    // The example file is parsed once here, and every later prop is read from this one object.
    val example = JSONObject(File("example/example.json").readText())
    // The preview and the list both receive the appearance as JSON text, not as a map.
    val appearance = example.getJSONObject("appearance").toString()

    // setup() takes the activity through create, start and resume, so the content view and the
    // React root exist before views are added.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = AppContext(activity)
    host.register(NechatNativeListModule())
    host.register(NechatAppIconModule())
    host.register(ExpoVoipPushTokenModule())

    // Asynchronous functions come back as a HostPromise, and this unwraps it to its value, so
    // every result prints the same way.
    fun call(module: String, function: String, vararg args: Any?) =
      host.call(module, function, *args).let { if (it is AppContext.HostPromise) it.value else it }
    println("constants: " + host.constants("NechatNativeList"))
    println("battery: " + call("NechatNativeList", "batteryLevel"))
    println("performance: " + call("NechatNativeList", "performanceSnapshot"))
    println("navigation insets: " + call("NechatNativeList", "navigationButtonInsets"))
    // The token map goes through js, so its numbers reach the module as doubles.
    call("NechatNativeList", "setComposerTokenMap", js(example.getJSONObject("tokens")))
    val icon = example.getJSONObject("icon")
    // The icon number is passed as a double, the way JavaScript would send it.
    println("icon: " + call("NechatAppIcon", "setIcon", icon.getInt("icon").toDouble(), icon.getString("appearance")))
    println("accepted call: " + call("ExpoVoipPushToken", "getAcceptedCall"))
    println("full-screen calls: " + call("ExpoVoipPushToken", "canUseFullScreenIntent"))

    // The React root that the delegate mounted holds the three views, on the chat's background.
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    // The background is read as a colour string and parsed; parseColor throws on a string it
    // cannot read.
    column.setBackgroundColor(Color.parseColor(example.getJSONObject("appearance").getString("background")))
    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).addView(column)
    // The xhdpi qualifier gives a density of 2, so the 120dp preview is 240 px tall and the 96dp
    // emoji is 192 px square.
    val density = activity.resources.displayMetrics.density
    val preview = host.createView("NechatNativeList", "Preview")
    val emoji = host.createView("NechatNativeList", "Emoji")
    val list = host.createView("NechatNativeList", "List")
    column.addView(preview, LinearLayout.LayoutParams(-1, (120 * density).toInt()))
    column.addView(emoji, LinearLayout.LayoutParams((96 * density).toInt(), (96 * density).toInt()))
    // Width -1 matches the parent, and a height of 0 with weight 1 gives the list all the height
    // the preview and emoji leave.
    column.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))

    val message = example.getJSONObject("preview")
    // The payload goes over as JSON text, while width stays a number.
    host.setProp(preview, "presentation", mapOf(
      "payload" to message.getJSONObject("payload").toString(),
      "width" to message.getDouble("width"),
      "appearance" to appearance,
    ))
    val base = "http://127.0.0.1:${server.address.port}"
    for ((name, value) in js(example.getJSONObject("emoji")) as Map<*, *>) {
      host.setProp(emoji, name as String, if (name == "uri") base + value else value)
    }
    val chat = example.getJSONObject("list")
    val rows = chat.getJSONArray("rows")
    // Each row's payload object is replaced in place by its JSON text before js(chat) converts the
    // whole model.
    for (index in 0 until rows.length()) rows.getJSONObject(index).let { it.put("payload", it.getJSONObject("payload").toString()) }
    chat.put("appearance", appearance)
    host.setProp(list, "model", js(chat))
    // Playback is turned on only after the model is set, so it applies to rows that already exist.
    host.setProp(list, "playbackEnabled", true)

    // Layouts are built and animations loaded on background threads; give them a moment. Frames
    // come only as the clock moves, since the playing emoji asks for one on every frame.
    ShadowChoreographer.setPaused(true)
    // Each of the 100 rounds moves the looper clock by 33 ms and sleeps 20 ms of real time, about
    // 3.3 s of frames for roughly 2 s of background work.
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
      Thread.sleep(20)
    }
    println("events: " + host.events.map { it.name })
    val root = activity.window.decorView
    // The bitmap takes the decor view's laid-out size, so the screenshot covers the whole window.
    val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(screen))
    // The target directory has to exist already, because opening the output stream fails
    // otherwise.
    File("target/start.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screen saved: target/start.png")
    // stop(0) closes the server without waiting for open exchanges to finish.
    server.stop(0)
  }
}
