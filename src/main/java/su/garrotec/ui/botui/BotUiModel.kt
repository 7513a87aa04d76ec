/*
 * Turns a bot message that begins with a version prefix into a typed BotUiSpec tree, or returns
 * null when it cannot. parseBotUi reads the JSON root and the theme. parseNodes and parseNode then
 * walk the body recursively, and parseBareNode dispatches on each object's type, with effects,
 * action, parseButton, parseShapes and options building the interactive parts. The theme accent is
 * parsed first and passed down every call, so an unparsable color anywhere in the tree falls back
 * to it. Strings, lists and numbers are truncated, capped or clamped on the way in, and a node
 * missing its required fields is dropped instead of failing the whole message; botUiPreview reuses
 * the parser to pick a short text.
 */
package su.garrotec.ui.botui

import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * The raw message must begin with this exact text, trailing newline included; any other message is
 * not treated as a bot UI at all.
 */
const val BOT_UI_PREFIX = "GARROTEC_UI_V1\n"
/**
 * Upper bound for plain string values kept by jsonValue, and the highest max length an input node
 * may ask for.
 */
const val MAX_TEXT = 1000
/**
 * Most elements jsonValue reads from one JSON array held inside a value; later elements are
 * ignored.
 */
const val MAX_LIST = 200
const val MAX_ROWS = 50

/**
 * parseNodes returns nothing once depth exceeds this; with the body at depth 0, nodes nest at most
 * seven levels, and children of a depth-6 container come back empty.
 */
private const val MAX_DEPTH = 6
/**
 * Cap per array, not per tree: each body, children or empty array contributes at most this many
 * entries, so a whole tree can hold more.
 */
private const val MAX_NODES = 160
/**
 * Shape objects read per canvas node; entries past this count are not looked at.
 */
const val MAX_SHAPES = 200
/**
 * Lottie data longer than this many characters, counted after serialising an inline object, drops
 * the node.
 */
private const val MAX_LOTTIE_CHARS = 400_000

/**
 * Upper clamp for a timer's tick limit.
 */
const val MAX_TICKS = 100_000

/**
 * parseShapes skips any shape whose kind is not in this set.
 */
private val SHAPE_KINDS = setOf("circle", "rect", "line", "text")

/**
 * A clock format outside this set is replaced by time.
 */
private val CLOCK_FORMATS = setOf("time", "seconds", "date", "full")

/**
 * An input kind outside this set is replaced by text.
 */
private val INPUT_KINDS = setOf("text", "multiline", "number", "phone", "email")

/**
 * Returns null for a missing prefix, malformed JSON, any exception raised while parsing, or a body
 * that yields no usable node.
 */
fun parseBotUi(raw: String): BotUiSpec? {
    if (!raw.startsWith(BOT_UI_PREFIX)) return null
    return try {
        // The text after the prefix is trimmed before parsing, so surrounding whitespace does not
        // matter.
        val root = JSONObject(raw.removePrefix(BOT_UI_PREFIX).trim())
        // A missing theme object behaves like an empty one, so every theme field below takes its
        // default.
        val themeJson = root.optJSONObject("theme") ?: JSONObject()
        // The accent is read first because it is the fallback for every other color in the
        // message, including colors inside nodes parsed later.
        val accent = parseColor(themeJson.optString("accent"), Color(0xFF22D3EE))
        val theme = BotUiTheme(
            accent = accent,
            background = parseColor(themeJson.optString("background"), Color(0xFF0B1B2A)),
            surface = parseColor(themeJson.optString("surface"), Color(0xFF10243A)),
            ink = parseColor(themeJson.optString("ink"), Color(0xFFE6F1FF)),
            muted = parseColor(themeJson.optString("muted"), Color(0xFF7F95B0)),
            radius = themeJson.optDouble("radius", 18.0).toFloat().coerceIn(0f, 32f)
        )
        val body = parseNodes(root.optJSONArray("body"), accent)
        // A body whose entries are all rejected, for example all of unknown types, rejects the
        // whole message.
        if (body.isEmpty()) return null
        // For force, each string is cut to 40 characters and only the first 32 entries are
        // considered before blanks are removed, so a blank entry still uses up one of the 32
        // slots.
        BotUiSpec(
            id = root.optString("id").take(64),
            theme = theme,
            enter = root.optString("enter", "rise"),
            body = body,
            state = jsonMap(root.optJSONObject("state")),
            force = strings(root.optJSONArray("force"), 40)
                .take(32).filter { it.isNotBlank() }.toSet()
        )
    } catch (e: Throwable) {
        // Throwable is caught, so any failure anywhere in the tree yields null instead of
        // propagating to the caller.
        null
    }
}

