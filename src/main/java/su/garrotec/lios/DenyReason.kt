package su.garrotec.lios

/** Why a request was refused: [text] goes to the app, [code] into the audit log. */
enum class DenyReason(val code: String, val text: String) {
    UNKNOWN("unknown", "неизвестная возможность"),
    NOT_DECLARED("not_declared", "не объявлено в манифесте"),
    UNAVAILABLE("unavailable", "на этом устройстве недоступно"),
    NOT_IN_CHAT("not_in_chat", "приложение открыто не из чата"),
    RATE_LIMITED("rate_limited", "слишком много просьб подряд"),
    USER_DENIED("user_denied", "пользователь отказал"),
}
