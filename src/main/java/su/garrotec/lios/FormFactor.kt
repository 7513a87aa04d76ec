package su.garrotec.lios

/** The device form an app runs on; [id] names the package's `forms/<id>/` variant. */
enum class FormFactor(val id: String) {
    DESKTOP("desktop"),
}
