package su.garrotec.lios

/** Пакет .lapp или его программа отклонены; [message] говорит человеку почему. */
class LappException(message: String) : RuntimeException(message)
