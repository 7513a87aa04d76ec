package su.garrotec.lios.update

/** Ошибка обновления; [message] показывается пользователю. */
class UpdateException(message: String, cause: Throwable? = null) : Exception(message, cause)
