package su.garrotec.lios.hostadapter

/** Оконная система, в которой работает программа. */
enum class WindowSystem { X11, WAYLAND, X11_ON_WAYLAND, HEADLESS, APPKIT, WIN32 }