/**
 * Shared entry point for body and child lists. Entries that are not JSON objects, or that
 * parseNode rejects, are skipped without stopping the loop.
 */
private fun parseNodes(array: JSONArray?, accent: Color, depth: Int = 0): List<BotUiNode> {
    if (array == null || depth > MAX_DEPTH) return emptyList()
    val result = ArrayList<BotUiNode>()
    val count = minOf(array.length(), MAX_NODES)
    for (index in 0 until count) {
        val item = array.optJSONObject(index) ?: continue
        val node = parseNode(item, accent, depth) ?: continue
        result.add(node)
    }
    return result
}

private fun parseNode(item: JSONObject, accent: Color, depth: Int): BotUiNode? {
    val node = parseBareNode(item, accent, depth) ?: return null
    // A non-blank show_if of up to 300 characters wraps the node in Visible. The condition is only
    // stored as text here, not evaluated.
    val cond = item.optString("show_if").take(300)
    return if (cond.isNotBlank()) BotUiNode.Visible(cond, node) else node
}

/**
 * Each type reads only its own keys. A trailing takeIf turns a node that lacks required fields
 * into null; for example, a timer is kept only when its effects report non-empty. Unknown types
 * also give null, and parseNodes skips every null.
 */
private fun parseBareNode(item: JSONObject, accent: Color, depth: Int): BotUiNode? =
    when (item.optString("type")) {
        "column", "row" -> BotUiNode.Stack(
            horizontal = item.optString("type") == "row",
            children = parseNodes(item.optJSONArray("children"), accent, depth + 1),
            gap = item.optDouble("gap", 8.0).toFloat().coerceIn(0f, 40f)
        )
        "card" -> BotUiNode.Card(
            children = parseNodes(item.optJSONArray("children"), accent, depth + 1),
            gradient = colors(item.optJSONArray("gradient"), accent),
            border = colorOf(item, accent, "border"),
            glass = item.optBoolean("glass", false)
        )
        "text", "title", "caption" -> BotUiNode.Text(
            text = item.optString("text").take(2000),
            // Without an explicit style the node type decides it
            style = item.optString("style").ifBlank {
                when (item.optString("type")) {
                    "title" -> "title"
                    "caption" -> "caption"
                    else -> "body"
                }
            },
            color = colorOf(item, accent, "color"),
            align = item.optString("align", "start"),
            gradient = colors(item.optJSONArray("gradient"), accent)
        )
        "button" -> parseButton(item, accent)
        "each" -> BotUiNode.Each(
            list = item.optString("list").take(300),
            alias = item.optString("as", "item").take(24).ifBlank { "item" },
            children = parseNodes(item.optJSONArray("children"), accent, depth + 1),
            empty = parseNodes(item.optJSONArray("empty"), accent, depth + 1),
            gap = item.optDouble("gap", 8.0).toFloat().coerceIn(0f, 40f),
            columns = item.optInt("columns", 1).coerceIn(1, 6),
            aspect = item.optDouble("aspect", 0.0).toFloat().coerceIn(0f, 4f)
        ).takeIf { it.list.isNotBlank() && it.children.isNotEmpty() }
        "buttons" -> {
            // The items key is tried first and buttons second; when both are missing the result is
            // a Buttons node with no buttons.
            val items = item.optJSONArray("items") ?: item.optJSONArray("buttons") ?: JSONArray()
            BotUiNode.Buttons(
                columns = item.optInt("columns", 2).coerceIn(1, 3),
                buttons = (0 until minOf(items.length(), 12)).mapNotNull {
                    // Only the first 12 entries are tried, and invalid buttons drop out through
                    // mapNotNull, so fewer than 12 may remain.
                    items.optJSONObject(it)?.let { b -> parseButton(b, accent) }
                }
            )
        }
        "divider" -> BotUiNode.Divider(colorOf(item, accent, "color"))
        "badge" -> BotUiNode.Badge(item.optString("text").take(40), colorOf(item, accent, "color"))
        "tabs" -> BotUiNode.Tabs(
            variable = item.optString("var").take(40),
            options = options(item.optJSONArray("options"))
        ).takeIf { it.variable.isNotBlank() && it.options.isNotEmpty() }
        "stat" -> BotUiNode.Stat(
            label = item.optString("label").take(60),
            value = item.optString("value").take(40),
            delta = if (item.has("delta")) item.optDouble("delta").toFloat() else null,
            suffix = item.optString("suffix").take(8)
        )
        "choice" -> BotUiNode.Choice(
            variable = item.optString("var").take(40),
            label = item.optString("label").take(60),
            options = options(item.optJSONArray("options"))
        ).takeIf { it.variable.isNotBlank() && it.options.isNotEmpty() }
        "toggle" -> BotUiNode.Toggle(
            variable = item.optString("var").take(40),
            label = item.optString("label").take(80),
            hint = item.optString("hint").take(120)
        ).takeIf { it.variable.isNotBlank() }
        "stepper" -> BotUiNode.Stepper(
            variable = item.optString("var").take(40),
            label = item.optString("label").take(60),
            min = item.optDouble("min", 0.0),
            max = item.optDouble("max", 99.0),
            step = item.optDouble("step", 1.0).let { if (it > 0.0) it else 1.0 }
        ).takeIf { it.variable.isNotBlank() && it.max >= it.min }
        "progress" -> BotUiNode.Progress(
            value = item.optDouble("value", 0.0).toFloat().coerceIn(0f, 1f),
            label = item.optString("label").take(120),
            color = colorOf(item, accent, "color")
        )
        "chart" -> {
            // floats removes non-numeric and non-finite values before the 400 cap is applied.
            val values = floats(item.optJSONArray("values")).take(400)
            val candles = item.optJSONArray("candles")?.let { array ->
                (0 until minOf(array.length(), 200)).mapNotNull { index ->
                    val candle = array.optJSONArray(index) ?: return@mapNotNull null
                    // Each candle is an array read as open, high, low, close; shorter arrays are
                    // dropped and extra elements ignored. Example: [10, 12, 9, 11] gives open 10,
                    // high 12, low 9, close 11.
                    if (candle.length() < 4) null else BotUiNode.Candle(
                        open = candle.optDouble(0).toFloat(),
                        high = candle.optDouble(1).toFloat(),
                        low = candle.optDouble(2).toFloat(),
                        close = candle.optDouble(3).toFloat()
                    )
                }
            } ?: emptyList()
            // A chart needs at least one value or one candle; the kind string is kept as given.
            if (values.isEmpty() && candles.isEmpty()) null else BotUiNode.Chart(
                kind = item.optString("kind", "line"),
                values = values,
                candles = candles,
                color = colorOf(item, accent, "color"),
                height = item.optDouble("height", 140.0).toFloat().coerceIn(60f, 320f),
                labels = strings(item.optJSONArray("labels")).take(12)
            )
        }
        "product" -> {
            // Badges may mix plain strings and objects. A string badge has a null color, and an
            // object with a blank color also gets null rather than the accent.
            val badges = item.optJSONArray("badges")
            val specs = item.optJSONArray("specs")
            // Only Button nodes survive in actions; other node types there are parsed and then
            // discarded.
            BotUiNode.Product(
                title = item.optString("title").take(120),
                subtitle = item.optString("subtitle").take(160),
                price = item.optString("price").take(24),
                oldPrice = item.optString("old_price").take(24),
                rating = item.optDouble("rating", 0.0).toFloat().coerceIn(0f, 5f),
                reviews = item.optInt("reviews", 0),
                emoji = item.optString("emoji").take(8),
                photo = item.optString("photo").take(64),
                gradient = colors(item.optJSONArray("gradient"), accent),
                badges = (0 until (badges?.length() ?: 0)).mapNotNull { index ->
                    when (val value = badges?.opt(index)) {
                        is String -> BotUiNode.Badge(value.take(30), null)
                        is JSONObject -> BotUiNode.Badge(
                            value.optString("text").take(30),
                            value.optString("color").takeIf { it.isNotBlank() }
                                ?.let { parseColor(it, accent) }
                        )
                        else -> null
                    }
                }.take(4),
                specs = (0 until (specs?.length() ?: 0)).mapNotNull { index ->
                    val row = specs?.optJSONArray(index) ?: return@mapNotNull null
                    // Each spec row is an array read as name and value; optString returns an empty
                    // string for a missing element, so a one-element row still yields a pair.
                    row.optString(0).take(40) to row.optString(1).take(80)
                }.take(12),
                description = item.optString("description").take(1200),
                stock = if (item.has("stock")) item.optInt("stock") else null,
                actions = parseNodes(item.optJSONArray("actions"), accent, depth + 1)
                    .filterIsInstance<BotUiNode.Button>()
            )
        }
        "showcase" -> {
            // Showcase reads at most 24 item objects and skips entries that are not objects.
            val items = item.optJSONArray("items") ?: JSONArray()
            BotUiNode.Showcase(
                title = item.optString("title").take(80),
                columns = item.optInt("columns", 2).coerceIn(1, 3),
                items = (0 until minOf(items.length(), 24)).mapNotNull { index ->
                    val value = items.optJSONObject(index) ?: return@mapNotNull null
                    // The title is read once so it serves both as the display text and as the
                    // action label. An item gets an action only when its payload is non-blank.
                    val title = value.optString("title").take(60)
                    BotUiNode.ShowcaseItem(
                        title = title,
                        price = value.optString("price").take(24),
                        emoji = value.optString("emoji").take(8),
                        photo = value.optString("photo").take(64),
                        gradient = colors(value.optJSONArray("gradient"), accent),
                        badge = value.optString("badge").take(20),
                        action = value.optString("payload").takeIf { it.isNotBlank() }?.let {
                            BotUiAction(
                                payload = it.take(200),
                                label = title,
                                dismiss = value.optString("dismiss")
                            )
                        }
                    )
                }
            )
        }
        "lottie" -> {
            // data may be an inline object, which is serialised back to a string, or already a
            // string; both forms go through the same blank and length check.
            val data = item.optJSONObject("data")?.toString() ?: item.optString("data")
            if (data.isBlank() || data.length > MAX_LOTTIE_CHARS) null else BotUiNode.Lottie(
                json = data,
                loop = item.optBoolean("loop", true),
                speed = item.optDouble("speed", 1.0).toFloat().coerceIn(0.1f, 4f),
                height = item.optDouble("height", 160.0).toFloat().coerceIn(40f, 360f),
                playIf = item.optString("play_if").take(300)
            )
        }
        "canvas" -> {
            // A canvas without any accepted shape is dropped. Each of its four gesture handlers is
            // optional and stays null when action finds neither a payload nor effects.
            val shapes = parseShapes(item.optJSONArray("shapes"))
            if (shapes.isEmpty()) null else BotUiNode.Canvas(
                width = item.optDouble("width", 100.0).toFloat().coerceIn(1f, 10_000f),
                height = item.optDouble("height", 100.0).toFloat().coerceIn(1f, 10_000f),
                background = item.optString("background").takeIf { it.isNotBlank() }
                    ?.let { parseColor(it, accent) },
                animate = item.optBoolean("animate", false),
                shapes = shapes,
                tap = action(item.optJSONObject("on_tap")),
                dragStart = action(item.optJSONObject("on_drag_start")),
                drag = action(item.optJSONObject("on_drag")),
                dragEnd = action(item.optJSONObject("on_drag_end"))
            )
        }
        "clock" -> BotUiNode.Clock(
            format = item.optString("format", "time").let { if (it in CLOCK_FORMATS) it else "time" },
            offsetMinutes = if (item.has("offset")) item.optInt("offset").coerceIn(-720, 840) else null,
            label = item.optString("label").take(60)
        )
        "timer" -> BotUiNode.Timer(
            every = item.optDouble("every", 1.0).coerceIn(0.2, 3600.0),
            whileExpr = item.optString("while").take(300),
            effects = effects(item),
            limit = item.optInt("limit", 0).coerceIn(0, MAX_TICKS)
        ).takeIf { it.effects.isEmpty() == false }
        "input" -> BotUiNode.Input(
            variable = item.optString("var").take(40),
            label = item.optString("label").take(80),
            placeholder = item.optString("placeholder").take(120),
            kind = item.optString("kind", "text").let { if (it in INPUT_KINDS) it else "text" },
            maxLength = item.optInt("max", 120).coerceIn(1, MAX_TEXT)
        ).takeIf { it.variable.isNotBlank() }
        "countdown" -> BotUiNode.Countdown(
            seconds = item.optLong("seconds", 0L).coerceIn(0L, 604_800L),
            label = item.optString("label").take(80),
            onEnd = effects(item.optJSONObject("on_end"))
        )
        "ticker" -> {
            // Ticker reads up to 12 quote objects. Non-object entries are skipped, and a missing
            // delta reads as 0.
            val items = item.optJSONArray("items") ?: JSONArray()
            BotUiNode.Ticker((0 until minOf(items.length(), 12)).mapNotNull { index ->
                val value = items.optJSONObject(index) ?: return@mapNotNull null
                BotUiNode.Quote(
                    symbol = value.optString("symbol").take(12),
                    price = value.optString("price").take(16),
                    delta = value.optDouble("delta", 0.0).toFloat()
                )
            })
        }
        "swipe" -> BotUiNode.Swipe(
            children = parseNodes(item.optJSONArray("children"), accent, depth + 1),
            left = action(item.optJSONObject("left")),
            right = action(item.optJSONObject("right")),
            up = action(item.optJSONObject("up")),
            down = action(item.optJSONObject("down")),
            hold = action(item.optJSONObject("hold")),
            threshold = item.optDouble("threshold", 0.28).toFloat().coerceIn(0.05f, 0.9f)
        ).takeIf {
            // A swipe is kept only when it has content and at least one of its five gesture
            // actions.
            it.children.isNotEmpty() && listOf(it.left, it.right, it.up, it.down, it.hold)
                .any { action -> action != null }
        }
        "sound" -> BotUiNode.Sound(
            play = item.optString("play").take(80),
            playIf = item.optString("play_if").take(300),
            volume = item.optDouble("volume", 0.8).toFloat().coerceIn(0f, 1f)
        ).takeIf { it.play.isNotBlank() }
        "photo" -> BotUiNode.Photo(
            media = item.optString("media").take(64),
            ratio = item.optDouble("ratio", 1.6).toFloat().coerceIn(0.4f, 3f),
            fit = if (item.optString("fit") == "fit") "fit" else "crop"
        ).takeIf { it.media.isNotBlank() }
        "app" -> BotUiNode.App(
            media = item.optString("media").take(64),
            title = item.optString("title").take(80),
            subtitle = item.optString("subtitle").take(160),
            icon = item.optString("icon").take(8).ifBlank { "\uD83E\uDDE9" },
            label = item.optString("label").take(40).ifBlank { "Открыть" }
        ).takeIf { it.media.isNotBlank() }
        else -> null
    }

