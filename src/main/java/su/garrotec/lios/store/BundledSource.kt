package su.garrotec.lios.store

/** Каталог, встроенный в сборку: [read] отдаёт файл по имени или null. */
class BundledSource(private val read: (String) -> ByteArray?) : StoreSource {
    override val name: String = "встроенный каталог"

    override fun catalog(): ByteArray = file("catalog.lsc")

    override fun pkg(file: String): ByteArray = file(file)

    private fun file(n: String): ByteArray = read(n) ?: throw StoreException("Во встроенном каталоге нет $n")
}
