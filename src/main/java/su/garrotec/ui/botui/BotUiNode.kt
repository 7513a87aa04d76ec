/*
 * Declares a closed set of immutable data-class node types that describe a bot's interface as a
 * tree. Container variants such as Stack, Card, Swipe, Each and Visible hold further BotUiNode
 * values, while leaf variants carry text, colors, numbers and condition or variable strings.
 * Because the hierarchy is sealed, a when expression over BotUiNode can be exhaustive, and adding
 * a subclass then requires every such when to handle it. Helper records such as Quote, Candle,
 * Option, ShowcaseItem and Shape do not extend BotUiNode, so they can only appear inside their
 * owning node's fields and never as standalone children.
 */
package su.garrotec.ui.botui

import androidx.compose.ui.graphics.Color

/** Дерево визуального описания интерфейса бота. */
sealed class BotUiNode {
    /**
     * Color is nullable while gradient is a non-null list, so the lack of a gradient is an empty
     * list rather than null; style and align are free-form strings with no enum restricting their
     * values.
     */
    data class Text(
        val text: String,
        val style: String,
        val color: Color?,
        val align: String,
        val gradient: List<Color>,
    ) : BotUiNode()

    /**
     * The horizontal flag picks the layout axis for children; gap is a raw Float, and this type
     * enforces no unit or range on it.
     */
    data class Stack(
        val horizontal: Boolean,
        val children: List<BotUiNode>,
        val gap: Float,
    ) : BotUiNode()

    /**
     * Children may include further Cards or Stacks, so nesting can go to any depth.
     */
    data class Card(
        val children: List<BotUiNode>,
        val gradient: List<Color>,
        val border: Color?,
        val glass: Boolean,
    ) : BotUiNode()

    /**
     * Besides standing alone in the tree, Badge values are reused as the element type of
     * Product.badges.
     */
    data class Badge(
        val text: String,
        val color: Color?,
    ) : BotUiNode()

    data class Divider(val color: Color?) : BotUiNode()

    /**
     * The value is an unconstrained Float; nothing in this type clamps it to a range.
     */
    data class Progress(
        val value: Float,
        val label: String,
        val color: Color?,
    ) : BotUiNode()

    /**
     * Delta is nullable, so a missing change is kept apart from a change of zero.
     */
    data class Stat(
        val label: String,
        val value: String,
        val delta: Float?,
        val suffix: String,
    ) : BotUiNode()

    /** Бегущая лента котировок. */
    data class Ticker(val items: List<Quote>) : BotUiNode()
    /**
     * Quote can only appear inside Ticker.items, and its delta is non-null, unlike Stat.delta.
     */
    data class Quote(val symbol: String, val price: String, val delta: Float)

    /** График. */
    data class Chart(
        val kind: String,
        val values: List<Float>,
        val candles: List<Candle>,
        val color: Color?,
        val height: Float,
        val labels: List<String>,
    ) : BotUiNode()

    /**
     * Holds one open-high-low-close bar for Chart.candles; no ordering among the four prices is
     * enforced here.
     */
    data class Candle(val open: Float, val high: Float, val low: Float, val close: Float)

    /** Карточка товара с характеристиками. */
    data class Product(
        val title: String,
        val subtitle: String,
        val price: String,
        val oldPrice: String,
        val rating: Float,
        val reviews: Int,
        val emoji: String,
        val photo: String,
        val gradient: List<Color>,
        val badges: List<Badge>,
        val specs: List<Pair<String, String>>,
        val description: String,
        val stock: Int?,
        val actions: List<Button>,
    ) : BotUiNode()

    /**
     * [Sound] — воспроизвести звук, [App] — карточка приложения,
     * [Photo] — медиа-вложение.
     */
    data class Sound(val play: String, val playIf: String, val volume: Float) : BotUiNode()
    data class App(val media: String, val title: String, val subtitle: String, val icon: String, val label: String) : BotUiNode()
    data class Photo(val media: String, val ratio: Float, val fit: String) : BotUiNode()