/**
 * Shapes are read generically: only the kind is validated, and every other key except list, as and
 * show_if is stored as a field value.
 */
private fun parseShapes(array: JSONArray?): List<BotUiNode.Shape> {
    if (array == null) return emptyList()
    val result = ArrayList<BotUiNode.Shape>()
    for (index in 0 until minOf(array.length(), MAX_SHAPES)) {
        val item = array.optJSONObject(index) ?: continue
        val kind = item.optString("kind")
        if (kind !in SHAPE_KINDS) continue
        // Insertion order is kept. Once 16 fields are stored, the remaining keys are skipped.
        val fields = LinkedHashMap<String, Any?>()
        for (key in item.keys()) {
            if (fields.size >= 16 || key in setOf("kind", "list", "as", "show_if")) continue
            // Keys are cut to 24 characters. Values go through jsonValue with nested set, so
            // strings starting with = become BotUiCalc and array values become null.
            fields[key.take(24)] = jsonValue(item.opt(key), calc = true, nested = true)
        }
        // list and as are kept as separate text fields, and as defaults to item when it is missing
        // or blank.
        result.add(
            BotUiNode.Shape(
                kind = kind,
                fields = fields,
                showIf = item.optString("show_if").take(300),
                list = item.optString("list").take(300),
                alias = item.optString("as", "item").take(24).ifBlank { "item" }
            )
        )
    }
    return result
}

