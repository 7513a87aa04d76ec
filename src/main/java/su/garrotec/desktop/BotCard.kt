/*
 * Turns bot message text into button cards and back. parseBotCard accepts a body after either of
 * two prefixes, reads it as JSON and maps the optional theme and buttons array into a
 * BotCardContent. buildBotButtonClick writes a pressed button as a message with its own click
 * prefix. isBotServicePayload recognises those click messages, and mini-app data by
 * BotAppProtocol's prefix, so the feed can leave them out.
 */
package su.garrotec.desktop

import org.json.JSONObject
import su.garrotec.ui.botui.BotAppProtocol

private const val CARD_PREFIX = "GARROTEC_BUTTONS_V1\n"
private const val LEGACY_CARD_PREFIX = "LIBYRA_BUTTONS_V1\n"
private const val CLICK_PREFIX = "GARROTEC_BUTTON_CLICK_V1\n"

/** Карточка бота из текста сообщения; null, если это не карточка или JSON испорчен. */
fun parseBotCard(raw: String): BotCardContent? {
    // Both prefixes lead to the same JSON format, and text without either is not a card, so every
    // message can be passed through here.
    val body = when {
        raw.startsWith(CARD_PREFIX) -> raw.removePrefix(CARD_PREFIX)
        raw.startsWith(LEGACY_CARD_PREFIX) -> raw.removePrefix(LEGACY_CARD_PREFIX)
        else -> return null
    }
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
    val theme = json.optJSONObject("theme")
    val items = json.optJSONArray("buttons")
    // Array items that are not objects are skipped. Missing fields become empty strings, and only
    // type "primary" marks a button primary. Without a buttons array the range is empty, so
    // items!! is never reached.
    val buttons = (0 until (items?.length() ?: 0)).mapNotNull { items!!.optJSONObject(it) }.map {
        BotCardButton(
            label = it.optString("label"),
            hint = it.optString("hint"),
            payload = it.optString("payload"),
            action = it.optString("action"),
            url = it.optString("url"),
            color = it.optString("color"),
            primary = it.optString("type") == "primary",
        )
    }
    // Columns falls back to 1 both when there is no theme and when the theme has no columns key.
    return BotCardContent(
        title = json.optString("title"),
        body = json.optString("body"),
        accent = theme?.optString("accent").orEmpty(),
        columns = theme?.optInt("columns", 1) ?: 1,
        buttons = buttons,
    )
}

/** Текст сообщения, которым нажатие кнопки уходит боту. */
fun buildBotButtonClick(button: BotCardButton): String =
    CLICK_PREFIX + JSONObject().put("payload", button.payload).put("label", button.label)

/** Служебные посылки (нажатия и ответы мини-приложений) в ленте не показываются. */
fun isBotServicePayload(text: String): Boolean =
    text.startsWith(CLICK_PREFIX) || text.startsWith(BotAppProtocol.DATA_PREFIX)
