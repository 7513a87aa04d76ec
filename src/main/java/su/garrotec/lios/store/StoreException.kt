package su.garrotec.lios.store

/** Ошибка Магазина; [message] показывается пользователю. */
class StoreException(message: String, cause: Throwable? = null) : Exception(message, cause)