/**
 * Builds an optional gesture handler for canvas and swipe nodes, or returns null when it has
 * neither a payload nor any effects.
 */
private fun action(item: JSONObject?): BotUiAction? {
    if (item == null) return null
    val payload = item.optString("payload").take(200)
    val effects = effects(item)
    if (payload.isBlank() && effects.isEmpty()) return null
    // A handler without a payload is always marked local, whatever the local key says.
    return BotUiAction(
        payload = payload,
        label = item.optString("label").take(60),
        dismiss = item.optString("dismiss"),
        local = item.optBoolean("local", false) || payload.isBlank(),
        effects = effects,
        sound = item.optString("sound").take(80)
    )
}

/**
 * The label is required. Example: label Add with effects but no payload and local false gives
 * null, whereas action would accept the same object.
 */
private fun parseButton(item: JSONObject, accent: Color): BotUiNode.Button? {
    val payload = item.optString("payload").take(200)
    val effects = effects(item)
    val local = item.optBoolean("local", false)
    val label = item.optString("label").take(60)
    // A button needs a payload, or local effects to run without one
    if (label.isBlank() || (payload.isBlank() && !(local && !effects.isEmpty()))) return null
    // color stays null when the key is absent, and an unparsable color becomes the accent; the
    // action reuses the button label.
    return BotUiNode.Button(
        label = label,
        style = item.optString("style", "primary"),
        icon = item.optString("icon").take(8),
        color = item.optString("color").takeIf { it.isNotBlank() }?.let { parseColor(it, accent) },
        animation = item.optString("animation", "ripple"),
        action = BotUiAction(
            payload = payload,
            label = label,
            dismiss = item.optString("dismiss"),
            local = local || payload.isBlank(),
            effects = effects,
            sound = item.optString("sound").take(80)
        ),
        enabledIf = item.optString("enabled_if").take(300)
    )
}

