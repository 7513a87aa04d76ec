/*
 * Runs a standalone self-check of bot card parsing, colour parsing and service-payload detection.
 * Every assertion goes through the local check helper, which prints a line and clears the shared
 * ok flag on failure, so the remaining checks still run after one fails. The card parsed from the
 * sample message is reused later to build a button click, so the parsing checks must come first.
 * Exit code 1 is set only after all results and the summary are printed.
 */
package su.garrotec.desktop

import su.garrotec.ui.botui.parseColor
import kotlin.system.exitProcess

/**
 * Самопроверка разбора карточек бота, разбора цвета и служебных
 * посылок. Печатает итог каждой проверки; при расхождении завершает
 * процесс с кодом 1.
 */
fun main() {
    // Пример сообщения бота с карточкой из одной кнопки.
    val realMessage =
        "GARROTEC_BUTTONS_V1\n" +
        "{\"title\":\"\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d" +
        "\u0438\u0435\",\"body\":\"\u041a\u043d\u043e\u043f\u043a" +
        "\u0430 \u043d\u0438\u0436\u0435 \u043e\u0442\u043a\u0440" +
        "\u044b\u0432\u0430\u0435\u0442 \u043f\u0440\u0438\u043b" +
        "\u043e\u0436\u0435\u043d\u0438\u0435 \u0441 \u043f\u043e" +
        "\u0434\u043f\u0438\u0441\u044c\u044e \u0437\u0430\u043f" +
        "\u0443\u0441\u043a\u0430 \u2014 \u043f\u043e\u0434" +
        "\u0442\u0432\u0435\u0440\u0436\u0434\u0430\u0442\u044c" +
        " \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 " +
        "\u043d\u0443\u0436\u043d\u043e.\",\"theme\":{\"accent" +
        "\":\"#22D3EE\",\"background\":\"#0B1118\",\"layout\":" +
        "\"grid\",\"columns\":1,\"compact\":false},\"buttons\":" +
        "[{\"label\":\"\u041e\u0442\u043a\u0440\u044b\u0442\u044c" +
        " \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438" +
        "\u0435\",\"hint\":\"\u041a\u0430\u0442\u0430\u043b\u043e" +
        "\u0433 \u0438 \u0437\u0430\u044f\u0432\u043a\u0430\",\"" +
        "payload\":\"OPEN_APP:business\",\"icon\":\"web\",\"act" +
        "ion\":\"web_app\",\"url\":\"https://app.example/bot-app/" +
        "?libyra_user=1000000001\",\"color\":\"#22D3EE\",\"shap" +
        "e\":\"rounded\",\"type\":\"primary\"}]}"

    // Stays true only while every check has passed, because nothing sets it back to true.
    var ok = true

    // Captures ok from main, so it must be declared after it, and a false condition prints the
    // failure marker without stopping the run.
    fun check(condition: Boolean, what: String) {
        if (!condition) ok = false
        println("  ${if (condition) "ok" else "НЕ ТО"}    $what")
    }

    val c = parseBotCard(realMessage)
    check(c != null, "настоящее сообщение бота разобрано")
    check(c?.title == "Приложение", "заголовок взят")
    check(c?.buttons?.size == 1, "кнопка найдена")
    check(c?.buttons?.firstOrNull()?.label ==
        "Открыть приложение", "подпись кнопки взята")
    check(c?.buttons?.firstOrNull()?.action == "web_app",
        "вид действия распознан")
    check(c?.accent == "#22D3EE", "цвет из темы взят")
    // The fallback colour is passed as the second argument and should come back only for
    // unreadable input, so a valid hex string must give a different value.
    check(parseColor("#22D3EE", accent) != accent,
        "цвет разобран из строки")
    check(parseColor("мусор", accent) == accent,
        "кривой цвет не роняет разбор")

    check(parseBotCard("Просто сообщение") == null,
        "обычный текст карточкой не считается")
    check(parseBotCard(
        "GARROTEC_BUTTONS_V1\n{сломано") == null,
        "кривой JSON не роняет клиент")
    val nobtn = parseBotCard(
        "LIBYRA_BUTTONS_V1\n{\"title\":\"Пусто\"}")
    check(nobtn?.buttons?.isEmpty() == true,
        "карточка без кнопок допустима")

    // Builds the click from the first button of the card parsed above, so these checks rely on
    // that earlier parse.
    val click = buildBotButtonClick(c!!.buttons.first())
    check(click.startsWith("GARROTEC_BUTTON_CLICK_V1\n"),
        "нажатие уходит нужным протоколом")
    check(click.contains("OPEN_APP:business"),
        "в нажатии есть полезная нагрузка кнопки")
    check(isBotServicePayload(click),
        "нажатие опознано как служебная посылка")
    check(isBotServicePayload("GARROTEC_WEBAPP_DATA_V1\n{}"),
        "ответ мини-приложения тоже служебный")
    check(!isBotServicePayload("Привет"),
        "обычное сообщение служебным не считается")
    // A card message must not count as a service payload, even though it also starts with a marker
    // line.
    check(!isBotServicePayload(realMessage),
        "карточка бота не прячется вместе со служебными")

    println()
    println(if (ok) "карточка бота: всё сходится"
        else "карточка бота: ЕСТЬ РАСХОЖДЕНИЯ")
    // A non-zero exit code lets a script or build step detect that a check failed.
    if (!ok) exitProcess(1)
}
