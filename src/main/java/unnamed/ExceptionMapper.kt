/*
 * Singleton mapper that answers findMapper by looking the Throwable class up in a ClassValue,
 * whose computeValue runs on the first lookup for each class.
 */
package unnamed

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement

@IgnoreJRERequirement
object ExceptionMapper : ExceptionMapperBase() {
    val factoryCache: ClassValue<(Throwable) -> Throwable?> =
        object : ClassValue<(Throwable) -> Throwable?>() {
            override fun computeValue(type: Class<*>): (Throwable) -> Throwable? {
                throw AbstractMethodError()
            }
        }

    override fun findMapper(javaClazz: Class<out Throwable>): (Throwable) -> Throwable? =
        factoryCache.get(javaClazz)
}