/**
 * Collects the state changes an action, timer or countdown applies: set assignments, increments,
 * toggles and list operations, each capped. A null object gives BotUiEffects.NONE.
 */
private fun effects(item: JSONObject?): BotUiEffects {
    if (item == null) return BotUiEffects.NONE
    // set follows the top-level map rules, so its values may be arrays and strings starting with =
    // become BotUiCalc; after that only the first 16 entries are kept.
    val set = jsonMap(item.optJSONObject("set"), calc = true).entries
        .take(16).associate { it.key to it.value }
    // inc accepts one object or an array of up to 8. Entries without var are dropped, by defaults
    // to 1, and min and max stay null unless their key is present.
    val inc = when (val value = item.opt("inc")) {
        is JSONObject -> listOf(value)
        is JSONArray -> (0 until minOf(value.length(), 8)).mapNotNull { value.optJSONObject(it) }
        else -> emptyList()
    }.mapNotNull { op ->
        val variable = op.optString("var").take(40)
        if (variable.isBlank()) null else BotUiEffects.Increment(
            name = variable,
            by = op.optDouble("by", 1.0),
            min = if (op.has("min")) op.optDouble("min") else null,
            max = if (op.has("max")) op.optDouble("max") else null
        )
    }
    // toggle accepts a single name or an array of up to 8. Blank names are removed first, then
    // each name is cut to 40 characters.
    val toggle = when (val value = item.opt("toggle")) {
        is String -> listOf(value)
        is JSONArray -> (0 until minOf(value.length(), 8)).map { value.optString(it) }
        else -> emptyList()
    }.filter { it.isNotBlank() }.map { it.take(40) }
    val listOps = ArrayList<BotUiEffects.ListOp>()
    // Kinds are visited in this fixed order, and all of their ops share one list that is cut to 8
    // at the end. With 8 push ops, for example, a later clear op is discarded.
    for (kind in listOf("push", "remove", "update", "clear")) {
        val value = item.opt(kind)
        // A bare string is shorthand for {"list": name}
        val ops = when (value) {
            is JSONObject -> listOf(value)
            is JSONArray -> (0 until minOf(value.length(), 8)).mapNotNull { value.optJSONObject(it) }
            is String -> listOf(JSONObject().put("list", value))
            else -> emptyList()
        }
        for (op in ops) {
            val name = op.optString("list").take(40)
            if (name.isBlank()) continue
            // An object item becomes a nested map. Any other item value goes through jsonValue,
            // where an array becomes null. index and the set fields may also be = expressions.
            val itemObject = op.optJSONObject("item")
            listOps.add(
                BotUiEffects.ListOp(
                    kind = kind,
                    list = name,
                    item = itemObject?.let { obj -> jsonMap(obj, calc = true, nested = true) }
                        ?: jsonValue(op.opt("item"), calc = true, nested = true),
                    index = jsonValue(op.opt("index"), calc = true, nested = true),
                    where = op.optString("where").take(300),
                    fields = jsonMap(op.optJSONObject("set"), calc = true, nested = true),
                    unique = op.optString("unique").take(40)
                )
            )
        }
    }
    return BotUiEffects(set, inc, toggle, listOps.take(8))
}