    /** Витрина карточек товаров. */
    data class Showcase(val title: String, val columns: Int, val items: List<ShowcaseItem>) : BotUiNode()
    /**
     * Unlike Button, action is nullable, so an item may have no action; badge is a plain string
     * rather than a Badge node.
     */
    data class ShowcaseItem(
        val title: String,
        val price: String,
        val emoji: String,
        val photo: String,
        val gradient: List<Color>,
        val badge: String,
        val action: BotUiAction?,
    )

    /**
     * Button is both a tree node and the element type of Product.actions and Buttons.buttons, so
     * changing its fields affects all three uses. Because enabledIf has a default, constructor
     * calls may omit it, yet it still takes part in equals, hashCode and copy like the other
     * properties.
     */
    data class Button(
        val label: String,
        val style: String,
        val icon: String,
        val color: Color?,
        val animation: String,
        val action: BotUiAction,
        val enabledIf: String = "",   // условие активности
    ) : BotUiNode()

    /**
     * The list is typed as Button, so no other node kind can be placed in this group.
     */
    data class Buttons(val columns: Int, val buttons: List<Button>) : BotUiNode()

    // ── вспомогательные узлы ──
    data class Visible(val condition: String, val node: BotUiNode) : BotUiNode()

    /** Lottie-анимация из JSON. */
    data class Lottie(val json: String, val loop: Boolean, val speed: Float, val height: Float, val playIf: String) : BotUiNode()

    /** Сегментный переключатель — пишет значение в [variable]. */
    data class Tabs(val variable: String, val options: List<Option>) : BotUiNode()
    /**
     * Option is shared by Tabs and Choice and does not extend BotUiNode, so it can never stand in
     * a children list.
     */
    data class Option(val value: String, val label: String)

    /** Переключатель значений — пишет в [variable]. */
    data class Choice(val variable: String, val label: String, val options: List<Option>) : BotUiNode()

    /** Поле ввода, связанное с [variable]. */
    data class Input(val variable: String, val label: String, val placeholder: String, val kind: String, val maxLength: Int) : BotUiNode()

    /** Переключатель-тогл (флажок) — пишет в [variable]. */
    data class Toggle(val variable: String, val label: String, val hint: String) : BotUiNode()

    /** Счётчик +/– — пишет число в [variable]. */
    data class Stepper(val variable: String, val label: String, val min: Double, val max: Double, val step: Double) : BotUiNode()

    /** Обратный отсчёт; по истечении выполняет onEnd. */
    data class Countdown(val seconds: Long, val label: String, val onEnd: BotUiEffects) : BotUiNode()

    /** Повторяющийся список — шаблон children на каждый элемент list. */
    data class Each(val list: String, val alias: String, val children: List<BotUiNode>, val empty: List<BotUiNode>, val gap: Float, val columns: Int = 1, val aspect: Float = 0f) : BotUiNode()

    /** Авто-действие по таймеру — шаг every, пока whileExpr, эффекты, не больше limit. */
    data class Timer(val every: Double, val whileExpr: String, val effects: BotUiEffects, val limit: Int) : BotUiNode()

    /** Векторный холст с примитивами и обработчиками касаний. */
    data class Canvas(
        val width: Float,
        val height: Float,
        val background: Color?,
        val animate: Boolean,
        val shapes: List<Shape>,
        val tap: BotUiAction?,
        val dragStart: BotUiAction? = null,
        val drag: BotUiAction? = null,
        val dragEnd: BotUiAction? = null,
    ) : BotUiNode()

    /** Примитив холста: kind + плоский набор параметров. */
    data class Shape(val kind: String, val fields: Map<String, Any?>, val showIf: String = "", val list: String = "", val alias: String = "item")

    /** Зона свайпов — children + несколько направлений/долгий жест. */
    data class Swipe(
        val children: List<BotUiNode>,
        val left: BotUiAction?,
        val right: BotUiAction?,
        val up: BotUiAction?,
        val down: BotUiAction?,
        val hold: BotUiAction?,
        val threshold: Float,
    ) : BotUiNode()

    /** Часы. */
    data class Clock(val format: String, val offsetMinutes: Int?, val label: String) : BotUiNode()
}
