package su.garrotec.link.vault

/** Как хранится закрытый ключ: запечатан программно или в TPM. */
enum class KeyProtection(val hardware: Boolean) {
    SOFTWARE_SEALED(false),
    TPM(true),
}
