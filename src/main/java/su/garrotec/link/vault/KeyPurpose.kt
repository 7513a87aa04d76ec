package su.garrotec.link.vault

/** Для чего ключ: подпись или согласование общего секрета. */
enum class KeyPurpose { SIGN, AGREE }