/**
 * Reads up to 8 options. A string is used as both value and label, an object's label falls back to
 * its value, and options whose value is blank are removed.
 */
private fun options(array: JSONArray?): List<BotUiNode.Option> {
    if (array == null) return emptyList()
    return (0 until minOf(array.length(), 8)).mapNotNull { index ->
        when (val value = array.opt(index)) {
            is String -> BotUiNode.Option(value.take(40), value.take(40))
            is JSONObject -> BotUiNode.Option(
                value = value.optString("value").take(40),
                label = value.optString("label").ifBlank { value.optString("value") }.take(40)
            )
            else -> null
        }
    }.filter { it.value.isNotBlank() }
}

/**
 * Copies an object into an insertion-ordered map with keys cut to 40 characters, keeping 32
 * entries at top level and 16 when nested. Values pass through jsonValue, which turns every number
 * into a Double, so 3 becomes 3.0.
 */
private fun jsonMap(
    obj: JSONObject?,
    calc: Boolean = false,
    nested: Boolean = false
): Map<String, Any?> {
    if (obj == null) return emptyMap()
    val result = LinkedHashMap<String, Any?>()
    val limit = if (nested) 16 else 32
    for (key in obj.keys()) {
        if (result.size >= limit) break
        result[key.take(40)] = jsonValue(obj.opt(key), calc, nested)
    }
    return result
}

