/*
 * Returns null for any item, giving every entry the same content type.
 */
package su.garrotec.desktop

object DeviceMediaNoContentType : (Any?) -> Nothing? {

    override fun invoke(e: Any?): Nothing? = null
}
