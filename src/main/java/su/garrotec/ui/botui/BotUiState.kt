package su.garrotec.ui.botui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Without a provider, expressions see an empty variable map.
 */
val LocalBotUiVars = compositionLocalOf { BotUiVars(emptyMap()) }

/**
 * Extra bindings of the enclosing bot-ui scope, overlaid on the bot's
 * variables. Empty by default.
 */
val LocalBotUiScope = compositionLocalOf<Map<String, Any?>> { emptyMap() }

/** The binding environment for an expression inside a scope: the bot's
 * variables, overlaid by any bindings of the enclosing scope. */
@Composable
fun botUiEnv(): Map<String, Any?> {
    val app = LocalBotUiVars.current.values
    val scope = LocalBotUiScope.current
    // On a name clash, the scope binding wins over the bot variable. With no scope bindings, the
    // bot's map is returned as is.
    return if (scope.isEmpty()) app else app + scope
}

/** Converts a bot value to its org.json form; whole doubles become longs. */
fun botUiJson(v: Any?): Any = when (v) {
    // NULL keeps null-valued keys in the output. Whole doubles under 1e15 become longs: 3.0 gives
    // 3, while 2.5 and 1e16 stay doubles.
    null -> JSONObject.NULL
    is List<*> -> JSONArray().apply { v.forEach { put(botUiJson(it)) } }
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), botUiJson(x)) } }
    is Double -> if (v % 1.0 == 0.0 && abs(v) < 1e15) v.toLong() else v
    else -> v
}

/** A Lottie animation, rendered by the host. */
val LocalBotUiLottie = staticCompositionLocalOf<(@Composable (url: String, loop: Boolean, minProgress: Float, animate: Boolean, modifier: Modifier) -> Unit)?> { null }
/** A bot image / photo, rendered by the host. */
val LocalBotUiPhoto = staticCompositionLocalOf<(@Composable (url: String, fill: Boolean, modifier: Modifier) -> Unit)?> { null }
/**
 * Null when the host provides no sound player.
 */
val LocalBotUiSound = staticCompositionLocalOf<((url: String, volume: Float) -> Unit)?> { null }
val LocalBotUiApp = staticCompositionLocalOf<((appId: String, id: String) -> Unit)?> { null }