// Strings starting with "=" become expressions when calc is set; arrays are allowed one level deep only
private fun jsonValue(value: Any?, calc: Boolean, nested: Boolean): Any? = when (value) {
    is Number -> value.toDouble()
    is Boolean -> value
    is String -> if (calc && value.startsWith("=")) {
        // Example: "=count+1" with calc set gives BotUiCalc("count+1"); with calc unset it stays
        // the literal string.
        BotUiCalc(value.drop(1).take(300))
    } else {
        value.take(MAX_TEXT)
    }
    is JSONArray -> if (nested) {
        // Inside a nested value an array becomes null, so {"xs":[[1,2]]} read as a top-level map
        // gives xs = [null].
        null
    } else {
        (0 until minOf(value.length(), MAX_LIST)).map { index ->
            when (val nestedValue = value.opt(index)) {
                is JSONObject -> jsonMap(nestedValue, calc, nested = true)
                else -> jsonValue(nestedValue, calc, nested = true)
            }
        }
    }
    else -> null
}

/**
 * optDouble yields NaN for entries that are not numbers, so those entries are dropped along with
 * infinities. The array length is not capped here.
 */
private fun floats(array: JSONArray?): List<Float> {
    if (array == null) return emptyList()
    return (0 until array.length()).mapNotNull {
        val value = array.optDouble(it)
        if (value.isNaN() || value.isInfinite()) null else value.toFloat()
    }
}

