package su.garrotec.lios.runtime

/** Phases of a cell's wasm runtime; `res_usage` reports `name.lowercase()`. */
enum class RuntimePhase { LOADED, VERIFIED, INSTANTIATED, STARTED, SUSPENDED, TERMINATED }
