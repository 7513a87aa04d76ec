package su.garrotec.lios.update

/** Слот A/B-обновления программы Link. */
enum class Slot {
    A,
    B;

    val other: Slot get() = if (this == A) B else A
}