/**
 * Every entry is kept: non-strings are converted by optString and each result is cut to max
 * characters. Callers limit the count.
 */
private fun strings(array: JSONArray?, max: Int = 12): List<String> {
    if (array == null) return emptyList()
    return (0 until array.length()).map { array.optString(it).take(max) }
}

/**
 * Reads up to 4 colors. An unparsable entry becomes the accent instead of being removed, so the
 * list length matches the input up to 4.
 */
private fun colors(array: JSONArray?, accent: Color): List<Color> {
    if (array == null) return emptyList()
    return (0 until minOf(array.length(), 4)).map { parseColor(array.optString(it), accent) }
}

// Accepts RRGGBB (made opaque) or AARRGGBB, with or without a leading '#'
fun parseColor(raw: String, fallback: Color): Color {
    val hex = raw.trim().removePrefix("#")
    // Text that is not hexadecimal returns the fallback before its length is checked.
    val value = hex.toLongOrNull(16) ?: return fallback
    return when (hex.length) {
        // Example: "#22D3EE" has 6 digits, so an alpha of FF is ORed in; "80FFFFFF" keeps alpha
        // 80; "FFF" or 7 digits give the fallback.
        6 -> Color(0xFF000000 or value)
        8 -> Color(value)
        else -> fallback
    }
}

/**
 * Returns null only when parseBotUi does; otherwise returns the first text found, or a fixed
 * fallback label.
 */
fun botUiPreview(raw: String): String? {
    val spec = parseBotUi(raw) ?: return null
    // The search is depth-first through Card and Stack children only, and Visible, Each and other
    // types fall to the else branch. A Showcase always matches through its fixed label, while a
    // Text or Product with blank text is passed over.
    fun first(nodes: List<BotUiNode>): String? = nodes.firstNotNullOfOrNull { node ->
        when (node) {
            is BotUiNode.Text -> node.text.takeIf { it.isNotBlank() }
            is BotUiNode.Product -> node.title.takeIf { it.isNotBlank() }
            is BotUiNode.Showcase -> node.title.ifBlank { "Витрина" }
            is BotUiNode.Card -> first(node.children)
            is BotUiNode.Stack -> first(node.children)
            is BotUiNode.Chart -> "График"
            else -> null
        }
    }
    return first(spec.body) ?: "Сообщение бота"
}

/**
 * A blank or missing key gives null, while a present but unparsable value gives the accent.
 */
private fun colorOf(item: JSONObject, accent: Color, key: String): Color? =
    item.optString(key).takeIf { it.isNotBlank() }?.let { parseColor(it, accent) }
