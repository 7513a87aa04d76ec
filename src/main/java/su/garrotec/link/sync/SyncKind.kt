package su.garrotec.link.sync

/** Виды синхронизируемых медиа; у каждого своя политика автоскачки. */
enum class SyncKind { PHOTO, VIDEO, DOCUMENT }
