package su.garrotec.lios

/**
 * Publisher fingerprints ([LappPackage.fingerprint]) LiOS trusts by default: the signers of
 * catalogues and update manifests, and the publishers whose packages read as trusted.
 * It holds none, so with the default every catalogue and update manifest is refused.
 */
object LiosTrust {
    val PUBLISHERS: Set<String> = emptySet()
}
