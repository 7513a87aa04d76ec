package su.garrotec.lios.api

/** Операционная система хоста LiOS. */
enum class HostPlatform { WINDOWS, MACOS, LINUX }
